package tv.peel.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.data.DataStore;
import com.allefen.data.Room;
import com.allefen.data.source.ThirdPartyDataSource;
import com.allefen.ir.model.IrCodeset;
import com.allefen.ir.model.UesData;
import com.allefen.live.LocalDatabaseDao;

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
    private int sentBefore;

    @Before
    public void setUpBase() {
        app = RuntimeEnvironment.getApplication();
        ConfigStore.set(AppKeys.CONTEXT, app);
        sentBefore = MainActivity.sent().size();
    }

    /** Saves a room and its activities (ids and names). */
    protected void insertRoom(String id, String name, String... activities) {
        SQLiteDatabase db = DataStore.getInstance().getWritableDatabase();
        Room room = new Room(name, id, 0);
        room.setActivityId(activities[0]);
        room.setFruitId("f1");
        LocalDatabaseDao.insertRoom(db, room);
        for (int i = 0; i < activities.length; i += 2) {
            ContentValues link = new ContentValues();
            link.put("room_id", id);
            link.put("activity_id", activities[i]);
            db.insert("room_activity", null, link);
            DataStore.getInstance().renameSequence(activities[i], activities[i + 1]);
        }
    }

    /** Saves the living room with the activities and starts the control layer in it. */
    protected void startRoom(String... activities) {
        insertRoom("r1", "Living room", activities);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_room", "r1").apply();
        LocalDatabaseDao.insertFruit(DataStore.getInstance().getWritableDatabase(), new ThirdPartyDataSource("f1", "Vendor", "2"));
        ControlManager.start(app);
    }

    /** The TV-and-sound-bar room. */
    protected void startLivingRoom() {
        startRoom("a1", "Watch TV", "a2", "Music");
        tv = device(1, "1", "Power", "Volume_Up", "Input", "1", "2", "Channel_Up");
        bar = device(5, "2", "PowerOn", "PowerOff", "Volume_Up", "Volume_Down", "Mute");
        activity(0).addDevice(tv, "HDMI1", new Integer[]{1});
        activity(0).addDevice(bar, null, new Integer[]{0});
        activity(1).addDevice(bar, null, new Integer[]{0, 1});
    }

    protected ActivityController activity(int index) {
        return ControlManager.instance.getCurrentRoom().getActivities().get(index);
    }

    /** An IR device of the type whose code for each command is sent as "38000,N,digit". */
    protected DeviceBase device(int type, String digit, String... commands) {
        Map<String, IrCodeset> codes = new HashMap<String, IrCodeset>();
        for (int i = 0; i < commands.length; i++)
            codes.put(commands[i], new IrCodeset("7", commands[i], 0, commands[i], 1,
                    new UesData(1, "Full_Repeat", "38000", 0, (i + 1) + " " + digit, "", "", "", "", "", ""), 0, false, null, 0));
        DeviceBase device = DeviceBase.createDevice(0, type, "Device " + digit, false, null, -1, null, null, null);
        device.loadCodesets(7, codes);
        return device;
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

    /** Adds a home-screen widget, as a launcher does, and waits until its remote is drawn. */
    protected int addHomeWidget() throws Exception {
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(HomescreenProvider.class, com.allefen.R.layout.widget_layout_home_setup);
        waitFor(() -> ((TextView) widgets.getViewFor(id).findViewById(com.allefen.R.id.widget_device_name)).getText().length() > 0);
        return id;
    }

    /** Presses the view and runs what the press starts. */
    protected static void press(View view) throws Exception {
        view.performClick();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
