package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.control.ControlManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LockscreenRemoteTest extends WidgetTestBase {

    @Test
    public void lockScreenShowsSetupThenTheRemote() throws Exception {
        ControlManager.start(app);
        RemoteViews setup = WidgetController.buildRemoteViews();
        assertEquals(R.layout.widget_layout_home_setup, setup.getLayoutId());

        startLivingRoom();
        View remote = WidgetController.buildRemoteViews().apply(app, null);
        press(remote.findViewById(R.id.btn2_area));
        assertEquals(Collections.singletonList(code(1, "1")), sent());

        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(LockscreenProvider.class, R.layout.widget_layout_home_setup);
        waitFor(() -> {
            TextView label = (TextView) widgets.getViewFor(id).findViewById(R.id.text_btn2);
            return label != null && label.getText().toString().equals("TV");
        });
    }
}
