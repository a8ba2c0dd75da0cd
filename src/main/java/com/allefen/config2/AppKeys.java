/*
 * Declares the ConfigStore keys as shared constants. Each key's flags decide where its value is
 * kept. The two-argument form keeps the value in memory only, so it is gone after a process
 * restart. A key with appScope and persisted is written to the "peel_config" preferences file, and
 * a key that is persisted without appScope goes to "appscope_persist_props". An unset Boolean key
 * reads as false.
 */
package com.allefen.config2;

import android.app.Activity;
import android.content.Context;

import com.allefen.ads.AdConfigSource;
import com.allefen.common.CountryRegion;
import com.allefen.common.client.ClientConfig;

import java.util.concurrent.atomic.AtomicReference;

/** The ConfigStore keys that the app shares between its parts. */
public final class AppKeys
{
    /**
     * The class holds only constants and cannot be instantiated.
     */
    private AppKeys()
    {
    }

    /** What the service clients are built from; bound by BaseActivity.onCreate from API_URL. */
    public static final SettingKey<AtomicReference<ClientConfig>> CLIENT_CONFIG = new SettingKey<AtomicReference<ClientConfig>>( "client_config", AtomicReference.class );
    /** The application context, bound at start. */
    public static final SettingKey<Context> CONTEXT = new SettingKey<Context>( "app_context", Context.class );
    /** The activity in the foreground. */
    public static final SettingKey<Activity> CURRENT_ACTIVITY = new SettingKey<Activity>( "current_activity", Activity.class );
    /** Where the ad configuration comes from; bound by the main screen's ad slot. */
    public static final SettingKey<AdConfigSource> AD_CONFIG_SOURCE = new SettingKey<AdConfigSource>( "ad_config_source", AdConfigSource.class );
    /** The install's own id (see AppInfo.getGuid). */
    public static final SettingKey<String> GUID = new SettingKey<String>( "guid", String.class, true, true );
    /** The user's country; its name is the legacy default-preference key that upgrades move. */
    public static final SettingKey<CountryRegion> COUNTRY = new SettingKey<CountryRegion>( "country", CountryRegion.class, false, true );
    /** The base URL of the cloud services (see ApiEnvironment). */
    public static final SettingKey<String> API_URL = new SettingKey<String>( "api_url", String.class, true, true );
    /** Where the analytics events are posted (see KinesisTracker.post), and the region and credentials their requests are signed with. */
    public static final SettingKey<String> INSIGHTS_URL = new SettingKey<String>( "insights_url", String.class, true, true );
    /**
     * Like INSIGHTS_URL, each of these three is kept as JSON in "peel_config".
     */
    public static final SettingKey<String> INSIGHTS_REGION = new SettingKey<String>( "insights_region", String.class, true, true );
    public static final SettingKey<String> INSIGHTS_ACCESS_KEY = new SettingKey<String>( "insights_access_key", String.class, true, true );
    public static final SettingKey<String> INSIGHTS_SECRET_KEY = new SettingKey<String>( "insights_secret_key", String.class, true, true );
    /** The base URL that program images are named from (ProgramDetails.getMatchingImageUrl); bound by BaseActivity.onCreate. */
    public static final SettingKey<AtomicReference<String>> IMAGE_URL_OPTION = new SettingKey<AtomicReference<String>>( "image_url_option", AtomicReference.class );
    /** The app's variant, bound at start. */
    public static final SettingKey<ConfigType> APP_VARIANT = new SettingKey<ConfigType>( "app_variant", ConfigType.class );

    /**
     * These flags live in memory only and read false until ConfigStore.set binds them, including
     * after every restart.
     */
    public static final SettingKey<Boolean> LINEUP_DISABLED = new SettingKey<Boolean>( "lineup_disabled", Boolean.class );
    public static final SettingKey<Boolean> TEST_MODE = new SettingKey<Boolean>( "test_mode", Boolean.class );
    public static final SettingKey<Boolean> DEBUG_MODE = new SettingKey<Boolean>( "debug_mode", Boolean.class );
    public static final SettingKey<Boolean> DEBUG_LOG_IDS = new SettingKey<Boolean>( "debug_log_ids", Boolean.class );
    public static final SettingKey<Boolean> LOCAL_ONLY = new SettingKey<Boolean>( "local_only", Boolean.class );
    /**
     * Persisted without appScope, so it is kept across restarts in "appscope_persist_props".
     */
    public static final SettingKey<Boolean> NON_SETUP_SERVICE_ENABLED = new SettingKey<Boolean>( "non_setup_service_enabled", Boolean.class, false, true );
    /** How the always-on overlay shows (SettingsKeys.OVERLAY_COLLAPSED or another style). */
    public static final SettingKey<String> OVERLAY_SETTING = new SettingKey<String>( "overlay_setting", String.class, false, true );
    /**
     * Both flags are persisted without appScope; an unset flag reads false, so a fresh install
     * counts as not set up.
     */
    public static final SettingKey<Boolean> AUTO_SETUP_ENABLED = new SettingKey<Boolean>( "auto_setup_enabled", Boolean.class, false, true );
    public static final SettingKey<Boolean> SETUP_DONE = new SettingKey<Boolean>( "setup_done", Boolean.class, false, true );
    /** Where UPnP searches go, as "host:port"; unset means the SSDP multicast group. */
    public static final SettingKey<String> SSDP_ADDRESS = new SettingKey<String>( "ssdp_address", String.class );
    /**
     * Persisted without appScope; it is null until it is first set.
     */
    public static final SettingKey<String> NOTIFICATION_WIDGET_TYPE = new SettingKey<String>( "notification_widget_type", String.class, false, true );
}
