/*
 * Builds the compact remote that is shared by the lock-screen widget, the always-on overlay and
 * the lock panel. The remote kind comes from WidgetState.getActiveType, and each kind picks one
 * RemoteNotificationBuilder method on the collapsed notification layout. The setup prompt is built
 * separately: buildSetupRemoteViews leaves its button unbound, so each caller binds it with its
 * own action, context and source.
 */
package tv.peel.widget.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.ui.ResourceIds.LayoutIds;
import com.allefen.ui.ResourceIds.ResIds;
import com.allefen.ui.ResourceIds.StringIds;

import tv.peel.widget.LockscreenProvider;
import tv.peel.widget.RemoteNotificationBuilder;
import tv.peel.widget.WidgetState;
import tv.peel.widget.button.WidgetButtonUpdater;

/**
 * The compact remote of the lock screen (the widget, and the overlay and panel built from it): the
 * notification's collapsed remote for the current activity, or a setup prompt.
 */
public class LockscreenRenderer {

    /** The collapsed remote of the kind that the notification shows for the current activity. */
    public static RemoteViews buildRemoteViews(WidgetButtonUpdater updater) {
        RemoteNotificationBuilder builder = new RemoteNotificationBuilder(updater);
        // Every kind except CUSTOM_REMOTE is drawn on this same collapsed layout.
        int layout = LayoutIds.noti_collapsedview_lollipop;
        switch (WidgetState.getInstance().getActiveType()) {
            case COMMON:
                return builder.buildCollapsedViews(layout);
            case AIR_CONDITIONER:
                return builder.buildThermostatViews(layout);
            case CAMERA:
                return builder.buildCameraViews(layout);
            case AIR_COOLER:
                return builder.buildTimerViews(layout);
            case HDMI_SWITCH:
                // TV, which is also the result with no current activity, and HDMI_SWITCH share
                // buildNotificationViews and differ only in the three flags.
                return builder.buildNotificationViews(layout, false, false, true);
            case CUSTOM_REMOTE:
                // The custom remote needs its own layout instead of the collapsed one.
                return builder.buildCustomRemoteViews(LayoutIds.noti_collapsedview_custom);
            default:
                return builder.buildNotificationViews(layout, true, false, false);
        }
    }

    /** The app's name on the setup layout; the caller binds its button. */
    public static RemoteViews buildSetupRemoteViews() {
        Context context = ConfigStore.get(AppKeys.CONTEXT);
        RemoteViews views = new RemoteViews(context.getPackageName(), LayoutIds.widget_layout_home_setup);
        views.setTextViewText(ResIds.widget_device_name, context.getString(StringIds.app_name));
        return views;
    }

    public static void render(int widgetId, WidgetButtonUpdater updater) {
        // Updates only the one widget id, while renderSetup replaces every lock-screen widget at
        // once.
        AppWidgetManager.getInstance(ConfigStore.get(AppKeys.CONTEXT)).updateAppWidget(widgetId, buildRemoteViews(updater));
    }

    /** Every lock-screen widget shows the setup prompt, whose button opens the app. */
    public static void renderSetup(WidgetButtonUpdater updater) {
        Context context = ConfigStore.get(AppKeys.CONTEXT);
        RemoteViews views = buildSetupRemoteViews();
        // Action 20 with context 100 and source LOCKSCREEN, so a press from here can be told apart
        // from the overlay's setup button, which uses context 144.
        updater.bindButtonNotification(views, ResIds.setup_button, 20, 100, "LOCKSCREEN");
        AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, LockscreenProvider.class), views);
    }
}
