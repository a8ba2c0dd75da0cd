/*
 * Gives the base URL for Xfinity router requests. It uses the saved router base URL setting when
 * that is non-empty and otherwise falls back to a fixed default address.
 */
package com.allefen.tap.taplib.xfinity;

import android.text.TextUtils;

import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

/**
 * An enum for returning various Xfinity base URLs
 */
public enum XfinityBaseUrl {

    XFINITY_BASE_URL {

        @Override
        public String getBaseUrl() {

            // This reads the same ROUTER_BASE_URL key as the TP-Link enum, so one saved value
            // overrides both defaults.
            return !TextUtils.isEmpty(SettingsStore.get(PreferenceKeys.ROUTER_BASE_URL)) ? SettingsStore.get(PreferenceKeys.ROUTER_BASE_URL) : "http://10.0.0.1/";
        }
    };

    /**
     * @return a base url
     */
    public abstract String getBaseUrl();
}
