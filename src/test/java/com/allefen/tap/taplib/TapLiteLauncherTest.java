/*
 * Checks the tap library's launcher from the host's side. Starting the app initializes the library
 * with its Application, and both the app's button and launchTapLite start the drawer shortcut
 * activity with splash and tip extras. Shortcuts and the drawer entry are added and removed, and
 * package broadcasts for tap.wifi disable Tap Lite and its background scan and then enable them
 * again. Most tests begin with TapTestSupport.start, which resets the library's static state and
 * sets up a Wi-Fi network, so the tests do not depend on their order. Robolectric records started
 * activities instead of running them, so the tests read them back, polling where the start is
 * posted.
 */
package com.allefen.tap.taplib;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.allefen.CloudHost;
import com.allefen.main.BaseActivity;
import com.allefen.standin.RouterStandIn;
import com.allefen.tap.taplib.receiver.TapPackageChangeReceiver;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.ui.KidsModeActivity;
import com.allefen.tap.taplib.ui.TapAppDrawerShortcutActivity;
import com.allefen.tap.taplib.ui.TapHomeShortcutActivity;
import com.allefen.tap.taplib.ui.TapLiteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TapLiteLauncherTest {

    private static Intent awaitStarted(final Application app) throws Exception {
        // A one-element array lets the lambda keep the intent it found, since a captured local
        // must be effectively final.
        final Intent[] started = {null};
        // getNextStartedActivity removes the intent it returns, so the first non-null one has to
        // be kept by the assignment inside the condition; each call takes one intent.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Depth-first, in child order: returns the first Button whose text equals the given text
     * exactly, or null, so a missing button fails in the caller's performClick.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // The loop condition repeats the ViewGroup check, so a leaf view runs zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean scanScheduled(Context context) {
        // The job is looked up by the hashCode of "background_device_scan" and is found only if it
        // was scheduled under that same id.
        return ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob("background_device_scan".hashCode()) != null;
    }

    @Rule
    public final CloudHost host = new CloudHost();

    @Test
    public void theAppStartInitsTheLibraryAndItsButtonOpensTapLite() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // Building BaseActivity alone stores its Application under the library's CONTEXT key.
        assertSame(activity.getApplication(), SettingsStore.get(PreferenceKeys.CONTEXT));
        shadowOf(activity.getApplication()).checkActivities(true);
        find(activity.getWindow().getDecorView(), "Tap Lite").performClick();
        Intent started = awaitStarted(activity.getApplication());
        assertEquals(TapAppDrawerShortcutActivity.class.getName(), started.getComponent().getClassName());
        // Opened from the app's button, Tap Lite starts with its splash.
        assertTrue(started.getBooleanExtra("showSplash", false));
    }

    @Test
    public void launchOpensTapLiteWithTheTipOnlyWhileTapWifiIsAbsent() throws Exception {
        Application app = TapTestSupport.start(null);
        // With these options and tap.wifi not installed, the intent asks for the tip and no
        // splash.
        TapLiteLauncher.launchTapLite(app, new LaunchOptions(true, false));
        Intent started = awaitStarted(app);
        assertTrue(started.getBooleanExtra("showTip", false));
        assertFalse(started.getBooleanExtra("showSplash", true));
        TapAppDrawerShortcutActivity drawer = Robolectric.buildActivity(TapAppDrawerShortcutActivity.class, started).setup().get();
        // The drawer activity passes on to TapLiteActivity, keeping showTip.
        Intent screen = shadowOf(drawer).getNextStartedActivity();
        assertEquals(TapLiteActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("showTip", false));

        PackageInfo tapWifi = new PackageInfo();
        tapWifi.packageName = "tap.wifi";
        tapWifi.applicationInfo = new ApplicationInfo();
        tapWifi.applicationInfo.packageName = "tap.wifi";
        // Once a package named tap.wifi is installed, the same launch no longer asks for the tip.
        shadowOf(app.getPackageManager()).installPackage(tapWifi);
        TapLiteLauncher.launchTapLite(app, new LaunchOptions(true, false));
        assertFalse(awaitStarted(app).getBooleanExtra("showTip", true));
    }

    @Test
    public void shortcutsAreAddedAndRemovedAndOpenKidsMode() throws Exception {
        Application app = TapTestSupport.start(null);
        // Both launcher permissions are granted before the shortcut calls.
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT",
                "com.android.launcher.permission.UNINSTALL_SHORTCUT");
        TapLiteLauncher.addHomeShortcut();
        assertTrue(TapLiteLauncher.hasHomeShortcut());
        TapLiteLauncher.removeHomeShortcut();
        assertFalse(TapLiteLauncher.hasHomeShortcut());
        // The broadcasts come in call order: index 0 installs the named shortcut and index 1
        // uninstalls it.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("Tap Lite", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(1).getAction());

        // The drawer entry starts disabled in a fresh library and stays on once enabled.
        assertFalse(TapLiteLauncher.isAppDrawerShortcutEnabled());
        TapLiteLauncher.enableAppDrawerShortcut();
        assertTrue(TapLiteLauncher.isAppDrawerShortcutEnabled());

        TapHomeShortcutActivity shortcut = Robolectric.buildActivity(TapHomeShortcutActivity.class).setup().get();
        // The shortcut activity starts nothing at once; after 2 seconds of main-looper time it has
        // started KidsModeActivity and is finishing.
        assertNull(shadowOf(shortcut).getNextStartedActivity());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(KidsModeActivity.class.getName(), shadowOf(shortcut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shortcut.isFinishing());
    }

    @Test
    public void installingTapWifiDisablesTapLiteAndRemovingItEnablesItAgain() throws Exception {
        Application app = TapTestSupport.start(null);
        // enable() turns the drawer entry on and schedules the background scan.
        TapLiteLauncher.enable();
        assertTrue(TapLiteLauncher.isAppDrawerShortcutEnabled());
        assertTrue(scanScheduled(app));

        TapPackageChangeReceiver receiver = new TapPackageChangeReceiver();
        // The receiver is called directly with a package: URI. Adding tap.wifi disables the entry,
        // cancels the scan and stores TAP_LITE_DISABLED as true.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:tap.wifi")));
        assertFalse(TapLiteLauncher.isAppDrawerShortcutEnabled());
        assertFalse(scanScheduled(app));
        assertTrue(SettingsStore.get(PreferenceKeys.TAP_LITE_DISABLED));

        // Removing tap.wifi reverses all three.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:tap.wifi")));
        assertTrue(TapLiteLauncher.isAppDrawerShortcutEnabled());
        assertTrue(scanScheduled(app));
        assertFalse(SettingsStore.get(PreferenceKeys.TAP_LITE_DISABLED));
    }

    @Test
    public void aRouterWithManyDevicesShowsTheOverlayWithTheUnknownOnesLast() throws Exception {
        RouterStandIn router = new RouterStandIn(RouterStandIn.Kind.TP_LINK, "secret");
        // i runs from 10 to 41, giving 32 devices. The 8 with i divisible by 4 (12, 16 and so on
        // up to 40) are named Unknown, and the other 24 are named Laptop i.
        for (int i = 10; i < 42; i++) {
            router.addDevice("AA:BB:CC:00:00:" + i, "127.0.0.1", i % 4 == 0 ? "Unknown" : "Laptop " + i, "Acme PC Co", null);
        }
        Application app = TapTestSupport.start(router);
        try {
            TapTestSupport.Answer detected = new TapTestSupport.Answer();
            // Detection has to finish before authentication is requested; await polls until a
            // callback sets success.
            TapLiteLauncher.authenticate(detected);
            detected.await();
            // The admin password is bound before requestAdminAuth; the activity it starts carries
            // the names in deviceList.
            SettingsStore.bind(PreferenceKeys.ADMIN_PASSWORD, "secret");
            TapLiteLauncher.requestAdminAuth();
            List<String> names = awaitStarted(app).getStringArrayListExtra("deviceList");
            assertEquals(32, names.size());
            // The 24 named devices take indexes 0 to 23, with Laptop 41 last; the Unknown ones
            // follow from index 24.
            assertEquals("Laptop 41", names.get(23));
            assertEquals("Unknown", names.get(24));
        } finally {
            router.stop();
        }
    }

    @Test
    public void theUserIdIsKeptOnlyWhenGiven() throws Exception {
        Application app = TapTestSupport.start(null);
        // An empty id is ignored, so the later "user-7" is the value found under peelUserId in
        // tap_lite_preference.
        TapLiteLauncher.setPeelUserId("");
        TapLiteLauncher.setPeelUserId("user-7");
        assertEquals("user-7", app.getSharedPreferences("tap_lite_preference", Context.MODE_PRIVATE).getString("peelUserId", null));
    }
}
