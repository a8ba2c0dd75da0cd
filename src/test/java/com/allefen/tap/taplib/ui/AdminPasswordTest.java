package com.allefen.tap.taplib.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.standin.RouterStandIn;
import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.TapLiteLauncher;
import com.allefen.tap.taplib.TapTestSupport;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdminPasswordTest {

    private RouterStandIn router;
    private Application app;

    @Before
    public void startRouter() throws Exception {
        router = new RouterStandIn(RouterStandIn.Kind.TP_LINK, "secret")
                .addDevice("AA:BB:CC:00:00:01", "127.0.0.1", "Living Room TV", "Acme TV Co", null)
                .addDevice("AA:BB:CC:00:00:02", "127.0.0.3", "Laptop", "Acme PC Co", null);
        app = TapTestSupport.start(router);
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    @Test
    public void theAdminScreenRejectsAWrongPasswordThenListsTheDevices() throws Exception {
        TapLiteActivity activity = Robolectric.buildActivity(TapLiteActivity.class).setup().get();
        final EditText password = (EditText) activity.findViewById(R.id.edt_password);
        password.setText("guess");
        activity.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> password.getError() != null);
        // A rejected password leaves the screen in place and shows its message as the field's
        // error.
        assertEquals("Enter the correct password", password.getError().toString());

        password.setText("secret");
        activity.findViewById(R.id.btn_connect).performClick();
        final ListView list = (ListView) activity.findViewById(R.id.device_list);
        // On success the list fills from the router, the password is saved, and the password field
        // leaves the layout, so findViewById returns null.
        waitFor(() -> list.getCount() == 2);
        assertEquals("secret", SettingsStore.get(PreferenceKeys.ADMIN_PASSWORD));
        assertNull(activity.findViewById(R.id.edt_password));
        // Each row joins name, MAC address and "Allow" with two spaces; position 1 is the second
        // device added.
        assertEquals("Laptop  AA:BB:CC:00:00:02  Allow", list.getItemAtPosition(1));
    }

    @Test
    public void leavingWhileTheRouterIsSoughtEndsQuietly() throws Exception {
        // With this set, Robolectric throws on any activity start it cannot resolve, so a bad
        // launch after teardown fails the test.
        shadowOf(app).checkActivities(true);
        SettingsStore.bind(PreferenceKeys.ROUTER_BASE_URL, "http://127.0.0.1:1/");
        ActivityController<TapLiteActivity> screen = Robolectric.buildActivity(TapLiteActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.edt_password)).setText("secret");
        screen.get().findViewById(R.id.btn_connect).performClick();
        // The screen goes through pause, stop and destroy right after the click; the work must
        // still finish by itself and store the password.
        screen.pause().stop().destroy();
        waitFor(() -> "secret".equals(SettingsStore.get(PreferenceKeys.ADMIN_PASSWORD)));
    }

    @Test
    public void theRecoveryPageHandsBackTheRouterPassword() throws Exception {
        Intent intent = new Intent(app, PasswordResetWebActivity.class).putExtra("webUrl", router.baseUrl());
        final PasswordResetWebActivity page = Robolectric.buildActivity(PasswordResetWebActivity.class, intent).setup().get();
        // The value cell follows the "Router Admin Password" label; the page reads it, finishes
        // and hands it back as the "password" result extra.
        page.processHTML("<table><tr><td>Router Admin Password</td><td class=\"v\">s3cret</td></tr></table>");
        waitFor(page::isFinishing);
        assertEquals("s3cret", shadowOf(page).getResultIntent().getStringExtra("password"));
    }

    @Test
    public void anAdminLoginFromTheHostShowsTheActivationOverlay() throws Exception {
        TapTestSupport.Answer detected = new TapTestSupport.Answer();
        TapLiteLauncher.authenticate(detected);
        // Detection must answer before admin auth is requested.
        detected.await();
        SettingsStore.bind(PreferenceKeys.ADMIN_PASSWORD, "secret");
        TapLiteLauncher.requestAdminAuth();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertTrue(overlay.getBooleanExtra("adminAuthenticated", false));
        assertEquals("Now manage your home Wi-Fi from your phone", overlay.getStringExtra("message"));
        assertEquals(2, overlay.getStringArrayListExtra("deviceList").size());
        assertTrue(overlay.getStringArrayListExtra("deviceList").containsAll(Arrays.asList("Laptop", "Living Room TV")));

        TapLiteOverlayActivity activity = Robolectric.buildActivity(TapLiteOverlayActivity.class, overlay).setup().get();
        // Built from that same intent, the overlay shows the device count in its subtitle.
        assertEquals("Found 2 devices", ((TextView) activity.findViewById(R.id.sub_title_wifi_name)).getText().toString());
        // Connect closes the overlay, marks Tap Lite activated in the "tap_lite_preference" file
        // and enables the app drawer shortcut.
        activity.findViewById(R.id.btn_connect).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(app.getSharedPreferences("tap_lite_preference", Context.MODE_PRIVATE).getBoolean("tapLiteActivated", false));
        assertTrue(TapLiteLauncher.isAppDrawerShortcutEnabled());
    }
}
