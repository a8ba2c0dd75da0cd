/*
 * Coordinates a named group of devices as one activity, driven by a three-state machine (idle,
 * starting, active) whose state objects do the real work. Calling start while idle connects every
 * disconnected device and waits; the device listener counts connections down and re-enters start
 * once none are pending, which powers devices on and moves to active. Commands are routed to the
 * device holding the audio role or the control role, and stop powers devices off, disconnects them
 * and returns to idle. Role fields, the pending-connection counter and the current state object
 * are shared between the listener callbacks and the public methods.
 */
package com.allefen.control;

import com.allefen.control.base.DefaultControl;
import com.allefen.data.CommandLists;
import com.allefen.data.CommandSequence;
import com.allefen.data.DeviceRecord;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivityController implements ActivityControl {

    /**
     * Fully qualified class name, used as the tag for every log call in this class and its nested
     * state classes.
     */
    private final static String logTag = ActivityController.class.getName();

    // indexed by the State constants
    private final static ActivityState[] STATES = {
            new IdleState(),
            new StartingState(),
            new ActiveState(),
    };

    /**
     * Static, so a single value is shared by every controller; IdleState.start writes it and the
     * listener reads it back when the last pending device connects.
     */
    private static int startMode = 1;



    /**
     * Carries this controller's own events (10, 11 and 12) to listeners registered through
     * addListener; it adds no members to its base.
     */
    public static class EventDispatcher extends TaskRunner.EventSource {
    }

    /**
     * Holds the index into STATES; changeState updates it together with the state field below.
     */
    private final AtomicInteger stateIndex = new AtomicInteger(0);

    /**
     * Volatile because the dispatch methods read it without locking while changeState replaces it
     * under the object's lock.
     */
    private volatile ActivityState state = STATES[stateIndex.get()];

    /**
     * Attached to each device of the activity; device events either finish a pending start or are
     * forwarded to this controller's listeners.
     */
    private final TaskRunner.EventSource.EventListener eventListener = new TaskRunner.EventSource.EventListener() {

        @Override
        public final void onEvent(final int eventId, final Object sender, final Object... params) {
            switch (eventId) {
                case 22:
                    // last pending device connected
                    if (0 == pendingDevices.decrementAndGet()) {
                        // Only the callback that brings the count to exactly zero does this, so
                        // concurrent connect events cannot start the activity twice.
                        changeState(State.STARTING);
                        // Reuses the mode saved by IdleState.start, because the event carries no
                        // mode of its own.
                        startWithDelay(startMode);
                    }
                    break;

                case 29:
                    // Clears the pending count so that later event-22 callbacks only drive it
                    // negative and never reach zero, which keeps the start from running.
                    pendingDevices.set(0);
                    // Forwards the event as id 11, with the originating device as the only
                    // parameter.
                    eventDispatcher.fireEvent(11, ActivityController.this, sender);
                    break;

                case 25:
                    // Forwards as id 10 with the originating device, and changes no state.
                    eventDispatcher.fireEvent(10, ActivityController.this, sender);
                    break;
            }
        }

    };

    /**
     * Number of devices that IdleState.start asked to connect and that have not yet reported event
     * 22.
     */
    private final AtomicInteger pendingDevices    = new AtomicInteger(0);

    private final EventDispatcher eventDispatcher = new EventDispatcher();

    /**
     * Role holders: mode 0 in an entry's modes selects the audio device, mode 1 the control
     * device; both may point at the same device.
     */
    private DeviceBase audioDevice   = null;
    private DeviceBase controlDevice = null;

    protected CommandSequence data;
    public int index;

    /**
     * Protected, so instances come from fromId or fromData, which both build a DefaultControl.
     */
    protected ActivityController(CommandSequence activityData) {
        this.data = activityData;
    }

    protected ActivityController(String name) {
        this.data = new CommandSequence(name);
    }

    public static ActivityController fromId(String activityId) {
        return new DefaultControl(activityId);
    }

    /**
     * Rebuilds roles from the stored entries: each entry may list several modes, and a later entry
     * with the same mode replaces the earlier holder after a warning. Every entry whose id
     * resolves to a registered device gets the listener, whether or not it has modes.
     */
    public static ActivityController fromData(CommandSequence activityData) {
        ActivityController activityRef = new DefaultControl(activityData);
        for (Map<String, Object> entryMap : activityData.getItems()) {
            // The modes value must be stored as an Integer array, or this cast throws.
            Integer[] modes = (Integer[]) entryMap.get("modes");
            if (modes != null) {
                for (int mode : modes) {
                    switch (mode) {

                        case 0:
                            if (activityRef.audioDevice != null) {
                                Logger2.warn(logTag, "overriding audio device " + activityRef.audioDevice.getData().getDeviceId() + " in activity " + activityRef.getName());
                            }
                            // Can set the role to null if the id is not registered; the next
                            // override then warns only when the previous lookup succeeded.
                            activityRef.audioDevice = ControlManager.RoomControlManager.getDeviceById((String) entryMap.get("id"));
                            break;

                        case 1:
                            if (activityRef.controlDevice != null) {
                                Logger2.warn(logTag, "overriding control device " + activityRef.controlDevice.getData().getDeviceId() + " in activity " + activityRef.getName());
                            }
                            activityRef.controlDevice = ControlManager.RoomControlManager.getDeviceById((String) entryMap.get("id"));
                            break;

                        default:
                            Logger2.error(logTag, "unrecognized mode in device " + mode);
                    }
                }
            }
            DeviceBase d = ControlManager.RoomControlManager.getDeviceById((String) entryMap.get("id"));
            if (d != null) {
                d.addListener(activityRef.eventListener);
            }
        }
        return activityRef;
    }

    public CommandSequence getData() {
        return this.data;
    }

    public String getName () {
        return this.data.getName();
    }

    public String getLabel () {
        return this.data.getId();
    }

    public CommandSequence getActivityData () {
        return this.data;
    }

    /**
     * Returns the control device's mode names, or null when no control device is assigned.
     */
    public String[] getControlCommands() {
        if (controlDevice != null) {
            return controlDevice.getModes();
        }
        return null;
    }

    /**
     * Orders the activity's devices: devices of type 1 or 10 come first in entry order, then the
     * control device, then everything else in entry order. For entries A (type 1), C (control), B
     * (type 5), D (type 10): A goes to index 0 and position becomes 1; C is inserted at 1; B is
     * appended; D is inserted at 1, giving A, D, C, B.
     */
    public DeviceBase[] getDevices() {
        List<DeviceBase> devices = new ArrayList<DeviceBase>(data.getItemCount());
        int position = 0;
        for (final Map<String, Object> entry : data.getItems()) {
            try {


                DeviceBase dev = ControlManager.RoomControlManager.getDeviceById((String) entry.get("id"));
                if (null != dev) {
                    if (controlDevice != null && dev.getDeviceName().equals(controlDevice.getData().getDeviceId())) {
                        // Position is not advanced here, so later type-1 or type-10 devices are
                        // inserted ahead of the control device.
                        devices.add(position, dev);
                    } else {
                        if (1 == dev.getDeviceType() || 10 == dev.getDeviceType()) {
                            devices.add(position, dev);
                            position++;
                        } else {
                            devices.add(dev);
                        }
                    }
                }
            } catch (final Exception e) {
                // A failure on one entry is logged and that entry is skipped; the remaining
                // entries are still processed.
                Logger2.error(logTag, logTag, e); // catch everything
            }
        }

        return devices.toArray(new DeviceBase[devices.size()]);
    }

    /**
     * Control codeset names come before audio ones; if one device holds both roles, its names
     * appear twice.
     */
    public List<String> getCommandKeys() {
        List<String> keys = new ArrayList<String>();
        if (controlDevice != null) {
            keys.addAll(controlDevice.getData().getCodesets().keySet());
        }
        if (audioDevice != null) {
            keys.addAll(audioDevice.getData().getCodesets().keySet());
        }
        return keys;
    }

    /**
     * Registers the device with the room manager only when its id is unknown, giving it a sort
     * index one above the current maximum: indexes 3 and 7 yield 8, and an empty device list
     * yields 1. The entry is then recorded in the activity data and the listener attached; the
     * result is always true.
     */
    public boolean addDevice(final DeviceBase device, final String label, final Integer[] modes) {
        if (null == ControlManager.RoomControlManager.getDeviceById(device.getData().getDeviceId())) {
            List<DeviceBase> devices = ControlManager.RoomControlManager.getDevices();
            int maxInt = 0;
            if (null != devices && devices.size() > 0) {
                    /*Get largest deviceOrder to generate new sort index for new device */
                Iterator<DeviceBase> iter = devices.iterator();
                while (iter.hasNext()) {
                    DeviceBase dev = iter.next();
                    maxInt = dev.getData().getSortIndex() > maxInt ? dev.getData().getSortIndex() : maxInt;
                }
            }

            Logger2.debug(logTag, "\n\n new device int id from Activity: " + (maxInt + 1));
            device.getData().setSortIndex(maxInt + 1);

            ControlManager.RoomControlManager.addDevice(device);

        }

        StringBuilder modesString = new StringBuilder();
        if (modes != null) {
            for (int mode : modes) {
                if (mode == 0) {
                    audioDevice = device;
                    modesString.append("MODE_AUDIO,");
                }
                if (1 == mode) {
                    controlDevice = device;
                    modesString.append("MODE_CONTROL,");
                }
            }
        }
        // Recorded even when the device was already registered, so the same device can be added to
        // several activities.
        data.addDeviceCommand(device.getData(), label, modes);
        device.addListener(eventListener);

        return true;
    }

    /**
     * Role fields are updated from the given modes before the stored entry is rewritten through
     * updateDeviceCommand.
     */
    public void removeDevice(final DeviceBase device, final String label, final Integer[] modes) {
        if (modes != null) {
            for (int mode : modes) {
                if (mode == 0) {
                    audioDevice = device;
                }
                if (1 == mode) {
                    controlDevice = device;
                }
            }
        } else {
            // Without modes, the device gives up whichever roles it currently holds.
            if (device.equals(audioDevice)) {
                audioDevice = null;
            }
            if (device.equals(controlDevice)) {
                controlDevice = null;
            }
        }

        data.updateDeviceCommand(device.getData(), label, modes);
    }

    public void setInput(final DeviceRecord device, final String label) {
        data.setDeviceLabel(device, label);
    }

    /**
     * Looks up the first entry whose id matches the device's id and returns its input label, or
     * null when no entry matches.
     */
    public String getInput(final DeviceBase device) {
        for (final Map<String, Object> entry : data.getItems()) {
            if (entry.get("id").equals(device.getData().getDeviceId())) {
                return (String) entry.get("input");
            }
        }

        return null;
    }

    /**
     * Same lookup as getInput, returning the stored modes array instead; null means no entry
     * matches or the entry had no modes.
     */
    public Integer[] getDeviceModes(final DeviceBase device) {
        for (final Map<String, Object> entry : data.getItems()) {
            if (entry.get("id").equals(device.getData().getDeviceId())) {
                return (Integer[]) entry.get("modes");
            }
        }

        return null;
    }

    /**
     * Builds the power-up order used by StartingState.start. For entries of types 10, 5, 1 and 7
     * the result is the type-1 device (it replaced the type-10 one), then the type-5 device, then
     * the type-7 device. Unregistered ids are dropped and a null argument yields an empty list.
     */
    public List<DeviceBase> sortDevices(final Iterable<Map<String, Object>> data) {
        List<DeviceBase> devices = new ArrayList<DeviceBase>();

        if (null != data) {
            DeviceBase primary   = null;
            DeviceBase secondary = null;
            List<DeviceBase> others = new ArrayList<DeviceBase>();

            for (final Map<String, Object> entry : data) {


                DeviceBase dev = ControlManager.RoomControlManager.getDeviceById((String) entry.get("id"));
                if (null != dev) {
                    switch (dev.getDeviceType()) {
                        case 1:
                        case 10:
                            primary = dev;
                            break;

                        case 5:
                        case 23:
                        case 13:
                            secondary = dev;
                            break;

                        default:
                            others.add(dev);
                            break;
                    }
                }
            }

            // only the last device of each of the first two groups is kept
            if (null != primary)   devices.add(primary);
            if (null != secondary) devices.add(secondary);
            if (!others.isEmpty()) {
                devices.addAll(others);
            }
        }

        return devices;
    }

    /**
     * Uses the same numbering as the modes: 1 returns the control device, 0 the audio device;
     * either may be null.
     */
    public DeviceBase getDeviceByType(final int type) {
        if (1 == type) {
            return controlDevice;
        } else if (0 == type) {
            return audioDevice;
        } else {
            // Any other value is rejected with an unchecked exception rather than returning null.
            throw new RuntimeException("unknown device type requested: " + type);
        }
    }

    /**
     * Acts only when the device is among those returned by getDevices; otherwise nothing changes
     * and no event fires.
     */
    public void stopDevice(final DeviceBase device) {
        DeviceBase[] devices = getDevices();
        if ( (null!=devices) && Arrays.asList(devices).contains(device)) {
            boolean isActivityControlDevice = false;
            if (device.equals(controlDevice)) {
                controlDevice = null;
                isActivityControlDevice = true;
            }
            if (device.equals(audioDevice)) {
                audioDevice = null;
            }
            // remove all devices when Control Device is Off
            if (isActivityControlDevice) {
                // Iterates the snapshot taken before the role fields were cleared, so every device
                // of the activity is removed and detached, the control device included.
                for (final DeviceBase tempDevice : devices) {
                    data.removeDevice( tempDevice.getData() );
                    tempDevice.removeListener(eventListener);
                }
                // The cast spreads the array so each removed device becomes its own event
                // parameter.
                eventDispatcher.fireEvent(12, this, (Object[]) devices);
            } else {
                // only one device to handle.
                data.removeDevice( device.getData() );
                device.removeListener(eventListener);
                eventDispatcher.fireEvent(12, this, device);
            }
        }
    }

    /**
     * Uses a fixed delay of 151 with the given mode; both the idle path and the listener start
     * through here.
     */
    public boolean startWithDelay(final int mode) {
        return start(mode, 151);
    }

    /**
     * Each public action delegates to the current state object; a state that does not override the
     * action logs a warning and returns false.
     */
    public boolean start(final int mode, final int delay) {
        return state.start(this, mode, delay);
    }

    public boolean sendCommand(final String command, final int delay) {
        return state.sendCommand(this, command, delay);
    }

    public boolean sendCommandWithMode( final String command, final String mode, final int delay ) {
        return state.sendCommandWithMode(this, command, mode, delay);
    }

    public boolean sendUri( final URI uri, final int delay ) {
        return state.sendUri(this, uri, delay);
    }

    public boolean sendUriWithMode( final URI uri, final String mode, final int delay ) {
        return state.sendUriWithMode(this, uri, mode, delay);
    }

    /**
     * The array is passed to the state as the list of devices that stop must leave untouched.
     */
    public boolean stop(final int mode, final DeviceBase[] include, final int delay) {
        return state.stop(this, mode, include, delay);
    }

    public static class IdleState extends ActivityState {

        /**
         * Clears the pending count, then asks each disconnected registered device to connect and
         * counts it. With no such device it moves straight to starting; otherwise the listener
         * finishes the start once all report event 22. Returns true in both cases, before any
         * device is powered on.
         */
        @Override
        public boolean start( final ActivityController activity, final int mode, final int delay ) {
            startMode = mode;

            activity.pendingDevices.set(0);
            for (final Map<String, Object> entry : activity.data.getItems()) {

                DeviceBase dev = ControlManager.RoomControlManager.getDeviceById((String) entry.get("id"));
                if (null != dev) {
                    if (!dev.isConnected()) {
                        activity.pendingDevices.addAndGet(1);
                        dev.connect();
                    }
                }
            }
            if (0 == activity.pendingDevices.get()) {
                activity.changeState(State.STARTING);
                // Runs the next state's start right away, so a call with every device already
                // connected completes power-up before returning.
                activity.startWithDelay(mode);
            }

            return true;
        }
    }

    /**
     * Powers devices on in sortDevices order, then moves to active; commands are already accepted
     * during this state.
     */
    public static class StartingState extends ActivityState {

        @Override
        public boolean start(final ActivityController activity, final int mode, final int delay) {

            Logger2.debug(logTag, "Connected.start() for " + activity.getName() + " -- action mode: " + mode);

            DeviceBase blockingDevice = null;
            for (DeviceBase sorted : activity.sortDevices(activity.data.getItems())) {

                // actually start the activity
                if (mode != 0 && !DeviceCodes.isExcluded(sorted)) {
                    if (sorted.getData().hasCodeset("PowerOn")) {
                        // Devices of type 18 or 24 that already report state 1 are skipped, so a
                        // toggling code is not resent to a device already on.
                        if ((sorted.getDeviceType() == 18 || sorted.getDeviceType() == 24) && sorted.getState() == 1) {
                            Logger2.debug(logTag, "device type is AC and its state is already ON, we don't want to send PowerOn command again");
                        } else {
                            Logger2.debug(logTag, "activity:" + sorted.getBrand() + " send power on");
                            sorted.sendCommandRepeat("PowerOn", delay);
                        }
                    } else if (mode == 2 && !sorted.getData().isRemote()
                            && sorted.getState() == 0) {
                        // With mode 2 and no PowerOn codeset, the plain Power command is sent only
                        // to a non-remote device whose recorded state is 0.
                        sorted.sendCommandRepeat("Power", delay);
                    }
                    // Remembers the first connected device with a Delay codeset; stop is where
                    // such a device receives Delay commands.
                    if (null == blockingDevice && sorted.getData().hasCodeset( "Delay" )) {
                        if (sorted.isConnected()) {
                            blockingDevice = sorted;
                        }
                    }
                }
                // no matter what, devices are tagged as on.
                sorted.setState(1);
            }

            // Reached whatever the individual sends returned, so the result is always true.
            activity.changeState(State.ACTIVE);
            return true;
        }

        @Override
        public boolean sendCommand(final ActivityController activity, final String command, final int delay) {
            boolean commandSent = false;
            if (CommandLists.ACTIVITY_COMMANDS.contains(command)) {
                commandSent = (null == activity.audioDevice) ? false : activity.audioDevice.sendCommandRepeat(command, delay);
            } else {
                if (activity.controlDevice != null) {
                    commandSent = activity.controlDevice.sendCommandRepeat(command, delay);
                } else {
                    Logger2.error(logTag, "control device is null for activity: " + activity.getName() + " command: " + command);
                }
            }
            return commandSent;
        }

        @Override
        public boolean sendCommandWithMode( final ActivityController activity, final String command, final String mode, final int delay ) {
            boolean commandSent = false;
            if (CommandLists.ACTIVITY_COMMANDS.contains(command)) {
                commandSent = (null == activity.audioDevice) ? false : activity.audioDevice.sendCommandWithModeAndContext(command, mode, delay);
            } else {
                if (activity.controlDevice != null) {
                    commandSent = activity.controlDevice.sendCommandWithModeAndContext(command, mode, delay);
                } else {
                    Logger2.error(logTag, "control device is null for activity: " + activity.getName() + " command: " + command);
                }
            }
            return commandSent;
        }
    }

    /**
     * Handles commands, URIs and stop; start is not overridden here and so returns false while
     * active.
     */
    public static class ActiveState extends ActivityState {

        @Override
        public boolean sendCommand(final ActivityController activity, final String command, final int delay) {
            boolean commandSent = false;

            if (CommandLists.ACTIVITY_COMMANDS.contains(command)) {
                if (null != activity.audioDevice && activity.audioDevice.sendCommandRepeat(command, delay)) {
                    commandSent = true;
                }
            } else {
                if (activity.controlDevice != null) {
                    commandSent = activity.controlDevice.sendCommandRepeat(command, delay);
                } else {
                    Logger2.error(logTag, "control device is null for activity: " + activity.getName() + " command: " + command);
                }
            }

            return commandSent;
        }

        @Override
        public boolean sendCommandWithMode( final ActivityController activity, final String command, final String mode, final int delay ) {
            boolean commandSent = false;
            if (CommandLists.ACTIVITY_COMMANDS.contains(command)) {
                if (null != activity.audioDevice && activity.audioDevice.sendCommandWithModeAndContext(command, mode, delay)) {
                    commandSent = true;
                }
            } else {
                if (activity.controlDevice != null) {
                    commandSent = activity.controlDevice.sendCommandWithModeAndContext(command, mode, delay);
                } else {
                    Logger2.error(logTag, "control device is null for activity: " + activity.getName() + " command: " + command + " mode: "
                            + mode);
                }
            }
            return commandSent;
        }

        @Override
        public boolean stop(final ActivityController activity, final int mode, final DeviceBase[] exclude, final int delay) {
            DeviceBase blockingDevice = null;
            List<DeviceBase> excluded;

            if (null != exclude) {
                // A list view over the caller's array, used only for contains checks.
                excluded = Arrays.asList(exclude);
            } else {
                excluded = null;
            }

            for (Map<String, Object> entry : activity.data.getItems()) {

                DeviceBase dev = ControlManager.RoomControlManager.getDeviceById((String) entry.get("id"));
                if (dev != null) {
                    if ((null == excluded) || (!excluded.contains(dev))) {
                        int devType = dev.getDeviceType();
                        if ((18 != devType) && (24 != devType) && !DeviceCodes.isExcluded(dev)) {
                            if (mode != 0 && !dev.getData().isRemote()) {
                                /*  PowerOff: send only when device has power off code */
                                if (dev.getData().hasCodeset("PowerOff")) {
                                    dev.sendCommandRepeat("PowerOff", delay);
                                } else if (mode == 2 && 1 == dev.getState()
                                        && dev.getData().hasCodeset("Power")) {
                                    dev.sendCommandRepeat("Power", delay);
                                }
                                /* Send Delay */
                                if (null == blockingDevice && dev.getData().hasCodeset("Delay")) {
                                    if (dev.isConnected()) {
                                        blockingDevice = dev;
                                    }
                                }
                                if (blockingDevice != null) {
                                    blockingDevice.sendCommandRepeat("Delay", delay);
                                }
                            }
                            if (!dev.getData().isRemote()) {
                                dev.setState(0);
                            }
                            // Disconnects remote devices too, even though their state flag is left
                            // unchanged.
                            dev.disconnect();
                        }
                    }
                }
            }
            activity.changeState(State.IDLE);

            return true;
        }

        @Override
        public boolean sendUri( final ActivityController activity, final URI uri, final int delay ) {
            boolean commandSent = false;
            if (activity.controlDevice != null) {
                commandSent = activity.controlDevice.sendCommandUriRepeat(uri, delay);
            }
            return commandSent;
        }

        @Override
        public boolean sendUriWithMode( final ActivityController activity, final URI uri, final String mode, final int delay ) {
            boolean commandSent = false;
            if (activity.controlDevice != null) {
                commandSent = activity.controlDevice.sendCommandUriWithMode(uri, mode, delay);
            }
            return commandSent;
        }

    }

    /**
     * Default behaviour for every action: log a warning and return false, so each concrete state
     * overrides only the actions it supports.
     */
    public static abstract class ActivityState {

        public boolean start(final ActivityController activity, final int mode, final int delay) {
            Logger2.warn(logTag, "start not handled");
            return false;
        }

        public boolean sendCommand(final ActivityController activity, final String command, final int delay) {
            Logger2.warn(logTag, "sendCommand not handled");
            return false;
        }

        public boolean sendCommandWithMode( final ActivityController activity, final String command, final String mode, final int delay ) {
            Logger2.warn(logTag, "sendCommand not handled");
            return false;
        }

        public boolean sendUri( final ActivityController activity, final URI uri, final int delay ) {
            Logger2.warn(logTag, "sendCommand not handled");
            return false;
        }

        public boolean sendUriWithMode( final ActivityController activity, final URI uri, final String mode, final int delay ) {
            Logger2.warn(logTag, "sendCommand not handled");
            return false;
        }

        public boolean stop(final ActivityController activity, final int mode, final DeviceBase[] exclude, final int delay) {
            Logger2.warn(logTag, "stop not handled");
            return false;
        }
    }

    /**
     * Indexes into STATES, so the order of the array above must match these values.
     */
    private static class State {
        public final static int IDLE     = 0;
        public final static int STARTING = 1;
        public final static int ACTIVE   = 2;
    }

    public synchronized int getState() {
        return stateIndex.get();
    }

    /**
     * The index and the state object are both replaced while holding this object's lock, and the
     * room manager's event source is then told the new state: 21 for idle, 22 for starting, 20 for
     * active. Only the move to active also refreshes the room manager.
     */
    public synchronized void changeState(final int newState) {
        // newState indexes STATES directly, so it must be one of the State constants.
        Logger2.info(logTag, "changing state to " + STATES[newState].getClass().getName());

        stateIndex.set(newState);
        state = STATES[stateIndex.get()];

        switch (newState) {
            case State.IDLE:
                ControlManager.RoomControlManager.eventSource.fireEvent(21, this, (Object[]) null);
                break;

            case State.STARTING:
                ControlManager.RoomControlManager.eventSource.fireEvent(22, this, (Object[]) null);
                break;

            case State.ACTIVE:
                ControlManager.RoomControlManager.eventSource.fireEvent(20, this, (Object[]) null);
                ControlManager.RoomControlManager.refresh();
                break;

            default:
                // catch all for illegal transition request
                Logger2.error(logTag, "illegal state requested " + newState);
                break;
        }
    }

    /**
     * Registers listeners for this controller's own events, which are separate from the device
     * events the internal listener handles.
     */
    public void addListener(TaskRunner.EventSource.EventListener eventListener) {
        eventDispatcher.addListener(eventListener);
    }

    public void removeListener(TaskRunner.EventSource.EventListener eventListener) {
        eventDispatcher.removeListener(eventListener);
    }

    public void setName(final String newName) {
        data.setName(newName);
    }
}
