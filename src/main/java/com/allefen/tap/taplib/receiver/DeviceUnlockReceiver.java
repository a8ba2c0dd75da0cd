/*
 * Shows one pending notification as an overlay when the user unlocks the device. onReceive reads
 * the queue from NotificationStore, pickNotification chooses one entry by a fixed type priority,
 * and showOverlay starts TapLiteOverlayActivity with that entry's fields as extras. The store is
 * then cleared, so one unlock uses up the whole queue. TapUtils.onUnlockHandled is reported after
 * every user-present broadcast, whether or not anything was shown.
 */
package com.allefen.tap.taplib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allefen.tap.taplib.database.NotificationStore;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.TapUtils;
import com.allefen.tap.taplib.model.NotificationModel;
import com.allefen.tap.taplib.notification.NotificationEvent;
import com.allefen.tap.taplib.ui.TapLiteOverlayActivity;

import java.util.List;

/**
 * Shows the most important pending notification as an overlay once the user unlocks the device.
 */
public class DeviceUnlockReceiver extends BroadcastReceiver {

    private static final String TAG = DeviceUnlockReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug(TAG, "**** DeviceUnlockReceiver onReceive()");
        // Only ACTION_USER_PRESENT is handled; any other action leaves the store untouched and
        // skips onUnlockHandled.
        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            //Check for Pending Notifications
            List<NotificationModel> pendingNotifications = NotificationStore.getInstance().getPendingNotifications();
            // A null or empty list skips picking and clearing, but onUnlockHandled below still
            // runs.
            if(pendingNotifications != null && pendingNotifications.size() > 0) {
                Logger2.debug(TAG, "**** Pending Notification Size " + pendingNotifications.size());
                NotificationModel notificationModel = pickNotification(pendingNotifications);
                showOverlay(context, notificationModel);
                // Clearing follows showOverlay, so each batch yields at most one overlay and the
                // lower-priority entries are dropped with it; the store is cleared even when no
                // known type was found.
                NotificationStore.getInstance().clearPendingNotifications();
            }
            TapUtils.onUnlockHandled(DeviceUnlockReceiver.class);
        }
   }

    /**
     * Priority is blocked > new device joined > came online > security, decided in one pass: a
     * later entry replaces the current pick when its type is equal or higher, so the last entry of
     * the winning type is returned. Example: [SECURITY, CAME_ONLINE, NEW_DEVICE_JOINED,
     * CAME_ONLINE] picks security, then came-online, then joined, and skips the final came-online
     * because joined outranks it. Entries of any other type are ignored, and null is returned if
     * none match.
     */
    private NotificationModel pickNotification(List<NotificationModel> pendingNotifications) {
        NotificationEvent notificationEvent = null;
        NotificationModel notificationModel = null;
        for(int i = 0; i < pendingNotifications.size(); i++) {
            if(pendingNotifications.get(i).getNotificationType() == NotificationEvent.SHOW_DEVICE_BLOCKED_NOTIFICATION) {
                //Device Blocked
                notificationEvent = NotificationEvent.SHOW_DEVICE_BLOCKED_NOTIFICATION;
                // Blocked is taken without a check, so every later blocked entry replaces the
                // earlier one.
                notificationModel = pendingNotifications.get(i);
            } else if(pendingNotifications.get(i).getNotificationType() == NotificationEvent.SHOW_NEW_DEVICE_JOINED_NOTIFICATION) {
                //New Device Joined
                if(notificationEvent != NotificationEvent.SHOW_DEVICE_BLOCKED_NOTIFICATION) {
                    notificationEvent = NotificationEvent.SHOW_NEW_DEVICE_JOINED_NOTIFICATION;
                    notificationModel = pendingNotifications.get(i);
                }
            } else if(pendingNotifications.get(i).getNotificationType() == NotificationEvent.SHOW_DEVICE_CAME_ONLINE_NOTIFICATION) {
                if(notificationEvent != NotificationEvent.SHOW_DEVICE_BLOCKED_NOTIFICATION && notificationEvent != NotificationEvent.SHOW_NEW_DEVICE_JOINED_NOTIFICATION) {
                    //Device Came Online
                    notificationEvent = NotificationEvent.SHOW_DEVICE_CAME_ONLINE_NOTIFICATION;
                    notificationModel = pendingNotifications.get(i);
                }
            } else if(pendingNotifications.get(i).getNotificationType() == NotificationEvent.SHOW_SECURITY_NOTIFICATION) {
                if(notificationEvent != NotificationEvent.SHOW_DEVICE_BLOCKED_NOTIFICATION && notificationEvent != NotificationEvent.SHOW_NEW_DEVICE_JOINED_NOTIFICATION
                        && notificationEvent != NotificationEvent.SHOW_DEVICE_CAME_ONLINE_NOTIFICATION) {
                    //Security Notification
                    notificationEvent = NotificationEvent.SHOW_SECURITY_NOTIFICATION;
                    notificationModel = pendingNotifications.get(i);
                }
            }
        }
        return notificationModel;
    }

    private void showOverlay(Context context, NotificationModel notificationModel) {
        // A null pick starts nothing.
        if(notificationModel != null) {
            Intent tapLiteOverlayIntent = new Intent(context, TapLiteOverlayActivity.class);
            // name() stores the constant as a string; NotificationEvent.valueOf turns it back into
            // the enum, as TapNotificationActionReceiver does for this same key.
            tapLiteOverlayIntent.putExtra("notificationAction", notificationModel.getNotificationType().name());
            tapLiteOverlayIntent.putExtra("title", notificationModel.getTitle());
            tapLiteOverlayIntent.putExtra("subText", notificationModel.getDescription());
            tapLiteOverlayIntent.putExtra("numberOfDevices", notificationModel.getDeviceCount());
            tapLiteOverlayIntent.putExtra("deviceLocalName", notificationModel.getDeviceLocalName());
            tapLiteOverlayIntent.putExtra("deviceName", notificationModel.getDeviceName());
            tapLiteOverlayIntent.putExtra("device_id", notificationModel.getDeviceId());
            // A receiver's context is not an Activity, and Android requires FLAG_ACTIVITY_NEW_TASK
            // to start an activity from such a context.
            tapLiteOverlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(tapLiteOverlayIntent);
        }
    }
}
