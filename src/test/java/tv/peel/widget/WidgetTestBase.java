/*
 * Sets up each Robolectric test: the application goes into ConfigStore and the count of codes
 * already sent is noted, so sent() returns only this test's codes. A subclass starts a room, adds
 * devices to its activities, adds a home widget, presses its views and compares sent() with code()
 * values, whose format follows the frames that device() builds. startRoom must run before
 * activity(), which reads the room that ControlManager holds as current.
 */
package tv.peel.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.ControlManagerTest;
import com.allefen.control.DeviceBase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import peer.ir.MainActivity;

import static com.allefen.PhoneHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * A living room with two activities: "Watch TV" (a TV in control, a sound bar for audio) and
 * "Music" (the sound bar, which has no toggling Power code), sending IR through the vendor chip stand-in. Each code's frame is
 * "N" plus the device's digit, so a send tells which device and command it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProviderWidgetManagerShadow.class)
public abstract class WidgetTestBase {

    protected Application app;
    protected DeviceBase tv;
    protected DeviceBase bar;
    /**
     * How many codes MainActivity.sent() already held when this test began; that list is read
     * statically, so earlier tests' codes may still be in it.
     */
    private int sentBefore;

    @Before
    public void setUpBase() {
        app = RuntimeEnvironment.getApplication();
        ConfigStore.set(AppKeys.CONTEXT, app);
        sentBefore = MainActivity.sent().size();
    }

    /** Saves the living room with the activities and starts the control layer in it. */
    protected void startRoom(String... activities) {
        ControlManagerTest.saveRoom("r1", "Living room", activities);
        // Makes the room saved just above current before ControlManager.start reads it; apply()
        // updates the in-memory preferences at once, so the value is seen even before it reaches
        // disk.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_room", "r1").apply();
        ControlManager.start(app);
    }

    /** The TV-and-sound-bar room. */
    protected void startLivingRoom() {
        startRoom("a1", "Watch TV", "a2", "Music");
        tv = device(1, "1", "Power", "Volume_Up", "Input", "1", "2", "Channel_Up");
        bar = device(5, "2", "PowerOn", "PowerOff", "Volume_Up", "Volume_Down", "Mute");
        activity(0).addDevice(tv, "HDMI1", new Integer[]{1});
        activity(0).addDevice(bar, null, new Integer[]{0});
        // Music holds only the bar, given both 0 and 1.
        activity(1).addDevice(bar, null, new Integer[]{0, 1});
    }

    protected ActivityController activity(int index) {
        // The index follows the order of the activity names passed to startRoom, so 0 is the first
        // pair's activity.
        return ControlManager.instance.getCurrentRoom().getActivities().get(index);
    }

    /** An IR device of the type whose code for each command is sent as "38000,N,digit". */
    protected DeviceBase device(int type, String digit, String... commands) {
        Map<String, String> frames = new HashMap<String, String>();
        for (int i = 0; i < commands.length; i++)
            frames.put(commands[i], (i + 1) + " " + digit);
        return ControlManagerTest.irDevice(type, "Device " + digit, frames);
    }

    /** The codes sent since the test began. */
    protected List<String> sent() {
        List<String> all = MainActivity.sent();
        return all.subList(sentBefore, all.size());
    }

    /** The sent form of the device's (by its digit) code at the position in its command list. */
    protected static String code(int position, String digit) {
        return "1:38000," + position + "," + digit;
    }

    protected int addHomeWidget() throws Exception {
        return addHomeWidget(app);
    }

    /** Adds a home-screen widget, as a launcher does, and waits until its remote is drawn. */
    public static int addHomeWidget(Application app) throws Exception {
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(HomescreenProvider.class, com.allefen.R.layout.widget_layout_home_setup);
        // The device-name view stays empty until the provider has filled the remote, so waiting on
        // it keeps presses from reaching a remote that is not drawn yet.
        waitFor(() -> ((TextView) widgets.getViewFor(id).findViewById(com.allefen.R.id.widget_device_name)).getText().length() > 0);
        return id;
    }

    /** Presses the view and runs what the press starts. */
    protected static void press(View view) throws Exception {
        view.performClick();
        // One idle may not be enough: work that the click hands to other threads can post back to
        // the main looper later, so five rounds of idling with a 20 ms pause give it time to
        // arrive and run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
