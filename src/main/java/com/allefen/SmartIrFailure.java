/*
 * Carries a SmartIr failure's response code and its message, both fixed at construction.
 */
package com.allefen;

/** What went wrong in a SmartIr transmit or receive: one of the SmartIr.RESPONSE_* codes. */
public class SmartIrFailure
{
    public final int code;
    public final String message;

    public SmartIrFailure( int code, String message )
    {
        this.code = code;
        this.message = message;
    }
}
