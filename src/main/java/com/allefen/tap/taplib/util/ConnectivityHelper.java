/*
 * Reports whether the active network is connected, using the Context that
 * TapUtils.setActiveContext binds in SettingsStore.
 */
package com.allefen.tap.taplib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

/** Whether the phone has a network connection. */
public final class ConnectivityHelper {

    private ConnectivityHelper() {
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) SettingsStore.get(PreferenceKeys.CONTEXT).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
