/*
 * Switches Tap Lite through TapLiteLauncher when the watched package is installed or removed,
 * reading the package name from the broadcast's data URI. Installing the package disables Tap Lite
 * if its app-drawer shortcut is enabled. Removing it re-enables Tap Lite only when
 * TAP_LITE_DISABLED is set.
 */
package com.allefen.tap.taplib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allefen.tap.taplib.TapLiteLauncher;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

public class TapPackageChangeReceiver extends BroadcastReceiver {

    public static final String TAG = TapPackageChangeReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive()");
        // Returns early for a missing intent or data URI, and when the stored context's own
        // package is the watched one, so that app never switches itself.
        if (intent == null || intent.getData() == null
                || SettingsStore.get(PreferenceKeys.CONTEXT).getPackageName().equals("tap.wifi")) {
            return;
        }

        String op = intent.getAction();
        Log.v(TAG, "package " + intent.getData().getSchemeSpecificPart());
        // In package broadcasts, the scheme-specific part of the data URI is the package name.
        if (Intent.ACTION_PACKAGE_ADDED.equals(op) && intent.getData().getSchemeSpecificPart().equals("tap.wifi")) {
            //Disable Tap Lite
            Log.v(TAG, "ACTION_PACKAGE_ADDED: Tap Package detected");
            if(TapLiteLauncher.isAppDrawerShortcutEnabled()) {
                Log.v(TAG, "Disable Tap Lite");
                TapLiteLauncher.disable();
            }
        }

        if (Intent.ACTION_PACKAGE_REMOVED.equals(op) && intent.getData().getSchemeSpecificPart().equals("tap.wifi")) {
            //Enable Tap Lite
            Log.v(TAG, "ACTION_PACKAGE_REMOVED : Tap Package detected");
            // Removing "tap.wifi" restores Tap Lite only if disable() had set TAP_LITE_DISABLED. It
            // defaults to false.
            if (SettingsStore.getOrDefault(PreferenceKeys.TAP_LITE_DISABLED, false)) {
                Log.v(TAG, "Enable Tap Lite");
                TapLiteLauncher.enable();
            }
        }

    }
}
