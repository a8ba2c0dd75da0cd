/*
 * Checks the notification remote. Enabling it posts notification 1 with collapsed and expanded
 * layouts and a delete intent, and its keys send codes to the room's devices. Its remote key opens
 * either the expanded screen or the lock panel, and the settings switch posts and removes the
 * notification. enable waits for the post because it arrives asynchronously; each test then
 * inflates the collapsed view to press its keys.
 */
package tv.peel.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.view.View;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.settings.ui.FeedbackTest;
import com.allefen.settings.ui.SettingsActivity;
import com.allefen.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

import tv.peel.widget.lockpanel.ui.LockPanelController;
import tv.peel.widget.ui.ExpandedViewActivity;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationRemoteTest extends WidgetTestBase {

    /** Turns the notification remote on and returns the notification posted. */
    private Notification enable() throws Exception {
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        AppUtils.setUtilityWidgetEnabled(app, true);
        // Posting happens after setUtilityWidgetEnabled returns, so enable polls until
        // notification id 1 exists.
        waitFor(() -> notifications.getNotification(1) != null);
        return notifications.getNotification(1);
    }

    @Test
    public void tvRemoteIsPostedWithPowerAndVolume() throws Exception {
        startLivingRoom();
        Notification notification = enable();
        assertEquals(R.layout.tunein_noti_collapsedview_lollipop, notification.contentView.getLayoutId());
        assertEquals(R.layout.notifications_widget_control, notification.bigContentView.getLayoutId());
        assertNotNull(notification.deleteIntent);
        // Inflated so its key areas can be pressed like real views.
        View remote = notification.contentView.apply(app, null);
        assertEquals("TV", ((TextView) remote.findViewById(R.id.text_btn2)).getText().toString());
        press(remote.findViewById(R.id.btn2_area));
        press(remote.findViewById(R.id.btn4_area));
        // Two presses give two codes, compared in press order.
        assertEquals(Arrays.asList(code(1, "1"), code(3, "2")), sent());
    }

    @Test
    public void remoteButtonOpensTheFullRemoteOrTheLockPanel() throws Exception {
        startLivingRoom();
        View remote = enable().contentView.apply(app, null);
        press(remote.findViewById(R.id.btn5_area));
        // Without the lock panel enabled, the remote key starts ExpandedViewActivity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ExpandedViewActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is fed to a real activity to check that the expanded screen carries
        // the remote's keys.
        ActivityController<ExpandedViewActivity> screen = Robolectric.buildActivity(ExpandedViewActivity.class, started).setup();
        assertNotNull(screen.get().findViewById(R.id.btn2_area));
        // Taken through its whole lifecycle so the screen is gone before the second press below.
        screen.pause().stop().destroy();

        // With the lock panel on (after setup, allowed to draw over other apps) the panel shows instead.
        ConfigStore.set(AppKeys.SETUP_DONE, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lockscreen_enabled", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        press(remote.findViewById(R.id.btn5_area));
        // The newest window in the list must hold the panel's keys.
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertNotNull(windows.get(windows.size() - 1).findViewById(R.id.btn2_area));
        // The panel state is static, so it is switched off here so it does not carry into later
        // tests.
        LockPanelController.setActive(false);
    }

    @Test
    public void collapsedPowerButtonPowersTheDeviceItNames() throws Exception {
        startRoom("p1", "Movie");
        activity(0).addDevice(device(1, "4", "Power"), null, new Integer[0]);
        // Of the two devices, the collapsed power key names and powers only the second one, so the
        // only expected code carries its id "5".
        activity(0).addDevice(device(10, "5", "Power"), null, new Integer[]{1});
        View remote = enable().contentView.apply(app, null);
        assertEquals("Projector", ((TextView) remote.findViewById(R.id.text_btn2)).getText().toString());
        press(remote.findViewById(R.id.btn2_area));
        assertEquals(Arrays.asList(code(1, "5")), sent());
    }

    @Test
    public void airConditionerRemoteSendsTemperature() throws Exception {
        startRoom("c1", "Cool");
        activity(0).addDevice(device(18, "3", "Power", "UP", "Down", "MODE"), null, new Integer[]{1});
        View remote = enable().contentView.apply(app, null);
        assertEquals("MODE", ((TextView) remote.findViewById(R.id.text_btn2)).getText().toString());
        press(remote.findViewById(R.id.btn3_area));
        press(remote.findViewById(R.id.btn4_area));
        // Two presses to the same device give one code each, in order.
        assertEquals(Arrays.asList(code(2, "3"), code(3, "3")), sent());
    }

    @Test
    public void settingsSwitchPostsAndTakesAwayTheNotificationRemote() throws Exception {
        startLivingRoom();
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The switch is found by its label; each click toggles it, so the second click removes the
        // notification, checked at once with no wait.
        View toggle = FeedbackTest.find(settings.getWindow().getDecorView(), "Notification remote");
        toggle.performClick();
        waitFor(() -> notifications.getNotification(1) != null);
        assertEquals(R.layout.notifications_widget_control, notifications.getNotification(1).bigContentView.getLayoutId());
        toggle.performClick();
        assertNull(notifications.getNotification(1));
    }
}
