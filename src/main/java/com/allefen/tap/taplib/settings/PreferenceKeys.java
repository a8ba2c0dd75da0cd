/*
 * Declares each library setting as a typed SettingKey made of a name, the value's class and two
 * flags. The last flag is true on exactly the keys described as kept across restarts. It is false
 * on per-session values such as tokens, cookies and the context.
 */
package com.allefen.tap.taplib.settings;

import android.content.Context;

/** The tap library's setting keys. */
public final class PreferenceKeys {

    private PreferenceKeys() {
    }

    /** The router admin password the user entered; kept across restarts. */
    public static final SettingKey<String> ADMIN_PASSWORD = new SettingKey<>("admin_password", String.class, false, true);

    /** The application context that the host hands the library. */
    public static final SettingKey<Context> CONTEXT = new SettingKey<>("app_context", Context.class, false, false);

    /** The Xfinity gateway's CSRF token of the current admin session. */
    public static final SettingKey<String> CSRF_TOKEN = new SettingKey<>("csrf_token", String.class, false, false);

    /** Makes the next Xfinity admin login really ask the gateway. */
    public static final SettingKey<Boolean> FORCE_ADMIN_AUTHENTICATION = new SettingKey<>("force_admin_authentication", Boolean.class, false, false);

    /**
     * Its last flag is true, like the keys kept across restarts.
     */
    public static final SettingKey<Boolean> IS_XFINITY_ROUTER = new SettingKey<>("is_xfinity_router", Boolean.class, false, true);

    /** The TP-Link login that worked last; kept across restarts. */
    public static final SettingKey<String> KEY_PASSWORD = new SettingKey<>("router_password", String.class, false, true);

    /** The TP-Link session token, a path segment of every admin page. */
    public static final SettingKey<String> KEY_TOKEN = new SettingKey<>("router_token", String.class, false, false);

    /**
     * Stored with KEY_PASSWORD and, like it, carries a true last flag.
     */
    public static final SettingKey<String> KEY_USERNAME = new SettingKey<>("router_username", String.class, false, true);

    /** Base URL of the MAC-vendor lookup; the MAC is appended. */
    public static final SettingKey<String> MANUFACTURER_LOOKUP_URL = new SettingKey<>("manufacturer_lookup_url", String.class, false, false);

    /** The router's address, such as "http://192.168.1.1/"; unset, each router type uses its usual one. */
    public static final SettingKey<String> ROUTER_BASE_URL = new SettingKey<>("router_base_url", String.class, false, false);

    /**
     * A Boolean with a false last flag, like the per-session values.
     */
    public static final SettingKey<Boolean> SCAN_DISABLED = new SettingKey<>("scan_disabled", Boolean.class, false, false);

    /** The Xfinity gateway's admin session cookie. */
    public static final SettingKey<String> SESSION_COOKIE = new SettingKey<>("session_cookie", String.class, false, false);

    /**
     * A Boolean with a false last flag, like SCAN_DISABLED.
     */
    public static final SettingKey<Boolean> SKIP_BACKGROUND_SCAN = new SettingKey<>("skip_background_scan", Boolean.class, false, false);

    /** "host:port" that the SSDP search goes to; unset, the SSDP multicast group. */
    public static final SettingKey<String> SSDP_ADDRESS = new SettingKey<>("ssdp_address", String.class, false, false);

    /** Set by disable(), cleared by enable(); kept across restarts. */
    public static final SettingKey<Boolean> TAP_LITE_DISABLED = new SettingKey<>("tap_lite_disabled", Boolean.class, false, true);

    /** Open the kids-mode screen of the tap.wifi app rather than this one. */
    public static final SettingKey<Boolean> USE_TAP_WIFI_APP = new SettingKey<>("use_tap_wifi_app", Boolean.class, false, false);
}
