/*
 * Steps placed home and lock-screen widgets through a room's remotes with the arrow keys, then
 * checks what each widget draws and sends. drawn flattens a view tree into text, so a widget
 * updated in place can be compared with one freshly placed for the same remote. pressKeys presses
 * every live key and checks that its codes reach only the expected devices. Each test sets widgets
 * and id before step or pressPowerKeys use them.
 */
package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.control.ControlManager;
import com.allefen.control.ControlManagerTest;
import com.allefen.control.DeviceBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemoteSteppingTest extends WidgetTestBase {

    /**
     * Set by each test; id is the home widget that step presses and waits on.
     */
    private ShadowAppWidgetManager widgets;
    private int id;

    /** Presses the arrow and waits until the widget names the remote. */
    private void step(int arrow, final String remote) throws Exception {
        press(widgets.getViewFor(id).findViewById(arrow));
        // endsWith, because the shown name may be prefixed by the room name and a line break.
        waitFor(() -> ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_device_name)).getText().toString().endsWith(remote));
    }

    private static String name(View view) {
        // Views without an id get an empty name.
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
    }

    /** The widget as drawn, a line a view: its name and visibility, and if shown, whether enabled, its text and colour or image. */
    private static String drawn(View view) {
        // Each line starts with the resource name and the visibility number; hidden views stop
        // there, so their contents never affect a comparison.
        String line = name(view) + " " + view.getVisibility();
        if (view.getVisibility() != View.VISIBLE)
            return line;
        // For images, the resource the drawable was created from is compared, so a key showing a
        // different icon makes the texts differ.
        line += " " + view.isEnabled() + (view instanceof TextView ? " " + ((TextView) view).getText() + " " + ((TextView) view).getCurrentTextColor() : "")
                + (view instanceof ImageView ? " " + shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            line += "\n" + drawn(((ViewGroup) view).getChildAt(i));
        return line;
    }

    /** Presses each shown key but the arrows: it sends only to the devices (by digit), or opens a screen, or is the shade's close key. */
    private void pressKeys(View view, String digits) throws Exception {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Arrow keys are left out because pressing one would step the remote in the middle of the
        // walk.
        if (view.isEnabled() && view.hasOnClickListeners() && !name(view).startsWith("widget_device_select")) {
            int before = sent().size();
            press(view);
            // Only the codes this press added are inspected: the tail of sent() after the size it
            // had before the press.
            List<String> codes = sent().subList(before, sent().size());
            // getNextStartedActivity also takes the intent off the queue, so one key's started
            // screen is not credited to the next key.
            boolean opened = shadowOf(app).getNextStartedActivity() != null;
            // A key that sends nothing must open a screen or be the close key named here; a key
            // that sends must send only codes whose last character is in digits, e.g. "34" accepts
            // codes ending in 3 or 4.
            assertTrue(name(view) + " sent " + codes, codes.isEmpty() ? opened || name(view).equals("btn_peel_tv")
                    : codes.stream().allMatch(code -> digits.contains(code.substring(code.length() - 1))));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            pressKeys(((ViewGroup) view).getChildAt(i), digits);
    }

    /**
     * Placed widgets get each remote's views reapplied onto the shown ones. Stepped through a TV, a TV (with Input)
     * and cable box, an AC, air coolers and cameras without and with the keys they hide, and a TV and sound bar,
     * they draw each remote as widgets placed anew, and their keys reach its devices.
     */
    @Test
    public void placedWidgetsShowOnlyTheSteppedRemotesKeys() throws Exception {
        startRoom("a1", "Watch TV", "a2", "Cable", "a3", "Cool", "a4", "Breeze", "a5", "Gale", "a6", "Snap", "a7", "Shoot", "a8", "Movie");
        // The tv field is reused by the Movie activity below, so both activities share this one
        // device.
        tv = device(1, "1", "Power", "Volume_Up", "Volume_Down", "Mute", "Channel_Up", "Channel_Down");
        activity(0).addDevice(tv, null, new Integer[]{0, 1});
        activity(1).addDevice(device(1, "3", "Power", "Volume_Up", "Volume_Down", "Mute", "Input"), "HDMI1", new Integer[]{0});
        activity(1).addDevice(device(2, "4", "Power", "Channel_Up", "Channel_Down", "Pause", "Fast_Forward"), null, new Integer[]{1});
        activity(2).addDevice(device(18, "5", "Power", "UP", "Down", "MODE", "FAN_HIGH", "FAN_LOW"), null, new Integer[]{1});
        activity(3).addDevice(device(26, "6", "Power", "Timer", "FanSpeed", "Swing", "Cool"), null, new Integer[]{1});
        activity(4).addDevice(device(26, "7", "Power", "Timer", "FanSpeed", "Swing", "Cool", "FanSpeedUp", "FanSpeedDown"), null, new Integer[]{1});
        activity(5).addDevice(device(25, "8", "Shutter", "Zoom"), null, new Integer[]{1});
        activity(6).addDevice(device(25, "9", "Shutter", "Zoom_In", "Zoom_Out", "Video", "Play", "Pause", "Stop"), null, new Integer[]{1});
        activity(7).addDevice(tv, null, new Integer[]{1});
        activity(7).addDevice(device(5, "2", "PowerOn", "PowerOff", "Volume_Up", "Volume_Down", "Mute"), null, new Integer[]{0});
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // With this on, starting an activity that does not resolve fails, so a key opening an
        // unknown screen breaks the test.
        shadowOf(app).checkActivities(true);
        // The lock widget is placed once and, like the home widget id, follows every step.
        int lock = widgets.createWidget(LockscreenProvider.class, R.layout.widget_layout_home_setup);
        id = addHomeWidget();
        // Pairs of a remote name and the device digits its keys may reach: Cable holds devices 3
        // and 4, hence "34", and Movie the TV and sound bar, hence "12".
        String[] remotes = {"Watch TV", "1", "Cable", "34", "Cool", "5", "Breeze", "6", "Gale", "7", "Snap", "8", "Shoot", "9", "Movie", "12"};
        for (int i = 0; i < remotes.length; i += 2) {
            // The first remote is already shown, so stepping starts with the second pair.
            if (i > 0)
                step(R.id.widget_device_select_next, remotes[i]);
            // Widgets placed now draw the current remote from scratch, and the stepped widgets
            // must match them line for line.
            int lockNow = widgets.createWidget(LockscreenProvider.class, R.layout.widget_layout_home_setup);
            int homeNow = addHomeWidget();
            assertEquals(drawn(widgets.getViewFor(lockNow)), drawn(widgets.getViewFor(lock)));
            assertEquals(drawn(widgets.getViewFor(homeNow)), drawn(widgets.getViewFor(id)));
            pressKeys(widgets.getViewFor(lock), remotes[i + 1]);
            pressKeys(widgets.getViewFor(id), remotes[i + 1]);
        }
    }

    /** Presses the home widget's shown power keys: each key's label and the digit of the device its press reached. */
    private String pressPowerKeys() throws Exception {
        String reached = "";
        // Only the three device slots are pressed, and hidden ones are skipped.
        for (int area : new int[]{R.id.btn1_area, R.id.btn2_area, R.id.btn3_area}) {
            ViewGroup key = widgets.getViewFor(id).findViewById(area);
            if (key.getVisibility() == View.VISIBLE) {
                press(key);
                // The newest sent code belongs to this press; its last character, the device
                // digit, is appended to the label read from the area's child at index 1, e.g. "TV1
                // ".
                String code = sent().get(sent().size() - 1);
                reached += ((TextView) key.getChildAt(1)).getText() + code.substring(code.length() - 1) + " ";
            }
        }
        return reached;
    }

    /**
     * Stepped from a sound bar to a streamer and sound bar, the placed home widget shows REW/PLAY/FF for the
     * streamer; stepped on from an AC with MODE to one without, MODE goes; and past a streaming box each power
     * key reaches the device it names.
     */
    @Test
    public void homeWidgetKeysFollowTheSteppedRemote() throws Exception {
        startRoom("a1", "Music", "a2", "Stream", "a3", "Den", "a4", "Cool", "a5", "Heat");
        DeviceBase box = device(6, "6", "Power", "Rewind", "Pause", "Fast_Forward", "Play"); // PLAY's first press pauses
        bar = device(13, "2", "Power", "Volume_Up", "Volume_Down", "Mute");
        activity(0).addDevice(bar, null, new Integer[]{0, 1});
        activity(1).addDevice(box, null, new Integer[]{1});
        activity(1).addDevice(bar, null, new Integer[]{0});
        activity(2).addDevice(device(1, "1", "Power"), null, new Integer[]{1});
        activity(2).addDevice(box, null, new Integer[]{});
        activity(2).addDevice(bar, null, new Integer[]{});
        activity(3).addDevice(device(18, "5", "Power", "MODE"), null, new Integer[]{1});
        activity(4).addDevice(device(18, "7", "Power"), null, new Integer[]{1});
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = addHomeWidget();
        step(R.id.widget_device_select_next, "Stream");
        // Ids in REW, PLAY, FF order; the loop expects code(i + 2, "6"), so REW gives code(2, "6")
        // and FF code(4, "6").
        int[] playback = {R.id.btn13, R.id.btn15, R.id.btn14};
        for (int i = 0; i < playback.length; i++) {
            View key = widgets.getViewFor(id).findViewById(playback[i]);
            assertEquals(View.VISIBLE, key.getVisibility());
            press(key);
            assertEquals(code(i + 2, "6"), sent().get(sent().size() - 1));
        }
        // On Stream only the sound bar's power key shows, and it reaches digit 2.
        assertEquals("Soundbar2 ", pressPowerKeys());
        step(R.id.widget_device_select_next, "Den");
        // Den's power keys name and reach the TV and the sound bar; the box added between them
        // gets no key.
        assertEquals("TV1 Soundbar2 ", pressPowerKeys());
        step(R.id.widget_device_select_next, "Cool");
        // The key is shown for Cool, whose device has MODE, and is GONE after stepping to Heat,
        // whose device lacks it.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.btn17).getVisibility());
        step(R.id.widget_device_select_next, "Heat");
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.btn17).getVisibility());
    }

    @Test
    public void arrowsStepThroughTheRoomsRemotesAndWrap() throws Exception {
        startLivingRoom();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = addHomeWidget();
        step(R.id.widget_device_select_next, "Music");
        // Stepping changes WidgetState's current activity, not just the shown label.
        assertEquals("Music", WidgetState.getInstance().getCurrentActivity().getName());
        // Next past the room's last remote wraps back to Watch TV, and prev steps back across the
        // wrap.
        step(R.id.widget_device_select_next, "Watch TV");
        step(R.id.widget_device_select_prev, "Music");
        // Stepping within one room keeps the active type COMMON.
        assertEquals(WidgetState.ActiveType.COMMON, WidgetState.getInstance().getActiveType());
    }

    @Test
    public void arrowsCrossIntoTheNextRoomAndBack() throws Exception {
        // A second room is saved before the living room starts, so stepping can run past the
        // living room's last activity.
        ControlManagerTest.saveRoom("r2", "Bedroom", "b1", "Bedtime");
        startLivingRoom();
        // The bedroom's only activity gets a device so it has a remote to show.
        ControlManager.instance.getRoom("r2").getActivities().get(0).addDevice(device(1, "6", "Power"), null, new Integer[]{1});
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = addHomeWidget();
        step(R.id.widget_device_select_next, "Music");
        // Across rooms the name carries the room before the activity, and prev crosses back into
        // the living room.
        step(R.id.widget_device_select_next, "Bedroom \nBedtime");
        step(R.id.widget_device_select_prev, "Living room \nMusic");
    }
}
