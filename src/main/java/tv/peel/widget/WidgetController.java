/*
 * Routes user actions from the app's remote-control surfaces (home-screen and lock-screen widgets,
 * the notification, the lock panel and the floating overlay) to IR commands, and decides which of
 * those surfaces to render. Most entry points first make sure the shared static pair widgetConfig
 * and buttonListener exists. Button intents then go through handleButtonCommand to
 * WidgetButtonUpdater.handleIntent, whose listener is ButtonCommandHandler. The handler picks a
 * target device for each command and sends it through WidgetState. prevRemote, nextRemote and
 * changeRoom move WidgetState's current activity across remotes and rooms. The rest manages
 * notification and overlay display, a daily auto-cycle alarm tracked by preference flags, a
 * one-shot Wi-Fi scan receiver and a cached load of TV codesets.
 */
package tv.peel.widget;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.config2.ConfigType;
import com.allefen.content.RoomManager;
import com.allefen.control.ActivityControl;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.control.DeviceControl;
import com.allefen.control.IrDataLoader;
import com.allefen.control.RoomControl;
import com.allefen.data.CommandGroup;
import com.allefen.data.DeviceCommand;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.ir.model.Brand;
import com.allefen.ir.model.IrCodeset;
import com.allefen.config.PrefKeys;
import com.allefen.settings.ui.AutoSetupHelper;
import com.allefen.ui.R;
import com.allefen.ui.helper.MuteHelper;
import com.allefen.ui.helper.UiHelperState;
import com.allefen.util.AppInfo;
import com.allefen.util.AppUtils;
import com.allefen.util.CommandTextFormatter;
import com.allefen.util.DialogUtils;
import com.allefen.util.IrCommandHelper;
import com.allefen.util.Logger2;
import com.allefen.util.PreferenceUtils;
import com.allefen.util.SettingsKeys;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import tv.peel.widget.button.WidgetButtonUpdater;
import tv.peel.widget.lockpanel.ui.LockPanelController;
import tv.peel.widget.lockpanel.ui.LockPanelRenderer;
import tv.peel.widget.lockpanel.ui.LockPanelWindow;
import tv.peel.widget.service.DeviceParcelable;
import tv.peel.widget.ui.ExpandedViewActivity;
import tv.peel.widget.ui.HomescreenRenderer;
import tv.peel.widget.ui.LockscreenRenderer;
import tv.peel.widget.ui.OverlayRenderer;
import tv.peel.widget.ui.RemoteWidgetRenderer;
import tv.peel.widget.ui.WidgetModeHelper;

public class WidgetController {

    private static final String TAG = WidgetController.class.getName();

    /**
     * Shared button binder, created lazily together with buttonListener wherever either is null.
     * Every renderer and the lock panel receive this same instance, so replacing it changes how
     * every later button press is routed.
     */
    private static WidgetButtonUpdater widgetConfig;

    /**
     * Listener handed to widgetConfig. It is always a ButtonCommandHandler, and it is recreated
     * only together with widgetConfig.
     */
    private static WidgetButtonUpdater.ButtonListener buttonListener;

    /**
     * One wake lock shared by both press callbacks and created on first use. Each press releases
     * it if held and then re-acquires it for 60 s, so the dim-screen window restarts on every
     * press rather than piling up.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Keyguard state captured by updateAlwaysOn before it posts to the UI thread. It is compared
     * with OverlayRenderer.lockedState to detect a lock or unlock since the overlay was last
     * drawn.
     */
    public static boolean keyguardLocked;

    /**
     * Timer behind the hold-to-repeat cycle. onCycleButtonPressed creates a new one at batch 1,
     * and CycleTask cancels it once pendingCommand is cleared.
     */
    private static Timer cycleTimer;

    /**
     * Handle of the daily auto-cycle alarm. scheduleAutoCycle treats non-null as "already
     * scheduled", and cancelAutoCycle rebuilds the handle when it is null so the alarm can still
     * be found.
     */
    private static PendingIntent cyclePendingIntent;

    /**
     * Only cancelAutoCycleTimer reads this handle; it clears the handle after cancelling it with
     * AlarmManager.
     */
    private static PendingIntent autoCyclePendingIntent;

    /**
     * Maps a button slot index (0 to 10) to the view id of that slot's button, btn1 to btn11.
     */
    public static Map<Integer, Integer> buttonIds = new HashMap<>();

    /**
     * Maps slot index 0 to 4 to the id of the area view around each of the first five buttons. The
     * map is filled in the static block below.
     */
    public static Map<Integer, Integer> buttonAreaIds;

    static {
        buttonIds.put(0, R.id.btn1);
        buttonIds.put(1, R.id.btn2);
        buttonIds.put(2, R.id.btn3);
        buttonIds.put(3, R.id.btn4);
        buttonIds.put(4, R.id.btn5);
        buttonIds.put(5, R.id.btn6);
        buttonIds.put(6, R.id.btn7);
        buttonIds.put(7, R.id.btn8);
        buttonIds.put(8, R.id.btn9);
        buttonIds.put(9, R.id.btn10);
        buttonIds.put(10, R.id.btn11);

        // The static block runs before the field initializer that follows it, in source order, so
        // the aliases declared there see both maps already filled.
        buttonAreaIds = new HashMap<>();
        buttonAreaIds.put(0, R.id.btn1_area);
        buttonAreaIds.put(1, R.id.btn2_area);
        buttonAreaIds.put(2, R.id.btn3_area);
        buttonAreaIds.put(3, R.id.btn4_area);
        buttonAreaIds.put(4, R.id.btn5_area);
    }

    /**
     * The aliases point to the same map objects as buttonIds and buttonAreaIds, so a change made
     * through either name shows up through the other.
     */
    public static Map<Integer, Integer> buttonIdMap = buttonIds, areaIdMap = buttonAreaIds;

    /**
     * Surface a widget is drawn on. renderWidgets acts only on HOMESCREEN and LOCKSCREEN; for
     * ALWAYSON it does nothing.
     */
    public enum WidgetScreen {
        HOMESCREEN, LOCKSCREEN, ALWAYSON
    }


    /**
     * Set to true when changeRoom starts an asynchronous room switch. It is reset to false when
     * prevRemote or nextRemote settles on a usable remote in the current room.
     */
    public static boolean roomChanging = false;

    public static boolean pendingPowerCommand = false;

    /**
     * When non-empty, postNotification attaches this text as the message of the event it sends.
     */
    public static String customMessage = "";

    /**
     * Receiver currently registered by registerWifiScan, or null. unregisterWifiScan uses null to
     * tell that nothing is registered.
     */
    public static WifiScanReceiver wifiScanReceiver;

    /**
     * Builds the lock-screen RemoteViews synchronously and returns them instead of pushing them to
     * a widget. Before the controller is set up it returns the setup layout, with only the setup
     * button wired.
     */
    public static RemoteViews buildRemoteViews() {
        // The same lazy creation appears in every entry point so that whichever one runs first
        // leaves a usable binder.
        if (buttonListener == null || widgetConfig == null) {
            buttonListener = new ButtonCommandHandler();
            widgetConfig = new WidgetButtonUpdater("com.allefen.widget.BUTTON_PRESSED", NotiRemoteBroadcastReceiver.class, buttonListener);
        }

        if (ControlManager.isControllerSetup())
            return LockscreenRenderer.buildRemoteViews(widgetConfig);
        else {
            Logger2.debug(TAG, "Controller is not setup yet");
            RemoteViews views = LockscreenRenderer.buildSetupRemoteViews();
            // Binds the setup button to action 20 with context 144 and the LOCKSCREEN source
            // label, so a tap comes back through handleButtonCommand.
            widgetConfig.bindButtonNotification(views, R.id.setup_button, 20, 144, "LOCKSCREEN");
            return views;
        }
    }

    /**
     * Renders one widget on the UI thread. The controller setup state picks either the full
     * renderer or the setup renderer, and widgetScreen picks between home and lock screen.
     */
    public static void renderWidgets(final int widgetId, final WidgetScreen widgetScreen) {

        TaskRunner.postToUi(TAG, "render widgets", new Runnable() {
            @Override
            public void run() {

                if (buttonListener == null || widgetConfig == null) {
                    buttonListener = new ButtonCommandHandler();
                    widgetConfig = new WidgetButtonUpdater("com.allefen.widget.BUTTON_PRESSED", NotiRemoteBroadcastReceiver.class, buttonListener);
                }

                // The setup renderers take no widgetId, so before setup the id passed in is not
                // used.
                if (ControlManager.isControllerSetup()) {
                    if (widgetScreen == WidgetScreen.HOMESCREEN)
                        HomescreenRenderer.render(widgetId, widgetConfig);
                    else if (widgetScreen == WidgetScreen.LOCKSCREEN)
                        LockscreenRenderer.render(widgetId, widgetConfig);
                } else {
                    Logger2.debug(TAG, "Controller is not setup yet");
                    if (widgetScreen == WidgetScreen.HOMESCREEN)
                        HomescreenRenderer.renderSetup(widgetConfig);
                    else if (widgetScreen == WidgetScreen.LOCKSCREEN)
                        LockscreenRenderer.renderSetup(widgetConfig);
                }

            }
        });

    }

    /**
     * Moves the current activity one remote back, wrapping within the room, or moves to the
     * previous room when no current activity exists or a cross-room step applies. The remote is
     * changed only if the chosen one passes isRemoteUsable.
     */
    public static void prevRemote(boolean rcrossSetup) {

        // With no room or no current activity there is nothing to step from, so the step becomes a
        // switch to the previous room.
        if (ControlManager.roomManager.getCurrentRoom() == null ||
                ControlManager.roomManager.getCurrentRoom().getCurrentActivity() == null) {
            changeRoom(false);
        } else {
            WidgetState state = WidgetState.getInstance();

            List<ActivityControl> remotes = state.getActivities();
            ActivityControl targetCommand = null;
            ActivityControl hubActivity = ControlManager.roomManager.getCurrentRoom().getCurrentActivity();

            // For a custom remote the target is the second-to-last entry. For 4 remotes the index
            // is 2. For one remote the index is clamped to 0. For an empty list the size check
            // leaves the target null.
            if (state.getActiveType().equals(WidgetState.ActiveType.CUSTOM_REMOTE)) {
                if (remotes != null) {
                    int index = remotes.size() - 2 < 0 ? 0 : remotes.size() - 2;
                    targetCommand = remotes.size() > index ? remotes.get(index) : null;
                }
            } else {
                // When rcrossSetup is set, the hub is on the first remote and more than one room
                // exists, stepping back crosses into the previous room instead of wrapping to the
                // last remote.
                if (rcrossSetup && remotes != null && !remotes.isEmpty() && remotes.get(0).equals(hubActivity) &&
                        ControlManager.getRoomCount() > 1) {
                    changeRoom(false);
                    return;
                }

                // The loop keeps the last remote seen before the one whose label matches the hub.
                // For [A, B, C] with hub C the target is B. If no label matches, the target ends
                // as the last remote.
                if (remotes == null || remotes.isEmpty() || !remotes.get(0).equals(hubActivity)) {
                    if (remotes != null) {
                        for (ActivityControl remote : remotes) {
                            if (!hubActivity.getLabel().equals(remote.getLabel())) {
                                targetCommand = remote;
                            } else {
                                break;
                            }
                        }
                    }
                } else {
                    // The hub sits on the first remote, so stepping back wraps to the last.
                    targetCommand = remotes.get(remotes.size() - 1);
                }

            }

            // A null target, or a device-less non-custom remote, leaves the current activity
            // unchanged.
            if (isRemoteUsable(targetCommand)) {
                roomChanging = false;
                state.setCurrentActivity(targetCommand);
            }
        }
    }

    /**
     * Mirror of prevRemote. It steps forward, wrapping from the last remote to the first, or
     * crosses into the next room when no current activity exists or rcrossSetup allows it.
     */
    public static void nextRemote(boolean rcrossSetup) {

        if (ControlManager.roomManager.getCurrentRoom() == null ||
                ControlManager.roomManager.getCurrentRoom().getCurrentActivity() == null) {
            changeRoom(true);
        } else {
            WidgetState state = WidgetState.getInstance();

            List<ActivityControl> remotes = state.getActivities();
            ActivityControl targetCommand = null;
            ActivityControl hubActivity = ControlManager.roomManager.getCurrentRoom().getCurrentActivity();

            // The step crosses rooms only when more than one room exists and either a custom
            // remote is active or the hub is on the last remote.
            if (rcrossSetup && ControlManager.getRoomCount() > 1 && (state.getActiveType().equals(WidgetState.ActiveType.CUSTOM_REMOTE) ||
                    remotes != null && !remotes.isEmpty() && hubActivity.equals(remotes.get(remotes.size() - 1)))) {
                changeRoom(true);
            } else {
                // The search path runs when the list is empty, or when the hub is not on the last
                // remote and it is not the case of one room with a custom remote active. The
                // last-remote and single-room custom cases wrap to the first remote instead.
                if (remotes == null || remotes.isEmpty() || (!(ControlManager.getRoomCount() == 1 &&
                        state.getActiveType().equals(WidgetState.ActiveType.CUSTOM_REMOTE)) && !hubActivity.equals(remotes.get(remotes.size() - 1)))) {
                    if (remotes != null) {
                        // take the first remote that follows the current one
                        boolean switchToNext = false;
                        for (ActivityControl remote : remotes) {
                            if (hubActivity.getLabel().equals(remote.getLabel())) {
                                switchToNext = true;
                            } else if (switchToNext) {
                                targetCommand = remote;
                                break;
                            }

                        }
                    }
                } else {
                    // Wraparound: for [A, B, C] with the hub on C, the target becomes A.
                    targetCommand = remotes.get(0);
                }

                // If the hub label matches no remote, or matches only the last one, the target
                // stays null and nothing changes.
                if (isRemoteUsable(targetCommand)) {
                    roomChanging = false;
                    state.setCurrentActivity(targetCommand);
                }
            }
        }

    }

    /**
     * A remote counts as usable when it is non-null and either is the custom remote activity or
     * has at least one device. A device array that is null or empty disqualifies it.
     */
    private static boolean isRemoteUsable(ActivityControl remote) {
        boolean result;

        if (remote == null) {
            result = false;
        } else {
            // The custom remote is accepted without a device check.
            if (remote.getName().equals("custom_remote_activity")) {
                result = true;
            } else {
                if (remote.getDevices() == null || remote.getDevices().length <= 0) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Switches to the neighbouring room with wraparound and, once the switch completes, selects
     * the first usable remote (next) or the last usable remote (previous) there. With one room or
     * fewer, nothing happens.
     */
    private static void changeRoom(final boolean next) {
        RoomControl currentRoom = ControlManager.roomManager.getCurrentRoom();
        List<RoomControl> roomControls = ControlManager.roomManager.getRooms();

        if (roomControls.size() > 1) {
            // Worked example with 3 rooms. Going next from index 2 gives 3 % 3 = 0. Going previous
            // from index 0 gives -1, which maps to the last room. If the current room is not in
            // the list, indexOf gives -1, so next lands on room 0 and previous gives -2, which
            // also maps to the last room.
            int index = roomControls.indexOf(currentRoom) + (next ? 1 : -1);

            RoomControl targetRoom;
            if (index < 0) {
                targetRoom = roomControls.get(roomControls.size() - 1);
            } else {
                targetRoom = roomControls.get(index % roomControls.size());
            }

            // A target room without activities is not passed over; the call simply ends without
            // changing rooms.
            if (ControlManager.getActivityCount(targetRoom) > 0) {
                roomChanging = true;
                // The room switch is asynchronous. The callback ignores its success flag and
                // always re-reads the remotes on the UI thread.
                RoomManager.setCurrentRoom(targetRoom.getData().getId(), true, false, new TaskRunner.ResultCallback<String>() {
                    @Override
                    public void execute(boolean success, String roomId, String errorMsg) {
                        TaskRunner.postToUi(TAG, "change room", new Runnable() {
                            @Override
                            public void run() {
                                List<ActivityControl> remotes = WidgetState.getInstance().getActivities();

                                // No remotes and no configured controller: the always-on overlay
                                // is refreshed instead, and the remotes are passed as they are.
                                if ((remotes == null || remotes.isEmpty()) && !ControlManager.isControllerSetup()) {
                                    updateAlwaysOn(ConfigStore.get(AppKeys.CONTEXT), remotes);
                                } else if (remotes != null && !remotes.isEmpty()) {
                                    boolean success2 = false;
                                    // next picks the first usable remote in the new room and
                                    // previous picks the last, so the direction of travel carries
                                    // across the room boundary.
                                    if (next) {
                                        for (ActivityControl remote : remotes) {
                                            if (isRemoteUsable(remote)) {
                                                WidgetState.getInstance().setCurrentActivity(remote);
                                                success2 = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        for (int i = remotes.size() - 1; i >= 0; i--) {
                                            if (isRemoteUsable(remotes.get(i))) {
                                                WidgetState.getInstance().setCurrentActivity(remotes.get(i));
                                                success2 = true;
                                                break;
                                            }
                                        }
                                    }

                                    // The refresh_fragment local broadcast is sent only when a
                                    // remote was actually selected.
                                    if (success2) {
                                        Intent intent = new Intent("refresh_fragment");
                                        LocalBroadcastManager.getInstance(ConfigStore.get(AppKeys.CONTEXT)).sendBroadcast(intent);
                                    }
                                }

                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Entry point for button intents. It runs on the UI thread and hands the intent to
     * widgetConfig.handleIntent. When widgetConfig is null and the action is not 98, the intent is
     * dropped.
     */
    public static void handleButtonCommand(final Intent intent) {
        TaskRunner.postToUi(TAG, "handle button command", new Runnable() {
            @Override
            public void run() {
                // Action 98 arriving before any binder exists: the binder is built here and the
                // intent is handled 2 s later on a background thread, after the optional service
                // start below.
                if (intent != null && 98 == intent.getIntExtra("actionID", 0) && widgetConfig == null) {
                    // When the non-setup service flag is on, WidgetService is started with the
                    // nonsetup launch action and refresh set to false.
                    if (ConfigStore.get(AppKeys.NON_SETUP_SERVICE_ENABLED).booleanValue()) {
                        Context context = ConfigStore.get(AppKeys.CONTEXT);
                        Intent serviceIntent = new Intent(context, WidgetService.class);
                        serviceIntent.setAction("com.allefen.widget.programmable.remote.launch.nonsetup");
                        serviceIntent.putExtra("refresh", false);
                        ConfigStore.get(AppKeys.CONTEXT).startService(serviceIntent);
                    }
                    Object sharedState = WidgetButtonUpdater.sharedState;
                    // An existing listener is reused, so only widgetConfig is replaced.
                    WidgetButtonUpdater.ButtonListener listener = buttonListener == null
                            ? (buttonListener = new ButtonCommandHandler()) : buttonListener;
                    widgetConfig = new WidgetButtonUpdater("com.allefen.widget.BUTTON_PRESSED", NotiRemoteBroadcastReceiver.class, listener);
                    TaskRunner.runInBackgroundDelayed(TAG, TAG, new Runnable() {
                        @Override
                        public void run() {
                            widgetConfig.handleIntent(intent);
                        }
                    }, 2000L);
                } else if (widgetConfig != null) {
                    widgetConfig.handleIntent(intent);
                }
            }
        });
    }

    /**
     * Listener that turns decoded button presses into commands, panels and analytics events. It
     * shares the outer class's static state: wakeLock, widgetConfig, pausedStates, pendingCommand,
     * pendingToggle and cycleTimer.
     */
    public static class ButtonCommandHandler implements WidgetButtonUpdater.ButtonListener {

        /**
         * Keeps the screen dimly awake for 60 s after an AC-style press. Only btnAction 9 does
         * more: it sends the toggle-power group whose index is remoteIdx.
         */
        @Override
        public void onACButtonPressed(Intent intent, int btnAction, int remoteIdx, int funcId, int duration) {

            // The wake lock step is skipped for the SSR_S4 variant; a missing variant counts as
            // PSR.
            if (ConfigStore.getValueOrDefault(AppKeys.APP_VARIANT, ConfigType.PSR) != ConfigType.SSR_S4) {
                if (wakeLock == null)
                    wakeLock = ((PowerManager) ConfigStore.get(AppKeys.CONTEXT).getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

                // Releasing first makes acquire restart the 60 s timeout instead of stacking
                // another hold.
                if (wakeLock.isHeld()) wakeLock.release();

                if (wakeLock != null) wakeLock.acquire(60000L);
            }

            if (btnAction == 9) {
                sendDeviceCommands(remoteIdx);
            }

        }

        /**
         * Main dispatch for button presses. btnAction picks the handling. Most actions send an IR
         * command for commandId. sendUpdate decides whether an ac_update broadcast follows, and it
         * stays true only for actions 8, 98 and 99 with UP, Down or MODE. A special_button extra
         * also opens the lock panel after the action runs.
         */
        @Override
        public void onButtonPressed(final Intent intent, int btnAction, String commandId, int remoteIdx, int duration) {

            // Starts true and every case except 8, 98 and 99 clears it, so only those three can
            // trigger the update broadcast.
            boolean sendUpdate = true;
            // The devId extra is read only by action 84; actions 30 and 99 read a separate
            // deviceId extra.
            String deviceId = intent.getStringExtra("devId");

            if (ConfigStore.getValueOrDefault(AppKeys.APP_VARIANT, ConfigType.PSR) != ConfigType.SSR_S4) {
                if (wakeLock == null)
                    wakeLock = ((PowerManager) ConfigStore.get(AppKeys.CONTEXT).getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

                if (wakeLock.isHeld()) wakeLock.release();

                if (wakeLock != null) wakeLock.acquire(60000L);
            }

            // Actions 40, 32 and 8 keep the current mode views. Every other action destroys them
            // on the UI thread first.
            if (btnAction != 40 && btnAction != 32 && btnAction != 8)
                TaskRunner.runOnUiThread(TAG, "destroying old views", new Runnable() {
                    @Override
                    public void run() {
                        WidgetModeHelper.destroyViews();
                    }
                });

            // A source of "overlay" (in any case) makes the analytics screen "overlay"; otherwise
            // the screen is "lockscreen" or "notification" depending on the device lock.
            String source = intent.getStringExtra("source");

            switch (btnAction) {

                // Command on the current activity's remote. Play is turned into the next Play or
                // Pause for the activity's type-1 device.
                case 8:
                    if (commandId.equals("Play")) {
                        commandId = togglePlayPauseDefault();
                        sendUpdate = false;
                    } else {
                        // Only UP, Down and MODE (any case) lead to an update broadcast, so
                        // listeners can redraw values that change with those commands.
                        sendUpdate = commandId.equals("UP") || commandId.equals("Down") || commandId.equalsIgnoreCase("MODE");
                    }

                    sendCommand(commandId, remoteIdx, duration);
                    break;

                // Opens a remote UI rather than sending a command. Which UI opens depends on the
                // lock-panel flag, the setup state, the expanded-view preference, the overlay
                // permission and the type extra.
                case 30:

                    Logger2.debug(TAG, "###AllinOne showing remote view");
                    new InsightsEvent()
                            .setContextId(144)
                            .setEventId(857)
                            .setScreen(AppInfo.isDeviceLocked() ? "lockscreen" : "notification")
                            .send();

                    final String targetDeviceId = intent.getStringExtra("deviceId");

                    // The binder is made sure to exist here because the panels below are loaded
                    // with it.
                    if (buttonListener == null || widgetConfig == null) {
                        buttonListener = new ButtonCommandHandler();
                        widgetConfig = new WidgetButtonUpdater("com.allefen.widget.BUTTON_PRESSED", NotiRemoteBroadcastReceiver.class, buttonListener);
                    }

                    TaskRunner.runOnUiThread(TAG, "enable remote utility widget", new Runnable() {
                        @Override
                        public void run() {

                            new InsightsEvent()
                                    .setEventId(858)
                                    .setType("REMOTE")
                                    .setContextId(144)
                                    .setCommand("expand")
                                    .setValue(String.valueOf(UiHelperState.currentState))
                                    .setNotificationEnabled(AppUtils.areNotificationsEnabled())
                                    .setSetupDone(ControlManager.isSetupDone())
                                    .setScreen(AppInfo.isDeviceLocked() ? "lockscreen" : "notification")
                                    .send();

                            if (AppUtils.isLockPanelEnabled()) {
                                // Before setup the panel is not shown; setup is launched with
                                // fromNoti set, and the status bar is collapsed only while
                                // notifications are enabled.
                                if (!ControlManager.isSetupDone()) {
                                    Bundle data = new Bundle();
                                    data.putBoolean("fromNoti", true);
                                    AppUtils.launchSetup(data);
                                    if (AppUtils.areNotificationsEnabled()) {
                                        AppUtils.collapseStatusBar();
                                    }
                                } else if (AppUtils.shouldShowExpandedView()) {
                                    AppUtils.collapseStatusBar();
                                    Intent intent = new Intent(ConfigStore.get(AppKeys.CONTEXT), ExpandedViewActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ConfigStore.get(AppKeys.CONTEXT).startActivity(intent);
                                } else if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(ConfigStore.get(AppKeys.CONTEXT))) {
                                    Intent permissionIntent = widgetConfig.createIntent(7, -1, 144, AppInfo.isDeviceLocked() ? "LOCKSCREEN" : "NOTIFICATION");
                                    ConfigStore.get(AppKeys.CONTEXT).startActivity(permissionIntent);
                                    AppUtils.collapseStatusBar();
                                } else if (intent.hasExtra("type") && "custom".equalsIgnoreCase(intent.getStringExtra("type"))) {
                                    LockPanelController.getInstance().loadCustomRemote(widgetConfig, intent.getStringExtra("type"));
                                    LockPanelController.getInstance().show();
                                } else {
                                    LockPanelController.getInstance().loadDeviceRemote(widgetConfig, targetDeviceId);
                                    LockPanelController.getInstance().show();
                                }
                            } else {
                                // With the lock panel disabled, the older remote widget renderer
                                // is shown instead.
                                RemoteWidgetRenderer.getInstance().show(widgetConfig);
                            }
                        }
                    });
                    sendUpdate = false;
                    break;

                // Power on the remote at remoteIdx. Because power has several devices to choose
                // from, sendCommand uses remoteIdx as the device index.
                case 32:
                    sendCommand("Power", remoteIdx, duration);
                    sendUpdate = false;
                    break;

                // The command is not taken from the button; it is resolved from the current
                // activity's devices and remoteIdx.
                case 40:
                    commandId = resolveMacroCommand(remoteIdx);
                    sendCommand(commandId, remoteIdx, duration);
                    sendUpdate = false;
                    break;

                // Volume step buttons. A step is sent only while IrCommandHelper is active; the
                // helper is reset either way.
                case 65:
                case 66:
                    if (IrCommandHelper.active) {
                        sendVolumeStep(btnAction);
                    }

                    IrCommandHelper.reset();
                    sendUpdate = false;
                    break;

                // Actions 67 to 71 only move the IrCommandHelper state; they send no command from
                // here.
                case 67:
                    IrCommandHelper.next();
                    sendUpdate = false;
                    break;

                case 68:
                    IrCommandHelper.previous();
                    sendUpdate = false;
                    break;

                case 70:
                    IrCommandHelper.step(false);
                    sendUpdate = false;
                    break;

                case 71:
                    IrCommandHelper.step(true);
                    sendUpdate = false;
                    break;

                // Power for one device, identified by the devId extra. Nothing is sent if either
                // devId or commandId is empty.
                case 84:

                    final String cmdString = commandId;
                    final String devId = deviceId;

                    if (!TextUtils.isEmpty(devId) && !TextUtils.isEmpty(cmdString)) {
                        String cmdName;
                        // A device without a Power code alternates between PowerOn and PowerOff,
                        // remembered per device in CommandTextFormatter.powerStates. Unknown or
                        // last-PowerOff gives PowerOn, then PowerOff on the next press. A device
                        // with a Power code always gets the single Power toggle.
                        if (lacksPowerCode(devId)) {
                            cmdName = (CommandTextFormatter.powerStates.containsKey(devId) && CommandTextFormatter.powerStates.get(devId).equals("PowerOn")) ? "PowerOff" : "PowerOn";
                            CommandTextFormatter.powerStates.put(devId, cmdName);
                        } else {
                            cmdName = "Power";
                        }

                        new InsightsEvent().setEventId(858)
                                .setType("REMOTE")
                                .setContextId(144)
                                .setCommand(cmdName)
                                .setNotificationEnabled(AppUtils.areNotificationsEnabled())
                                .setSetupDone(ControlManager.isSetupDone())
                                .setScreen("overlay".equalsIgnoreCase(source)
                                        ? "overlay"
                                        : AppInfo.isDeviceLocked() ? "lockscreen" : "notification")
                                .send();

                        // The command goes straight to WidgetState with context 144 and the source
                        // extra, bypassing the current-activity lookup in sendCommand.
                        WidgetState.getInstance().sendCommand(cmdName, devId, 144, intent.getStringExtra("source"));
                        // commandId is replaced so later steps see the command that was actually
                        // sent, although sendUpdate is false for this action.
                        commandId = cmdName;
                    }

                    sendUpdate = false;
                    break;

                // Press on the widget shown before setup. Setup is launched with the pressed
                // command in the bundle, so nothing is sent as IR here.
                case 98:
                    // Computed before setup is launched, so UP, Down or MODE still produce an
                    // update broadcast at the end.
                    sendUpdate = commandId.equals("UP") || commandId.equals("Down") || commandId.equalsIgnoreCase("MODE");
                    String cmd = commandId;

                    Logger2.debug(TAG, "non setup widget btn pressed - command:" + cmd + " notification enabled:" + intent.getBooleanExtra("notification_enabled", true));
                    Bundle data = new Bundle();
                    data.putString(SettingsKeys.COMMAND, cmd);
                    data.putBoolean("fromNoti", true);
                    AppUtils.launchSetup(data);
                    if (AppUtils.areNotificationsEnabled()) {
                        AppUtils.collapseStatusBar();
                    }

                    new InsightsEvent().setEventId(858)
                            .setType("REMOTE")
                            .setContextId(144)
                            .setCommand(cmd)
                            .setNotificationEnabled(AppUtils.areNotificationsEnabled())
                            .setSetupDone(ControlManager.isSetupDone())
                            .setScreen("overlay".equalsIgnoreCase(source)
                                    ? "overlay"
                                    : AppInfo.isDeviceLocked() ? "lockscreen" : "notification")
                            .send();
                    break;

                // Command aimed at a device given in the deviceId extra. Play toggles per device
                // through pausedStates; UP, Down and MODE keep sendUpdate true.
                case 99:

                    if (commandId.equals("Play")) {
                        commandId = togglePlayPause(intent.getStringExtra("deviceId"));
                        sendUpdate = false;
                    } else if (!commandId.equals("UP") && !commandId.equals("Down") && !commandId.equalsIgnoreCase("MODE")) {
                        sendUpdate = false;
                    }

                    // Sent through WidgetState with context 144 rather than through sendCommand,
                    // so the current activity does not pick the device.
                    WidgetState.getInstance().sendCommand(commandId, intent.getStringExtra("deviceId"), 144, intent.getStringExtra("source"));

                    new InsightsEvent().setEventId(858)
                            .setType("REMOTE")
                            .setContextId(144)
                            .setCommand(commandId)
                            .setNotificationEnabled(AppUtils.areNotificationsEnabled())
                            .setSetupDone(ControlManager.isSetupDone())
                            .setScreen("overlay".equalsIgnoreCase(source)
                                    ? "overlay"
                                    : AppInfo.isDeviceLocked() ? "lockscreen" : "notification")
                            .send();
                    break;

                // Any other action sends commandId on the current activity's remote, with
                // remoteIdx passed as the device index.
                default:
                    sendCommand(commandId, remoteIdx, duration);
                    sendUpdate = false;
                    break;
            }

            // The special_button extra also opens the lock panel after the action, on the UI
            // thread. It prefers the expanded view, then the deviceId remote, then the default
            // remote.
            if (intent.getBooleanExtra("special_button", false)) {

                TaskRunner.runOnUiThread(TAG, "enable remote utility widget", new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.shouldShowExpandedView()) {
                            AppUtils.collapseStatusBar();
                            Intent intent = new Intent(ConfigStore.get(AppKeys.CONTEXT), ExpandedViewActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ConfigStore.get(AppKeys.CONTEXT).startActivity(intent);
                        } else if (intent.hasExtra("deviceId") && intent.getStringExtra("deviceId") != null) {
                            LockPanelController.getInstance().loadDeviceRemote(widgetConfig, intent.getStringExtra("deviceId"));
                        } else {
                            LockPanelController.getInstance().loadDefaultRemote(widgetConfig);
                        }
                        // show() is called after whichever branch ran, including the one that
                        // started the expanded view.
                        LockPanelController.getInstance().show();
                    }
                });
            }

            // The broadcast carries the possibly rewritten commandId, for example Pause in place
            // of Play.
            if (sendUpdate) {
                sendUpdateBroadcast(commandId);
            }

        }

        /**
         * Hold-to-repeat. Batch 1 stores the command and starts a Timer whose first run is 400 ms
         * later. Any other batch number clears pendingCommand, which makes the next CycleTask run
         * stop the timer.
         */
        @Override
        public void onCycleButtonPressed(Intent intent, int btnAction, String commandId, int batchNumber, int remoteIdx, int interval) {
            if (batchNumber == 1) {
                pendingCommand = commandId;
                // pendingToggle records whether the held command is MODE (any case); CycleTask
                // reads it when the hold ends.
                pendingToggle = commandId.equalsIgnoreCase("MODE");

                cycleTimer = new Timer();
                cycleTimer.schedule(new CycleTask(interval), 400);
            } else {
                pendingCommand = null;
            }

        }

        // repeats the held command every 400 ms until it is released
        static class CycleTask extends TimerTask {

            /**
             * The interval from the press, passed on as the duration of every repeated command and
             * copied into each rescheduled task.
             */
            int period;

            public CycleTask(int interval) {
                super();
                period = interval;
            }

            @Override
            public void run() {
                // A task runs once, so each send schedules a fresh task on the same timer to keep
                // repeating. remoteIdx is -1 for the repeated commands.
                if (pendingCommand != null) {
                    sendCommand(pendingCommand, -1, period);
                    cycleTimer.schedule(new CycleTask(period), 400);
                } else {
                    // cancel plus purge stops the timer thread and drops any queued tasks once the
                    // hold has ended.
                    cycleTimer.cancel();
                    cycleTimer.purge();

                    if (pendingToggle) {
                        sendUpdateBroadcast(pendingCommand);
                    }
                }

            }
        }

        /**
         * Copies the current activity's devices into a list (null when the activity has none) and
         * lets CommandTextFormatter.resolveCommand choose a command for remoteIdx.
         */
        private String resolveMacroCommand(int remoteIdx) {
            DeviceControl[] hubDevices = WidgetState.getInstance().getCurrentActivity().getDevices();

            List<DeviceControl> devices = hubDevices == null ? null : new ArrayList<DeviceControl>(Arrays.asList(hubDevices));

            return CommandTextFormatter.resolveCommand(remoteIdx, devices);
        }

        /**
         * Returns the opposite of the last play state stored for devId and stores it. A device
         * with nothing stored starts as Play, so the first press sends Pause, the next Play, and
         * so on. An empty devId always gives Pause and stores nothing.
         */
        private String togglePlayPause(String devId) {
            String commandId = "Play";
            if (!TextUtils.isEmpty(devId)) {
                commandId = pausedStates.containsKey(devId) ? pausedStates.get(devId) : "Play";
                if (commandId.equals("Play")) {
                    commandId = "Pause";
                } else {
                    commandId = "Play";
                }

                pausedStates.put(devId, commandId);
            } else {
                commandId = "Pause";
            }

            return commandId;
        }

        /**
         * Same toggle as togglePlayPause, applied to the current activity's type-1 device. Without
         * that device or its id it returns Pause and stores nothing.
         */
        private String togglePlayPauseDefault() {
            DeviceControl device = WidgetState.getInstance().getCurrentActivity().getDeviceByType(1);
            if (device != null) {
                String devId = device.getData().getDeviceId();

                if (devId != null) {
                    String commandId = pausedStates.containsKey(devId) ? pausedStates.get(devId) : "Play";
                    if (commandId.equals("Play")) {
                        commandId = "Pause";
                    } else {
                        commandId = "Play";
                    }

                    pausedStates.put(devId, commandId);

                    return commandId;
                }
            }

            return "Pause";
        }

        /**
         * 65 steps down and 66 steps up through IrCommandHelper with context 144; any other value
         * does nothing.
         */
        private void sendVolumeStep(int btnAction) {
            if (btnAction == 65) {
                IrCommandHelper.decrease(ConfigStore.get(AppKeys.CONTEXT), 144);
            } else if (btnAction == 66) {
                IrCommandHelper.increase(ConfigStore.get(AppKeys.CONTEXT), 144);
            }
        }

    }

    /**
     * True only when the room manager exists, the device is found, and its codeset map is null,
     * empty or has no Power key. An unknown device or a missing room manager gives false, so
     * callers fall back to the plain Power command.
     */
    public static boolean lacksPowerCode(String deviceId) {
        boolean result = false;

        if (ControlManager.roomManager != null) {
            DeviceControl device = ControlManager.roomManager.getDeviceById(deviceId);
            if (device != null) {
                Map<String, IrCodeset> irCodeMap = device.getData().getCodesets();
                if (irCodeMap == null || irCodeMap.isEmpty() ||
                        !irCodeMap.containsKey("Power")) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Sends the toggle-power group at devIdx. The first command goes out at once; the rest follow
     * from index 1 after a delay. An index outside the list, or a null group, sends nothing. The
     * group is expected to hold at least one command, since the first is read unconditionally.
     */
    public static void sendDeviceCommands(int devIdx) {
        final List<CommandGroup> togglePowers = AppUtils.getTogglePowerGroups();
        if (togglePowers != null && devIdx < togglePowers.size() && togglePowers.get(devIdx) != null) {
            final List<DeviceCommand> commands = togglePowers.get(devIdx).getCommands();
            // A first command of Power or PowerOn means devices are being turned on, so the rest
            // wait 7000 ms instead of 1000 ms.
            final boolean pending = commands.get(0).getName().equals("Power") || commands.get(0).getName().equals("PowerOn");

            int delay = 0;
            AppUtils.sendCommand(ConfigStore.get(AppKeys.CONTEXT), commands.get(0).getName(), commands.get(0).getDeviceId());

            if (commands.size() > 1) {
                delay = pending ? 7 * 1000 : 1 * 1000;
                AppUtils.sendCommands(ConfigStore.get(AppKeys.CONTEXT), 1, commands, delay);
            }

            // Called after both the immediate send and the delayed-batch setup, whether or not the
            // group had more than one command.
            AppUtils.onCommandsSent(ConfigStore.get(AppKeys.CONTEXT));

        }
    }

    /**
     * Picks the target device for cmdString on the current activity and sends it through
     * sendIrCommand. Power commands use btnAction as an index into the activity's devices when
     * there are several. Input prefers the input-source device. Everything else goes to the volume
     * target or the type-1 device.
     */
    public static void sendCommand(String cmdString, int btnAction, int duration) {
        WidgetState state = WidgetState.getInstance();

        ActivityControl activity = state.getCurrentActivity();
        if (activity != null && cmdString != null) {
            String targetDevId = null;

            // Power, PowerOn and PowerOff on a multi-device activity pick the device at index
            // btnAction; with one device they fall back to getCommandValue.
            if (cmdString.equals("Power") || cmdString.equals("PowerOn") || cmdString.equals("PowerOff")) {
                List<DeviceControl> hubDevices = Arrays.asList(activity.getDevices());
                if (hubDevices != null && hubDevices.size() > 1) {
                    targetDevId = hubDevices.get(btnAction).getData().getDeviceId();
                } else {
                    targetDevId = getCommandValue(cmdString, activity, state);
                }
            } else if (cmdString.equals("Input")) {
                targetDevId = getInputSourceName(activity);

                // An empty input target falls back to the activity's device that has Input.
                if (TextUtils.isEmpty(targetDevId)) {
                    targetDevId = state.getDefaultDeviceId(cmdString);
                }
            } else {
                // getCommandValue also returns "" when it cannot resolve a device, and "" still
                // passes the null check below; only a null id stops the send here.
                targetDevId = getCommandValue(cmdString, activity, state);
            }

            if (targetDevId != null) {
                sendIrCommand(state, cmdString, targetDevId, duration);
            }
        }
    }

    /**
     * Returns the id of the activity's type-1 device for Input only when that device has type 5
     * and an Input codeset, and the activity has either one device or exactly the types {5, 23}.
     * In every other case it returns "".
     */
    private static String getInputSourceName(ActivityControl cmdPair) {
        String targetDevId = "";

        if (cmdPair != null) {
            DeviceControl pvrDevice = cmdPair.getDeviceByType(1);
            if (pvrDevice != null && pvrDevice.getDeviceType() == 5 && pvrDevice.hasCodeset("Input")) {
                DeviceControl[] commands = cmdPair.getDevices();
                // checks must stay in ascending order because it is compared with the sorted types
                // array.
                Integer[] checks = {5, 23};
                Integer[] types = new Integer[commands.length];

                for (int i = 0; i < commands.length; i++) {
                    DeviceControl command = commands[i];
                    types[i] = command.getDeviceType();
                }
                Arrays.sort(types);
                // Example: devices of types 23 and 5 sort to [5, 23] and match checks. Three
                // devices, or [5, 5], do not match.
                boolean isTvcombi = Arrays.equals(checks, types);
                if (cmdPair.getDevices().length == 1 || isTvcombi) {
                    targetDevId = pvrDevice.getData().getDeviceId();
                } else {
                    return targetDevId;
                }
            }
        }

        return targetDevId;
    }

    /**
     * Volume_Down, Volume_Up and Mute go to the first volume target, which can be null. Every
     * other command goes to the activity's type-1 device. Null arguments or a missing device give
     * "".
     */
    private static String getCommandValue(String targetCommand, ActivityControl cmdPair, WidgetState state) {
        String targetDevId = "";

        if (targetCommand != null && cmdPair != null) {
            if (targetCommand.equals("Volume_Down") || targetCommand.equals("Volume_Up") || targetCommand.equals("Mute")) {
                targetDevId = getVolumeDevId(state);
            } else {
                DeviceControl targetDevice = cmdPair.getDeviceByType(1);
                if (targetDevice != null)
                    targetDevId = targetDevice.getData().getDeviceId();
            }
        }

        return targetDevId;
    }

    /**
     * Returns the id of the first volume target, or null when there are none; a null here makes
     * sendCommand skip the volume command.
     */
    public static String getVolumeDevId(WidgetState state) {
        DeviceParcelable[] targets = state.getVolumeTargets();
        return (targets == null || targets.length == 0) ? null : targets[0].getId();
    }

    /**
     * Logs the target's brand and type label, then sends through WidgetState with an empty source.
     * The log line looks the device up twice, and if the lookup yields null it throws before
     * state.sendCommand, so the command is not sent.
     */
    public static void sendIrCommand(WidgetState state, String command, String targetDevice, int duration) {
        try {
            Logger2.debug(TAG, "Send IR command " + command + " " + ControlManager.roomManager.getDeviceById(targetDevice).getBrand()
                    + " " + AppUtils.getDeviceTypeLabel(ConfigStore.get(AppKeys.CONTEXT), ControlManager.roomManager.getDeviceById(targetDevice).getDeviceType()));
            state.sendCommand(command, targetDevice, duration, "");
        } catch (NullPointerException e) {
            Logger2.error(TAG, "Failed to send IR command", e);
        }
    }

    /**
     * Local broadcast that tells in-app listeners which command changed state, under the
     * commandType extra.
     */
    public static void sendUpdateBroadcast(String command) {
        Intent intent = new Intent("com.allefen.widget.ac_update");
        intent.putExtra("commandType", command);
        LocalBroadcastManager.getInstance(ConfigStore.get(AppKeys.CONTEXT)).sendBroadcast(intent);
    }

    /**
     * Brand ids in priority order. loadTopTvDevices keeps only brands whose getId() is in this
     * list, in this list's order.
     */
    public static List<Integer> topDeviceTypeIds = new ArrayList<Integer>() {{
        add(37);
        add(24);
        add(42);
        add(31);
        add(30);
        add(41);
        add(46);
        add(39);
    }};
    /**
     * Cache filled by loadTopTvDevices. topTvControls is keyed by brand id, and topTvControl is
     * the entry keyed 37, the first id in topDeviceTypeIds, which may be null if that brand failed
     * to load.
     */
    public static List<Brand> topTvBrands;
    public static Map<Integer, DeviceControl> topTvControls;
    public static DeviceControl topTvControl;

    /**
     * Loads one Power-capable TV device per listed brand, in the background, and caches the
     * result. A non-empty cache is returned at once with "cached" in the message slot. On a loaded
     * result the callback always reports success, even if no brand produced a device.
     */
    public static void loadTopTvDevices(final TaskRunner.ResultCallback<Map<Integer, DeviceControl>> callback) {
        if (topTvControls == null || topTvControls.isEmpty()) {
            Logger2.debug(TAG, "getTopTvDevices - no cached tv controls.");

            TaskRunner.runInBackground(TAG, TAG, new Runnable() {
                public void run() {
                    final Map<Integer, DeviceControl> controls = new HashMap<>();
                    final List<Brand> brands = new ArrayList<>();

                    // Brands for device type 1 in the configured country are filtered against
                    // topDeviceTypeIds, taking at most one match per listed id.
                    IrDataLoader.getBrandsByDeviceType(1, ConfigStore.get(AppKeys.COUNTRY), new TaskRunner.ResultCallback<List<Brand>>() {
                        public void execute(boolean success, List<Brand> brandList, String errorMsg) {
                            if (success && brandList != null && !brandList.isEmpty()) {
                                for (int type : topDeviceTypeIds) {
                                    for (Brand top : brandList) {
                                        if (top.getId() == type) {
                                            brands.add(top);
                                            break;
                                        }
                                    }
                                }
                                Logger2.debug(TAG, "getTopTvDevices - getBrandsByDeviceType:" + brands.size());

                                // In test mode no codesets are fetched; an empty controls map is
                                // cached and reported as success.
                                if (ConfigStore.get(AppKeys.TEST_MODE)) {
                                    topTvControls = new HashMap<>(controls);
                                    topTvControl = topTvControls.get(37);
                                    topTvBrands = new ArrayList<>(brands);
                                    if (callback != null) {
                                        callback.execute(true, controls, null);
                                    }
                                } else {
                                    // Codesets are loaded one brand after another through the
                                    // recursion in loadIrCodesets, filling the shared controls
                                    // map.
                                    loadIrCodesets(controls, brands, 0, new TaskRunner.ResultCallback<Map<Integer, DeviceControl>>() {
                                        public void execute(boolean success, Map<Integer, DeviceControl> stringHubDeviceMap, String errorMsg) {
                                            Logger2.debug(TAG, "getTopTvDevices - loadIrCodeset:" + success + " size:" + controls.size());
                                            // An empty result is not cached, so the next call
                                            // retries the whole load.
                                            if (!controls.isEmpty()) {
                                                topTvControls = new HashMap<>(controls);
                                                topTvControl = topTvControls.get(37);
                                                topTvBrands = new ArrayList<>(brands);
                                            }
                                            if (callback != null) {
                                                callback.execute(true, controls, null);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // A failed or empty brand list is the only case reported as a
                                // failure, with a null map.
                                Logger2.debug(TAG, "getTopTvDevices - getBrandsByDeviceType failed");
                                if (callback != null) {
                                    callback.execute(false, null, "getBrandsByDeviceType failed");
                                }
                            }
                        }
                    });
                }
            });
        } else {
            Logger2.debug(TAG, "getTopTvDevices - has cached tv controls:" + topTvControls.size());
            if (callback != null) {
                callback.execute(true, topTvControls, "cached");
            }
        }
    }

    /**
     * Recursive loader. For the brand at index it finds the codesets with a Power function, takes
     * the first, loads all of its codes, builds a device and stores it under the brand id, then
     * moves on to index + 1. Any failure for a brand just skips that brand.
     */
    public static void loadIrCodesets(final Map<Integer, DeviceControl> controls, final List<Brand> brands, final int index, final TaskRunner.ResultCallback<Map<Integer, DeviceControl>> callback) {
        // Each step continues only from inside the previous lookup's callback, so brands load
        // strictly one at a time and the final callback fires once the index runs past the end.
        if (brands != null && !brands.isEmpty() && index >= 0 && index < brands.size()) {
            final Brand brand = brands.get(index);

            IrDataLoader.getAllPossibleIrByFuncNamesSorted(
                    new String[]{"Power"},
                    1, brand.getId(),
                    new TaskRunner.ResultCallback<List<IrCodeset>>() {
                        public void execute(boolean success, List<IrCodeset> irCodesets, String errorMsg) {
                            if (success && irCodesets != null && !irCodesets.isEmpty()) {
                                // The first codeset of the sorted result is taken as the one to
                                // use for the brand.
                                final IrCodeset irCodeset = irCodesets.get(0);
                                Logger2.debug(TAG, "loadIrCodeset - getAllPossibleIrByFuncNamesSorted. Select codeset:" +
                                        irCodeset.getId() + " for " + brand.getBrandName());

                                IrDataLoader.getAllIrCodesByCodesetId(Integer.parseInt(irCodeset.getId()), new TaskRunner.ResultCallback<Map<String, IrCodeset>>() {
                                    public void execute(boolean success2, Map<String, IrCodeset> results, String error) {
                                        if (success2 && results != null && !results.isEmpty()) {
                                            Logger2.debug(TAG, "loadIrCodeset - getAllIrCodesByCodesetId for " + brand.getBrandName() + " success");
                                            // The created device carries only the brand name and
                                            // type 1; its codes come from loadCodesets with the
                                            // selected codeset id.
                                            DeviceControl device = DeviceBase.createDevice(0, 1, brand.getBrandName(), false, null, -1, null, null, null);
                                            device.loadCodesets(Integer.parseInt(irCodeset.getId()), results);

                                            controls.put(brand.getId(), device);
                                        } else {
                                            Logger2.debug(TAG, "loadIrCodeset - getAllIrCodesByCodesetId for " + brand.getBrandName() + " failed");
                                        }

                                        // Recursion continues whether or not this brand produced a
                                        // device.
                                        loadIrCodesets(controls, brands, index + 1, callback);
                                    }
                                });
                            } else {
                                Logger2.debug(TAG, "loadIrCodeset - getAllPossibleIrByFuncNamesSorted for " + brand.getBrandName() + " failed");
                                loadIrCodesets(controls, brands, index + 1, callback);
                            }
                        }
                    }
            );
        } else if (callback != null) {
            Logger2.debug(TAG, "loadIrCodeset return:" + controls.size());
            // Example with 3 brands: calls run at index 0, 1, 2 and then 3, where index == size
            // reports success with whatever was collected. Null or empty brands, or a negative
            // index, report failure. No callback is made when index is past the end by more than
            // one.
            if (brands == null || brands.isEmpty() || index < 0) {
                callback.execute(false, controls, null);
            } else if (index == brands.size()) {
                callback.execute(true, controls, null);
            }
        }
    }

    /**
     * Shows, refreshes or hides the always-on overlay widget depending on the overlay
     * setting, the active remotes and the saved overlay state.
     *
     * @param activities - active remotes
     */
    public static void updateAlwaysOn(final Context context, final List<ActivityControl> activities) {

        // The binder is made sure to exist before any overlay renderer, all of which receive it,
        // is used.
        if (buttonListener == null || widgetConfig == null) {
            buttonListener = new ButtonCommandHandler();
            widgetConfig = new WidgetButtonUpdater("com.allefen.widget.BUTTON_PRESSED", NotiRemoteBroadcastReceiver.class, buttonListener);
        }
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard state is read on the caller's thread before posting, so the UI task
        // compares against the state at the time of the call.
        keyguardLocked = myKM.isKeyguardLocked();

        TaskRunner.runOnUiThread(TAG, "update always on", new Runnable() {
            public void run() {

                // Overlay on and the collapsed setting (the default when unset): the overlay is
                // shown in collapsed mode, and any existing non-NONE mode is kept.
                if (AppUtils.isOverlayEnabled()
                        && ConfigStore.getValueOrDefault(AppKeys.OVERLAY_SETTING, SettingsKeys.OVERLAY_COLLAPSED).equals(SettingsKeys.OVERLAY_COLLAPSED)) {
                    if(OverlayStateManager.getMode() == OverlayStateManager.OverlayMode.NONE) {
                        OverlayStateManager.setMode(OverlayStateManager.OverlayMode.COLLAPSED_OVERLAY);
                    }
                    Logger2.debug(TAG, "###OverlayWidget overlays current state" + OverlayStateManager.getMode());
                    OverlayRenderer.show(context, widgetConfig);
                } else {

                    Logger2.info(TAG, "OverlayWidget saved params states.." + OverlayRenderer.lockedState + "..." +
                            WidgetController.keyguardLocked);

                    // The overlay is redrawn when there are remotes, nothing is saved to restore,
                    // the controller is set up, or the lock state changed. Otherwise the saved
                    // view stays and only the setup overlay is rendered.
                    if (activities != null && !activities.isEmpty() || OverlayRenderer.savedParams == null
                            || OverlayRenderer.savedView == null || ControlManager.isControllerSetup()
                            || OverlayRenderer.lockedState != keyguardLocked) {

                        // An already rendered remote is re-rendered. Otherwise the overlay is
                        // hidden when notifications are muted, or when the overlay widget is off
                        // and auto-setup is not offered while nothing is showing. In the remaining
                        // case it switches to the bubble mode.
                        if (OverlayRenderer.isRemoteRendered()) {
                            Logger2.info(TAG, "#OverlayWidget For screen render view.. MRW");
                            OverlayRenderer.renderRemote(context, widgetConfig);
                        } else if (!MuteHelper.isNotificationUnmuted() || !(AppUtils.isOverlayWidgetEnabled() ||
                                AutoSetupHelper.isAutoSetupAvailable() && !AppUtils.isOverlayShowing())) {
                            OverlayRenderer.hide();
                        } else {
                            Logger2.info(TAG, "#OverlayWidget For screen create view..");
                            OverlayStateManager.setMode(OverlayStateManager.OverlayMode.BUBBLE);
                            OverlayRenderer.show(context, widgetConfig);
                        }
                    } else {
                        Logger2.info(TAG, "#OverlayWidget For screen render setup..");
                        OverlayRenderer.renderSetup(context, widgetConfig);
                    }
                }
            }
        });

    }

    /**
     * Forgets the stored play and pause states, but only when the always-on surface is hidden and
     * no lock-screen or home-screen widget instance remains.
     */
    public static void clearWidgetState() {
        final Context context = ConfigStore.get(AppKeys.CONTEXT);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        int[] lockWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, LockscreenProvider.class));
        int[] homeWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, HomescreenProvider.class));

        if (!ConfigStore.get(PrefKeys.alwaysOnVisible) &&
                (lockWidgetIds == null || lockWidgetIds.length == 0) &&
                (homeWidgetIds == null || homeWidgetIds.length == 0)) {
            pausedStates.clear();
        }

    }

    /**
     * Last Play or Pause sent per device id. togglePlayPause and togglePlayPauseDefault flip it,
     * and clearWidgetState empties it.
     */
    private static final TreeMap<String, String> pausedStates = new TreeMap<>();


    /**
     * Command being repeated by a hold. Non-null keeps CycleTask rescheduling itself; null tells
     * it to stop.
     */
    private static String pendingCommand = null;

    /**
     * Set when the held command is MODE; read by CycleTask when the hold ends.
     */
    private static boolean pendingToggle = false;

    /***
     * This method is responsible for updating notification, it decided whether it can show allinone
     * or bubble utility widget based on certain flags
     */
    public static void updateNotification() {

        Logger2.debug(TAG, "###Widget are notifications enabled for peel " + AppUtils.areNotificationsEnabled());
        // The stored widget type becomes notification only while notifications are enabled and the
        // lock-screen type is not active.
        if (AppUtils.areNotificationsEnabled()) {
            if (!CommandTextFormatter.isLockscreenType()) {
                ConfigStore.set(AppKeys.NOTIFICATION_WIDGET_TYPE, "notification");
                Logger2.debug(TAG, "###Notification widget type for ip "
                        + ConfigStore.get(AppKeys.NOTIFICATION_WIDGET_TYPE));
            }
        }
        // Three exclusive paths: a muted lock panel shows nothing; the collapsed overlay takes
        // over from the notification; otherwise the notification itself is built on the UI thread.
        if (AppUtils.isLockPanelEnabled() && !MuteHelper.isNotificationUnmuted()) {
            Logger2.debug(TAG, "###Widget notification is muted");
        } else if (AppUtils.isOverlayEnabled()
                && ConfigStore.getValueOrDefault(AppKeys.OVERLAY_SETTING, SettingsKeys.OVERLAY_COLLAPSED)
                .equals(SettingsKeys.OVERLAY_COLLAPSED)) {
            Logger2.debug(TAG, "###OverlayWidget collapsed overlay enabled");
            // The collapsed-overlay mode is set unless both the overlay and the lock panel are
            // already showing.
            if (!AppUtils.isOverlayShowing() || !LockPanelController.getInstance().isShowing()) {
                Logger2.debug(TAG, "###OverlayWidget notifications setting view to overlay");
                OverlayStateManager
                        .setMode(OverlayStateManager.OverlayMode.COLLAPSED_OVERLAY);
            }

            // While the overlay is on screen, the notification is removed with an empty action so
            // both surfaces are not shown at once.
            if (AppUtils.isOverlayShowing() && AppUtils.areNotificationsEnabled()) {
                cancelOverlayNotification("");
            }
        } else {
            // The notification path needs notifications enabled and, for the lock panel, an
            // unmuted notification; otherwise it returns before posting.
            if (!AppUtils.areNotificationsEnabled()) {
                return;
            }
            if (AppUtils.isLockPanelEnabled() && !MuteHelper.isNotificationUnmuted()) {
                Logger2.debug(TAG, "###Widget notification is muted");
                return;
            }
            TaskRunner.postToUi(TAG, "update notification new", new Runnable() {

                @Override
                public void run() {
                    if (buttonListener == null || widgetConfig == null) {
                        buttonListener = new ButtonCommandHandler();
                        widgetConfig = new WidgetButtonUpdater(
                                "com.allefen.widget.BUTTON_PRESSED",
                                NotiRemoteBroadcastReceiver.class,
                                buttonListener);
                    }

                    Logger2.debug(TAG, "###Notification peel current variant "
                            + ConfigStore.get(AppKeys.APP_VARIANT));

                    // The lock panel replaces the cycling notification, so both cycle alarms are
                    // cancelled first. The WidgetService update runs only after setup and outside
                    // the lock-screen type.
                    if (AppUtils.isLockPanelEnabled()) {
                        Logger2.debug(TAG, "###Notification ");
                        WidgetController.cancelAutoCycle();
                        WidgetController.cancelAutoCycleTimer();
                        if (ControlManager.isSetupDone()) {
                            if (!CommandTextFormatter.isLockscreenType()) {
                                Intent intent = new Intent(ConfigStore.get(AppKeys.CONTEXT), WidgetService.class);
                                intent.setAction("com.allefen.widget.programmable.remote.UPDATE");
                                ConfigStore.get(AppKeys.CONTEXT).startService(intent);
                            }
                        }
                        new LockPanelRenderer(widgetConfig).render();
                    } else {

                        final WidgetState state = WidgetState.getInstance();
                        RemoteNotificationBuilder builder = new RemoteNotificationBuilder(widgetConfig);

                        // The overlay is hidden here whenever the overlay widget is disabled,
                        // before the group is chosen.
                        if (!AppUtils.isOverlayWidgetEnabled()) {
                            OverlayRenderer.hide();
                        }

                        // The group to show is current_active, then current_cycled_item, then
                        // "Remote"; getActiveCommandGroup follows the same order.
                        String currgrp = PreferenceUtils.getString(
                                ConfigStore.get(AppKeys.CONTEXT),
                                "current_active",
                                "utility_widget");

                        if (TextUtils.isEmpty(currgrp)) {
                            currgrp = PreferenceUtils.getString(
                                    ConfigStore.get(AppKeys.CONTEXT),
                                    "current_cycled_item",
                                    "utility_widget");
                            if (TextUtils.isEmpty(currgrp)) {
                                currgrp = "Remote";
                            }
                        }

                        // A muted group is replaced by the first unmuted one, which is saved as
                        // current_active. If every group is muted, no notification is shown.
                        if (MuteHelper.isWidgetUnmuted(currgrp)) {
                            Logger2.info(TAG, "###Allinone selected widget is not mute "
                                    + currgrp);
                        } else {
                            Logger2.info(TAG, "###Allinone selected widget is mute " + currgrp);
                            currgrp = MuteHelper.getFirstUnmutedWidget();
                            if (TextUtils.isEmpty(currgrp)) {
                                Logger2.info(TAG, "#### all widgets are muted");
                                return;
                            } else {
                                PreferenceUtils.putString(ConfigStore.get(AppKeys.CONTEXT), "current_active", currgrp, "utility_widget");
                                Logger2.info(TAG, "#### not muted item " + currgrp);
                            }
                        }

                        // Once setup is done, auto-cycling is stopped whenever the notification is
                        // rebuilt.
                        if (ControlManager.isSetupDone()) {
                            Logger2.debug(TAG, "###Allinone call to register trigger");
                            WidgetController.cancelAutoCycle();
                        } else {
                            Logger2.debug(TAG, "###Allinone no setup, no timer!");
                        }

                        // The SSR_S4 variant and remote-only mode always show the Remote group.
                        if (!currgrp.equalsIgnoreCase("Remote")
                                && (ConfigStore.get(AppKeys.APP_VARIANT) == ConfigType.SSR_S4
                                || AppUtils.isRemoteOnly())) {
                            currgrp = "Remote";
                        }

                        Logger2.debug(TAG, "###Allinone updatenotification:: currgrp  " + currgrp);

                        // Only the Remote group, or the REMOTE widget mode, builds a notification
                        // here; other groups get none from this method.
                        if ("Remote"
                                .equalsIgnoreCase(currgrp)
                                || WidgetModeHelper.getMode() == WidgetModeHelper.WidgetMode.REMOTE) {

                            // A visible remote widget is refreshed 200 ms later, and the binder is
                            // checked again inside that delayed task.
                            if (RemoteWidgetRenderer.visible) {
                                TaskRunner.postToUiDelayed(TAG, "update remote widgets", new Runnable() {
                                    public void run() {
                                        if (buttonListener == null || widgetConfig == null) {
                                            buttonListener = new ButtonCommandHandler();
                                            widgetConfig = new WidgetButtonUpdater("com.allefen.widget.BUTTON_PRESSED", NotiRemoteBroadcastReceiver.class, buttonListener);
                                        }
                                        RemoteWidgetRenderer.getInstance().refresh(widgetConfig, true);
                                    }
                                }, 200);
                            }

                            // With a current activity and a configured controller, the layout
                            // follows the active type, with compact variants for TV and COMMON.
                            // Any other case falls back to the tune-in notification.
                            if (state.getCurrentActivity() != null
                                    && ControlManager.isControllerSetup()) {
                                switch (state.getActiveType()) {
                                    case TV:
                                        if (!DialogUtils.isCompactMode()) {
                                            builder.showTuneInNotification();
                                        } else {
                                            builder.showTuneInCompactNotification();
                                        }
                                        break;
                                    case COMMON:
                                        if (!DialogUtils.isCompactMode()) {
                                            builder.showMediaNotification();
                                        } else {
                                            builder.showCompactNotification();
                                        }
                                        break;
                                    case AIR_CONDITIONER:
                                        builder.showThermostatNotification();
                                        break;

                                    case CAMERA:
                                        builder.showCameraNotification();
                                        break;
                                    case AIR_COOLER:
                                        builder.showTimerNotification();
                                        break;
                                    case HDMI_SWITCH:
                                        builder.showHdmiNotification();
                                        break;
                                    case CUSTOM_REMOTE:
                                        builder.showCustomRemoteNotification();
                                        break;
                                    default:
                                        break;
                                }

                                // After a typed notification is shown, WidgetService is asked to
                                // update as well.
                                Intent intent = new Intent(ConfigStore.get(AppKeys.CONTEXT), WidgetService.class);
                                intent.setAction("com.allefen.widget.programmable.remote.UPDATE");
                                ConfigStore.get(AppKeys.CONTEXT).startService(intent);
                            } else {
                                builder.showTuneInNotification();
                            }
                        }

                    }

                }
            });

        }
    }

    /**
     * One-shot handler for scan results. It sorts the visible SSIDs into secured (capabilities
     * missing or containing WPA) and open ones, works out whether any known network is among the
     * secured ones, logs the result and unregisters itself.
     */
    private static class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean knowNetworkAvailable = false;
            WifiManager wifiMan = (WifiManager) ConfigStore.get(AppKeys.CONTEXT).getSystemService(
                    Context.WIFI_SERVICE);

            // Duplicate SSIDs from several access points are added only once to each list below.
            List<ScanResult> scanResults = wifiMan.getScanResults();
            Logger2.debug(TAG, "###Allinone found  scan " + scanResults);

            ConnectivityManager conMan = (ConnectivityManager) ConfigStore.get(AppKeys.CONTEXT)
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = null;

            if (conMan != null) {
                netInfo = conMan.getActiveNetworkInfo();
            }

            boolean mobileConnected = netInfo != null && PeelCloud.isNetworkTypeMobile(netInfo.getType());

            List<String> openNetworks = new ArrayList<String>();
            List<String> wpaNetworks = new ArrayList<String>();

            if (scanResults != null && scanResults.size() > 0) {
                for (ScanResult result : scanResults) {
                    if (result.capabilities == null || result.capabilities.contains("WPA")) {
                        Logger2.debug(TAG, "###Allinone wpa wifi " + result.SSID + " cap " + result.capabilities);
                        if (!wpaNetworks.contains(result.SSID))
                            wpaNetworks.add(result.SSID);
                    } else {
                        Logger2.debug(TAG, "###Allinone free wifi  " + result.SSID + " cap " + result.capabilities);
                        if (!openNetworks.contains(result.SSID))
                            openNetworks.add(result.SSID);
                    }
                }
            } else
                Logger2.debug(TAG, "###Allinone scan results are empty");

            List<WifiConfiguration> configuredNetworks = null;
            List<String> knownSsidList = new ArrayList<String>();

            // With Wi-Fi off, configured networks are not read; the pipe-separated list saved on
            // an earlier scan is used as the known SSIDs.
            if (!wifiMan.isWifiEnabled()) {
                String knownConfigs = PreferenceUtils.getString(ConfigStore.get(AppKeys.CONTEXT), "saved_wifi_config", "utility_widget");

                if (knownConfigs != null) {
                    Logger2.debug(TAG, "###Allinone value from pref " + knownConfigs);
                    String[] stringArray = knownConfigs.split("\\|");
                    knownSsidList = Arrays.asList(stringArray);
                } else {
                    Logger2.debug(TAG, "###Allinone value from pref " + knownConfigs);
                }
            } else {

                // With Wi-Fi on, the configured SSIDs are collected and saved pipe-joined, which
                // refreshes the list used when Wi-Fi is later off.
                configuredNetworks = wifiMan.getConfiguredNetworks();

                if (configuredNetworks != null && configuredNetworks.size() > 0) {

                    StringBuilder configSSIDS = new StringBuilder();

                    for (int i = 0; i < configuredNetworks.size(); i++) {
                        if (configuredNetworks.get(i) == null) continue;
                        String ssid = configuredNetworks.get(i).SSID;

                        if (i > 0)
                            configSSIDS.append("|");

                        configSSIDS.append(ssid);
                        knownSsidList.add(ssid);
                    }

                    PreferenceUtils.putString(ConfigStore.get(AppKeys.CONTEXT), "saved_wifi_config", configSSIDS.toString(), "utility_widget");
                }
            }

            if (knownSsidList == null || knownSsidList.size() <= 0) {
                Logger2.debug(TAG, "###Allinone configuredNetworks null or empty ");
            } else {
                for (String ssid : knownSsidList) {

                    Logger2.debug(TAG, "###Allinone saved config  ssid " + ssid);
                    // Configured SSIDs are stored with surrounding double quotes while scan
                    // results are not, so the quotes are stripped before comparing.
                    ssid = ssid.replaceAll("\"", "");
                    if (wpaNetworks.contains(ssid)) {
                        knowNetworkAvailable = true;
                        break;
                    }
                }
            }

            Logger2.debug(TAG, "###Allinone knowNetworkAvailable " + knowNetworkAvailable);

            Logger2.debug(TAG, "###Allinone open network found " + openNetworks.size());

            if ((!PeelCloud.isWifiConnected() && !mobileConnected)
                    && wifiMan.isWifiEnabled()
                    && openNetworks.size() == 0) {
                Logger2.debug(TAG, "###Allinone save battery");
            }
            // Unregistering after the first result makes each registerWifiScan call handle exactly
            // one scan.
            unregisterWifiScan();

        }
    }

    /**
     * Registers a fresh WifiScanReceiver and starts a scan, only while Wi-Fi is enabled; otherwise
     * nothing happens and no receiver is set.
     */
    public static void registerWifiScan() {
        Context context = ConfigStore.get(AppKeys.CONTEXT);
        WifiManager wifiManager = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
        Logger2.debug(TAG, "###Allinone registerwifiscan action " + wifiManager.isWifiEnabled());
        if (wifiManager.isWifiEnabled()) {
            wifiScanReceiver = new WifiScanReceiver();
            context.registerReceiver(wifiScanReceiver, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();
        }
    }

    /**
     * Clearing the field after unregistering makes repeated calls harmless.
     */
    public static void unregisterWifiScan() {
        Logger2.debug(TAG, "###Allinone unregistering wifi scanning");
        if (wifiScanReceiver != null) {
            ConfigStore.get(AppKeys.CONTEXT).unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = null;
        }
    }

    /**
     * Starts the daily auto-cycle alarm only before setup and while auto-cycle is enabled; in
     * every other case any existing cycle is cancelled. A non-null cyclePendingIntent counts as
     * already scheduled.
     */
    public static void scheduleAutoCycle() {
        if (!ControlManager.isSetupDone() && AppUtils.isAutoCycleEnabled()) {
            if (cyclePendingIntent != null) {
                Logger2.debug(TAG, "###Allinone trigger alarm already created, return");
            } else {
                Logger2.debug(TAG, "###Allinone show notification and start cycle");
                // The notification is refreshed right away, before the first alarm.
                updateNotification();
                Context context = ConfigStore.get(AppKeys.CONTEXT);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context, NotiRemoteBroadcastReceiver.class);
                alarmIntent.setAction("action_cycle_utility");

                long interval = AlarmManager.INTERVAL_DAY;
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)
                );
                // The first alarm fires one interval, a day, after the current time, and then
                // repeats every day with RTC_WAKEUP.
                long firstMillis = calendar.getTimeInMillis() + interval;

                Logger2.debug(TAG, "###Allinone setting autocycle timer " + firstMillis);
                // Request code 100 and the action_cycle_utility action identify this alarm;
                // cancelAutoCycle rebuilds the same pair to cancel it.
                cyclePendingIntent = PendingIntent.getBroadcast(context, 100, alarmIntent, 0);
                am.setRepeating(AlarmManager.RTC_WAKEUP, firstMillis, interval, cyclePendingIntent);

                // The scheduled flag is kept in preferences so it survives after the in-memory
                // handle is lost.
                PreferenceUtils.putBoolean(ConfigStore.get(AppKeys.CONTEXT), "current_cycled_scheduled", true, "utility_widget");
            }
        } else {
            Logger2.debug(TAG, "###Allinone cancelling timer & return");
            cancelAutoCycle();
        }
    }

    /**
     * Cancels the daily cycle alarm, marks the cycle as ended if one was scheduled or had an item,
     * and clears the scheduled flag.
     */
    public static void cancelAutoCycle() {
        Context context = ConfigStore.get(AppKeys.CONTEXT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Logger2.debug(TAG, "###Allinone trying to cancel cycle " + cyclePendingIntent + " with " + am);

        // A PendingIntent with the same request code and an equal intent matches the one the alarm
        // was set with, so an alarm scheduled by an earlier process can still be cancelled.
        if (cyclePendingIntent == null) {
            Intent alarmIntent = new Intent(context, NotiRemoteBroadcastReceiver.class);
            alarmIntent.setAction("action_cycle_utility");
            cyclePendingIntent = PendingIntent.getBroadcast(context, 100, alarmIntent, 0);
        }

        if (am != null && cyclePendingIntent != null) {
            am.cancel(cyclePendingIntent);
            cyclePendingIntent = null;
        }

        // The ended flag is set before the scheduled flag is cleared, because isAutoCycleScheduled
        // is read in this same check.
        if(isAutoCycleScheduled() || hasCycledItem()) {
            PreferenceUtils.putBoolean(ConfigStore.get(AppKeys.CONTEXT), "current_cycled_ended", true, "utility_widget");
        }

        PreferenceUtils.putBoolean(ConfigStore.get(AppKeys.CONTEXT), "current_cycled_scheduled", false, "utility_widget");
    }

    public static boolean isAutoCycleScheduled() {
        return PreferenceUtils.getBoolean(ConfigStore.get(AppKeys.CONTEXT), "current_cycled_scheduled", "utility_widget");
    }

    public static boolean isAutoCycleEnded() {
        return PreferenceUtils.getBoolean(ConfigStore.get(AppKeys.CONTEXT), "current_cycled_ended", "utility_widget");
    }

    /**
     * True when a cycled item is stored and the cycle has not been marked as ended.
     */
    public static boolean hasCycledItem() {
        return !TextUtils.isEmpty(PreferenceUtils.getString(ConfigStore.get(AppKeys.CONTEXT), "current_cycled_item", "utility_widget")) && !isAutoCycleEnded();
    }


    /**
     * Cancels the alarm held in autoCyclePendingIntent and clears the handle; with no handle it
     * does nothing.
     */
    public static void cancelAutoCycleTimer() {

        Logger2.debug(TAG, "###Allinone cancelAutoCycleTimer");
        AlarmManager am = (AlarmManager) ConfigStore.get(AppKeys.CONTEXT).getSystemService(Context.ALARM_SERVICE);
        if (autoCyclePendingIntent != null) {
            am.cancel(autoCyclePendingIntent);
            autoCyclePendingIntent = null;
        }

    }

    /**
     * Cancels the alarm matched by the utility_trigger action and request code 0, rebuilding the
     * PendingIntent to find it.
     */
    public static void cancelTriggerAlarm() {
        Context context = ConfigStore.get(AppKeys.CONTEXT);
        Intent trigger = new Intent(context, NotiRemoteBroadcastReceiver.class);
        trigger.setAction("utility_trigger");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pending = PendingIntent.getBroadcast(ConfigStore.get(AppKeys.CONTEXT), 0, trigger, 0);

        if (pending != null) {
            Logger2.debug(TAG, "###Allinone cancelling old trigger alarm");
            am.cancel(pending);
        } else {
            Logger2.debug(TAG, "###Allinone old alarm cannot be cancelled");
        }

    }

    /**
     * Removes the notification with id 1, records that it is no longer showing and reports the
     * action.
     */
    public static void cancelOverlayNotification(String action) {
        NotificationManager manager = (NotificationManager) ConfigStore.get(AppKeys.CONTEXT).getSystemService(Context.NOTIFICATION_SERVICE);
        Logger2.debug(TAG, "###OverlayWidget cancel notification");
        manager.cancel(1);
        AppUtils.setNotificationShowing(false);
        sendNotificationEvent(action);
    }

    /**
     * Sends an analytics event for a notification change. The group is taken from
     * current_cycled_item (or "Remote") for REPLACE, and from current_active otherwise or when
     * that is empty.
     */
    public static void sendNotificationEvent(String action) {

        String currGrp = null;

        if (action.equals("REPLACE")) {
            currGrp = PreferenceUtils.getString(ConfigStore.get(AppKeys.CONTEXT),
                    "current_cycled_item",
                    "utility_widget");

            if (TextUtils.isEmpty(currGrp)) {
                currGrp = "Remote";
            }
        }

        // For actions other than REPLACE, current_active is used and may itself be empty.
        if (TextUtils.isEmpty(currGrp)) {
            currGrp = PreferenceUtils.getString(
                    ConfigStore.get(AppKeys.CONTEXT),
                    "current_active",
                    "utility_widget");
        }

        InsightsEvent event = new InsightsEvent()
                .setUserId(RoomManager.getSavedUserId())
                .setEventId(855)
                .setContextId(144)
                .setMessage(action)
                .setWidgetGroup(currGrp)
                .setScreen(AppInfo.isDeviceLocked() ? "lockscreen" : "notification");


        if (!TextUtils.isEmpty(action)) {
            event.setMessage(action);
        }

        event.send();
    }

    /**
     * Reacts to a push that enables or disables the utility widget. Enabling resets any leftover
     * cycle state and reschedules it. Disabling stops the cycle before setup, removes the
     * notification and turns the widget off.
     */
    public static void handleEnableWidgetFromPush() {

        Logger2.debug(TAG, "###Allinone handleEnableWidgetFromPush"
                + " :cycle scheduled?" + isAutoCycleScheduled() + " ended? " + isAutoCycleEnded());
        Context context = ConfigStore.get(AppKeys.CONTEXT);
        if (AppUtils.isUtilityWidgetEnabled()) {
            Logger2.debug(TAG, "###Allinone :push received: cycle started? " + hasCycledItem());
            // Any leftover state, whether scheduled, mid-cycle or ended, triggers a reset so the
            // new schedule starts fresh.
            if (isAutoCycleScheduled() || hasCycledItem() || isAutoCycleEnded()) {

                PreferenceUtils.putString(context, "current_cycled_item",
                        (String) null, "utility_widget");

                cancelAutoCycle();
                // cancelAutoCycle sets the ended flag, so it is cleared after that call; otherwise
                // the new cycle would start out marked as ended.
                PreferenceUtils.putBoolean(context, "current_cycled_ended",
                        false, "utility_widget");

            }
            scheduleAutoCycle();
        } else {
            // After setup the cycle is left to updateNotification, so only a pre-setup cycle is
            // cancelled here.
            if (!ControlManager.isSetupDone() && (isAutoCycleScheduled()
                    || hasCycledItem())) {
                cancelAutoCycle();
            }

            cancelOverlayNotification("");
            AppUtils.setUtilityWidgetEnabled(context, false);

        }

    }

    /**
     * Posts the notification event with event -1, which gives context 144 unless the remote widget
     * is visible.
     */
    public static void refreshNotification() {
        refreshWidgetNotification(-1);
    }

    public static void refreshWidgetNotification(int event) {
        postNotification(event, null);
    }

    /**
     * Sends the notification-shown event. The context id is 148 while the remote widget is
     * visible, otherwise ev, or 144 when ev is negative. Example: ev -1 with the widget hidden
     * gives 144; ev 160 gives 160.
     */
    public static void postNotification(int ev, String currentGroup) {

        // While the overlay is showing, a REPLACE event is sent first for the notification being
        // replaced.
        if (AppUtils.isOverlayShowing()) {
            sendNotificationEvent("REPLACE");
        }
        boolean isMusicButton = (ev == 160)
                || ev == 144;
        InsightsEvent event = new InsightsEvent().setContextId(!RemoteWidgetRenderer.visible
                ? ev > -1
                ? ev : 144
                : 148)
                .setScreen(AppInfo.isDeviceLocked() ? "lockscreen" : "notification")
                .setWidgetGroup(getActiveCommandGroup())
                .setEventId(851);
        // Only events 160 and 144 also carry the notification-enabled and setup-done flags.
        if (isMusicButton) {
            event.setNotificationEnabled(AppUtils.areNotificationsEnabled());
            event.setSetupDone(ControlManager.isSetupDone());
        }
        if (!TextUtils.isEmpty(currentGroup)) {
            event.setCurrentGroup(currentGroup);
        }

        if (!TextUtils.isEmpty(customMessage)) {
            event.setMessage(customMessage);
        }

        event.send();

    }

    /**
     * Returns current_active, then current_cycled_item, then "Remote" when both are empty.
     */
    public static String getActiveCommandGroup() {
        String currGrp = PreferenceUtils.getString(ConfigStore.get(AppKeys.CONTEXT),
                "current_active",
                "utility_widget");

        if (TextUtils.isEmpty(currGrp)) {
            currGrp = PreferenceUtils.getString(
                    ConfigStore.get(AppKeys.CONTEXT),
                    "current_cycled_item",
                    "utility_widget");
            if (TextUtils.isEmpty(currGrp)) {
                currGrp = "Remote";
            }
        }

        return currGrp;
    }

    /**
     * Deactivates both the lock panel controller and its window, getting each instance before its
     * active flag is cleared.
     */
    public static void resetLockPanel() {
        LockPanelController.getInstance();
        LockPanelController.setActive(false);
        LockPanelWindow.getInstance();
        LockPanelWindow.setActive(false);
    }

    /**
     * Drops the overlay's views and callback so the next updateAlwaysOn rebuilds them.
     */
    public static void resetOverlay() {
        OverlayRenderer.clearViews();
        OverlayRenderer.setCallback((TaskRunner.ResultCallback) null);
        // Resetting lockedState makes a locked keyguard count as a changed state on the next
        // updateAlwaysOn.
        OverlayRenderer.lockedState = false;
    }

    /**
     * Cancels the service alarm with request code 9902 and the optin update action. The
     * PendingIntent is rebuilt with FLAG_UPDATE_CURRENT so it matches, then cancelled both itself
     * and in AlarmManager.
     */
    public static void cancelOptinAlarm() {

        Logger2.debug(TAG, "###optin cancelling the pending intent");

        Intent intent = new Intent(ConfigStore.get(AppKeys.CONTEXT), WidgetService.class);

        intent.setAction("com.pelel.widget.optin.UPDATE");

        PendingIntent pendingIntent = PendingIntent.getService(ConfigStore.get(AppKeys.CONTEXT),
                9902,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();

        AlarmManager am = (AlarmManager) ConfigStore.get(AppKeys.CONTEXT).getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

    }

    /**
     * Same cancellation as cancelOptinAlarm, for the reconfirmation service alarm with request
     * code 9906.
     */
    public static void cancelDeviceConfirmationAlarm() {

        Logger2.debug(TAG, "###cancelDeviceConfirmationAlarm cancelling the pending intent");

        Intent intent = new Intent(ConfigStore.get(AppKeys.CONTEXT), WidgetService.class);

        intent.setAction("com.allefen.widget.tv.reconfirmation");

        PendingIntent pendingIntent = PendingIntent.getService(ConfigStore.get(AppKeys.CONTEXT),
                9906,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();

        AlarmManager am = (AlarmManager) ConfigStore.get(AppKeys.CONTEXT).getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

    }

}
