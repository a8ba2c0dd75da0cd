/*
 * Checks the home-screen and lock-screen widget views held by the shadow AppWidgetManager. Before
 * setup they offer a setup key that opens the app. After setup they name the room and activity,
 * and stepping through every remote shows only keys that work. assertOnlyLiveKeys walks each view
 * tree and carries down whether an enclosing area already handles clicks or shows disabled.
 */
package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.control.ControlManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomescreenWidgetTest extends WidgetTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Fails on a shown key (a view named btn..., or an arrow) that neither it nor its area sends or shows disabled. */
    private static void assertOnlyLiveKeys(View view, boolean bound) {
        // A hidden view is skipped together with all its children, since nothing inside it can be
        // pressed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Once an ancestor handles clicks or is disabled, every view below counts as bound, so a
        // label inside a key area passes.
        bound |= view.hasOnClickListeners() || !view.isEnabled();
        // Views with no id get an empty name, which matches neither prefix and so always passes.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // The failure message is the offending view's resource name.
        assertTrue(name, bound || !name.startsWith("btn") && !name.startsWith("widget_device_select"));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            assertOnlyLiveKeys(((ViewGroup) view).getChildAt(i), bound);
    }

    @Test
    public void everyKindOfRemoteShowsOnlyKeysThatSend() throws Exception {
        ControlManager.start(app);
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int lock = widgets.createWidget(LockscreenProvider.class, R.layout.widget_layout_home_setup);
        // The lock widget starts with the setup layout and fills in later, so the test waits until
        // its setup key has a click handler.
        waitFor(() -> widgets.getViewFor(lock).findViewById(R.id.setup_button).hasOnClickListeners());
        assertOnlyLiveKeys(widgets.getViewFor(lock), false);

        startRoom("a1", "Watch TV", "a2", "Cool", "a3", "Snap", "a4", "Breeze");
        activity(0).addDevice(device(1, "1", "Power", "Volume_Up", "Input"), null, new Integer[]{0, 1});
        activity(1).addDevice(device(18, "2", "Power", "UP", "Down", "MODE"), null, new Integer[]{1});
        activity(2).addDevice(device(25, "3", "Shutter", "Zoom_In", "Zoom_Out", "Stop"), null, new Integer[]{1});
        activity(3).addDevice(device(26, "4", "Power", "Timer", "Swing", "Cool"), null, new Integer[]{1});
        final int home = addHomeWidget();
        // Starting from Watch TV, each next press moves one remote on, so the loop visits the
        // other three and ends back at Watch TV; the lock widget is checked too at every step.
        for (final String remote : new String[]{"Cool", "Snap", "Breeze", "Watch TV"}) {
            press(widgets.getViewFor(home).findViewById(R.id.widget_device_select_next));
            // endsWith is used because the shown name may carry a room prefix and a line break
            // before the activity, as in "Living room \nWatch TV".
            waitFor(() -> text(widgets.getViewFor(home), R.id.widget_device_name).endsWith(remote));
            assertOnlyLiveKeys(widgets.getViewFor(home), false);
            assertOnlyLiveKeys(widgets.getViewFor(lock), false);
        }
    }

    @Test
    public void addedWidgetShowsTheCurrentRoomsRemote() throws Exception {
        startLivingRoom();
        int id = addHomeWidget();
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("Living room \nWatch TV", text(widget, R.id.widget_device_name));
        // The TV and the sound bar fill the outer device slots; the middle one stays empty.
        assertEquals("TV", text(widget, R.id.btn1));
        assertEquals("Audio", text(widget, R.id.btn3));
        // INVISIBLE rather than GONE, so the empty middle slot still takes its space.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.btn2_area).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.btn20).getVisibility());
    }

    @Test
    public void widgetBeforeSetupOffersSetup() throws Exception {
        ControlManager.start(app);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = addHomeWidget();
        View widget = widgets.getViewFor(id);
        assertEquals("Remote", text(widget, R.id.widget_device_name));
        press(widget.findViewById(R.id.setup_button));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.allefen.main.BaseActivity", started.getComponent().getClassName());
        // The widget starts the activity from outside any activity task, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
