/*
 * Checks the lock-screen remote that WidgetController builds and LockscreenProvider places. Before
 * setup it uses the setup layout; after setup its keys send codes and its labels name the room's
 * devices. Before setup the expanded screen sends the user to the main activity instead. Placed
 * widgets fill in asynchronously, so the tests wait until the expected label shows.
 */
package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.control.ControlManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;

import tv.peel.widget.ui.ExpandedViewActivity;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LockscreenRemoteTest extends WidgetTestBase {

    @Test
    public void lockScreenShowsSetupThenTheRemote() throws Exception {
        ControlManager.start(app);
        // Built right after the control manager starts, while no room has been set up.
        RemoteViews setup = WidgetController.buildRemoteViews();
        assertEquals(R.layout.widget_layout_home_setup, setup.getLayoutId());

        startLivingRoom();
        // apply inflates the RemoteViews into a real view tree so its keys can be pressed.
        View remote = WidgetController.buildRemoteViews().apply(app, null);
        press(remote.findViewById(R.id.btn2_area));
        // One press must yield exactly one sent code and nothing else.
        assertEquals(Collections.singletonList(code(1, "1")), sent());

        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Created with the setup layout; the wait below detects the provider's update replacing it
        // by the TV label.
        final int id = widgets.createWidget(LockscreenProvider.class, R.layout.widget_layout_home_setup);
        waitFor(() -> {
            TextView label = (TextView) widgets.getViewFor(id).findViewById(R.id.text_btn2);
            // The label may be missing while the setup layout is still shown, hence the null check
            // before reading it.
            return label != null && label.getText().toString().equals("TV");
        });
    }

    @Test
    public void lockScreenWidgetShowsTheAirConditionersKeys() throws Exception {
        startRoom("c1", "Cool");
        activity(0).addDevice(device(18, "3", "Power", "UP", "Down", "MODE"), null, new Integer[]{1});
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(LockscreenProvider.class, R.layout.widget_layout_home_setup);
        waitFor(() -> {
            TextView label = (TextView) widgets.getViewFor(id).findViewById(R.id.text_btn2);
            // MODE on the second key comes from the Cool activity's only device, which has a MODE
            // key.
            return label != null && label.getText().toString().equals("MODE");
        });
        press(widgets.getViewFor(id).findViewById(R.id.btn3_area));
        // Compared as a whole list, so this press must send exactly one code.
        assertEquals(Collections.singletonList(code(2, "3")), sent());
    }

    @Test
    public void fullRemoteBeforeSetupOpensTheAppToSetUp() throws Exception {
        ControlManager.start(app);
        ExpandedViewActivity screen = Robolectric.buildActivity(ExpandedViewActivity.class).setup().get();
        press(screen.findViewById(R.id.setup_button));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.allefen.main.BaseActivity", started.getComponent().getClassName());
    }
}
