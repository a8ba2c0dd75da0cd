/*
 * Checks router detection, admin authentication and device blocking against a RouterStandIn of
 * each Kind. start adds a TV and a laptop and starts the app against that router. detect runs
 * TapLiteLauncher.authenticate, which has to come first because it sets the router that
 * RouterManager hands out; deviceList and changeStatus then act on that router. The After method
 * stops whatever router a test created.
 */
package com.allefen.tap.taplib.model;

import android.app.Application;
import android.content.Intent;

import com.allefen.standin.RouterStandIn;
import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.RouterManager;
import com.allefen.tap.taplib.TapLiteLauncher;
import com.allefen.tap.taplib.TapTestSupport;
import com.allefen.tap.taplib.TapTestSupport.Answer;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.services.TapDeviceStatusChangeService;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    /**
     * Kept in a field so the After method can stop it; it stays null in tests that start without a
     * router.
     */
    private RouterStandIn router;

    @After
    public void stopRouter() {
        if (router != null) {
            router.stop();
        }
    }

    private Application start(RouterStandIn.Kind kind, String password) throws Exception {
        router = new RouterStandIn(kind, password)
                .addDevice("AA:BB:CC:00:00:01", "127.0.0.1", "Living Room TV", "Acme TV Co", null)
                .addDevice("AA:BB:CC:00:00:02", "127.0.0.3", "Laptop", "Acme PC Co", null);
        return TapTestSupport.start(router);
    }

    /**
     * Returns the completed Answer; in the tests below its message names the detected router kind
     * and its result holds the RouterAuthResult.
     */
    private static Answer detect() throws Exception {
        Answer answer = new Answer();
        TapLiteLauncher.authenticate(answer);
        return answer.await();
    }

    /**
     * Fails the test unless the callback reports success; the list is read from the same Answer
     * after await.
     */
    private static List<? extends DeviceDetail> deviceList() throws Exception {
        Answer answer = new Answer();
        RouterManager.getInstance().getRouter().getDeviceList(true, answer);
        assertTrue(answer.await().success);
        return answer.devices;
    }

    /**
     * MACs are matched ignoring case, and null comes back when the MAC is not in the list.
     */
    private static String status(List<? extends DeviceDetail> devices, String mac) {
        for (DeviceDetail device : devices) {
            if (device.getDeviceId().equalsIgnoreCase(mac)) {
                return device.getStatus();
            }
        }
        return null;
    }

    /**
     * Runs TapDeviceStatusChangeService directly with the extras it reads; the toast count rising
     * is taken as the sign that the change finished.
     */
    private static void changeStatus(Application app, String operation, String mac) throws Exception {
        Intent intent = new Intent(app, TapDeviceStatusChangeService.class)
                .putExtra("operation", operation).putExtra("device_id", mac).putExtra("deviceName", "Laptop");
        // The count is taken before the service starts so that a toast from an earlier change is
        // not mistaken for this one.
        final int toasts = ShadowToast.shownToastCount();
        Robolectric.buildService(TapDeviceStatusChangeService.class, intent).create().startCommand(0, 1);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void detectsTheTpLinkRouterAndChecksTheAdminPassword() throws Exception {
        start(RouterStandIn.Kind.TP_LINK, "secret");
        assertEquals("TP-Link", detect().message);
        assertTrue(RouterManager.getInstance().getRouter() instanceof TPLinkRouter);

        Answer wrong = new Answer();
        // A wrong password must give ADMIN_AUTHENTICATION_FAILED; the right one then succeeds and
        // stores a token 16 characters long.
        RouterManager.getInstance().getRouter().authenticateAdmin(true, "admin", "guess", wrong);
        assertEquals(RouterAuthResult.ADMIN_AUTHENTICATION_FAILED, wrong.await().result);

        Answer right = new Answer();
        RouterManager.getInstance().getRouter().authenticateAdmin(true, "admin", "secret", right);
        assertEquals(RouterAuthResult.ROUTER_AUTHENTICATION_SUCCESSFUL, right.await().result);
        assertEquals(16, SettingsStore.get(PreferenceKeys.KEY_TOKEN).length());
    }

    @Test
    public void noAnswerAtTheGatewayFailsAndLeavesTheLanScan() throws Exception {
        // With no router the gateway never answers, so detection reports CONNECTION_TIME_OUT and
        // leaves a GenericRouter in RouterManager.
        TapTestSupport.start(null);
        Answer answer = detect();
        assertFalse(answer.success);
        assertEquals(RouterAuthResult.CONNECTION_TIME_OUT, answer.result);
        assertTrue(RouterManager.getInstance().getRouter() instanceof GenericRouter);
    }

    @Test
    public void listsTheTpLinkDevicesAndBlocksAndAllowsOne() throws Exception {
        Application app = start(RouterStandIn.Kind.TP_LINK, "admin");
        detect();
        List<? extends DeviceDetail> devices = deviceList();
        assertEquals(2, devices.size());
        assertEquals("Laptop", devices.get(1).getName());
        assertEquals("Allow", status(devices, "AA:BB:CC:00:00:02"));
        // The devices must be in the table before the change, because the test reads the changed
        // row back from it.
        DeviceStore.getInstance().insertDevices(TapTestSupport.BSSID, devices, null);

        changeStatus(app, "Block", "AA:BB:CC:00:00:02");
        assertEquals("Internet turned off for Laptop", ShadowToast.getTextOfLatestToast());
        // The changed laptop comes back first; its status becomes "Block" while its connection
        // status stays "connected".
        NetgearDeviceDetail stored = (NetgearDeviceDetail) TapTestSupport.storedDevices().get(0);
        assertEquals("AA:BB:CC:00:00:02", stored.getDeviceId());
        assertEquals("Block", stored.getStatus());
        assertEquals("connected", stored.getConnectionStatus());
        assertEquals("Block", status(deviceList(), "AA:BB:CC:00:00:02"));
        // Blocking also posts the notification with id 10002.
        waitFor(() -> shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(10002) != null);

        changeStatus(app, "Allow", "AA:BB:CC:00:00:02");
        assertEquals("Internet turned on for Laptop", ShadowToast.getTextOfLatestToast());
        assertEquals("Allow", status(deviceList(), "AA:BB:CC:00:00:02"));
    }

    @Test
    public void listsTheXfinityDevicesAndBlocksAndAllowsOne() throws Exception {
        Application app = start(RouterStandIn.Kind.XFINITY, "hunter2");
        assertEquals("Xfinity", detect().message);
        // The Xfinity list and block calls use the bound admin password, so it is bound after
        // detection; binding a wrong one later makes the block fail.
        SettingsStore.bind(PreferenceKeys.ADMIN_PASSWORD, "hunter2");
        assertEquals("Allow", status(deviceList(), "AA:BB:CC:00:00:01"));

        changeStatus(app, "Block", "AA:BB:CC:00:00:01");
        assertEquals("Block", status(deviceList(), "AA:BB:CC:00:00:01"));
        assertEquals("Allow", status(deviceList(), "AA:BB:CC:00:00:02"));

        changeStatus(app, "Allow", "AA:BB:CC:00:00:01");
        // The toast names the device from the deviceName extra, which changeStatus always sets to
        // Laptop, even for the TV's MAC.
        assertEquals("Internet turned on for Laptop", ShadowToast.getTextOfLatestToast());
        assertEquals("Allow", status(deviceList(), "AA:BB:CC:00:00:01"));

        SettingsStore.bind(PreferenceKeys.ADMIN_PASSWORD, "wrong");
        changeStatus(app, "Block", "AA:BB:CC:00:00:01");
        assertEquals("Could not turn internet off for Laptop: the router password is wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRouterOfNoKnownKindListsTheLanAndCannotBlock() throws Exception {
        // Lowers the jcifs NetBIOS retry timeout to 100 so the name lookups during the LAN scan do
        // not slow the test.
        jcifs.Config.setProperty("jcifs.netbios.retryTimeout", "100");
        Application app = start(RouterStandIn.Kind.OTHER, "admin");
        assertEquals("Generic", detect().message);
        List<? extends DeviceDetail> devices = deviceList();
        // The generic list holds one scanned host rather than the router's two entries, identified
        // by its own MAC.
        assertEquals(1, devices.size());
        assertEquals("02:00:00:00:00:09", devices.get(0).getDeviceId());
        assertEquals("127.0.0.1", devices.get(0).getNetworkId());
        assertNotNull(devices.get(0).getName());

        // A generic router cannot block, so the failure toast gives no reason.
        changeStatus(app, "Block", "02:00:00:00:00:09");
        assertEquals("Could not turn internet off for Laptop", ShadowToast.getTextOfLatestToast());
    }
}
