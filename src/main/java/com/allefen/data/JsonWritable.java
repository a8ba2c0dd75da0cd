/*
 * Implementers write their own fields through the Jackson generator they are given, and nothing is
 * returned to the caller.
 */
package com.allefen.data;

import org.codehaus.jackson.JsonGenerator;

/** An object that writes itself as a JSON object. */
public interface JsonWritable
{
    void writeToJSON( JsonGenerator jg );
}
