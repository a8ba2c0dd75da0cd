/*
 * Closes any Closeable and accepts null. Any exception from close is logged, not thrown, so a call
 * in a finally block never hides an earlier exception.
 */
package com.allefen.util;

import java.io.Closeable;

/** Stream and cursor helpers. */
public final class StreamUtils
{
    private StreamUtils()
    {
    }

    /** Closes the stream or cursor, if any, and ignores any failure. */
    public static void closeQuietly( Closeable closeable )
    {
        try
        {
            if( closeable != null )
                closeable.close();
        }
        catch( Exception e )
        {
            Logger2.warn( StreamUtils.class.getName(), "close failed", e );
        }
    }
}
