package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.control.ControlManager;
import com.allefen.control.ControlManagerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;


import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RemoteSteppingTest extends WidgetTestBase {

    private ShadowAppWidgetManager widgets;
    private int id;

    /** Presses the arrow and waits until the widget names the remote. */
    private void step(int arrow, final String remote) throws Exception {
        press(widgets.getViewFor(id).findViewById(arrow));
        waitFor(() -> ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_device_name)).getText().toString().endsWith(remote));
    }

    @Test
    public void arrowsStepThroughTheRoomsRemotesAndWrap() throws Exception {
        startLivingRoom();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = addHomeWidget();
        step(R.id.widget_device_select_next, "Music");
        assertEquals("Music", WidgetState.getInstance().getCurrentActivity().getName2());
        step(R.id.widget_device_select_next, "Watch TV");
        step(R.id.widget_device_select_prev, "Music");
        assertEquals(WidgetState.ActiveType.COMMON, WidgetState.getInstance().getActiveType());
    }

    @Test
    public void arrowsCrossIntoTheNextRoomAndBack() throws Exception {
        ControlManagerTest.saveRoom("r2", "Bedroom", "b1", "Bedtime");
        startLivingRoom();
        ControlManager.instance.getRoom("r2").getActivities().get(0).addDevice(device(1, "6", "Power"), null, new Integer[]{1});
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        id = addHomeWidget();
        step(R.id.widget_device_select_next, "Music");
        step(R.id.widget_device_select_next, "Bedroom \nBedtime");
        step(R.id.widget_device_select_prev, "Living room \nMusic");
    }
}
