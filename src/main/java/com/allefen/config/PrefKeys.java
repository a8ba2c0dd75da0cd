package com.allefen.config;

import android.content.Intent;

import com.allefen.config2.PrefHolder;
import com.allefen.config2.SettingKey;
import com.allefen.main.BaseActivity;
import com.allefen.main.TabletActivity;
import com.allefen.ui.ControlPadActivity;
import com.allefen.ui.powerwall.Forecast;
import com.allefen.ui.powerwall.WeatherNow;
import com.allefen.util.model.ScreenInfo;
import com.allefen.util.model.ScreenName;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds SettingKey constants only. Each key pairs a stored name with its value type.
 */
public final class PrefKeys
{
	/**
	 * Setting key to determine whether Always On is currently visible.
	 */
	public static final SettingKey<Boolean> alwaysOnVisible = new SettingKey<Boolean>( "always_on_visible", Boolean.class );
	/**
	 * Setting key to determine whether Always On can be displayed.
	 */
	public static final SettingKey<Boolean> canAlwaysOn = new SettingKey<Boolean>( "can_always_on", Boolean.class );
	
	/**
	 * Setting key to determine if the activity is transiting to
	 * another Activity.
	 */
	public static final SettingKey<Boolean> isActivityTransit = new SettingKey<Boolean>( "is_activity_transit", Boolean.class );

	/**
	 * Setting key for the pending intent.
	 */
	public static final SettingKey<Intent> pendingIntent = new SettingKey<Intent>( "pending_intent", Intent.class );

	/**
	 * Setting key to determine if haptic press (vibration) is enabled on the ui
	 */
	public static final SettingKey<Boolean> hapticPressEnabled = new SettingKey<Boolean>( "haptic_press_enabled", Boolean.class );
	
	/**
	 * Setting key to determine if action guide toast for Video Wall was disabled or not
	 */
    public static final SettingKey<Boolean> videoWallGuide = new SettingKey<Boolean>( "video_wall_guide", Boolean.class, false, true );
    
    /**
	 * Setting key to determine if action guide toast for Video Wall for swipe was disabled or not
	 */
    public static final SettingKey<Boolean> videoWallSwipeGuide = new SettingKey<Boolean>( "video_wall_swipe_guide", Boolean.class, false, true );
    
    /**
	 * Setting key to determine if action guide toast for full screen videos was disabled or not
	 */
    public static final SettingKey<Boolean> videoWallFullScreenGuide = new SettingKey<Boolean>( "video_wall_full_screen_guide", Boolean.class, false, true );
	
    /**
	 * Setting key to indicate whether or not a CW Videos ribbon/feed was shown
	 */
    public static final SettingKey<Boolean> cwVideosRibbonExisted = new SettingKey<Boolean>("cwVideosRibbonExisted", Boolean.class, false, false);

    /**
     * Setting key for a pending IoT device change
     */
    public static final SettingKey<Integer> iotPendingDeviceChanged = new SettingKey<Integer>("iot_pending_device_changed", Integer.class, false, false);

    /**
     * Setting key to store the SportsOption chosen by the user
     */
    public static final SettingKey<String> isSportsOptionSelected = new SettingKey<String>("is_sports_option_selected", String.class, false, true);

    /**
     * Setting key to keep track of the last visited screen info.
     */
    public static final SettingKey<ScreenInfo> lastVisitedScreen = new SettingKey<ScreenInfo>("last_visited_screen", ScreenInfo.class, false, true);

    /**
     * Setting key that indicates when the next allowed time is to show an interstitial for the powerwall screen
     */
    public static final SettingKey<Long> nextAllowedPowerwallInterstitialTime = new SettingKey<Long>("next_allowed_powerwall_interstitial_time", Long.class, true, true);

    /**
     * Setting key that indicates when the next allowed time is to show an interstitial for the remo screen
     */
    public static final SettingKey<Long> nextAllowedRemoInterstitialTime = new SettingKey<Long>("next_allowed_remo_interstitial_time", Long.class, true, true);

    /**
     * Setting key that indicates when the next allowed time is to show an interstitial
     */
    public static final SettingKey<Long> nextAllowedInterstitialTime = new SettingKey<Long>("next_allowed_interstitial_time", Long.class, true, true);

    /**
     * Setting key that indicates when the next allowed time is to show an interstitial from a widget
     */
    public static final SettingKey<Long> nextAllowedWidgetInterstitialTime = new SettingKey<Long>("next_allowed_widget_interstitial_time", Long.class, true, true);

    /**
     * Setting key that indicates when the next allowed time is to show an interstitial for the peel overlay screen
     */
    public static final SettingKey<Long> nextAllowedOverlayInterstitialTime = new SettingKey<Long>("next_allowed_overlay_interstitial_time", Long.class, true, true);

    /**
     * Setting key that indicates when the next allowed time is to show an interstitial for the PeelCanvas screen
     */
    public static final SettingKey<Long> nextAllowedPeelcanvasInterstitialTime = new SettingKey<Long>("next_allowed_peelcanvas_interstitial_time", Long.class, true, true);

    /**
     * Setting key that indicates when the tap lite source screen can next be shown
     */
    public static final SettingKey<Long> tapLiteSourceWait = new SettingKey<Long>("tap_lite_source_wait", Long.class, true, true);

    /**
     * Setting key that indicates the next allowed time to show any interstitial.
     */
    public static final SettingKey<Long> nextAllowedTimeForAllInterstitials = new SettingKey<Long>("next_allowed_time_for_all_interstials", Long.class, true, true);

    /**
     * Maps activity class names to screen names; the map is built in memory and updates are ignored.
     */
    public static final SettingKey<Map<String,ScreenName>> screenNameMap = new SettingKey<Map<String,ScreenName>>( "screen_name", Map.class, false, false )
    {
        // getProvider returns this holder, so get and update for screenNameMap run the code below.
        private final PrefHolder<Map<String,ScreenName>> holder = new PrefHolder<Map<String,ScreenName>>()
        {
            // Null until the first get. After that the same instance is returned on every call.
            Map<String,ScreenName> screenNames;

            // Builds the map on first use, mapping three activity class names to REMOTE, TOPPICKS
            // and TABLET.
            public Map<String,ScreenName> loadScreenNames()
            {
                if ( screenNames != null ) return screenNames;

                // Keys are Class.getName() values, so lookups must use the fully qualified
                // activity class name. A renamed or moved activity stops matching.
                screenNames = new HashMap<String,ScreenName>();
                screenNames.put( ControlPadActivity.class.getName(), ScreenName.REMOTE );
                screenNames.put( BaseActivity.class.getName(), ScreenName.TOPPICKS );
                screenNames.put( TabletActivity.class.getName(), ScreenName.TABLET );
                return screenNames;
            }

            @Override
            public Map<String,ScreenName> get()
            {
                // Returns the cached HashMap itself, so anything a caller puts into it is seen by
                // every later get.
                return loadScreenNames();
            }

            // Has an empty body, so saving has no effect.
            public void saveScreenNames( Map<String,ScreenName> objects ){

            }

            @Override
            public void update(Map<String,ScreenName> object)
            {
                // Because saveScreenNames does nothing, the mapping can only change by editing
                // loadScreenNames or by changing the map returned from get.
                saveScreenNames( object );
            }
        };
            
        // Uses the raw PrefHolder type. The holder above is the only one this key returns.
        @Override
        public PrefHolder getProvider()
        {
            return holder;
        }
    };

    /**
     * Setting key to keep track of the latest current weather info.
     */
    public static final SettingKey<WeatherNow> currentWeather = new SettingKey<WeatherNow>("currentWeather", WeatherNow.class, false, true);

    /**
     * Setting key to keep track of the latest forecast weather info.
     */
    public static final SettingKey<Forecast> forecastWeather = new SettingKey<Forecast>("forecastWeather", Forecast.class, false, true);

}
