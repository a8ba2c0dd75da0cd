/*
 * Builds and posts the library's notifications and schedules or cancels the recurring background
 * device scan. Each notification method hands its work to TaskRunner. Several then build a custom
 * RemoteViews layout whose buttons broadcast NotificationEvent names to
 * TapNotificationActionReceiver. When TapUtils.isTrue rejects the stored context value, they
 * instead save a NotificationModel and enable DeviceUnlockReceiver. Those layouts are posted
 * through postNotificationIfEnabled, which repeats that check and records an analytics event when
 * it fails. Fixed notification ids make a newer notification of a kind replace the older one and
 * let cancelNotifications remove them together.
 */
package com.allefen.tap.taplib.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.analytics.AmplitudeTracker;
import com.allefen.tap.taplib.analytics.AnalyticsEvent;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.database.NotificationStore;
import com.allefen.tap.taplib.model.NotificationModel;
import com.allefen.tap.taplib.receiver.DeviceUnlockReceiver;
import com.allefen.tap.taplib.receiver.TapNotificationActionReceiver;
import com.allefen.tap.taplib.services.DeviceScanJobService;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.ui.TapLiteActivity;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.util.TapUtils;
import com.allefen.tap.taplib.util.TaskRunner;
import com.allefen.tap.taplib.util.TimeFormatter;

/**
 * Fcm Tap notification
 * creates and schedule notifications
 */
public class TapNotifications {

    private static final String TAG = TapNotifications.class.getName();

    /**
     * create and show a received Fcm
     */
    public static void postTapNotification(final Context context, final Bundle data){
        // The bundle is read only when the task runs, not at call time, so changes the caller
        // makes to it afterwards can show up in the notification.
        TaskRunner.getInstance().execute("build and post Tap notification", new Runnable() {
            @SuppressWarnings("deprecation")
			@Override
            public void run() {

                PendingIntent pendingIntent = null;

                // The title doubles as the ticker text. A push without a "title" extra gets a null
                // title, because Bundle.getString returns null for a missing key.
                Notification.Builder builder = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.tap_noti_icon)
                        .setContentTitle(data.getString("title"))
                        .setPriority(Notification.PRIORITY_MAX)
                        .setTicker(data.getString("title"));
                // setVisibility exists only from Lollipop on. Public visibility lets the full
                // content show on the lock screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                }
                if(!TextUtils.isEmpty(data.getString("message"))){
                    builder.setContentText(data.getString("message"));
                }

                // A tap opens TapLiteActivity by default. It is replaced by a browser view intent
                // only when the action is "open_url" and a non-empty "url" is present. An
                // "open_url" push without a url still opens the activity.
                Intent activityIntent = new Intent(context, TapLiteActivity.class);

                if (!TextUtils.isEmpty(data.getString("action")) &&
                                data.getString("action").equals("open_url") ) {
                    if(!TextUtils.isEmpty(data.getString("url"))){
                        activityIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(data.getString("url")));
                        // Clearing the component and selector leaves resolution to whichever app
                        // handles the URI as browsable. setSelector exists only from API 15, hence
                        // the version check.
                        activityIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        activityIntent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            activityIntent.setSelector(null);
                        }
                    }
                }

                // With request code 0, FLAG_CANCEL_CURRENT cancels any earlier matching
                // PendingIntent and creates a new one. A previous push's tap target therefore
                // stops working, and the new intent's data is used.
                pendingIntent = PendingIntent.getActivity(context, 0, activityIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);


                builder.setContentIntent(pendingIntent);

                Notification notification = builder.build();
                // The auto-cancel flag removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Every push uses id 10001, so a new one replaces the one already shown instead of
                // stacking. cancelNotifications clears it by the same id.
                notificationManager.notify(10001, notification);
            }
        });
    }

    /**
     * create and show the home Wi-Fi security notification
     */
    public static void postSecurityNotification(final Context context){

        TaskRunner.getInstance().execute("build and post Tap Lite notification", new Runnable() {
            @Override
            public void run() {

                // When TapUtils.isTrue rejects the stored context value, nothing is posted. The
                // title and text are saved as a NotificationModel of type
                // SHOW_SECURITY_NOTIFICATION instead.
                if(!TapUtils.isTrue(SettingsStore.get(PreferenceKeys.CONTEXT))) {
                    NotificationModel notificationModel = new NotificationModel();
                    notificationModel.setTitle(getSecurityNotificationTitle(context));
                    notificationModel.setDescription(context.getString(R.string.tap_no_intrusion_detected));
                    notificationModel.setNotificationType(NotificationEvent.SHOW_SECURITY_NOTIFICATION);
                    notificationModel.setNotificationTime(System.currentTimeMillis());
                    saveNotificationModel(notificationModel);
                } else {
                    PendingIntent pendingIntent = null;
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setSmallIcon(R.drawable.tap_noti_icon);
                    // The shared layout supplies a title, a text line and two button slots, mute
                    // and ok. The device-blocked and came-online notifications fill the same
                    // slots.
                    RemoteViews contentView = new RemoteViews(context.getPackageName(),
                            R.layout.tap_security_notification);
                    // One Intent object is reused for all four PendingIntents below. Its
                    // "notificationAction" extra is overwritten before each getBroadcast, so the
                    // order of these blocks decides which action each target carries.
                    Intent intent = new Intent(context, TapNotificationActionReceiver.class);

                    contentView.setTextViewText(R.id.mute_text, context.getString(R.string.tap_mute));
                    contentView.setTextViewText(R.id.ok_text, context.getString(R.string.tap_ok_text));
                    contentView.setImageViewResource(R.id.block_ic, R.drawable.tap_mute_icon);
                    contentView.setTextViewText(R.id.title, getSecurityNotificationTitle(context));
                    contentView.setTextViewText(R.id.text, context.getString(R.string.tap_no_intrusion_detected));


                    intent.putExtra("notificationAction", NotificationEvent.SECURITY_NOTIFICATION_CLICKED.name());
                    // The request codes 10003, 10017, 10018 and 10005 keep the four PendingIntents
                    // apart. PendingIntent matching ignores extras, so with equal codes
                    // FLAG_UPDATE_CURRENT would fold them into one. Every target would then carry
                    // the last action set, the dismissal.
                    pendingIntent = PendingIntent.getBroadcast(context, 10003, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);

                    intent.putExtra("notificationAction", NotificationEvent.TURN_OFF_SECURITY_MONITORING_BUTTON_CLICKED.name());
                    pendingIntent = PendingIntent.getBroadcast(context, 10017, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setOnClickPendingIntent(R.id.mute, pendingIntent);

                    intent.putExtra("notificationAction", NotificationEvent.OK_THANKS_BUTTON_CLICKED.name());
                    pendingIntent = PendingIntent.getBroadcast(context, 10018, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    contentView.setOnClickPendingIntent(R.id.ok, pendingIntent);

                    intent.putExtra("notificationAction", NotificationEvent.SECURITY_NOTIFICATION_DISMISSED.name());
                    pendingIntent = PendingIntent.getBroadcast(context, 10005, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The delete intent fires when the user swipes the notification away,
                    // reporting the dismissal to the receiver.
                    builder.setDeleteIntent(pendingIntent);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                    }
                    builder.setContent(contentView);
                    Notification notification =  builder.build();
                    notification.priority = Notification.PRIORITY_MAX;

                    // Posted under id 10003, the same number as the content intent's request code.
                    // The analytics event is recorded only when the notification was actually
                    // handed to NotificationManager.
                    if(TapNotifications.postNotificationIfEnabled(context, notification, 10003)){
                        AnalyticsEvent analyticsEvent = new AnalyticsEvent(1549);
                        AmplitudeTracker.getInstance().track(analyticsEvent);
                    }
                    // The display time is stored after the attempt whether or not
                    // postNotificationIfEnabled posted anything.
                    PreferenceStore.putLong("tap_lite_preference", "securityNotificationDisplayTime", System.currentTimeMillis());
                }

            }
        });
    }

    /**
     * Persists the model through NotificationStore, then makes sure DeviceUnlockReceiver is
     * enabled. The check skips re-enabling a component that is already on.
     */
    private static void saveNotificationModel(NotificationModel model){
        NotificationStore.getInstance().save(model);
        if(!TapUtils.isComponentEnabled(DeviceUnlockReceiver.class)){
            TapUtils.enableComponent(DeviceUnlockReceiver.class);
        }
    }

    /**
     * create and  show new unauthorized Device Blocked notification
     */
    public static void postDeviceBlockedNotification(final Context context, final String deviceName){
        TaskRunner.getInstance().execute("build and post Tap Lite notification", new Runnable() {
            @Override
            public void run() {
                // The whole notification is skipped when "deviceBlockedNotificationEnabled" under
                // "tap_preference" is false. A preference never written counts as true.
                if(PreferenceStore.getBoolean("tap_preference", "deviceBlockedNotificationEnabled", true)) {

                    String title = "";
                    // With a name, the text combines the name cut to 12 characters with the
                    // current time. For example, "Kitchen Speaker" (15 characters) becomes
                    // "Kitchen Spea...". A null or empty name falls back to the no-intrusion
                    // string instead.
                    if(!TextUtils.isEmpty(deviceName)) {
                        title = context.getResources().getString(R.string.tap_device_name_joined,
                                truncateDeviceName(deviceName, 12), TimeFormatter.format(System.currentTimeMillis()));
                    }else{
                        title = context.getString(R.string.tap_no_intrusion_detected);
                    }

                    // Same check as the security notification. The stored model keeps the
                    // blocked-count title and uses the computed text as its description.
                    if(!TapUtils.isTrue(SettingsStore.get(PreferenceKeys.CONTEXT))) {
                        NotificationModel notificationModel = new NotificationModel();
                        notificationModel.setTitle(getSecurityNotificationTitle(context));
                        notificationModel.setDescription(title);
                        notificationModel.setNotificationType(NotificationEvent.SHOW_DEVICE_BLOCKED_NOTIFICATION);
                        notificationModel.setNotificationTime(System.currentTimeMillis());
                        saveNotificationModel(notificationModel);
                    } else {
                        PendingIntent pendingIntent = null;
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setSmallIcon(R.drawable.tap_noti_icon);
                        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                                R.layout.tap_security_notification);
                        Intent intent = new Intent(context, TapNotificationActionReceiver.class);

                        contentView.setTextViewText(R.id.mute_text, context.getString(R.string.tap_mute));
                        contentView.setTextViewText(R.id.ok_text, context.getString(R.string.tap_ok_text));
                        contentView.setImageViewResource(R.id.block_ic, R.drawable.tap_mute_icon);
                        contentView.setTextViewText(R.id.title, getSecurityNotificationTitle(context));
                        contentView.setTextViewText(R.id.text, title);


                        intent.putExtra("notificationAction", NotificationEvent.DEVICE_BLOCKED_NOTIFICATION_CLICKED.name());
                        // Request codes 10023 to 10026 differ from the security notification's, so
                        // the two notifications' buttons resolve to separate PendingIntents even
                        // though they share the layout and the receiver.
                        pendingIntent = PendingIntent.getBroadcast(context, 10023, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(pendingIntent);

                        intent.putExtra("notificationAction", NotificationEvent.DEVICE_BLOCKED_NOTIFICATION_TURN_OFF.name());
                        pendingIntent = PendingIntent.getBroadcast(context, 10024, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setOnClickPendingIntent(R.id.mute, pendingIntent);

                        intent.putExtra("notificationAction", NotificationEvent.DEVICE_BLOCKED_NOTIFICATION_OK_CLICKED.name());
                        pendingIntent = PendingIntent.getBroadcast(context, 10025, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setOnClickPendingIntent(R.id.ok, pendingIntent);

                        intent.putExtra("notificationAction", NotificationEvent.DEVICE_BLOCKED_NOTIFICATION_DISMISSED.name());
                        pendingIntent = PendingIntent.getBroadcast(context, 10026, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setDeleteIntent(pendingIntent);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                        }
                        builder.setContent(contentView);
                        Notification notification =  builder.build();
                        notification.priority = Notification.PRIORITY_MAX;

                        // Id 10002 differs from the security notification's 10003, so both can be
                        // shown at the same time.
                        if(TapNotifications.postNotificationIfEnabled(context, notification, 10002)){
                            AnalyticsEvent analyticsEvent = new AnalyticsEvent(1588);
                            AmplitudeTracker.getInstance().track(analyticsEvent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the notification was passed to NotificationManager. On false,
     * isNotificationEnabled has already recorded its own analytics event. Callers use the result
     * to decide whether to track the display.
     */
    public static boolean postNotificationIfEnabled(Context context, Notification notification, int notificationId) {
        boolean notificationEnabled = false;
        if(isNotificationEnabled()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
            notificationEnabled = true;
        }

        return notificationEnabled;
    }

    /** Cancels every notification of the library: push, device blocked, security, new device, came online. */
    public static void cancelNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing does nothing, so every id in the list is cancelled
        // without checking first.
        for (int id : new int[]{10001, 10002, 10003, 10006, 10008}) {
            notificationManager.cancel(id);
        }
    }

    public static void cancelNotification(int notificationId) {

        // Takes the application context from SettingsStore rather than from the caller. The stored
        // context must be present, since it is dereferenced directly.
        Context context = SettingsStore.get(PreferenceKeys.CONTEXT).getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

    }


    // START FIREBASE JOB DISPATCHER API
    /*= Firebase Job Scheduler API =*/
    /** cancels the scheduled background device scan job */
    public static void scheduleDeviceScan(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // The tag must stay equal to the one set in registerNewDeviceFoundAlarm, or this cancel
        // matches nothing.
        dispatcher.cancel("background_device_scan");
    }

    public static void registerNewDeviceFoundAlarm(Context context, String intentType) {

        // Nothing is scheduled and no event is recorded when SCAN_DISABLED is stored as true. A
        // missing value counts as false.
        if( ! SettingsStore.getOrDefault( PreferenceKeys.SCAN_DISABLED, Boolean.valueOf(false) ).booleanValue() ) {
            Logger2.d( TAG, "**** registerNewDeviceFoundAlarm()" );
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

            // A recurring job run by DeviceScanJobService under the tag "background_device_scan",
            // which scheduleDeviceScan cancels by that tag. The execution window asks for each run
            // 600 to 720 seconds after the previous one, about every 10 to 12 minutes. With
            // replace-current false, calling this again while the job exists keeps the existing
            // schedule rather than restarting its window.
            Job job = dispatcher.newJobBuilder()
                    .setService(DeviceScanJobService.class)
                    .setTag("background_device_scan")
                    .setRecurring(true)
                    .setLifetime(2)
                    .setTrigger(Trigger.executionWindow(600, 720))
                    .setReplaceCurrent(false)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(new int[]{1})
                    .build();

            // mustSchedule throws when the driver cannot schedule the job, so a failure reaches
            // the caller before any analytics are sent.
            dispatcher.mustSchedule(job);

            // intentType must be non-null, since equals is called on it. Only these three triggers
            // are reported, each with its name as CONTEXT and "POLLING" as TYPE.
            if (intentType.equals("REBOOT") || intentType.equals("UPGRADE") || intentType.equals("TAP_SETUP_COMPLETE")) {
                AnalyticsEvent event = new AnalyticsEvent(1572);
                event.put("CONTEXT", intentType);
                event.put("TYPE", "POLLING");
                AmplitudeTracker.getInstance().track(event);
            }
        }
    }

    // END FIREBASE JOB DISPATCHER API

    public static void showNewDeviceJoinedNotification(final Context context, final Bundle extras){
        TaskRunner.getInstance().execute("build and post Tap Lite notification", new Runnable() {
            @Override
            public void run() {
                Logger2.d(TAG, "**** showNewDeviceConnectedNotification()");
                // Gated by the exact key "devcieJoinedEnabled" under "tap_preference", default
                // true.
                if(PreferenceStore.getBoolean("tap_preference", "devcieJoinedEnabled", true)) {

                    // A missing "numberOfDevices" reads as 0, which takes the plural branch below.
                    int numberOfDevices = extras.getInt("numberOfDevices");
                    String deviceName = extras.getString("deviceName");
                    String deviceLocalName = extras.getString("deviceLocalName");
                    String deviceId = extras.getString("device_id");
                    String title ="";

                    // Exactly one device gives the singular title. Any other count, say 3, formats
                    // the plural string with that number.
                    if(numberOfDevices == 1) {
                        title = context.getResources().getString(R.string.tap_a_new_device_joined);
                    } else {
                        title = context.getResources().getString(R.string.tap_new_devices_joined, numberOfDevices);
                    }
                    // A non-empty local name wins over the reported device name. When both are
                    // null or empty, truncateDeviceName turns the name into "".
                    String devName = !TextUtils.isEmpty(deviceLocalName) ? deviceLocalName : deviceName;
                    String description = context.getResources().getString(R.string.tap_device_name_joined,
                            truncateDeviceName(devName, 12), TimeFormatter.format(System.currentTimeMillis()));

                    Logger2.d(TAG, "**** Notification Disabled");
                    // This path always stores the event as a NotificationModel and never posts a
                    // notification, whatever TapUtils.isTrue would return.
                    NotificationModel notificationModel = new NotificationModel();

                    notificationModel.setTitle(title);
                    notificationModel.setDescription(description);
                    notificationModel.setDeviceName(deviceName);
                    notificationModel.setDeviceLocalName(deviceLocalName);
                    notificationModel.setDeviceId(deviceId);
                    notificationModel.setDeviceCount(numberOfDevices);
                    notificationModel.setNotificationType(NotificationEvent.SHOW_NEW_DEVICE_JOINED_NOTIFICATION);
                    notificationModel.setNotificationTime(System.currentTimeMillis());
                    saveNotificationModel(notificationModel);
                }
            }
        });
    }

    public static void showExistingDevicesCameOnlineNotification(final Context context, final Bundle extras){
        TaskRunner.getInstance().execute("build and post Tap Lite notification", new Runnable() {
            @Override
            public void run() {

                Logger2.d(TAG, "**** showExistingDevicesCameOnlineNotification()");

                // Gated by "deviceComesOnline" under "tap_preference", default true.
                if (PreferenceStore.getBoolean("tap_preference", "deviceComesOnline", true)) {
                    int numberOfDevices = extras.getInt("numberOfDevices");
                    String deviceName = extras.getString("deviceName");
                    String deviceLocalName = extras.getString("deviceLocalName");
                    String deviceId = extras.getString("device_id");
                    String title = "";

                    // Same count rule as for joined devices: 1 gives the singular title, and any
                    // other count, including a missing 0, formats the plural one.
                    if(numberOfDevices == 1) {
                        title = context.getResources().getString(R.string.tap_a_new_device_came_online);
                    } else {
                        title = context.getResources().getString(R.string.tap_two_devices_came_online, numberOfDevices);
                    }

                    String description = "";
                    String devName = !TextUtils.isEmpty(deviceLocalName) ? deviceLocalName : deviceName;
                    description = context.getResources().getString(R.string.tap_device_name_joined,
                            truncateDeviceName(devName, 12), TimeFormatter.format(System.currentTimeMillis()));

                    // When TapUtils.isTrue rejects the stored context value, the event is saved as
                    // a SHOW_DEVICE_CAME_ONLINE_NOTIFICATION model, with the device fields kept,
                    // instead of being posted.
                    if (!TapUtils.isTrue(SettingsStore.get(PreferenceKeys.CONTEXT))) {
                        Logger2.d(TAG, "**** Notification Disabled");
                        NotificationModel notificationModel = new NotificationModel();

                        notificationModel.setTitle(title);
                        notificationModel.setDescription(description);
                        notificationModel.setDeviceName(deviceName);
                        notificationModel.setDeviceLocalName(deviceLocalName);
                        notificationModel.setDeviceId(deviceId);
                        notificationModel.setDeviceCount(numberOfDevices);
                        notificationModel.setNotificationType(NotificationEvent.SHOW_DEVICE_CAME_ONLINE_NOTIFICATION);
                        notificationModel.setNotificationTime(System.currentTimeMillis());
                        saveNotificationModel(notificationModel);
                    } else {
                        Logger2.d(TAG, "**** Notification Enabled");

                        PendingIntent pendingIntent = null;
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setSmallIcon(R.drawable.tap_noti_icon);
                        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                                R.layout.tap_security_notification);

                        // The device count, names and id are set once as extras, before any
                        // getBroadcast. Every PendingIntent below therefore delivers them along
                        // with its action.
                        Intent intent = new Intent(context, TapNotificationActionReceiver.class);

                        intent.putExtra("numberOfDevices", numberOfDevices);
                        intent.putExtra("deviceLocalName", deviceLocalName);
                        intent.putExtra("deviceName", deviceName);
                        intent.putExtra("device_id", deviceId);

                        intent.putExtra("notificationAction", NotificationEvent.DEVICE_CAME_ONLINE_NOTIFICATION_CLICKED.name());
                        // The content intent uses request code 10008, the same number as the
                        // notification id. Codes 10021, 10022 and 10010 serve the block, allow and
                        // dismiss actions, so each stays a separate PendingIntent.
                        pendingIntent = PendingIntent.getBroadcast(context, 10008, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(pendingIntent);

                        contentView.setTextViewText(R.id.title, title);
                        contentView.setTextViewText(R.id.text, description);
                        // The layout's mute and ok slots are relabelled as block and allow here.
                        // Unlike the other two layouts, block_ic is left as the layout defines it.
                        contentView.setTextViewText(R.id.mute_text, context.getString(R.string.tap_block));
                        contentView.setTextViewText(R.id.ok_text, context.getString(R.string.tap_allow));

                        intent.putExtra("notificationAction", NotificationEvent.DEVICE_CAME_ONLINE_BLOCK_CLICKED.name());
                        pendingIntent = PendingIntent.getBroadcast(context, 10021, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setOnClickPendingIntent(R.id.mute, pendingIntent);

                        intent.putExtra("notificationAction", NotificationEvent.DEVICE_CAME_ONLINE_ALLOW_CLICKED.name());
                        pendingIntent = PendingIntent.getBroadcast(context, 10022, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setOnClickPendingIntent(R.id.ok, pendingIntent);

                        intent.putExtra("notificationAction", NotificationEvent.DEVICE_CAME_ONLINE_NOTIFICATION_DISMISSED.name());
                        pendingIntent = PendingIntent.getBroadcast(context, 10010, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setDeleteIntent(pendingIntent);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                        }

                        builder.setContent(contentView);

                        Notification notification = builder.build();
                        notification.priority = Notification.PRIORITY_MAX;

                        // Posted under id 10008, which cancelNotifications also clears. The
                        // display event is tracked only if the post went through.
                        if(TapNotifications.postNotificationIfEnabled(context, notification, 10008)){
                            AnalyticsEvent analyticsEvent = new AnalyticsEvent(1561);
                            AmplitudeTracker.getInstance().track(analyticsEvent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Picks the title from the number of blocked devices in the current home. A count of 0 or less
     * gives the home Wi-Fi string and 1 the one-device string. Any larger count, say 4, formats
     * the devices-blocked string with 4.
     */
    public static String getSecurityNotificationTitle(final Context context){
        String title = "";
        int counBlockedDevices = DeviceStore.getInstance().countBlocked(TapUtils.getHomeId());

        if(counBlockedDevices > 0) {
            if(counBlockedDevices == 1) {
                title = context.getString(R.string.tap_one_device);
            } else {
                title = context.getString(R.string.tap_devices_blocked, counBlockedDevices);
            }
        } else {
            title = context.getString(R.string.tap_your_home_wifi);
        }

        return title;
    }

    /**
     * Returns "" for null or empty names and leaves shorter names unchanged. A name of textLength
     * characters or more is cut to textLength and gets "..." appended. With 12, "Living Room TV"
     * (14 characters) becomes "Living Room ...", and a name of exactly 12 characters gains "..."
     * without losing any.
     */
    public static String truncateDeviceName(String deviceLocalName, int textLength){
        if(TextUtils.isEmpty(deviceLocalName)) {
            deviceLocalName = "";
        } else if (deviceLocalName.length() >= textLength) {
            deviceLocalName = deviceLocalName.substring(0, textLength) + "...";
        }
        return deviceLocalName;
    }

    /**
     * True exactly when TapUtils.isTrue accepts the context value from SettingsStore. Each false
     * result also records an analytics event, so every rejected attempt through
     * postNotificationIfEnabled is tracked once.
     */
    public static boolean isNotificationEnabled(){
        boolean enabled = false;
        if(TapUtils.isTrue(SettingsStore.get(PreferenceKeys.CONTEXT))){
            enabled = true;
        }else{
            AnalyticsEvent analyticsEvent = new AnalyticsEvent(1593);
            AmplitudeTracker.getInstance().track(analyticsEvent);
        }

        return enabled;
    }
}
