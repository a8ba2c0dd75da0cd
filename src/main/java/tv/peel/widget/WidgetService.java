/*
 * Handles one start request at a time and chooses the work by the intent's action. The update
 * action redraws every home-screen and lock-screen widget instance, and the setup and alarm
 * actions refresh the notification. The always-on actions record the user's choice and then show,
 * redraw or remove the overlay. Each request stops the service once its synchronous work is done.
 */
package tv.peel.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import tv.peel.widget.ui.OverlayRenderer;

/**
 * Does the widgets' work that the app asks for by intent: redraws the home-screen and lock-screen
 * widgets after the notification changed, posts the notification remote (before setup, on the
 * opt-in and reconfirmation alarms), and starts, refreshes or ends the always-on overlay.
 */
public class WidgetService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs first so the app context and control manager exist before any rendering reads them.
        WidgetState.start(this);
        // A null intent gives a null action, which matches no branch, so that request only stops
        // the service.
        String action = intent == null ? null : intent.getAction();
        if ("com.allefen.widget.programmable.remote.UPDATE".equals(action)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            for (int id : manager.getAppWidgetIds(new ComponentName(this, HomescreenProvider.class)))
                WidgetController.renderWidgets(id, WidgetController.WidgetScreen.HOMESCREEN);
            for (int id : manager.getAppWidgetIds(new ComponentName(this, LockscreenProvider.class)))
                WidgetController.renderWidgets(id, WidgetController.WidgetScreen.LOCKSCREEN);
        } else if ("com.allefen.widget.programmable.remote.launch.nonsetup".equals(action)
                || "com.pelel.widget.optin.UPDATE".equals(action)
                || "com.allefen.widget.tv.reconfirmation".equals(action)) {
            WidgetController.updateNotification();
        } else if ("always_on_start".equals(action) || "always_on_end".equals(action)) {
            // The stored flag is true only after always_on_end, so a later always_on_start clears
            // it.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("always_on_end", "always_on_end".equals(action)).apply();
            if ("always_on_end".equals(action))
                OverlayRenderer.hide();
            else
                WidgetController.updateAlwaysOn(this, WidgetState.getInstance().getActivities());
        } else if ("com.allefen.widget.alwayson.UPDATE".equals(action)) {
            WidgetController.updateAlwaysOn(this, WidgetState.getInstance().getActivities());
        }
        // Stopping with this startId ends the service only if no newer start request has come in.
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
