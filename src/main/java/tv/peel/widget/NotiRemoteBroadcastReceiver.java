/*
 * Every broadcast first calls WidgetState.start, then branches on the action string; actions not
 * listed here are ignored. Button presses branch again on the int extra "actionID". An intent
 * without that extra reads 0 and goes to WidgetController like any unlisted code.
 */
package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.allefen.util.AppUtils;
import com.allefen.util.PreferenceUtils;

/**
 * Takes the widgets' and the notification's button presses, the auto-cycle alarms and the
 * notification's dismissal. Presses of the previous/next remote arrows step the remote and redraw
 * the widgets, the logo and panel areas open the app, the collapse button closes the shade; every
 * other press goes to WidgetController.
 */
public class NotiRemoteBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WidgetState.start(context);
        String action = intent.getAction();
        if ("com.allefen.widget.BUTTON_PRESSED".equals(action)) {
            switch (intent.getIntExtra("actionID", 0)) {
                case 60:
                    // The step alone redraws nothing. refresh then redraws every widget and the
                    // notification, so they all show the same current remote.
                    WidgetController.prevRemote(true);
                    refresh(context);
                    break;
                case 61:
                    WidgetController.nextRemote(true);
                    refresh(context);
                    break;
                case 3:
                case 4:
                case 10:
                case 20:
                case 63:
                    // The shade is closed before the app is launched.
                    AppUtils.collapseStatusBar();
                    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    // A receiver's context is not an Activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                    break;
                case 50:
                    AppUtils.collapseStatusBar();
                    break;
                default:
                    WidgetController.handleButtonCommand(intent);
                    break;
            }
        } else if ("action_cycle_utility".equals(action)) {
            // The notification has the remote as its only widget, so a cycle shows it again.
            PreferenceUtils.putString(context, "current_cycled_item", "Remote", "utility_widget");
            // Runs after the cycled item has been written.
            WidgetController.updateNotification();
        } else if ("utility_trigger".equals(action)) {
            WidgetController.scheduleAutoCycle();
        } else if ("tv.peel.notification.DISMISSED".equals(action)) {
            // The showing flag is cleared before the event is sent.
            AppUtils.setNotificationShowing(false);
            WidgetController.sendNotificationEvent("DISMISSED");
        }
    }

    /** Redraws the notification and the home-screen and lock-screen widgets for the remote now current. */
    private static void refresh(Context context) {
        // Looks up the ids of both providers by component. With no widgets placed, both loops do
        // nothing and only the notification is updated.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : manager.getAppWidgetIds(new ComponentName(context, HomescreenProvider.class)))
            WidgetController.renderWidgets(id, WidgetController.WidgetScreen.HOMESCREEN);
        for (int id : manager.getAppWidgetIds(new ComponentName(context, LockscreenProvider.class)))
            WidgetController.renderWidgets(id, WidgetController.WidgetScreen.LOCKSCREEN);
        WidgetController.updateNotification();
    }
}
