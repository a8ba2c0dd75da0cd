/*
 * Checks the daily auto-cycle alarm set before room setup. Scheduling twice must leave a single
 * repeating wake-up alarm one day ahead. Firing it posts the notification remote again and records
 * Remote as the cycled item. Cancelling then clears the alarm and marks the cycle as ended.
 */
package tv.peel.widget;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.allefen.control.ControlManager;
import com.allefen.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;


import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoCycleTest extends WidgetTestBase {

    @Test
    public void dailyCycleAlarmBeforeSetupShowsTheRemoteUntilCancelled() throws Exception {
        ControlManager.start(app);
        // Cancelled first so no alarm left over from starting the control manager is counted.
        WidgetController.cancelAutoCycle();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_cycle_enabled", true)
                .putBoolean("utility_widget_enabled", true).apply();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        long now = System.currentTimeMillis();
        WidgetController.scheduleAutoCycle();
        // The repeated call must not add a second alarm: exactly one remains.
        WidgetController.scheduleAutoCycle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The trigger must fall one day after now, allowing 120000 ms (two minutes) for the time
        // scheduling took.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - AlarmManager.INTERVAL_DAY) < 120000);
        assertTrue(WidgetController.isAutoCycleScheduled());

        waitFor(() -> notifications.getNotification(1) != null);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        alarms.fireAlarm(alarm);
        waitFor(() -> notifications.getNotification(1) != null);
        // "utility_widget" is just the fallback getString returns when nothing is stored; the
        // cycle must have stored "Remote".
        assertEquals("Remote", PreferenceUtils.getString(app, "current_cycled_item", "utility_widget"));

        WidgetController.cancelAutoCycle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(WidgetController.isAutoCycleScheduled());
        assertTrue(WidgetController.isAutoCycleEnded());
    }
}
