/*
 * Turns an incoming push into a Bundle of string extras and sends it on by its "action" and "type"
 * values, either to TapNotifications posting calls or to an analytics event. The push comes as a
 * Firebase RemoteMessage, an already-built Bundle, or both. A RemoteMessage takes precedence, and
 * its data replaces the extras entirely. Nothing happens when both are null.
 */
package com.allefen.tap.taplib.notification;

import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.allefen.tap.taplib.analytics.AmplitudeTracker;
import com.allefen.tap.taplib.analytics.AnalyticsEvent;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.util.Logger2;

import java.util.Map;
import java.util.Set;

public class TapMessageHandler {

	private static final String TAG = TapMessageHandler.class.getName();

	public static void handleRemoteMessage(final RemoteMessage remoteMessage, Bundle extras) {

		String jobId = "0";



		if (remoteMessage != null || extras != null) {

			Bundle bundle = extras;

			if( remoteMessage != null ) {
				final Map data = remoteMessage.getData();
				Logger2.log(TAG, "FCM From: " + remoteMessage.getFrom());
				Logger2.log(TAG, "onMessageReceived() data=" + data);

				// update the bundle
				bundle = new Bundle();
				for (String key : (Set<String>) data.keySet()) {
					bundle.putString(key, (String) data.get(key));
				}
			}



			// A non-empty action picks the branch. An unrecognised action still falls through to a
			// plain tap notification. Without an action, only a "type" of "tap", in any letter
			// case, posts one.
			if (!TextUtils.isEmpty(bundle.getString( "action", "" ))) {

				String action = bundle.getString( "action", "" );
				if (action.equals("open_url"))  {
					TapNotifications.postTapNotification(SettingsStore.get(PreferenceKeys.CONTEXT), bundle);
				} else if(action.equals("showWifiSecurityNotification")) {
					TapNotifications.postSecurityNotification(SettingsStore.get(PreferenceKeys.CONTEXT));
				} else if(action.equals("getNotificationStatus")) {
					// Reports whether the user allows notifications for this app, tagged with the
					// push's job id, or "0" when the push has none.
					jobId = bundle.getString( "jobId", "0");
					AnalyticsEvent event = new AnalyticsEvent(1566);
					event.put("JOB_ID", jobId);
					event.put("NOTIFICATION_ENABLED", String.valueOf(( NotificationManagerCompat.from( SettingsStore.get( PreferenceKeys.CONTEXT ) ).areNotificationsEnabled() )));
					AmplitudeTracker.getInstance().track(event);
				} else {
					TapNotifications.postTapNotification(SettingsStore.get(
							PreferenceKeys.CONTEXT), bundle);
				}

			} else if("tap".equalsIgnoreCase(bundle.getString("type", ""))) {
				TapNotifications.postTapNotification(SettingsStore.get(PreferenceKeys.CONTEXT), bundle);
			}
		}
	}
}
