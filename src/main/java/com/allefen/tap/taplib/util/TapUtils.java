/*
 * Static helpers that the library's other classes call, all resolving the Context that
 * setActiveContext binds in SettingsStore. Wi-Fi readings come from WifiManager's connection and
 * DHCP info. Component toggles switch the library's services and receivers on or off through the
 * package manager. Timestamps of login, list fetch and blocking are written to the tap_preference
 * file. The only state held here is the unlock receiver registered at run time, which is guarded
 * by the class lock.
 */
package com.allefen.tap.taplib.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationManagerCompat;

import com.allefen.tap.taplib.database.NotificationStore;
import com.allefen.tap.taplib.database.WifiInfoStore;
import com.allefen.tap.taplib.model.WifiInfo;
import com.allefen.tap.taplib.notification.TapNotifications;
import com.allefen.tap.taplib.receiver.DeviceUnlockReceiver;
import com.allefen.tap.taplib.services.DeviceScanJobService;
import com.allefen.tap.taplib.services.TapDeviceStatusChangeService;
import com.allefen.tap.taplib.services.UPNPService;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

/** The tap library's helpers: the phone's Wi-Fi, its components, jobs and listeners. */
public final class TapUtils {

    /**
     * startServices enables these services together and stopServices disables them together.
     */
    private static final Class<?>[] SERVICES = {DeviceScanJobService.class, TapDeviceStatusChangeService.class, UPNPService.class};

    /**
     * Non-null exactly while the receiver is registered, so registerListeners and
     * unregisterListeners each act only once.
     */
    private static BroadcastReceiver unlockReceiver;

    private TapUtils() {
    }

    private static Context context() {
        return SettingsStore.get(PreferenceKeys.CONTEXT);
    }

    private static WifiManager wifi() {
        return (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The BSSID of the Wi-Fi the phone is on, "" when unknown. */
    public static String getWifiBssid() {
        String bssid = wifi().getConnectionInfo().getBSSID();
        // null becomes "", so callers such as DeviceStore can use the result as a key without a
        // null check.
        return bssid == null ? "" : bssid;
    }

    /** The learned home network's BSSID, or the current one while none is learned. */
    public static String getHomeId() {
        WifiInfo home = WifiInfoStore.getInstance().getCurrentWifi();
        // Off the home network, a learned home still yields its own BSSID, not the BSSID of the
        // network the phone is on.
        return home != null ? home.getWifiBssid() : getWifiBssid();
    }

    /** The current Wi-Fi's name without quotes, "" when unknown. */
    public static String getCurrentSsid() {
        String ssid = wifi().getConnectionInfo().getSSID();
        // Android wraps a UTF-8 SSID in quotes, so "\"Home\"" becomes "Home".
        return ssid == null ? "" : ssid.replace("\"", "");
    }

    public static String getDeviceIp() {
        // DHCP values are little-endian ints, which is why intToIp is used here rather than
        // longToIp.
        return AddressUtils.intToIp(wifi().getDhcpInfo().ipAddress);
    }

    public static String getRouterIp() {
        return AddressUtils.intToIp(wifi().getDhcpInfo().gateway);
    }

    public static String getNetmask() {
        return AddressUtils.intToIp(wifi().getDhcpInfo().netmask);
    }

    public static String getDeviceMac() {
        return wifi().getConnectionInfo().getMacAddress();
    }

    /** Whether the user lets this app post notifications. */
    public static boolean isTrue(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isComponentEnabled(Class<?> component) {
        // Only an explicit enabled setting counts. COMPONENT_ENABLED_STATE_DEFAULT, the state of a
        // component that was never toggled, gives false even when the manifest enables it.
        return context().getPackageManager().getComponentEnabledSetting(new ComponentName(context(), component))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static void enableComponent(Class<?> component) {
        setComponentState(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableComponent(Class<?> component) {
        setComponentState(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setComponentState(Class<?> component, int state) {
        // DONT_KILL_APP keeps the app's process alive while the component's state changes.
        context().getPackageManager().setComponentEnabledSetting(new ComponentName(context(), component), state,
                PackageManager.DONT_KILL_APP);
    }

    /** The unlock receiver has shown what was pending: it sleeps until something is kept back again. */
    public static void onUnlockHandled(Class<?> receiver) {
        disableComponent(receiver);
    }

    /** Whether now lies within [start, end]. */
    public static boolean isBetween(long start, long end) {
        long now = System.currentTimeMillis();
        // Both bounds are inclusive. When start is after end, the result is always false.
        return now >= start && now <= end;
    }

    public static void markDeviceListFetched() {
        // This and the two methods below each write System.currentTimeMillis to tap_preference
        // under their own key, overwriting the previous value.
        PreferenceStore.putLong("tap_preference", "deviceListFetchTime", System.currentTimeMillis());
    }

    public static void onAdminAuthenticated() {
        PreferenceStore.putLong("tap_preference", "adminAuthenticatedTime", System.currentTimeMillis());
    }

    public static void onDeviceBlocked() {
        PreferenceStore.putLong("tap_preference", "deviceBlockedTime", System.currentTimeMillis());
    }

    public static void setActiveContext(Context context) {
        if (context != null) {
            // The application context is stored in place of the given one, so a passed-in activity
            // is not held. A null argument leaves the current binding as it is.
            SettingsStore.bind(PreferenceKeys.CONTEXT, context.getApplicationContext());
        }
    }

    /** Router passwords are kept as the user typed them, so they come back unchanged. */
    public static String decrypt(String password) {
        return password;
    }

    public static boolean hasPermission(String permission) {
        return context().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void scheduleJobs() {
        // Registers the new-device alarm with the "REFRESH" argument.
        TapNotifications.registerNewDeviceFoundAlarm(context(), "REFRESH");
    }

    public static void cancelJobs() {
        TapNotifications.scheduleDeviceScan(context());
    }

    /** Listens for the unlock while the app runs, where the manifest receiver is not woken. */
    public static synchronized void registerListeners() {
        // The check and the assignment both run under the class lock, so two racing calls cannot
        // register two receivers.
        if (unlockReceiver == null) {
            unlockReceiver = new DeviceUnlockReceiver();
            // ACTION_USER_PRESENT arrives when the user unlocks the device.
            context().getApplicationContext().registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        }
    }

    public static synchronized void unregisterListeners() {
        if (unlockReceiver != null) {
            // The receiver is unregistered from the same application context it was registered
            // with. Clearing the field lets registerListeners register it again.
            context().getApplicationContext().unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
        }
    }

    /** Drops the notifications kept back for the unlock overlay. */
    public static void clearNotifications() {
        NotificationStore.getInstance().clearPendingNotifications();
    }

    public static void startServices() {
        for (Class<?> service : SERVICES) {
            enableComponent(service);
        }
    }

    public static void stopServices() {
        for (Class<?> service : SERVICES) {
            disableComponent(service);
        }
    }

    /** Records the network the admin login belongs to. */
    public static void refreshNetworkState() {
        // Stored under "wifi_bssid". The value is "" when the BSSID is unknown.
        PreferenceStore.putString("tap_preference", "wifi_bssid", getWifiBssid());
    }

    /** The overlay takes the place of the notifications still showing. */
    public static void prepareOverlay() {
        TapNotifications.cancelNotifications(context());
    }
}
