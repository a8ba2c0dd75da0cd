/*
 * Registers the device for GCM push messages on a background thread and stores the registration ID
 * in the default SharedPreferences together with the app version code and an expiry time.
 * getRegistrationId returns the stored ID only while the version still matches and the expiry has
 * not passed. Otherwise it returns an empty string, which signals that register should run again.
 * The constructor obtains a GoogleCloudMessaging instance, and register replaces it.
 */
package com.allefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.sql.Timestamp;

/**
 * GCM registrar
 */
public class GcmRegistrar {
	
	private static final String LOG_TAG = GcmRegistrar.class.getName();

    private static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    private GoogleCloudMessaging gcm;
    private String registrationId;

    public GcmRegistrar(Context context) {
    	gcm = GoogleCloudMessaging.getInstance(context);
    }

    /**
     * get the registration id
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = preferences.getString("registration_id", "");
        // An empty string from the lookup means no ID was ever stored, so the version and expiry
        // checks are skipped.
        if (registrationId.length() == 0) {
            Logger2.info(LOG_TAG, "Registration not found.");
            return "";
        }
        // The stored id is not used if the app was updated or the registration expired
        int registeredVersion = preferences.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = AppInfo.getVersionCode();
        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
            Logger2.info(LOG_TAG, "App version changed or registration expired.");
            return "";
        }
        else {
        	Logger2.debug(LOG_TAG, "\nGCM reg code: \n" + registrationId);
        }
        return registrationId;
    }

    /**
     * is reg id expired
     */
    private static boolean isRegistrationExpired(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
        // With no stored expiry the default of -1 is always in the past, so a missing value counts
        // as expired.
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * store reg id
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = AppInfo.getVersionCode();
        Logger2.info(LOG_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // Registration expires after seven days
        long expirationTime =
                System.currentTimeMillis() + 604800000L;
        Logger2.info(LOG_TAG, "Setting registration expiry time to " +
        		new Timestamp(expirationTime));
        editor.putLong("onServerExpirationTimeMs", expirationTime);
        // Every successful store resets this flag to false.
        editor.putBoolean("registration_to_peel", false);
        editor.apply();
    }
    
    /**
     * register for push notification
     */
    public void register(final Context context) {
    	TaskRunner.runInBackground(GcmRegistrar.class.getName(), "register GCM", new Runnable() {
    		
			@Override
			public void run() {
		    	// Runs on the background thread, because the register call blocks on the network.
		    	// An IOException is only logged, leaving the stored ID and expiry unchanged.
		    	gcm = null;
		    	try {
		    		gcm = GoogleCloudMessaging.getInstance(context);
		    		registrationId = gcm.register(SENDER_ID);
			        storeRegistrationId(context, registrationId);
				} catch (IOException e) {
					Logger2.error(LOG_TAG, LOG_TAG, e);
				}		

			}
    	});
    }
}
