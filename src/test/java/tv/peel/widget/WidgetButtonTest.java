/*
 * Drives the home-widget remote set up by WidgetTestBase and checks which device and command each
 * press sends, in send order, by matching the codes recorded since the test began against
 * code(position, digit).
 */
package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.allefen.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WidgetButtonTest extends WidgetTestBase {

    @Test
    public void widgetButtonsSendToTheirDevices() throws Exception {
        startLivingRoom();
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(addHomeWidget());
        // Power by the slot's device index: the sound bar (on, then off: it has no Power code), then the TV.
        press(widget.findViewById(R.id.btn3_area));
        press(widget.findViewById(R.id.btn3_area));
        press(widget.findViewById(R.id.btn1_area));
        // Input has no input device in the activity, so it goes to the control device (the TV).
        press(widget.findViewById(R.id.btn20));
        // Volume goes to the activity's audio device.
        press(widget.findViewById(R.id.btn4));
        // A channel number goes to the control device digit by digit.
        app.sendBroadcast(new Intent("com.allefen.widget.BUTTON_PRESSED").setClass(app, NotiRemoteBroadcastReceiver.class)
                .putExtra("actionID", 8).putExtra("command", "12"));
        // press also idles the main looper, so the broadcast sent just above is handled before the
        // check.
        press(widget);
        // Expected in order: the bar's PowerOn and PowerOff (its commands 1 and 2), the TV's Power
        // (1), the TV's Input (3), the bar's Volume_Up (3), then the TV's "1" and "2" digit
        // commands (4 and 5).
        assertEquals(Arrays.asList(code(1, "2"), code(2, "2"), code(1, "1"), code(3, "1"), code(3, "2"), code(4, "1"), code(5, "1")), sent());
    }

    @Test
    public void inputGoesToTheTvBesideTheCableBox() throws Exception {
        startRoom("c1", "Cable");
        activity(0).addDevice(device(1, "1", "Power", "Volume_Up", "Input"), null, new Integer[]{0});
        activity(0).addDevice(device(2, "2", "Power", "Channel_Up"), null, new Integer[]{1});
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(addHomeWidget());
        press(widget.findViewById(R.id.btn20));
        // The TV, digit 1, has Input as its third command; the cable box, digit 2, has no Input
        // code, so no code with digit 2 may appear.
        assertEquals(Collections.singletonList(code(3, "1")), sent());
    }
}
