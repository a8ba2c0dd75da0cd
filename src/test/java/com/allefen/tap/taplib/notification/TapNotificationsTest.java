/*
 * Tests how TapNotifications, TapLiteLauncher's push handling, TapNotificationActionReceiver and
 * DeviceUnlockReceiver post, queue and act on notifications. Posted notifications are read back
 * from the shadow NotificationManager by id, button actions from the notificationAction extra
 * saved in their PendingIntents, and queued ones from NotificationStore. The background-scan test
 * schedules the periodic job and then runs it by hand against a RouterStandIn. The unlock test
 * turns notifications off so that posts wait in the queue until the user unlocks.
 */
package com.allefen.tap.taplib.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.allefen.standin.RouterStandIn;
import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.TapLiteLauncher;
import com.allefen.tap.taplib.TapTestSupport;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.database.NotificationStore;
import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.model.NetgearDeviceDetail;
import com.allefen.tap.taplib.model.NotificationModel;
import com.allefen.tap.taplib.receiver.DeviceUnlockReceiver;
import com.allefen.tap.taplib.receiver.TapNotificationActionReceiver;
import com.allefen.tap.taplib.services.DeviceScanJobService;
import com.allefen.tap.taplib.services.TapDeviceStatusChangeService;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.ui.TapLiteActivity;
import com.allefen.tap.taplib.ui.TapLiteOverlayActivity;
import com.allefen.tap.taplib.util.TapUtils;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TapNotificationsTest {

    /**
     * Waits until a notification with this id has been posted, then returns it.
     */
    private static Notification awaitNotification(Application app, final int id) throws Exception {
        final NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Reads the action the receiver will get from the intent saved inside the PendingIntent.
     */
    private static String action(android.app.PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent().getStringExtra("notificationAction");
    }

    /**
     * Searches every log line captured by ShadowLog, for results that are only logged.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushMessagesPostTheirNotificationOrReportTheSetting() throws Exception {
        Application app = TapTestSupport.start(null);
        // The first argument is a RemoteMessage and the second a Bundle; this message path, with
        // no url, posts a notification whose tap opens TapLiteActivity.
        TapLiteLauncher.handleRemoteMessage(new RemoteMessage("sender",
                Collections.singletonMap("action", "open_url")), null);
        Notification generic = awaitNotification(app, 10001);
        assertEquals(TapLiteActivity.class.getName(), shadowOf(generic.contentIntent).getSavedIntent().getComponent().getClassName());

        Bundle url = new Bundle();
        url.putString("action", "open_url");
        url.putString("url", "http://127.0.0.1/offer");
        // The same action with a url replaces notification 10001, so the test waits for its
        // content intent to carry data rather than for any notification.
        TapLiteLauncher.handleRemoteMessage(null, url);
        waitFor(() -> shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10001)
                .contentIntent).getSavedIntent().getData() != null);

        Bundle security = new Bundle();
        security.putString("action", "showWifiSecurityNotification");
        TapLiteLauncher.handleRemoteMessage(null, security);
        awaitNotification(app, 10003);

        Bundle status = new Bundle();
        status.putString("action", "getNotificationStatus");
        status.putString("jobId", "42");
        // getNotificationStatus posts nothing; its answer, including the job id, only appears in
        // the log.
        TapLiteLauncher.handleRemoteMessage(null, status);
        assertTrue(logged("1566 {JOB_ID=42, NOTIFICATION_ENABLED=true}"));
    }

    @Test
    public void theBackgroundScanNotifiesOfDevicesBackOnlineAndKeepsNewOnes() throws Exception {
        RouterStandIn router = new RouterStandIn(RouterStandIn.Kind.TP_LINK, "admin")
                .addDevice("AA:BB:CC:00:00:01", "127.0.0.1", "Living Room TV", "Acme TV Co", null)
                .addDevice("AA:BB:CC:00:00:02", "127.0.0.3", "Laptop", "Acme PC Co", null);
        try {
            Application app = TapTestSupport.start(router);
            SettingsStore.bind(PreferenceKeys.ADMIN_PASSWORD, "admin");
            // Only the TV is stored beforehand, so the scan treats it as known and the laptop as
            // new.
            DeviceStore.getInstance().saveDevice(TapTestSupport.BSSID, new NetgearDeviceDetail("127.0.0.1", "Living Room TV",
                    "AA:BB:CC:00:00:01", "Allow", "connected", 0L));
            TapTestSupport.storedDevices();
            app.getSharedPreferences("tap_preference", Context.MODE_PRIVATE).edit().putLong("deviceListFetchCount", 200).commit();

            TapNotifications.registerNewDeviceFoundAlarm(app, "TAP_SETUP_COMPLETE");
            // The job is looked up by the hash code of its tag, which is the id
            // registerNewDeviceFoundAlarm schedules it under.
            JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob("background_device_scan".hashCode());
            assertTrue(job.isPeriodic());
            // Builds the execute intent for the service class named in the job extras and starts
            // DeviceScanJobService with it, because the scheduler never runs the job itself here.
            Intent execute = new Intent(JobService.ACTION_EXECUTE).setClassName(app, job.getExtras().getString("service"));
            final ServiceController<DeviceScanJobService> scan = Robolectric.buildService(DeviceScanJobService.class, execute)
                    .create().startCommand(0, 1);
            awaitNotification(app, 10003);
            waitFor(() -> shadowOf(scan.get()).isStoppedBySelf());

            // Advances the main looper by 60 seconds so that work the scan left on it runs, which
            // is expected to post notification 10008 for the TV.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            Intent cameOnline = shadowOf(awaitNotification(app, 10008).contentIntent).getSavedIntent();
            assertEquals("AA:BB:CC:00:00:01", cameOnline.getStringExtra("device_id"));
            // The new laptop is queued in NotificationStore as a joined-device notification
            // instead of being posted, and it is also saved, so two devices end up stored.
            waitFor(() -> NotificationStore.getInstance().getPendingNotifications().size() == 1);
            NotificationModel joined = NotificationStore.getInstance().getPendingNotifications().get(0);
            assertEquals(NotificationEvent.SHOW_NEW_DEVICE_JOINED_NOTIFICATION, joined.getNotificationType());
            assertEquals("AA:BB:CC:00:00:02", joined.getDeviceId());
            List<? extends DeviceDetail> stored = TapTestSupport.storedDevices();
            assertEquals(2, stored.size());
            assertEquals(2, DeviceStore.getInstance().getSyncState(TapTestSupport.BSSID, "AA:BB:CC:00:00:02"));
        } finally {
            router.stop();
        }
    }

    @Test
    public void notificationButtonsChangeOneDeviceOrOpenTapLiteAndKeepOptOuts() throws Exception {
        Application app = TapTestSupport.start(null);
        TapNotificationActionReceiver receiver = new TapNotificationActionReceiver();
        Intent block = new Intent(app, TapNotificationActionReceiver.class)
                .putExtra("notificationAction", NotificationEvent.DEVICE_CAME_ONLINE_BLOCK_CLICKED.name())
                .putExtra("numberOfDevices", 1).putExtra("device_id", "AA:BB:CC:00:00:02").putExtra("deviceName", "Laptop");
        // onReceive is called directly; with one device the block button starts
        // TapDeviceStatusChangeService for that MAC.
        receiver.onReceive(app, block);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TapDeviceStatusChangeService.class.getName(), service.getComponent().getClassName());
        assertEquals("Block", service.getStringExtra("operation"));
        assertEquals("AA:BB:CC:00:00:02", service.getStringExtra("device_id"));

        // With two devices the same button opens TapLiteActivity instead and starts no service.
        receiver.onReceive(app, block.putExtra("numberOfDevices", 2));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(TapLiteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());

        // The opt-out button writes false to "securityNotificationEnabled"; the read uses true as
        // its default, so only a written false passes.
        receiver.onReceive(app, new Intent().putExtra("notificationAction", NotificationEvent.TURN_OFF_SECURITY_MONITORING_BUTTON_CLICKED.name()));
        assertFalse(app.getSharedPreferences("tap_lite_preference", Context.MODE_PRIVATE).getBoolean("securityNotificationEnabled", true));

        TapNotifications.postDeviceBlockedNotification(app, "Laptop");
        Notification blocked = awaitNotification(app, 10002);
        // Dismissing the blocked notification sends its own action through the delete intent.
        assertEquals(NotificationEvent.DEVICE_BLOCKED_NOTIFICATION_DISMISSED.name(), action(blocked.deleteIntent));
    }

    @Test
    public void blockedNotificationsWaitForTheUnlockAndTheMostImportantShowsAsAnOverlay() throws Exception {
        Application app = TapTestSupport.start(null);
        // With notifications disabled, posts are queued in NotificationStore and
        // DeviceUnlockReceiver is enabled so it can deliver them later.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        TapNotifications.postSecurityNotification(app);
        waitFor(() -> NotificationStore.getInstance().getPendingNotifications().size() == 1);
        TapNotifications.postDeviceBlockedNotification(app, "Laptop");
        waitFor(() -> NotificationStore.getInstance().getPendingNotifications().size() == 2);
        assertTrue(TapUtils.isComponentEnabled(DeviceUnlockReceiver.class));

        // The unlock shows a single overlay for the blocked-device notification, even though the
        // security one was queued first, then empties the queue and disables the receiver again.
        new DeviceUnlockReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationEvent.SHOW_DEVICE_BLOCKED_NOTIFICATION.name(), overlay.getStringExtra("notificationAction"));
        assertTrue(NotificationStore.getInstance().getPendingNotifications().isEmpty());
        assertFalse(TapUtils.isComponentEnabled(DeviceUnlockReceiver.class));

        // The overlay activity is built from the exact intent the receiver started.
        TapLiteOverlayActivity activity = Robolectric.buildActivity(TapLiteOverlayActivity.class, overlay).setup().get();
        assertEquals("Your home Wi-Fi is safe", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.text)).getText().toString().startsWith("Laptop joined at "));
        // OK broadcasts the OK-clicked action and finishes the overlay.
        activity.findViewById(R.id.ok).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(NotificationEvent.DEVICE_BLOCKED_NOTIFICATION_OK_CLICKED.name(),
                sent.get(sent.size() - 1).getStringExtra("notificationAction"));
        assertTrue(activity.isFinishing());
    }
}
