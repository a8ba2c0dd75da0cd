/*
 * Each write reads DEBUG_MODE from ConfigStore anew, so turning debug mode on or off takes effect
 * at once.
 */
package com.allefen.util;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** The ad waterfall's trace: its lines go to the debug log while debug mode is on. */
public final class TraceLog
{
    private static final String LOG_TAG = TraceLog.class.getName();

    private TraceLog()
    {
    }

    public static boolean isEnabled()
    {
        return ConfigStore.get( AppKeys.DEBUG_MODE );
    }

    public static void write( String line )
    {
        if( isEnabled() )
            Logger2.debug( LOG_TAG, line );
    }
}
