package com.allefen.tap.taplib.settings;

import android.content.Context;

/** The tap library's setting keys. */
public final class PreferenceKeys {

    private PreferenceKeys() {
    }

    /** The application context that the host hands the library. */
    public static final SettingKey<Context> CONTEXT = new SettingKey<>("app_context", Context.class, false, false);
}
