/*
 * Gives the base URL for TP-Link router requests. It uses the saved router base URL setting when
 * that is non-empty and otherwise falls back to a fixed default address.
 */
package com.allefen.tap.taplib.tplink;

import android.text.TextUtils;

import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

/**
 * An enum for returning various TP Link base URLs
 */
public enum TpLinkBaseUrl {

    TP_LINK_BASE_URL {

        @Override
        public String getBaseUrl() {

            // The setting is read on every call, so a change applies at once. The result needs a
            // trailing "/" because callers append paths to it.
            return !TextUtils.isEmpty(SettingsStore.get(PreferenceKeys.ROUTER_BASE_URL)) ? SettingsStore.get(PreferenceKeys.ROUTER_BASE_URL) : "http://192.168.1.1/";
        }
    };

    /**
     * @return a base url
     */
    public abstract String getBaseUrl();
}
