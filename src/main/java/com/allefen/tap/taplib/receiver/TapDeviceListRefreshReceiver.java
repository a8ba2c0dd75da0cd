/*
 * Refreshes the router's device list in the background whenever the broadcast arrives. onReceive
 * checks connectivity and the SSID, records a once-per-day Wi-Fi sighting during the 01:00–05:00
 * window, and on the home network starts a chain of asynchronous router calls: checkRouterSupport,
 * then authenticateAndFetch, then fetchDeviceList, then handleDeviceList. handleDeviceList saves
 * each device, counts the newly seen and returning ones, and schedules delayed notifications for
 * them. Each branch that stops the chain, as well as the end of handleDeviceList, calls
 * sendScanComplete, so listeners receive "action_background_scan_complete" when a path finishes.
 */
package com.allefen.tap.taplib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.allefen.tap.taplib.DeviceListCallback;
import com.allefen.tap.taplib.RouterAuthCallback;
import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.RouterManager;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.database.WifiInfoStore;
import com.allefen.tap.taplib.analytics.AnalyticsEvent;
import com.allefen.tap.taplib.analytics.AmplitudeTracker;
import com.allefen.tap.taplib.util.ConnectivityHelper;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.util.TaskRunner;
import com.allefen.tap.taplib.util.TapUtils;
import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.model.NetgearDeviceDetail;
import com.allefen.tap.taplib.model.WifiInfo;
import com.allefen.tap.taplib.notification.TapNotifications;
import com.allefen.tap.taplib.scan.auth.AuthSession;
import com.allefen.tap.taplib.services.UPNPService;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

import java.util.Calendar;
import java.util.List;

/**
 * Refreshes the router's device list and notifies about new or returning devices.
 */
public class TapDeviceListRefreshReceiver extends BroadcastReceiver {

    private static final String TAG = TapDeviceListRefreshReceiver.class.getName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger2.debug(TAG, "**** onReceive()");
        // The refresh runs only while connected and when the current SSID is not the one excluded
        // here, compared ignoring case; otherwise completion is broadcast at once.
        if(ConnectivityHelper.isConnected() && !TapUtils.getCurrentSsid().equalsIgnoreCase("xfinitywifi")) {
            updateWifiInfo();
            if(isHomeRouter()) {
                Logger2.debug(TAG, "**** Home Router Detected");
                tryRouterConnect(context);
            } else {
                sendScanComplete(context);
            }
        } else {
            sendScanComplete(context);
        }
    }

    /**
     * Builds today's 01:00:00.000 and 05:00:00.000 in the default time zone and passes both to
     * TapUtils.isBetween as epoch millis; outside that window nothing is read or written.
     */
    private void updateWifiInfo() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 1);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 5);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        boolean betweenTime = TapUtils.isBetween(start.getTimeInMillis(), end.getTimeInMillis());
        if(betweenTime) {
            Logger2.debug(TAG, "**** Time is between 1 to 5 AM");
            WifiInfo currentWifi = WifiInfoStore.getInstance().getWifiInfo(TapUtils.getWifiBssid());
            if(currentWifi != null) {
                // A known BSSID is counted at most once per calendar day. Example: connectedCount
                // 3, stamped yesterday, becomes 4 and is stamped now; later refreshes on the same
                // day leave it at 4.
                boolean value = DateUtils.isToday(currentWifi.getLastUpdated());
                if(!value) {
                    Logger2.debug(TAG, "Update Wifi Info");
                    currentWifi.setLastUpdated(System.currentTimeMillis());
                    currentWifi.setConnectedCount(currentWifi.getConnectedCount() + 1);
                    WifiInfoStore.getInstance().save(currentWifi);
                }
            } else {
                // A BSSID with no stored record starts at count 1 and also sends analytics event
                // 1592 carrying the BSSID and SSID.
                Logger2.debug(TAG, "**** New Wifi detected between 1 to 5");
                currentWifi = new WifiInfo();
                currentWifi.setConnectedCount(1);
                currentWifi.setLastUpdated(System.currentTimeMillis());
                currentWifi.setWifiBssid(TapUtils.getWifiBssid());
                currentWifi.setWifiSsid(TapUtils.getCurrentSsid());
                WifiInfoStore.getInstance().save(currentWifi);
                AnalyticsEvent ae = new AnalyticsEvent(1592);
                ae.put("BSSID", TapUtils.getWifiBssid());
                ae.put("Wifi ssid", TapUtils.getCurrentSsid());
                AmplitudeTracker.getInstance().track(ae);
            }
        }
    }

    /**
     * Returns true when no current Wi-Fi record exists yet, or when the recorded BSSID equals the
     * connected one; any other BSSID means no router calls are made.
     */
    private boolean isHomeRouter() {
        WifiInfo currentWifi = WifiInfoStore.getInstance().getCurrentWifi();
        if(currentWifi != null) {
            //If current wifi is home router, try connect to router to get device list
            if(currentWifi.getWifiBssid().equals(TapUtils.getWifiBssid())) {
                return true;
            }
        } else {
            //No home wifi recorded yet, so try connect to router
            return true;
        }
        return false;
    }

    /**
     * First step of the router chain: only a successful support check goes on to authentication,
     * and a failure ends the refresh with the completion broadcast.
     */
    private void tryRouterConnect(final Context context) {
        RouterManager.getInstance().checkRouterSupport(false, new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult result, String message, Bundle data) {
                authenticateAndFetch(context);
            }

            @Override
            public void onFailure(RouterAuthResult result, String message, Bundle data) {
                sendScanComplete(context);
            }
        });

    }

    /**
     * Authenticate admin and fetch device list
     */
    private void authenticateAndFetch(final Context context) {
        // Logs in with the default username and the stored admin password, using the default
        // password when no setting is stored.
        RouterManager.getInstance().getRouter().authenticateAdmin(false, AuthSession.DEFAULT_USERNAME, SettingsStore.getOrDefault(PreferenceKeys.ADMIN_PASSWORD, AuthSession.DEFAULT_ADMIN_PASSWORD), new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult result, String message, Bundle data) {
                fetchDeviceList(context);
            }

            @Override
            public void onFailure(RouterAuthResult result, String message, Bundle data) {
                // These two password-retrieval results still go on to the device-list fetch; every
                // other failure ends the refresh.
                if(result == RouterAuthResult.RETRIEVE_PASSWORD_API_NOT_SUPPORTED || result == RouterAuthResult.RETRIEVE_PASSWORD_API_401) {
                    fetchDeviceList(context);
                } else {
                    sendScanComplete(context);
                }
            }
        });
    }

    private void fetchDeviceList(final Context context) {
        Logger2.debug(TAG, "**** getDeviceList()");
        RouterManager.getInstance().getRouter().getDeviceList(false, new DeviceListCallback() {
            @Override
            public void onSuccess(RouterAuthResult result, List<? extends DeviceDetail> deviceDetailList) {
                // Marked on every successful fetch, including a null or empty list, because the
                // call comes before the size check.
                TapUtils.markDeviceListFetched();
                if(deviceDetailList != null && deviceDetailList.size() > 0) {
                    handleDeviceList(deviceDetailList, context);
                } else {
                    sendScanComplete(context);
                }
            }

            @Override
            public void onFailure(RouterAuthResult result, String message) {
                // On an admin authentication failure, the auto-retrieval support flag in
                // tap_preference is set to false and authentication runs again, which restarts the
                // fetch chain.
                if(result == RouterAuthResult.ADMIN_AUTHENTICATION_FAILED){
                    PreferenceStore.putBoolean("tap_preference", "netgearAutoRetrievalAPISupport", false);
                    authenticateAndFetch(context);
                } else {
                    sendScanComplete(context);
                }
            }
        });
    }

    /**
     * Adds one to the persistent deviceListFetchCount (the first call stores 1), then classifies
     * each device by its sync state for the current BSSID and saves it with that count and the
     * current time. Devices that are null or have an empty id are neither counted nor saved. Only
     * the last new device and the last returning device are kept, next to their totals; for
     * example, three new devices give newDevicesCount 3, with newDevice set to the third.
     */
    public void handleDeviceList(List<? extends DeviceDetail> deviceDetailList, Context context) {
        long deviceListFetchCount = PreferenceStore.getLong("tap_preference", "deviceListFetchCount", 0L);
        deviceListFetchCount = deviceListFetchCount + 1;
        PreferenceStore.putLong("tap_preference", "deviceListFetchCount", deviceListFetchCount);
        int newDevicesCount = 0;
        DeviceDetail newDevice = null;
        int deviceCameOnlineCount = 0;
        DeviceDetail deviceCameOnline = null;
        for(DeviceDetail deviceDetail: deviceDetailList) {
            if(deviceDetail != null && !TextUtils.isEmpty(deviceDetail.getDeviceId())) {
                // The state is read before saveDevice writes this device for the same BSSID and
                // id; states other than 1 and 3 are saved but not counted.
                switch (DeviceStore.getInstance().getSyncState(TapUtils.getWifiBssid(), deviceDetail.getDeviceId())) {
                    case 1:
                        //Newly seen device
                        newDevicesCount++;
                        newDevice = deviceDetail;
                        break;
                    case 3:
                        //Device that was offline
                        deviceCameOnlineCount++;
                        deviceCameOnline = deviceDetail;
                        break;
                    default:
                        break;
                }
                deviceDetail.setLastDeviceListFetchCount(deviceListFetchCount);
                deviceDetail.setDeviceLastUpdated(System.currentTimeMillis());
                // Each element must be the subtype saveDevice accepts, or this cast throws
                // ClassCastException.
                DeviceStore.getInstance().saveDevice(TapUtils.getWifiBssid(), (NetgearDeviceDetail) deviceDetail);
            }
        }
        if(deviceCameOnlineCount > 0 || newDevicesCount > 0) {
            //UPNP getDevices
            UPNPService.checkDevicesViaUpnp(deviceDetailList);
        }
        if(newDevicesCount > 0) {
            // The new-device notification needs a counter above 144, so the first 144 calls never
            // notify about new devices; returning devices below have no such limit.
            if(deviceListFetchCount > 144) {
                //Send notification to user
                Logger2.debug(TAG, "**** newDeviceJoined " + deviceListFetchCount);
                // Copied into final locals because the anonymous Runnable can capture only final
                // variables, and newDevice and newDevicesCount are reassigned in the loop.
                final DeviceDetail finalNewDevice = newDevice;
                final int finalNewDevicesCount = newDevicesCount;
                // Both notifications go through TaskRunner under their own tags with a delay of
                // 1*60*1000, which is 60000. The Bundle keys match the extras that
                // TapNotificationActionReceiver reads for its allow and block actions.
                TaskRunner.getInstance().postDelayed("NEW_DEVICE_JOINED", new Runnable() {
                    @Override
                    public void run() {
                        //Send Notification to user
                        String deviceDisplayName = finalNewDevice.getDeviceDisplayName();
                        String deviceName = finalNewDevice.getName();
                        Bundle data = new Bundle();
                        data.putInt("numberOfDevices", finalNewDevicesCount);
                        data.putString("deviceLocalName", deviceDisplayName);
                        data.putString("deviceName", deviceName);
                        data.putString("device_id", finalNewDevice.getDeviceId());
                        TapNotifications.showNewDeviceJoinedNotification(context, data);
                    }
                }, 1*60*1000);
            }
        }

        if(deviceCameOnlineCount > 0) {
                //Send notification to user
            Logger2.debug(TAG, "**** deviceCameOnline " + deviceCameOnlineCount);
            final DeviceDetail finalDeviceCameOnline = deviceCameOnline;
            final int finalDeviceCameOnlineCount = deviceCameOnlineCount;
            TaskRunner.getInstance().postDelayed("DEVICE_CAME_ONLINE", new Runnable() {
                @Override
                public void run() {
                    //Send Notification to user
                    String deviceDisplayName = finalDeviceCameOnline.getDeviceDisplayName();
                    String deviceName = finalDeviceCameOnline.getName();
                    Bundle data = new Bundle();
                    data.putInt("numberOfDevices", finalDeviceCameOnlineCount);
                    data.putString("deviceLocalName", deviceDisplayName);
                    data.putString("deviceName", deviceName);
                    data.putString("device_id", finalDeviceCameOnline.getDeviceId());
                                TapNotifications.showExistingDevicesCameOnlineNotification(context, data);
                        }
            }, 1*60*1000);
        }
        // Sent right away, before the delayed notifications have run.
        sendScanComplete(context);
    }

    /**
     * A null context skips the broadcast; any exception from sendBroadcast is logged by its cause
     * and swallowed, so it cannot escape into the router callbacks.
     */
    private void sendScanComplete(Context context) {
        //Broadcast local
        if(context != null) {
            try {
                Intent broadcastIntent = new Intent("action_background_scan_complete");
                context.sendBroadcast(broadcastIntent);
            } catch (Exception e) {
                Logger2.error(TAG, "unregisterLocalReceiver -- > " + e.getCause());
            }
        }
    }
}
