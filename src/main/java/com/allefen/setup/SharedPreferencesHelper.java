/*
 * Reads setup's values from the default shared preferences of the context bound under
 * AppKeys.CONTEXT; nothing here writes them.
 */
package com.allefen.setup;

import android.preference.PreferenceManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** Setup's values in the default preferences. */
final class SharedPreferencesHelper
{
    private SharedPreferencesHelper()
    {
    }

    /** How the TV provider is to be found ("auto_provider"); null, or a value with "pending", means detection is still to run. */
    static String getAutoProviderPref()
    {
        // Gives null when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences( ConfigStore.get( AppKeys.CONTEXT ) ).getString( "auto_provider", null );
    }
}
