/*
 * Exercises the storage layer under Robolectric in three ways: UPNPService's vendor lookup and
 * UPnP description filling DeviceInfoStore, DeviceStore keeping connection status, block status
 * and a fetch-count-dependent sync state, and KidsModeActivity ticking apps into AllAppsDao. Each
 * test first calls TapTestSupport.start, which returns the Application, before touching any store.
 * Results of background work are awaited with waitFor rather than asserted at once.
 */
package com.allefen.tap.taplib.database;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allefen.standin.RouterStandIn;
import com.allefen.tap.taplib.TapTestSupport;
import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.model.NetgearDeviceDetail;
import com.allefen.tap.taplib.services.UPNPService;
import com.allefen.tap.taplib.ui.KidsModeActivity;
import com.allefen.tap.taplib.upnp.DeviceDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static final String TV = "AA:BB:CC:00:00:01";
    private static final String LAPTOP = "AA:BB:CC:00:00:02";

    /**
     * Every device built here starts as "Allow" and "connected", which the assertions below rely
     * on when one of those fields is later changed.
     */
    private static NetgearDeviceDetail device(String ip, String name, String mac) {
        return new NetgearDeviceDetail(ip, name, mac, "Allow", "connected", 0L);
    }

    /**
     * Writes the fetch counter straight into the "tap_preference" file; commit rather than apply
     * makes the value visible before the next getSyncState call.
     */
    private static void setFetchCount(Context context, long count) {
        context.getSharedPreferences("tap_preference", Context.MODE_PRIVATE).edit().putLong("deviceListFetchCount", count).commit();
    }

    @Test
    public void upnpAndTheVendorLookupDescribeTheDevices() throws Exception {
        RouterStandIn router = new RouterStandIn(RouterStandIn.Kind.TP_LINK, "admin")
                .addDevice(TV, "127.0.0.1", "TV", "Acme TV Co", "Living Room TV")
                .addDevice(LAPTOP, "127.0.0.3", "Laptop", "Acme PC Co", null);
        try {
            Application app = TapTestSupport.start(router);
            // A one-element array lets the anonymous receiver increment a counter held by the
            // enclosing method; the test waits for two refresh broadcasts.
            final int[] refreshed = {0};
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshed[0]++;
                }
            }, new IntentFilter("action_device_list_refresh"));

            UPNPService.checkDevicesViaUpnp(Arrays.asList(device("127.0.0.1", "TV", TV), device("127.0.0.3", "Laptop", LAPTOP)));
            // Robolectric records started service intents without running them, so the loop below
            // sorts them by action and runs them by hand.
            waitFor(() -> shadowOf(app).getAllStartedServices().size() == 2);
            Intent upnp = null;
            for (Intent started : shadowOf(app).getAllStartedServices()) {
                if ("manufacturerSearch".equals(started.getAction())) {
                    // The vendor lookup runs at once, while the other intent is held back so the
                    // lookup result can be checked before the UPnP description runs.
                    Robolectric.buildService(UPNPService.class, started).create().startCommand(0, 1);
                } else {
                    upnp = started;
                }
            }
            waitFor(() -> refreshed[0] == 2);
            DeviceDescription laptop = DeviceInfoStore.getInstance().getDevice(TapTestSupport.BSSID, LAPTOP);
            assertEquals("Acme PC Co", laptop.getManufacturer());
            assertEquals("127.0.0.3", laptop.getIpAddress());

            // Only after the UPnP service runs does the TV, the only device added with a friendly
            // name, get one; the manufacturer from the lookup is kept.
            Robolectric.buildService(UPNPService.class, upnp).create().startCommand(0, 2);
            waitFor(() -> DeviceInfoStore.getInstance().getDevice(TapTestSupport.BSSID, TV).getFriendlyName() != null);
            DeviceDescription tv = DeviceInfoStore.getInstance().getDevice(TapTestSupport.BSSID, TV);
            assertEquals("Living Room TV", tv.getFriendlyName());
            assertEquals("Acme TV Co", tv.getManufacturer());
        } finally {
            router.stop();
        }
    }

    @Test
    public void theDeviceTableKeepsConnectionStatusAndFetchPosition() throws Exception {
        Application app = TapTestSupport.start(null);
        DeviceStore store = DeviceStore.getInstance();
        // Both devices are stored, every row for the BSSID is marked disconnected, and then only
        // the laptop is saved again, so the laptop alone counts as connected.
        store.insertDevices(TapTestSupport.BSSID, Arrays.asList(device("127.0.0.1", "TV", TV), device("127.0.0.3", "Laptop", LAPTOP)), null);
        store.setConnectionStatus(TapTestSupport.BSSID, "disconnected");
        store.saveDevice(TapTestSupport.BSSID, device("127.0.0.3", "Laptop", LAPTOP));
        TapTestSupport.storedDevices();
        List<? extends DeviceDetail> connected = store.getConnectedDevices(TapTestSupport.BSSID);
        assertEquals(1, connected.size());
        assertEquals(LAPTOP, connected.get(0).getDeviceId());

        // This detail carries only the MAC and "Block"; updateStatus must take the status without
        // overwriting the stored connection status or network id with its empty fields.
        NetgearDeviceDetail blocked = new NetgearDeviceDetail("", "", "Laptop", LAPTOP, "", "", "", "Block", 0, 0, 0, "", 0);
        store.updateStatus(TapTestSupport.BSSID, blocked);
        NetgearDeviceDetail laptop = (NetgearDeviceDetail) TapTestSupport.storedDevices().stream().filter(d -> LAPTOP.equals(d.getDeviceId())).findFirst().get();
        assertEquals("Block", laptop.getStatus());
        assertEquals("connected", laptop.getConnectionStatus());
        assertEquals("127.0.0.3", laptop.getNetworkId());
        assertEquals(1, store.countBlocked(TapTestSupport.BSSID));
        // A MAC with no stored row reads back as "Allow".
        assertEquals("Allow", store.getStatus(TapTestSupport.BSSID, "AA:BB:CC:00:00:03"));

        // Before any count is written an unknown MAC gives 1; a stored device gives 2 at fetch
        // count 18 and 3 at fetch count 19.
        assertEquals(1, store.getSyncState(TapTestSupport.BSSID, "AA:BB:CC:00:00:03"));
        setFetchCount(app, 18);
        assertEquals(2, store.getSyncState(TapTestSupport.BSSID, TV));
        setFetchCount(app, 19);
        assertEquals(3, store.getSyncState(TapTestSupport.BSSID, TV));
    }

    @Test
    public void kidsModeKeepsTheTickedApps() throws Exception {
        TapTestSupport.start(null);
        // setup() runs create, start and resume so the list is filled; the ListView is the first
        // child of the content root.
        KidsModeActivity activity = Robolectric.buildActivity(KidsModeActivity.class).setup().get();
        ListView apps = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(apps.getCount() > 0);
        // The first click ticks the row and stores "com.allefen"; the second click unticks it and
        // leaves the list empty, so a click toggles.
        apps.performItemClick(null, 0, 0);
        waitFor(() -> AllAppsDao.getInstance().getAppPackages().equals(Arrays.asList("com.allefen")));
        apps.performItemClick(null, 0, 0);
        waitFor(() -> AllAppsDao.getInstance().getAppPackages().isEmpty());
    }
}
