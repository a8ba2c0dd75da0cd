/*
 * Dispatches on a NotificationEvent name carried in the "notificationAction" extra. Each case
 * combines up to three effects: it cancels the posted notification by id, records an analytics
 * event through trackEvent, and then opens TapLiteActivity, starts TapDeviceStatusChangeService,
 * or switches a notification preference off. Ids are grouped by kind: 10003 for security, 10006
 * for new device joined, 10008 for device came online and 10002 for device blocked.
 */
package com.allefen.tap.taplib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.allefen.tap.taplib.analytics.AnalyticsEvent;
import com.allefen.tap.taplib.analytics.AmplitudeTracker;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.util.TaskRunner;
import com.allefen.tap.taplib.util.TapUtils;
import com.allefen.tap.taplib.notification.NotificationEvent;
import com.allefen.tap.taplib.notification.TapNotifications;
import com.allefen.tap.taplib.services.TapDeviceStatusChangeService;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.ui.TapLiteActivity;

public class TapNotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = TapNotificationActionReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug(TAG, "**** onReceive()");
        // Without the extra there is nothing to dispatch, so the broadcast is dropped.
        if(intent == null || !intent.hasExtra("notificationAction")) {
            return;
        }
        Logger2.debug(TAG, "**** action > " + NotificationEvent.valueOf(intent.getStringExtra("notificationAction")));
        // valueOf needs an exact constant name: any other string makes it throw
        // IllegalArgumentException, and a null extra throws NullPointerException.
        switch (NotificationEvent.valueOf(intent.getStringExtra("notificationAction"))) {
            case SHOW_SECURITY_NOTIFICATION:
                // This is the only case that posts a notification instead of reacting to one.
                TapNotifications.postSecurityNotification(context);
                break;
            case SECURITY_NOTIFICATION_CLICKED:
                TapNotifications.cancelNotification(10003);
                trackEvent(1550, intent);
                launchTapLite();
                break;
            // Unlike the other dismiss cases, this one also cancels its notification.
            case SECURITY_NOTIFICATION_DISMISSED:
                trackEvent(1554, intent);
                TapNotifications.cancelNotification(10003);
                break;
            case OK_THANKS_BUTTON_CLICKED:
                trackEvent(1551, intent);
                TapNotifications.cancelNotification(10003);
                break;
            case TURN_OFF_SECURITY_MONITORING_BUTTON_CLICKED:
                // The security opt-out is stored under tap_lite_preference, while the
                // device-blocked opt-out below uses tap_preference.
                PreferenceStore.putBoolean("tap_lite_preference", "securityNotificationEnabled", false);
                trackEvent(1552, intent);
                TapNotifications.cancelNotification(10003);
                break;
            case NEW_DEVICE_JOINED_NOTIFICATION_CLICKED:
                trackEvent(1557, intent);
                TapNotifications.cancelNotification(10006);
                launchTapLite();
                break;
            case NEW_DEVICE_JOINED_ALLOW_CLICKED:
                TapNotifications.cancelNotification(10006);
                trackEvent(1559, intent);
                // When the count is exactly one, the status-change service handles the device in
                // the background, with the operation and the device extras copied over. Any other
                // count, including the 0 default when the extra is missing, opens TapLiteActivity
                // instead. The three allow and block cases that follow use the same rule.
                int newDeviceAllowCount = intent.getIntExtra("numberOfDevices", 0);
                Logger2.debug(TAG, "**** devices > " + newDeviceAllowCount + " DeviceId " + intent.getStringExtra("device_id"));
                if(newDeviceAllowCount == 1) {
                    Intent deviceStateChangeIntent = new Intent(context, TapDeviceStatusChangeService.class);
                    deviceStateChangeIntent.putExtra("operation", "Allow");
                    deviceStateChangeIntent.putExtra("numberOfDevices", newDeviceAllowCount);
                    deviceStateChangeIntent.putExtra("deviceLocalName", intent.getStringExtra("deviceLocalName"));
                    deviceStateChangeIntent.putExtra("deviceName", intent.getStringExtra("deviceName"));
                    deviceStateChangeIntent.putExtra("device_id", intent.getStringExtra("device_id"));
                    context.startService(deviceStateChangeIntent);
                } else {
                    launchTapLite();
                }
                break;
            case NEW_DEVICE_JOINED_BLOCK_CLICKED:
                TapNotifications.cancelNotification(10006);
                trackEvent(1560, intent);
                int newDeviceBlockCount = intent.getIntExtra("numberOfDevices", 0);
                Logger2.debug(TAG, "**** devices > " + newDeviceBlockCount + " DeviceId " + intent.getStringExtra("device_id"));
                if(newDeviceBlockCount == 1) {
                    Intent deviceStateChangeIntent = new Intent(context, TapDeviceStatusChangeService.class);
                    deviceStateChangeIntent.putExtra("operation", "Block");
                    deviceStateChangeIntent.putExtra("numberOfDevices", newDeviceBlockCount);
                    deviceStateChangeIntent.putExtra("deviceLocalName", intent.getStringExtra("deviceLocalName"));
                    deviceStateChangeIntent.putExtra("deviceName", intent.getStringExtra("deviceName"));
                    deviceStateChangeIntent.putExtra("device_id", intent.getStringExtra("device_id"));
                    context.startService(deviceStateChangeIntent);
                } else {
                    launchTapLite();
                }
                break;
            // Dismissals of new-device, came-online and blocked notifications only record an event
            // and cancel nothing.
            case NEW_DEVICE_JOINED_NOTIFICATION_DISMISSED:
                trackEvent(1558, intent);
                break;
            case DEVICE_CAME_ONLINE_NOTIFICATION_CLICKED:
                TapNotifications.cancelNotification(10008);
                trackEvent(1562, intent);
                launchTapLite();
                break;
            case DEVICE_CAME_ONLINE_ALLOW_CLICKED:
                TapNotifications.cancelNotification(10008);
                trackEvent(1563, intent);
                int allowCount = intent.getIntExtra("numberOfDevices", 0);
                Logger2.debug(TAG, "**** devices > " + allowCount + " DeviceId " + intent.getStringExtra("device_id"));
                if(allowCount == 1) {
                    Intent deviceStateChangeIntent = new Intent(context, TapDeviceStatusChangeService.class);
                    deviceStateChangeIntent.putExtra("operation", "Allow");
                    deviceStateChangeIntent.putExtra("numberOfDevices", allowCount);
                    deviceStateChangeIntent.putExtra("deviceLocalName", intent.getStringExtra("deviceLocalName"));
                    deviceStateChangeIntent.putExtra("deviceName", intent.getStringExtra("deviceName"));
                    deviceStateChangeIntent.putExtra("device_id", intent.getStringExtra("device_id"));
                    context.startService(deviceStateChangeIntent);
                } else {
                    launchTapLite();
                }
                break;
            case DEVICE_CAME_ONLINE_BLOCK_CLICKED:
                TapNotifications.cancelNotification(10008);
                trackEvent(1564, intent);
                int blockCount = intent.getIntExtra("numberOfDevices", 0);
                Logger2.debug(TAG, "**** devices > " + blockCount + " DeviceId " + intent.getStringExtra("device_id"));
                if(blockCount == 1) {
                    Intent deviceStateChangeIntent = new Intent(context, TapDeviceStatusChangeService.class);
                    deviceStateChangeIntent.putExtra("operation", "Block");
                    deviceStateChangeIntent.putExtra("numberOfDevices", blockCount);
                    deviceStateChangeIntent.putExtra("deviceLocalName", intent.getStringExtra("deviceLocalName"));
                    deviceStateChangeIntent.putExtra("deviceName", intent.getStringExtra("deviceName"));
                    deviceStateChangeIntent.putExtra("device_id", intent.getStringExtra("device_id"));
                    context.startService(deviceStateChangeIntent);
                } else {
                    launchTapLite();
                }
                break;
            case DEVICE_CAME_ONLINE_NOTIFICATION_DISMISSED:
                trackEvent(1569, intent);
                break;
            case DEVICE_BLOCKED_NOTIFICATION_CLICKED:
                TapNotifications.cancelNotification(10002);
                trackEvent(1531, intent);
                launchTapLite();
                break;
            case DEVICE_BLOCKED_NOTIFICATION_DISMISSED:
                trackEvent(1589, intent);
                break;
            case DEVICE_BLOCKED_NOTIFICATION_OK_CLICKED:
                trackEvent(1586, intent);
                TapNotifications.cancelNotification(10002);
                break;
            case DEVICE_BLOCKED_NOTIFICATION_TURN_OFF:
                PreferenceStore.putBoolean("tap_preference", "deviceBlockedNotificationEnabled", false);
                trackEvent(1587, intent);
                TapNotifications.cancelNotification(10002);
                break;
            // Constants not listed above are ignored.
            default:
                break;
        }


    }

    /**
     * Builds the event from the given id and adds the "Context" extra as the CONTEXT property only
     * when it is present and non-empty; the event is sent either way.
     */
    private void trackEvent(int eventName, Intent intent) {
        AnalyticsEvent ae = new AnalyticsEvent(eventName);
        if(intent != null) {
            if (intent.hasExtra("Context") && !TextUtils.isEmpty(intent.getStringExtra("Context"))) {
                ae.put("CONTEXT", intent.getStringExtra("Context"));
            }
        }
        AmplitudeTracker.getInstance().track(ae);
    }

    /**
     * Posts the launch through TaskRunner. It uses the context stored under PreferenceKeys.CONTEXT
     * instead of the receiver's own, makes that context active first, and sets
     * FLAG_ACTIVITY_NEW_TASK so the start can succeed from a non-Activity context.
     */
    private void launchTapLite() {
        TaskRunner.getInstance().post("LaunchTapLiteActivity", new Runnable() {
            @Override
            public void run() {
                TapUtils.setActiveContext(SettingsStore.get(PreferenceKeys.CONTEXT));
                Intent tapLiteIntent = new Intent(SettingsStore.get(PreferenceKeys.CONTEXT), TapLiteActivity.class);
                tapLiteIntent.putExtra("showTip", false);
                tapLiteIntent.putExtra("showSplash", true);
                tapLiteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SettingsStore.get(PreferenceKeys.CONTEXT).startActivity(tapLiteIntent);
            }
        });
    }
}
