/*
 * Keeps one prepared RemoteViews per process: a load method builds it, and show inflates it into
 * LockPanelWindow. Loading and showing are separate steps, so a load alone changes nothing on
 * screen, and show repeats the last load. The static active flag, together with the window
 * actually holding a view, decides isShowing, which LockPanelRenderer checks before it redraws.
 */
package tv.peel.widget.lockpanel.ui;

import android.content.Context;
import android.widget.RemoteViews;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ActivityControl;
import com.allefen.control.DeviceControl;
import com.allefen.ui.ResourceIds.LayoutIds;

import java.util.List;

import tv.peel.widget.RemoteNotificationBuilder;
import tv.peel.widget.WidgetState;
import tv.peel.widget.button.WidgetButtonUpdater;
import tv.peel.widget.ui.LockscreenRenderer;

/** Which remote the lock panel shows (the current one, a device's, or the custom remotes) and showing it. */
public class LockPanelController {

    private static final LockPanelController instance = new LockPanelController();
    /**
     * Static and set through setActive or show, so it can be false while the window still holds a
     * view.
     */
    private static boolean active;
    /**
     * Null until the first load, and in that case show does nothing.
     */
    private RemoteViews views;

    public static LockPanelController getInstance() {
        return instance;
    }

    /** Inactive hides the panel. */
    public static void setActive(boolean isActive) {
        active = isActive;
        if (!isActive)
            LockPanelWindow.getInstance().hide();
    }

    public boolean isShowing() {
        return active && LockPanelWindow.getInstance().isShowing();
    }

    /** The custom remotes' buttons; type names the kind of remote ("custom"). */
    public void loadCustomRemote(WidgetButtonUpdater updater, String type) {
        views = new RemoteNotificationBuilder(updater).buildCustomRemoteViews(LayoutIds.noti_collapsedview_custom);
    }

    public void loadDefaultRemote(WidgetButtonUpdater updater) {
        views = LockscreenRenderer.buildRemoteViews(updater);
    }

    /** The remote of the current room's first activity that has the device; the current remote when none has it. */
    public void loadDeviceRemote(WidgetButtonUpdater updater, String deviceId) {
        WidgetState state = WidgetState.getInstance();
        List<ActivityControl> activities = state.getActivities();
        ActivityControl target = null;
        // The loop ends at the first activity in room order that contains the device, because
        // target is no longer null. A null deviceId or a missing room skips the search.
        for (int i = 0; deviceId != null && activities != null && target == null && i < activities.size(); i++)
            for (DeviceControl device : activities.get(i).getDevices())
                if (deviceId.equals(device.getData().getDeviceId()))
                    target = activities.get(i);
        // Changing the current activity saves the room, so the device's activity stays current
        // after the panel closes.
        if (target != null && target != state.getCurrentActivity())
            state.setCurrentActivity(target);
        // Always runs, so an unknown device id still loads the remote of whatever activity is
        // current.
        loadDefaultRemote(updater);
    }

    /** Shows the remote last loaded. */
    public void show() {
        if (views == null)
            return;
        // Marks the panel active before the window is filled, so isShowing is true once the view
        // is added.
        active = true;
        Context context = ConfigStore.get(AppKeys.CONTEXT);
        // apply inflates a new View on every call, and the window removes the previous view before
        // adding this one.
        LockPanelWindow.getInstance().show(views.apply(context, null));
    }
}
