/*
 * Static helpers built on shared preferences and ConfigStore. They decide whether the remote
 * widget and automatic setup apply, and they schedule the daily alarms that start and end the
 * widget service. They also keep the per-room wifi links used for automatic room switching. The
 * room-wifi links live as one JSON list under a single preference key; every lookup reloads it and
 * every change rewrites it whole. The current room comes from ControlManager, and room changes go
 * through RoomManager.setCurrentRoom. A per-room send counter drives the link prompt, and a set of
 * linked room ids stops that prompt from coming back.
 */
package com.allefen.settings.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.config2.ConfigType;
import com.allefen.content.RoomManager;
import com.allefen.control.ControlManager;
import com.allefen.control.RoomControl;
import com.allefen.data.ContentRoom;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.setup.AutoSetupManager;
import com.allefen.ui.ResourceIds;
import com.allefen.ui.WifiSwitchFragment;
import com.allefen.ui.model.RoomNetworkItem;
import com.allefen.util.AppInfo;
import com.allefen.util.AppUtils;
import com.allefen.util.Logger2;
import com.allefen.util.ResourceUtil;
import com.allefen.util.TaskRunner;
import com.allefen.util.json.GsonProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tv.peel.widget.WidgetService;

public class AutoSetupHelper {

    private final static String TAG = AutoSetupHelper.class.getName();
    /**
     * Resolved once when the class loads, so ConfigStore must already hold the context by the
     * first use of this class. Several methods below fetch the same default preferences through
     * PreferenceManager on each call instead of using this field.
     */
    private static final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT));

    /**
     * Determine whether widget is supported or not.
     */
    public static boolean isWidgetSupported() {
        // always show always on option in debug mode
        if(ConfigStore.getValue(AppKeys.DEBUG_MODE)) {
            return true;
        }

        // Without a current room the widget has nothing to control, so later checks are skipped.
        if (ControlManager.RoomControlManager.getCurrentRoom() == null) {
            return false;
        }

        // With one room, both devices and activities are required. With several rooms, devices
        // spread over more than one room are enough. Any other combination falls through to false.
        if (ControlManager.getRoomCount() == 1 && ControlManager.hasDevices()
                && ControlManager.hasActivities()) {
            return true;
        } else if (ControlManager.getRoomCount() > 1 && ControlManager.hasDevicesInMultipleRooms()) {
            return true;
        }

        return false;
    }

    /**
     * Whether automatic setup may run: the auto setup setting is on and the widget is supported.
     */
    public static boolean isAutoSetupAvailable() {
        // Both conditions must hold. Turning the setting off through setAutoSetupEnabled also
        // stops AutoSetupManager.
        return ConfigStore.getValue(AppKeys.AUTO_SETUP_ENABLED) && isWidgetSupported();
    }

    /**
     * Determined if the always on feature is enabled or not.
     */
    public static boolean isAlwaysRemoteWidgetEnabled() {
        // This value only shapes the default. The SSR variant below Lollipop with the lockscreen
        // enabled defaults to off; every other case defaults to widget support. A stored value
        // overrides either default.
        boolean isSSRS4 = ConfigStore.getValue(AppKeys.APP_VARIANT) == ConfigType.SSR &&
                Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT && isLockscreenEnabled();
        return PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT))
                .getBoolean("always_remote_widget_enabled", !isSSRS4 && isWidgetSupported());
    }

    /**
     * Determine whether always on homescreen is enabled
     */
    public static boolean isAlwaysOnHomescreen() {
        return PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT))
                .getBoolean("always_on_homescreen", false);
    }

    /**
     * Determine whether always on lockscreen is enabled
     */
    public static boolean isAlwaysOnLockscreen() {
        return PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT))
                .getBoolean("always_on_lockscreen", false);
    }

    /**
     * Determine whether the app may draw over other apps
     */
    public static boolean hasOverlayPermission() {
        // The SSR_S4 variant always yields false. Before Android M the overlay right is granted at
        // install; from M on, Settings.canDrawOverlays decides.
        boolean hasOverlayPermission = ConfigStore.getValue(AppKeys.APP_VARIANT) != ConfigType.SSR_S4
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings
                .canDrawOverlays(ConfigStore.getValue(AppKeys.CONTEXT)));
        Logger2.debug(TAG, "# hasOnDrawPermission " + hasOverlayPermission);
        return hasOverlayPermission;
    }


    /**
     * Create a label to use for display.
     */
    public static String getAlwaysOnLabel(final Context context) {
        // The lockscreen title comes first. The joining string is added only when both flags are
        // set, then the home screen label follows. With neither flag set the result is an empty
        // string.
        StringBuilder label = new StringBuilder();

        boolean hasLockscreen = AutoSetupHelper.isAlwaysOnLockscreen();
        boolean hasHomescreen = AutoSetupHelper.isAlwaysOnHomescreen();

        if (hasLockscreen) {
            label.append(context.getString(ResourceIds.StringIds.remote_pin_lock_screen_title));
        }
        if (hasHomescreen) {
            if (label.length() > 0) {
                label.append(context.getString(ResourceIds.StringIds.and));
            }
            label.append(context.getString(ResourceIds.StringIds.home_screen_label));
        }

        return label.toString();
    }


    /**
     * Get the pending intent for the widget service
     *
     * @param start true for start pending intent, false for end pending intent
     */
    public static PendingIntent getAlwaysOnIntent(final boolean start) {
        // Both intents use request code 0 and differ only in action. PendingIntent matching treats
        // different actions as distinct, so start and end alarms can be set and cancelled
        // separately. FLAG_CANCEL_CURRENT replaces an existing PendingIntent with the same action.
        Intent intent = new Intent(ConfigStore.getValue(AppKeys.CONTEXT), WidgetService.class);
        intent.setAction(start ? "always_on_start" : "always_on_end");

        return PendingIntent
                .getService(ConfigStore.getValue(AppKeys.CONTEXT), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Cancel the pending intent alarms
     */
    public static void cancelAlwaysOnAlarms() {
        AlarmManager am = (AlarmManager) ConfigStore.getValue(AppKeys.CONTEXT).getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel matches by intent equality, so a newly built intent with the same
        // action and target removes the scheduled alarm.
        am.cancel(getAlwaysOnIntent(true)); // alarm for start service
        am.cancel(getAlwaysOnIntent(false)); // alarm for end service
    }

    /**
     * Schedule the alarm based on range
     *
     * @param range index into the lockscreen time range
     * @param start true for start pending intent, false for end pending intent
     */
    public static void scheduleAlwaysOnAlarm(final int range, final boolean start) {
        AlarmManager am = (AlarmManager) ConfigStore.getValue(AppKeys.CONTEXT).getSystemService(Context.ALARM_SERVICE);
        long alarmTime = getAlarmTimeMillis(range);
        // RTC does not wake a sleeping device. The alarm repeats daily from the computed time; if
        // that time has already passed today, the first delivery happens right away.
        am.setRepeating(AlarmManager.RTC, alarmTime, AlarmManager.INTERVAL_DAY, getAlwaysOnIntent(start));
    }

    /**
     * Returns today's date at the start hour of the given range index, with minutes, seconds and
     * milliseconds zeroed; the last index is pushed to the next day. Example with a five-entry
     * array: range 2 gives 18:00 today, and range 4 gives hour 0 plus one day, which is the coming
     * midnight.
     */
    public static long getAlarmTimeMillis(final int range) {
        String[] times = ResourceUtil.getStringArray(ResourceIds.ArrayIds.lockscreen_time_range);
        Calendar now = Calendar.getInstance();

        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.MILLISECOND, 0);

        // The hour comes from the fixed switch below; the string array only supplies its length
        // for the last-index test.
        int hr = getHourForRange(range);
        now.set(Calendar.HOUR_OF_DAY, hr);

        // the last range ends at midnight of the next day
        if (range == times.length - 1) {
            now.add(Calendar.DAY_OF_YEAR, 1);
        }

        return now.getTimeInMillis();
    }

    /**
     * Maps indexes 0 to 4 to start hours 0, 12, 18, 22 and 0. Index 4 relies on the next-day shift
     * in getAlarmTimeMillis to mean the end of the day. Any other index returns -1.
     */
    private static int getHourForRange(int range) {
        switch (range) {
            case 0:
            case 4:
                return 0;
            case 1:
                return 12;
            case 2:
                return 18;
            case 3:
                return 22;
            default:
                return -1;
        }
    }

    /**
     * Starts or ends the widget depending on whether the current time is within the selected range
     */
    public static void updateAlwaysOnState() {

        // Nothing happens while the app is in the foreground or when the widget feature is off.
        if (isAlwaysRemoteWidgetEnabled() && !AppUtils.isAppInForeground()) {
            String[] rangeArray = ResourceUtil.getStringArray(ResourceIds.ArrayIds.lockscreen_time_range);
            // The defaults cover the whole day, from the first index to the last.
            int min = prefs.getInt("range_min_index", 0);
            int max = prefs.getInt("range_max_index", rangeArray.length - 1);

            // See if service should start or end
            long currentTime = System.currentTimeMillis();
            // Start when now lies in the half-open window from the min start to the max start.
            // Example: min 1 and max 4 give 12:00 today up to the coming midnight. At 15:00 the
            // service gets the start action; at 09:00 it gets the end action.
            boolean start = getAlarmTimeMillis(min) <= currentTime
                    && getAlarmTimeMillis(max) > currentTime;

            Intent startIntent = new Intent(ConfigStore.getValue(AppKeys.CONTEXT), WidgetService.class);
            startIntent.setAction(start ? "always_on_start" : "always_on_end");
            ConfigStore.getValue(AppKeys.CONTEXT).startService(startIntent);
        }
    }

    /**
     * Asks the widget service to update the widget
     */
    public static void requestWidgetUpdate() {
        // A true always_on_end preference or a foreground app suppresses the update request.
        if (!prefs.getBoolean("always_on_end", false) && !AppUtils.isAppInForeground()) {
            Intent updateIntent = new Intent(ConfigStore.getValue(AppKeys.CONTEXT), WidgetService.class);
            updateIntent.setAction("com.allefen.widget.alwayson.UPDATE");
            ConfigStore.getValue(AppKeys.CONTEXT).startService(updateIntent);
        }
    }

    /**
     * Haptics count as on until a value is stored.
     */
    public static boolean isHapticEnabled() {
      return prefs.getBoolean("is_haptic_enabled", true);
    }

    public static void setHapticEnabled(boolean enabled) {
        prefs.edit().putBoolean("is_haptic_enabled", enabled).apply();
    }

    /**
     * The default strength is 0.1 when none is stored. The setter below stores any float without
     * range checks.
     */
    public static float getHapticFeedbackValue() {
        return prefs.getFloat("haptic_feedback_value", 0.1f);
    }

    public static void setHapticFeedbackValue(float value) {
        prefs.edit().putFloat("haptic_feedback_value", value).apply();
    }

    public static void setAlwaysOnHomescreen(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT)).edit()
                .putBoolean("always_on_homescreen", enabled).apply();
    }

    public static void setAlwaysOnLockscreen(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(ConfigStore.getValue(AppKeys.CONTEXT)).edit()
                .putBoolean("always_on_lockscreen", enabled).apply();
    }

    public static boolean isLockscreenEnabled() {
        // The default is true only for the SSR_S4 variant. A missing variant is read as PSR, which
        // gives false.
        return prefs.getBoolean("lockscreen_enabled",
                ConfigStore.getValueOrDefault(AppKeys.APP_VARIANT, ConfigType.PSR) == ConfigType.SSR_S4
        );
    }

    /**
     * Removes both stored widget coordinates, each in its own apply call.
     */
    public static void clearAlwaysOnPosition() {
        prefs.edit().remove("always_on_x").apply();
        prefs.edit().remove("always_on_y").apply();
    }

    public static boolean isAutoRoomSwitchEnabled() {
        // Auto room switching counts as on until a value is stored.
        return prefs.getBoolean("auto_room_switch_enabled", true);
    }

    /**
     * The manager is stopped only on disable; enabling does not start it here.
     */
    public static void setAutoSetupEnabled(boolean enabled) {
        ConfigStore.set(AppKeys.AUTO_SETUP_ENABLED, enabled);
        if (!enabled) {
            AutoSetupManager.stop();
        }
    }

    /**
     * The preference is written first because switchToWifiRoom checks it through
     * getRoomIdForCurrentWifi. apply updates the in-memory value at once, so the switch below
     * already sees the new setting.
     */
    public static void setAutoRoomSwitchEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_room_switch_enabled", enabled).apply();
        Logger2.debug(TAG, "###Autosetup setAutoSwitchRoomEnabled " + enabled);
        if (enabled) {
            switchToWifiRoom();
        }
    }

    /**
     * Switches to the room linked to the connected wifi, when auto room switching is on and that
     * room is not the current one. The network change receiver calls it as the phone joins a
     * network.
     */
    public static void switchToWifiRoom() {
        String roomId = getRoomIdForCurrentWifi(ConfigStore.getValue(AppKeys.CONTEXT));
        RoomControl room = ControlManager.RoomControlManager.getCurrentRoom();
        // Switches only when a linked room is found and it differs from the current room. With no
        // current room nothing happens.
        if (!TextUtils.isEmpty(roomId) && room != null && !room.getData().getId().equals(roomId)) {
            // set preferred room
            RoomManager.setCurrentRoom(roomId, true, true, null);
        }
    }

    /**
     * Same write as setAutoRoomSwitchEnabled(true), but without the immediate room switch.
     */
    public static void enableAutoRoomSwitch() {
        prefs.edit().putBoolean("auto_room_switch_enabled", true).apply();
    }

    /**
     * Get selected Room wifi from local preference store
     */
    public static RoomNetworkItem findRoomWifi(String roomId) {
        // Parses the whole stored list on each call and returns the first entry whose room id
        // matches exactly, case-sensitive. Returns null when nothing matches or no list is stored.
        List<RoomNetworkItem> savedList = loadRoomWifiList("auto_room_wifi_list");
        if (savedList != null) {
            for (RoomNetworkItem item : savedList) {
                if (item.getRoomId().equals(roomId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Save or append selected Room wifi to internal preference store
     */
    public static void saveSelectedRoomWifi(RoomNetworkItem roomWifiItem) {
        Logger2.debug(TAG, "###Autosetup saveSelectedRoomWifi");

        // Missing or empty storage starts a new list, so the first saved link creates the key.
        List<RoomNetworkItem> savedList = loadRoomWifiList("auto_room_wifi_list");
        if (savedList == null) {
            savedList = new ArrayList<>();
        }
        // Appends without looking for an existing entry for the same room, so a room can appear
        // twice. findRoomWifi then returns the earlier entry.
        savedList.add(roomWifiItem);
        String wifiList = GsonProvider.getGson().toJson(savedList);
        if (!TextUtils.isEmpty(wifiList)) {
            prefs.edit().putString("auto_room_wifi_list", wifiList).apply();
        }

        // Repeats the switchToWifiRoom lookup, so a link to the network the phone is on now takes
        // effect immediately.
        String roomId = getRoomIdForCurrentWifi(ConfigStore.getValue(AppKeys.CONTEXT));
        Logger2.debug(TAG, "###Autosetup saveSelectedRoomWifi " + roomId);
        RoomControl room = ControlManager.RoomControlManager.getCurrentRoom();
        if (!TextUtils.isEmpty(roomId) && room != null && !room.getData().getId().equals(roomId)) {
            Logger2.debug(TAG, "###Autosetup saveSelectedRoomWifi setting current room ");
            // switched to the room currently connected wifi
            RoomManager.setCurrentRoom(roomId, true, true, null);
        }
    }

    /**
     * Remove selected Room wifi from local preference store
     */
    public static void removeRoomWifi(String roomId) {
        // Removes only the first entry for the room. When no list is stored, nothing is written.
        List<RoomNetworkItem> savedList = loadRoomWifiList("auto_room_wifi_list");
        if (savedList != null) {
            Iterator<RoomNetworkItem> itr = savedList.iterator();
            while(itr.hasNext()) {
                RoomNetworkItem item = itr.next();
                if (item.getRoomId().equals(roomId)) {
                    itr.remove();
                    break;
                }
            }
            String wifiList = GsonProvider.getGson().toJson(savedList);
            if (!TextUtils.isEmpty(wifiList)) {
                prefs.edit().putString("auto_room_wifi_list", wifiList).apply();
            }
        }
    }

    /**
     * Get list of Room wifi names from local preference store
     */
    public static List<RoomNetworkItem> loadRoomWifiList(String listName) {
        // Returns null, not an empty list, when the key is missing or empty, and callers test for
        // null. The anonymous TypeToken keeps the generic element type so Gson builds
        // RoomNetworkItem objects.
        List<RoomNetworkItem> l = null;
        String wifiList = prefs.getString(listName, null);
        if (!TextUtils.isEmpty(wifiList)) {
            Type type = new TypeToken<List<RoomNetworkItem>>() {}.getType();
            l = GsonProvider.getGson().fromJson(wifiList, type);
        }
        return l;
    }


    /**
     * Get the room id for the current wifi
     */
    public static String getRoomIdForCurrentWifi(Context context) {
        // Returns null when auto switching is off, no SSID is known, or no room's saved network
        // matches.
        if (isAutoRoomSwitchEnabled()) {
            String wifiName = AppInfo.getWifiSsid(context);
            if (TextUtils.isEmpty(wifiName)) {
                return null;
            }
            // Quotes are stripped so a quoted SSID such as "Home" compares equal to a saved Home.
            wifiName = wifiName.replace("\"", "");
            List<RoomControl> rooms = ControlManager.RoomControlManager.getRooms();
            if (rooms != null && rooms.size() > 0) {
                // Rooms are checked in list order and the first match wins. The comparison uses
                // the SSID only, case-sensitive, and ignores the gateway address.
                for (RoomControl room : rooms) {
                    RoomNetworkItem wifiItem = findRoomWifi(room.getData().getId());
                    if (wifiItem != null && wifiItem.getWifiSSID().equals(wifiName)) {
                        return room.getData().getId();
                    }
                }
            }
        }
        return null;
    }


    /**
     * Only the first call for a room has an effect. It records the room id in the linked set,
     * clears its send counter, and sends an insights event from a background task.
     */
    public static void markRoomLinked() {
        // mark room as linked
        RoomControl room = ControlManager.RoomControlManager.getCurrentRoom();
        if (room != null) {
            // The set returned by getStringSet must not be modified in place, so a copy is edited
            // and then written back.
            Set<String> linkedRoomSet = new HashSet<String>(prefs.getStringSet("auto_link_enabled", new HashSet<String>()));
            String roomId = room.getData().getId();
            if (!linkedRoomSet.contains(roomId)) {
                linkedRoomSet.add(roomId);
                prefs.edit().putStringSet("auto_link_enabled", linkedRoomSet).apply();
                prefs.edit().remove(roomId + "/ir_send_count").apply();

                TaskRunner.runInBackground(TAG, " room linked ", new Runnable() {
                    @Override
                    public void run() {
                        // The name is read inside the task, so it reflects the current room when
                        // the task runs.
                        String theRoomName = ControlManager.getCurrentName();

                        new InsightsEvent()
                                .setEventId(113)
                                .setContextId(639)
                                .setRoomName(theRoomName)
                                .send();
                    }
                });
            }
        }
    }



    public static boolean isRoomLinked() {
        RoomControl room = ControlManager.RoomControlManager.getCurrentRoom();
        if (room != null) {
            // This set is only read here, so no copy is needed.
            Set<String> linkedRoomSet = prefs.getStringSet("auto_link_enabled", new HashSet<String>());
            return linkedRoomSet.contains(room.getData().getId());
        }
        return false;
    }

    public static void unmarkRoomLinked(String roomId) {
        // Copied for the same reason as in markRoomLinked.
        Set<String> linkedRoomSet = new HashSet<String>(prefs.getStringSet("auto_link_enabled", new HashSet<String>()));
        if (linkedRoomSet.contains(roomId)) {
            linkedRoomSet.remove(roomId);
            prefs.edit().putStringSet("auto_link_enabled", linkedRoomSet).apply();
        }
        // The counter is removed even when the room was not in the linked set.
        prefs.edit().remove(roomId + "/ir_send_count").apply();
    }

    /**
     * Counts calls for the current room while online, unlinked and without a saved network.
     * Example: a stored count of 10 gives 10 + 1 > 10, so the prompt is shown; counts 0 to 9 are
     * only incremented. After the prompt, markRoomLinked records the room and clears its counter,
     * so the prompt does not show again.
     */
    public static void maybeShowLinkDialog() {
        RoomControl room = ControlManager.RoomControlManager.getCurrentRoom();
        if (room != null && ControlManager.isOnline() && !isRoomLinked()) {
            RoomNetworkItem wifiRoomItem = findRoomWifi(room.getData().getId());
            if (wifiRoomItem == null) {
                int count = prefs.getInt(room.getData().getId() + "/ir_send_count", 0);
                if (count + 1 > 10) {
                    // A live, unfinished activity is needed to host the dialog. Otherwise nothing
                    // is shown and the counter keeps its value.
                    if (ConfigStore.getValue(AppKeys.CURRENT_ACTIVITY) != null && !ConfigStore.getValue(AppKeys.CURRENT_ACTIVITY).isFinishing()) {
                        TaskRunner.runOnUiThread(TAG, "display dialog for link", new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(ConfigStore.getValue(AppKeys.CURRENT_ACTIVITY))
                                        .setTitle(ResourceIds.StringIds.did_u_know)
                                        .setMessage(ResourceIds.StringIds.auto_link_message)
                                        .setPositiveButton(ResourceIds.StringIds.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // take user to wifi picker
                                                Activity a = ConfigStore.getValue(AppKeys.CURRENT_ACTIVITY);
                                                // The activity is read again at click time, because
                                                // the current activity may have changed since the
                                                // dialog was built.
                                                if (a != null && !a.isFinishing()) {
                                                    // Opens settings on the wifi switch fragment,
                                                    // passing the calling activity's class name as
                                                    // parent.
                                                    Intent rad = new Intent(a, SettingsActivity.class);
                                                    Bundle b = new Bundle();
                                                    b.putBoolean("is_wifi_switch", true);
                                                    b.putString("parentClazz", a.getClass().getName());
                                                    b.putString("clazz", WifiSwitchFragment.class.getName());
                                                    rad.putExtra("bundle", b);
                                                    a.startActivity(rad);
                                                }
                                            }
                                        })
                                        .setNegativeButton(ResourceIds.StringIds.later, null)
                                        .setCancelable(false)
                                        .show();
                                // mark room as linked
                                markRoomLinked();
                            }
                        });
                    }
                } else {
                    // increase count and save
                    prefs.edit().putInt(room.getData().getId() + "/ir_send_count", count + 1).apply();
                }
            }
        }
    }

    /**
     * Restores the full-day range, from the first index to the last, matching the defaults in
     * updateAlwaysOnState.
     */
    public static void resetRangeIndexes(Context context) {
        prefs.edit().putInt("range_min_index", 0).apply();
        prefs.edit().putInt("range_max_index", ResourceUtil.getStringArray
                (ResourceIds.ArrayIds.lockscreen_time_range).length - 1).apply();
    }


    /**
     * Update the room ssid and gateway mac address in the shared pref
     */
    public static void updateLinkedRoom(RoomNetworkItem updatedItem, List<RoomNetworkItem> list, TaskRunner.ResultCallback<String> callback) {
        // check for null
        if (updatedItem == null || list == null || list.isEmpty()) {
            // The callback's first argument reports success; it is false here for a null item or a
            // null or empty list.
            if(callback != null) {
                callback.execute(false, null, null);
            }
            return;
        }

        // Edits the caller's list in place and then saves the whole list as the stored JSON. Room
        // ids match case-insensitively, and only the first match is updated.
        boolean roomInfoUpdated = false;

        // find out the matching item using roomId
        for (RoomNetworkItem item : list) {
            if (item.getRoomId().equalsIgnoreCase(updatedItem.getRoomId())) {
                // update SSID
                item.wifiSSID = updatedItem.wifiSSID;
                // update mac address
                item.gatewayMacAddress = updatedItem.gatewayMacAddress;
                // update connected devices
                item.connectedCount = updatedItem.connectedCount;

                roomInfoUpdated = true;
                Logger2.debug(TAG, "updateLinkedRoom - info updated:" + item.toString());
                break;
            }
        }

        // With a match, the callback gets the saved JSON. Without one, it still reports success
        // with the text no change, and nothing is written.
        if (roomInfoUpdated) {
            String wifiList = GsonProvider.getGson().toJson(list);
            if (!TextUtils.isEmpty(wifiList)) {
                prefs.edit().putString("auto_room_wifi_list", wifiList).apply();
                Logger2.debug(TAG, "updateLinkedRoom - saved.");
            }
            if(callback != null) {
                callback.execute(true, wifiList, null);
            }
        } else {
            if(callback != null) {
                callback.execute(true, "no change", null);
            }
        }

    }

    /**
     * Sets the gateway address on the first stored entry with this exact room id, then rewrites
     * the list. A blank room id or address does nothing.
     */
    public static void updateGatewayMacAddress(String roomId, String gatewayMacAddress) {
        Logger2.debug(TAG, "###Autosetup updateGatewayMacAddrForSelectedRoomWifi:" + gatewayMacAddress + " roomId:" + roomId);
        if(!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(gatewayMacAddress)) {
            List<RoomNetworkItem> savedList = loadRoomWifiList("auto_room_wifi_list");
            if (savedList != null) {
                for (RoomNetworkItem item : savedList) {
                    if (item.getRoomId().equals(roomId)) {
                        item.setGatewayMacAddress(gatewayMacAddress);
                        break;
                    }
                }
            }

            String wifiList = GsonProvider.getGson().toJson(savedList);
            Logger2.debug(TAG, "###Autosetup updateGatewayMacAddrForSelectedRoomWifi:" + wifiList);
            if (!TextUtils.isEmpty(wifiList)) {
                prefs.edit().putString("auto_room_wifi_list", wifiList).apply();
            }

        }
    }

    /**
     * Check whether the mac address is already linked with another room or not
     */
    public static boolean hasLinkedGatewayMacAddress(String roomId, String macAddress, List<RoomNetworkItem> list) {
        // True when another room in the given list already uses this gateway address; ids and
        // addresses compare case-insensitively. Blank inputs or a null list give false.
        Logger2.debug(TAG, "###Autosetup hasLinkedGatewayMacAddress:" + roomId + " mac:" + macAddress);
        if(!TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(macAddress)) {
            if(list != null) {
                for(RoomNetworkItem item : list) {
                    if(!roomId.equalsIgnoreCase(item.getRoomId())) {
                        if(macAddress.equalsIgnoreCase(item.getGatewayMacAddress())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs two passes. The first compares gateway addresses for entries that store one. The second
     * compares SSIDs, case-insensitively, for entries without an address. An entry that has an
     * address therefore never matches by name alone. Example: an entry for Home with an address
     * does not match a network named Home whose address differs.
     */
    public static boolean checkIfWifiLinkedWithAnyRoom(final String name, final String macAddress, final ContentRoom[] rooms) {

        if (TextUtils.isEmpty(name)) {
            Logger2.debug(TAG, "###AutoSetup checkIfWifiLinkedWithAnyRoom no room linked. empty ssid");
            return false;
        }

        if(rooms != null) {
            // check if mac address exists
            for (ContentRoom r : rooms) {
                RoomNetworkItem wifiRoomItem;

                // debug mode uses a fixed network for every room
                if(ConfigStore.getValueOrDefault(AppKeys.DEBUG_MODE, false)) {
                    wifiRoomItem = new RoomNetworkItem(r.getId(), "Walla Walla", "ff:5e:42:ac:be:d3");
                } else {
                    wifiRoomItem = findRoomWifi(r.getId());
                }
                if (wifiRoomItem != null && !TextUtils.isEmpty(wifiRoomItem.getGatewayMacAddress()) && !TextUtils.isEmpty(macAddress)
                        // ignore empty bssids
                        && !"00:00:00:00:00:00".equalsIgnoreCase(macAddress)
                        && macAddress.equalsIgnoreCase(wifiRoomItem.getGatewayMacAddress())) {
                    Logger2.debug(TAG, "###AutoSetup checkIfWifiLinkedWithAnyRoom mac addr linked. ssid:" + name + " mac:" + macAddress + " already linked to " + wifiRoomItem.getRoomId());
                    return true;
                }
            }

            // check if ssid name exists
            for (ContentRoom r : rooms) {
                RoomNetworkItem wifiRoomItem = findRoomWifi(r.getId());
                if (wifiRoomItem != null && TextUtils.isEmpty(wifiRoomItem.getGatewayMacAddress()) && name.equalsIgnoreCase(wifiRoomItem.getWifiSSID())) {
                    Logger2.debug(TAG, "###AutoSetup checkIfWifiLinkedWithAnyRoom no mac addr linked. ssid:" + name + " already linked to " + wifiRoomItem.getRoomId());
                    return true;
                }
            }

        }

        Logger2.debug(TAG, "###AutoSetup checkIfWifiLinkedWithAnyRoom no room linked. ssid:" + name + " mac:" + macAddress);
        return false;
    }

    /**
     * Find a room by name
     */
    public static RoomControl findRoomByName(String roomName) {
        // A blank name falls back to a localized default room name. Names must match exactly, and
        // the first matching room is returned.
        if (ControlManager.RoomControlManager != null) {
            if (TextUtils.isEmpty(roomName)) {
                roomName = ConfigStore.getValue(AppKeys.CONTEXT).getString(ResourceIds.StringIds.my_wifi_room);
            }

            Logger2.debug(TAG, "###home get room name matching ssid  passed " + roomName);
            for (RoomControl r : ControlManager.RoomControlManager.getRooms()) {
                if (r.getData().getName().equals(roomName)) {
                    return r;
                }
            }

        } else {
            Logger2.debug(TAG, "###home check sameRoomExists failed: PeelControl is not ready yet. Shouldn't add a new room.");
        }
        return null;
    }


    /**
     * Uses the same two-pass matching as checkIfWifiLinkedWithAnyRoom. It returns the matched
     * entry's room id where that method returns true, and null where it returns false.
     */
    public static String getLinkedRoomId(String name, String macAddress, ContentRoom[] rooms) {
        if (TextUtils.isEmpty(name)) {
            Logger2.debug(TAG, "### getLinkedRoomId no room linked. empty ssid");
            return null;
        }

        if(rooms != null) {
            // check if mac address exists
            for (ContentRoom r : rooms) {
                RoomNetworkItem wifiRoomItem;

                // debug mode uses a fixed network for every room
                if(ConfigStore.getValueOrDefault(AppKeys.DEBUG_MODE, false)) {
                    wifiRoomItem = new RoomNetworkItem(r.getId(), "Walla Walla", "ff:5e:42:ac:be:d3");
                } else {
                    wifiRoomItem = findRoomWifi(r.getId());
                }
                if (wifiRoomItem != null && !TextUtils.isEmpty(wifiRoomItem.getGatewayMacAddress()) && !TextUtils.isEmpty(macAddress)
                        // ignore empty bssids
                        && !"00:00:00:00:00:00".equalsIgnoreCase(macAddress)
                        && macAddress.equalsIgnoreCase(wifiRoomItem.getGatewayMacAddress())) {
                    Logger2.debug(TAG, "###getLinkedRoomId mac addr linked. ssid:" + name + " mac:" + macAddress + " already linked to " + wifiRoomItem.getRoomId());
                    return wifiRoomItem.getRoomId();
                }
            }

            // check if ssid name exists
            for (ContentRoom r : rooms) {
                RoomNetworkItem wifiRoomItem = findRoomWifi(r.getId());
                if (wifiRoomItem != null && TextUtils.isEmpty(wifiRoomItem.getGatewayMacAddress()) && name.equalsIgnoreCase(wifiRoomItem.getWifiSSID())) {
                    Logger2.debug(TAG, "###getLinkedRoomId no mac addr linked. ssid:" + name + " already linked to " + wifiRoomItem.getRoomId());
                    return wifiRoomItem.getRoomId();
                }
            }

        }

        Logger2.debug(TAG, "###getLinkedRoomId no room linked. ssid:" + name + " mac:" + macAddress);
        return null;
    }

}
