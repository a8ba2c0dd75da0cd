/*
 * Checks the always-on remote overlay through WidgetService's start, end and update actions and
 * through the settings switch. startAlwaysOn clears old overlay views, sets up the living room,
 * turns the preference on and sends the start action. It then returns the shadow window manager,
 * whose view list shows what the overlay added or removed.
 */
package tv.peel.widget;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.allefen.R;
import com.allefen.config.PrefKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.settings.ui.FeedbackTest;
import com.allefen.settings.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import tv.peel.widget.ui.OverlayRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlwaysOnOverlayTest extends WidgetTestBase {

    private void startService(String action) {
        // A new service is built for each action, and the intent is delivered through create and
        // startCommand, as on a real start request.
        Robolectric.buildService(WidgetService.class, new Intent(app, WidgetService.class).setAction(action)).create().startCommand(0, 1);
    }

    /** Turns the always-on remote on in the living room and starts it, as its start alarm does; returns the window host. */
    private ShadowWindowManagerImpl startAlwaysOn() {
        // Cleared first so views left by an earlier test are not counted in the window list.
        OverlayRenderer.clearViews();
        startLivingRoom();
        // Set before the start action is sent, so the service finds the remote enabled when it
        // handles it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("always_remote_widget_enabled", true).apply();
        startService("always_on_start");
        return (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
    }

    @Test
    public void alwaysOnWindowShowsTheRemoteUntilItsTimeEnds() {
        ShadowWindowManagerImpl window = startAlwaysOn();
        assertEquals(1, window.getViews().size());
        assertNotNull(window.getViews().get(0).findViewById(R.id.btn2_area));
        assertEquals(OverlayStateManager.OverlayMode.BUBBLE, OverlayStateManager.getMode());
        assertTrue(ConfigStore.get(PrefKeys.alwaysOnVisible));

        // The end action must undo both the window and the ConfigStore visible flag.
        startService("always_on_end");
        assertTrue(window.getViews().isEmpty());
        assertFalse(ConfigStore.get(PrefKeys.alwaysOnVisible));
        // Once the time window ended, a refresh leaves the overlay off.
        startService("com.allefen.widget.alwayson.UPDATE");
        assertTrue(window.getViews().isEmpty());
    }

    @Test
    public void turningAlwaysOnOffInSettingsTakesTheOverlayAway() {
        ShadowWindowManagerImpl window = startAlwaysOn();
        View overlay = window.getViews().get(0);

        // Clicking the "Always-on remote" switch in a real settings screen turns it off, and the
        // overlay view captured earlier must leave the window list.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        FeedbackTest.find(settings.getWindow().getDecorView(), "Always-on remote").performClick();
        assertFalse(window.getViews().contains(overlay));
    }
}
