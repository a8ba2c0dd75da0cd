package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.control.ControlManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomescreenWidgetTest extends WidgetTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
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
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
