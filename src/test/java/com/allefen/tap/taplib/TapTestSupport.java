/*
 * Resets and starts the tap library for each test. By reflection it closes and clears the database
 * stores' static instances, clears the unlock receiver field and empties SettingsStore's bindings.
 * It then initializes TapLiteLauncher with the Robolectric application, binds the router's URLs
 * and sets a Wi-Fi connection with a fixed BSSID and DHCP info. storedDevices reads what
 * DeviceStore holds for that BSSID once earlier writes have finished. Answer records the last
 * router callback so that tests can wait for it.
 */
package com.allefen.tap.taplib;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.allefen.standin.RouterStandIn;
import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.database.AllAppsDao;
import com.allefen.tap.taplib.database.DatabaseHelper;
import com.allefen.tap.taplib.database.DeviceInfoStore;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.database.WifiInfoStore;
import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.util.TapUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static com.allefen.PhoneHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Test host for the tap library: a fresh library on a phone on a loopback home network. */
public final class TapTestSupport {

    /**
     * The same value is set on the Wi-Fi info and used as the key in storedDevices, so devices
     * stored for the current network are found under it.
     */
    public static final String BSSID = "02:11:22:33:44:55";

    private TapTestSupport() {
    }

    /** Starts the library as a host would, with its router answering on loopback; null router: none answers. */
    public static Application start(RouterStandIn router) throws Exception {
        // Each store keeps its singleton in a static field named instance; its database is closed
        // before the field is set to null, so no open helper is left behind.
        for (Class<?> type : new Class<?>[]{DeviceStore.class, AllAppsDao.class, WifiInfoStore.class, DeviceInfoStore.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            closeDatabase(instance.get(null));
            instance.set(null, null);
        }
        Field listener = TapUtils.class.getDeclaredField("unlockReceiver");
        listener.setAccessible(true);
        listener.set(null, null);
        // Emptying the bindings drops values an earlier test bound, such as ADMIN_PASSWORD, before
        // init runs.
        Field bindings = SettingsStore.class.getDeclaredField("bindings");
        bindings.setAccessible(true);
        ((Map<?, ?>) bindings.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // init runs only after all static state is cleared, so it starts from nothing left by a
        // previous test.
        TapLiteLauncher.init(app);
        // With no router, the base URL is port 1 on loopback.
        SettingsStore.bind(PreferenceKeys.ROUTER_BASE_URL, router != null ? router.start() : "http://127.0.0.1:1/");
        if (router != null) {
            // Vendor lookup and SSDP are bound only when a router exists to serve them.
            SettingsStore.bind(PreferenceKeys.MANUFACTURER_LOOKUP_URL, router.vendorUrl());
            SettingsStore.bind(PreferenceKeys.SSDP_ADDRESS, router.ssdpAddress());
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setMacAddress("02:00:00:00:00:09");
        shadowOf(wifi).setConnectionInfo(info);
        // The DHCP address, gateway and netmask are set together with the Wi-Fi info, so code
        // reading the network from either one sees a connection.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.gateway = 0x0200007F;
        dhcp.netmask = 0xFCFFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        return app;
    }

    private static void closeDatabase(Object store) throws Exception {
        // Walks the class and its superclasses, closing every field declared exactly as
        // DatabaseHelper; a null store skips the walk.
        for (Class<?> type = store == null ? null : store.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == DatabaseHelper.class) {
                    field.setAccessible(true);
                    ((DatabaseHelper) field.get(store)).close();
                }
            }
        }
    }

    /** Runs the posted database writes, then reads the network's stored devices. */
    public static List<? extends DeviceDetail> storedDevices() throws Exception {
        final boolean[] done = {false};
        // An empty insert is queued only for its completion callback; waitFor blocks until that
        // fires, and then the read follows.
        DeviceStore.getInstance().insertDevices(BSSID, java.util.Collections.<DeviceDetail>emptyList(), new DeviceStore.CompletionCallback() {
            @Override
            public void onComplete() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return DeviceStore.getInstance().getDevicesByBssid(BSSID);
    }

    /** Keeps a router answer. */
    public static class Answer implements RouterAuthCallback, DeviceListCallback {
        /**
         * success stays null until a callback runs, which is what await polls; the fields are
         * volatile because callbacks may come from another thread.
         */
        public volatile Boolean success;
        public volatile RouterAuthResult result;
        public volatile String message;
        public volatile List<? extends DeviceDetail> devices;

        @Override
        public void onSuccess(RouterAuthResult result, String message, Bundle data) {
            this.result = result;
            this.message = message;
            success = true;
        }

        @Override
        public void onFailure(RouterAuthResult result, String message, Bundle data) {
            this.result = result;
            this.message = message;
            success = false;
        }

        @Override
        public void onSuccess(RouterAuthResult result, List<? extends DeviceDetail> devices) {
            this.result = result;
            this.devices = devices;
            success = true;
        }

        @Override
        public void onFailure(RouterAuthResult result, String message) {
            this.result = result;
            this.message = message;
            success = false;
        }

        /**
         * There is no timeout here: how long to wait is up to waitFor.
         */
        public Answer await() throws Exception {
            waitFor(() -> success != null);
            return this;
        }
    }
}
