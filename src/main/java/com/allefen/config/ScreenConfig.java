/*
 * Holds static screen settings: JSON country configuration strings and display flags computed once
 * from an activity's display metrics. Call initDisplayMetrics before reading density or
 * isSmallScreen; until then density stays 0 and isSmallScreen stays false.
 */
package com.allefen.config;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

public class ScreenConfig
{
	@SuppressWarnings("unused")
    private static final String TAG = ScreenConfig.class.getName();

    public static String countryConfigUsa = "{\"countryCode\":\"US\",\"countryName\":\"United States Of America\",\"endpoint\":\"usa\",\"languages\":\"EN\",\"ovdAvailable\":\"N\",\"providers_support_type\":\"5digitzip\"}";
    public static String countryConfigChina = "{\"languages\":\"ZH\",\"countryName\":\"China\",\"countryCode\":\"CN\",\"providers_support_type\":\"region\",\"endpoint\":\"asia\",\"ovdAvailable\":\"N\",\"urloverride\":\"tvguide-cn.example\"}";
    public static String countryConfigIndia = "{\"countryCode\":\"IN\",\"countryName\":\"India\",\"endpoint\":\"asia\",\"languages\":\"EN,HI,TE,TA,KN,ML,MR,GU,PA,KS,BN,OR\",\"ovdAvailable\":\"N\",\"providers_support_type\":\"subregion\"}";
    public static String countryConfigDefault = "{\"countryCode\":\"US\",\"countryName\":\"United States Of America\",\"endpoint\":\"usa\",\"languages\":\"EN\",\"ovdAvailable\":\"N\",\"providers_support_type\":\"5digitzip\"}";

	public static boolean isSmallScreen = false;
	public static float density = 0.0f;

    public static void initDisplayMetrics( Activity activity )
    {
        // A zero density marks "not yet measured", so later calls return early; a display
        // reporting density 0 is measured again on every call.
        if( density == 0.0f )
        {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics( metrics );
            density = metrics.density;
            
            // For the one manufacturer matched here, sizes are compared in density-independent
            // units, so 720x1280 pixels at density 2.0 gives 360x640, not small. The density check
            // prevents division by zero.
            if( "Lava".equalsIgnoreCase( Build.MANUFACTURER ) && density > 0 )
            	isSmallScreen = ( ( ( ( float ) metrics.widthPixels ) / density <= 320 ) || ( ( ( float ) metrics.heightPixels / density ) <= 480 ) );
            else
            	isSmallScreen = ( metrics.widthPixels <= 320 || metrics.heightPixels <= 480 );
        }
    }
}
