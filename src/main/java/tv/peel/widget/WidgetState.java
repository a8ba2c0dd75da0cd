/*
 * Reads the control manager's current room to decide what the widgets show, and writes back the
 * only state it changes: the room's current activity. Every query goes through getRoom and
 * getCurrentActivity, so they all give null, empty, TV or false until ControlManager.start has
 * run. The remote kind is chosen first by the activity's name, then by the first special device,
 * then by the type of the control device. sendCommand looks the device up by the id that
 * getDefaultDeviceId or getVolumeTargets returned.
 */
package tv.peel.widget;

import android.content.Context;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ActivityControl;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.control.RoomControl;
import com.allefen.data.DataStore;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.ui.ResourceIds.StringIds;

import java.util.ArrayList;
import java.util.List;

import tv.peel.widget.service.DeviceParcelable;

/**
 * What the widgets show: the current room's activities ("remotes"), the current one and what kind
 * of remote it needs; sends the widgets' commands to the room's devices.
 */
public class WidgetState {

    /** The kind of remote an activity needs, from its devices. */
    public enum ActiveType {
        TV, COMMON, AIR_CONDITIONER, CAMERA, AIR_COOLER, HDMI_SWITCH, CUSTOM_REMOTE
    }

    /**
     * Created eagerly, so getInstance never returns null and needs no locking.
     */
    private static final WidgetState instance = new WidgetState();

    public static WidgetState getInstance() {
        return instance;
    }

    /**
     * Binds the app context and loads the rooms, for a widget, the receiver or the service that
     * starts the app's process before its screen does.
     */
    public static void start(Context context) {
        // Each step runs only when its part is missing, so calling start again from a widget,
        // receiver, service or activity does no further work. The application context is stored so
        // that no Activity or Service instance is kept alive by the shared config.
        if (ConfigStore.get(AppKeys.CONTEXT) == null)
            ConfigStore.set(AppKeys.CONTEXT, context.getApplicationContext());
        if (ControlManager.instance == null)
            ControlManager.start(context.getApplicationContext());
    }

    /** The current room's activities, or null without a room. */
    public List<ActivityControl> getActivities() {
        RoomControl room = getRoom();
        // Returns a new list, so a caller that adds to or removes from it leaves the room's own
        // list untouched.
        return room == null ? null : new ArrayList<ActivityControl>(room.getActivities());
    }

    /**
     * The custom remote activity, then the first device of type 18 (air conditioner), 25 (camera),
     * 26 (air cooler) or 24 (HDMI switch) decides; otherwise a TV or set-top box in control gives
     * TV and anything else COMMON.
     */
    public ActiveType getActiveType() {
        ActivityController activity = getCurrentActivity();
        // With no room or no current activity the widgets fall back to the TV remote.
        if (activity == null)
            return ActiveType.TV;
        if ("custom_remote_activity".equals(activity.getName()))
            return ActiveType.CUSTOM_REMOTE;
        // Devices are checked in list order and the first special type wins. For example, devices
        // typed [24, 18] give HDMI_SWITCH and not AIR_CONDITIONER.
        for (DeviceBase device : activity.getDevices()) {
            switch (device.getDeviceType()) {
                case 18:
                    return ActiveType.AIR_CONDITIONER;
                case 25:
                    return ActiveType.CAMERA;
                case 26:
                    return ActiveType.AIR_COOLER;
                case 24:
                    return ActiveType.HDMI_SWITCH;
                default:
                    break;
            }
        }
        DeviceBase control = activity.getDeviceByType(1);
        // A missing control device counts as type 0, which falls through to COMMON.
        int type = control == null ? 0 : control.getDeviceType();
        return type == 1 || type == 10 || type == 2 || type == 20 ? ActiveType.TV : ActiveType.COMMON;
    }

    /** The label of the air conditioner's mode button. */
    public CharSequence getButton17Label() {
        Context context = ConfigStore.get(AppKeys.CONTEXT);
        return context.getString(StringIds.caps_mode);
    }

    /** The current room's current activity, or null. */
    public ActivityController getCurrentActivity() {
        RoomControl room = getRoom();
        return room == null ? null : room.getCurrentActivity();
    }

    /**
     * The id of the current activity's control device or, where that lacks the command, of the
     * first of its devices that has it; null without one.
     */
    public String getDefaultDeviceId(String command) {
        ActivityController activity = getCurrentActivity();
        DeviceBase target = activity == null ? null : activity.getDeviceByType(1);
        // The control device is kept when it has the command. Otherwise the loop takes the first
        // device that does, which may be the control device itself further down the list. If no
        // device has the command and there is no control device, the result is null. Example: the
        // control device lacks "Play" and the second device has it, so the second device's id is
        // returned.
        if (activity != null && (target == null || !target.hasCodeset(command)))
            for (DeviceBase device : activity.getDevices())
                if (device.hasCodeset(command)) {
                    target = device;
                    break;
                }
        return target == null ? null : target.getData().getDeviceId();
    }

    /** Where volume goes: the current activity's audio device, else its control device; empty without one. */
    public DeviceParcelable[] getVolumeTargets() {
        ActivityController activity = getCurrentActivity();
        DeviceBase device = activity == null ? null : activity.getDeviceByType(0);
        if (device == null && activity != null)
            device = activity.getDeviceByType(1);
        // The array holds at most one target: the audio device, type 0, when present, else the
        // control device, type 1.
        return device == null ? new DeviceParcelable[0]
                : new DeviceParcelable[]{new DeviceParcelable(device.getData().getDeviceId(), device.getDeviceType(), device.getBrand())};
    }

    /** Whether the current activity has an air conditioner with a mode command. */
    public boolean hasModeButton() {
        ActivityController activity = getCurrentActivity();
        if (activity != null)
            for (DeviceBase device : activity.getDevices())
                if (device.getDeviceType() == 18 && device.hasCodeset("MODE"))
                    return true;
        return false;
    }

    /** Whether the activity's sound goes through a separate audio device. */
    public boolean isAudioRouted(ActivityController activity) {
        // Compares object identity, so an audio device that is the very same object as the control
        // device gives false.
        return activity != null && activity.getDeviceByType(0) != null && activity.getDeviceByType(0) != activity.getDeviceByType(1);
    }

    /** Whether none of the activity's devices can play, so the play, rewind and forward keys are left out. */
    public boolean isPlaybackHidden(ActivityController activity) {
        for (DeviceBase device : activity.getDevices())
            if (device.hasCodeset("Play"))
                return false;
        return true;
    }

    /** Whether the activity's play key sends Select: it has an Apple streaming box. */
    public boolean isSelectMode(ActivityController activity) {
        for (DeviceBase device : activity.getDevices())
            if (device.getDeviceType() == 6 && "Apple".equals(device.getBrand()))
                return true;
        return false;
    }

    /** Sends the command to the device with the id, under the insight context; an unknown id sends nothing. */
    public void sendCommand(String command, String deviceId, int contextId, String source) {
        // The contextId is passed to sendCommandRepeat, while the source argument is not used
        // here.
        DeviceBase device = ControlManager.instance.getDeviceById(deviceId);
        if (device != null)
            device.sendCommandRepeat(command, contextId);
    }

    /** Makes the activity the current room's current one and saves that. */
    public void setCurrentActivity(ActivityControl activity) {
        RoomControl room = getRoom();
        // The cast limits the argument to ActivityController instances.
        room.setCurrentActivity((ActivityController) activity);
        // Saving the room's data keeps the choice after the process restarts, because getRoom
        // reads the room back from ControlManager.
        LocalDatabaseDao.updateRoom(DataStore.getInstance().getWritableDatabase(), room.getData());
    }

    private RoomControl getRoom() {
        // Null until ControlManager.start has run, and every public query relies on this to take
        // its empty case.
        return ControlManager.instance == null ? null : ControlManager.instance.getCurrentRoom();
    }
}
