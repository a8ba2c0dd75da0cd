package com.allefen;

import android.app.Application;

/**
 * The application as the tests host it: Robolectric leaves the native-library folder of the app
 * unset, which a phone always has and Fresco's SoLoader reads at start; it is set to the cache
 * folder (no library is loaded from it). Named in robolectric.properties.
 */
public class PhoneHost extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        if( getApplicationInfo().nativeLibraryDir == null )
            getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
    }
}
