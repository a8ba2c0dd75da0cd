/*
 * Offers callers a stop hook for automatic setup; the hook only writes a debug log.
 */
package com.allefen.setup;

import com.allefen.util.Logger2;

/**
 * The automatic device setup that may run while the "auto setup" setting is on. The app starts no
 * such run of its own, so stopping has nothing to end beyond noting it.
 */
public final class AutoSetupManager
{
    private static final String TAG = AutoSetupManager.class.getName();

    private AutoSetupManager()
    {
    }

    public static void stop()
    {
        // Only logs, with no state to reset, so repeated calls all have the same effect.
        Logger2.debug( TAG, "auto setup stopped" );
    }
}
