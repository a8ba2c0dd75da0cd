/*
 * Builds the home screen widget's RemoteViews from the shared WidgetState and sends them to
 * AppWidgetManager on a background task. render picks a layout from the active type. It then fills
 * that layout either from the current activity's devices (source slots, HDMI inputs, camera or air
 * cooler controls) or from the custom remote item groups, and hands each clickable view to the
 * WidgetButtonUpdater with an action code and a label or index. renderSetup builds the setup
 * layout in the same way, or once setup is done only asks the updater to redraw. The updater lives
 * in a static field that both entry points set before any helper reads it, so helpers must only be
 * called from inside them.
 */
package tv.peel.widget.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.Html;
import android.widget.RemoteViews;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.data.ItemGroup;
import com.allefen.ir.model.IrCodeset;
import com.allefen.util.AppUtils;
import com.allefen.util.StringUtils;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.peel.widget.HomescreenProvider;
import tv.peel.widget.WidgetButtons;
import tv.peel.widget.WidgetState;
import tv.peel.widget.button.WidgetButtonUpdater;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static com.allefen.ui.ResourceIds.ColorIds.*;
import static com.allefen.ui.ResourceIds.DrawableIds.*;
import static com.allefen.ui.ResourceIds.LayoutIds.*;
import static com.allefen.ui.ResourceIds.ResIds.*;
import static com.allefen.ui.ResourceIds.StringIds.*;

public class HomescreenRenderer {

    /**
     * Set at the start of render and renderSetup. setButtonAction, setButtonText, setupButtons and
     * setLogoAndSelectors read this field, not a parameter.
     */
    private static WidgetButtonUpdater listener;
    private static final String logTag = HomescreenRenderer.class.getName();

    /**
     * Returns true when the device has no codeset map, an empty map, or a map without a "Power"
     * key, and false only when "Power" is present. setButtonAction turns true into action 40 and
     * false into 32.
     */
    private static boolean hasPowerCode(DeviceBase device){
        Map<String, IrCodeset> codesetMap = device.getData().getCodesets();
        return(codesetMap == null ||
                codesetMap.size() <= 0 ||
                !codesetMap.containsKey("Power"));
    }

    /**
     * Builds and sends one widget's views in a fixed order: choose the layout, fill the header,
     * fill the body for the active type, bind the logo and selectors, then send. The two early
     * returns below leave before the send, so this call then sends no update at all.
     */
    public static void render(final int widgetId, final WidgetButtonUpdater listener) {
        HomescreenRenderer.listener = listener;

        WidgetState state = WidgetState.getInstance();

        // The layout id also selects the branch: later checks compare home_resource against each
        // placeholder constant to decide which buttons to fill.
        int home_resource = getHomescreenLayout();
        final Context context = ConfigStore.getValue(AppKeys.CONTEXT);
        List<ItemGroup> itemGroups = AppUtils.getCustomRemotes();
        boolean isCustomRemote = (home_resource == homescreen_placeholder_custom);
        // the activity may not yet be set to a custom remote the first time this is run
        if (isCustomRemote && AppUtils.isEmpty(itemGroups)) {
            // since there are no item groups fall back to the tv home screen
            home_resource = homescreen_placeholder1;
            // Clearing the flag keeps the fallback consistent: the header, the body and the
            // selector label below all take the TV path instead of the custom one.
            isCustomRemote = false;
        }
        // This one RemoteViews collects every change below and is sent once at the end. It is
        // final so the background task can capture it.
        final RemoteViews views = new RemoteViews(context.getPackageName(), home_resource);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ActivityController activity = state.getCurrentActivity();

        // In Java source the regex "\\\\n" matches a literal backslash followed by n, so each such
        // pair is removed from the custom remote string. The activity label comes from AppUtils
        // instead. Both sit under the bold controller name.
        views.setTextViewText(widget_device_name, isCustomRemote ?
            Html.fromHtml("<b>" + ControlManager.getCurrentName() + "</b> <br /> " + context.getString(custom_remote_control).replaceAll("\\\\n", ""))
                : Html.fromHtml("<b>" + ControlManager.getCurrentName() + "</b> <br /> " + AppUtils.getActivityLabel(state.getCurrentActivity(), true)));
        // INVISIBLE rather than GONE keeps the arrows' space in the header when there is a single
        // page.
        views.setViewVisibility(widget_device_select_prev, AppUtils.isSinglePage() ? INVISIBLE : VISIBLE);
        views.setViewVisibility(widget_device_select_next, AppUtils.isSinglePage() ? INVISIBLE : VISIBLE);

        if(!isCustomRemote) {
            // src_btn and src_idx are appended together, one entry per source device, so
            // src_btn.get(k) and src_idx.get(k) always describe the same device.
            List<DeviceBase> src_btn = new ArrayList<DeviceBase>();
            // Each source button's position in devices, where its power press looks the device up
            List<Integer> src_idx = new ArrayList<Integer>();

            // Set when any type 2 or type 20 device is found. On placeholder1 it swaps
            // command_holder1 for command_holder2 and shows btn8.
            boolean cec = false;

            if (activity == null) {
                return;
            }

            // Read once here and passed to setupButtons, where it only changes the placeholder2
            // playback buttons.
            boolean hidePlayback = state.isPlaybackHidden(activity);

            DeviceBase[] devices = state.getCurrentActivity().getDevices();

            if (devices == null)
                return;

            // HDMI switch layout: the source slots are not filled. Instead the first type 24
            // device drives up to 11 input buttons.
            if (home_resource == homescreen_placeholder4) {
                DeviceBase stc = null;

                for (DeviceBase d : devices) {
                    if (d.getData().getType() == 24) {
                        stc = d;
                        break;
                    }
                }

                // All 11 slots are hidden first, so every slot stays hidden when no type 24 device
                // is found.
                for (int i = 0; i < 11; i++) {
                    views.setViewVisibility(WidgetButtons.buttonIdMap.get(i), INVISIBLE);
                }

                if (stc != null) {
                    for (int i = 0; i < 11; i++) {
                        // Slot i carries input i+1: slot 0 shows and sends "HDMI1", slot 10 sends
                        // "HDMI11". A missing codeset leaves that slot hidden rather than moving
                        // later inputs down.
                        String hdmi_input = "HDMI" + (i + 1);
                        if (stc.hasCodeset(hdmi_input)) {
                            views.setViewVisibility(WidgetButtons.buttonIdMap.get(i), VISIBLE);
                            views.setTextViewText(WidgetButtons.buttonIdMap.get(i), hdmi_input);
                            listener.bindButton(views, WidgetButtons.buttonIdMap.get(i), 8, hdmi_input, 100);
                        } else {
                            views.setViewVisibility(WidgetButtons.buttonIdMap.get(i), INVISIBLE);
                        }
                    }
                }
            } else {
                boolean hasInput = false;
                boolean isApple = false;

                // Walks every device once. Type 23 is skipped, type 6 only sets isApple and never
                // becomes a source, and every other type becomes a source, with types 18, 2, 20, 1
                // and 10 also setting extra state. Example: devices {type 1 with "Input", type 23,
                // type 2} give src_idx {0, 2}, and both hasInput and cec become true.
                for (int i = 0; i < devices.length; i++) {
                    DeviceBase device = devices[i];
                    int type = device.getData().getType();
                    if (type == 6) {
                        String brand = device.getData().getBrand();
                        if (brand != null && brand.equals("Apple")) {
                            isApple = true;
                        }
                    } else if (type != 23) {
                        if (type == 18) {
                            // Set both ways: the widget host reapplies these views onto the previous AC's
                            views.setViewVisibility(btn17, state.hasModeButton() ? VISIBLE : GONE);
                            if (state.hasModeButton()) {
                                views.setTextViewText(btn17, state.getButton17Label());
                            }
                        } else if (type == 2 || type == 20) {
                            cec = true;
                        } else if ((type == 1 || type == 10) && device.hasCodeset("Input")) {
                            hasInput = true;
                        }
                        src_btn.add(device);
                        src_idx.add(i);
                    }
                }

                // Only the first three sources get a slot; from a fourth source on, the rest are
                // not shown.
                int sourceCount = src_btn.size();

                // The input button stays only when a type 1 or 10 device has an "Input" codeset.
                // Layout placeholder3 (air conditioner) has no input button.
                if (home_resource != homescreen_placeholder3) {
                    views.setViewVisibility(btn20, hasInput ? VISIBLE : INVISIBLE);
                }

                // On placeholder1 the cec flag picks which command holder and divider are visible.
                // Every other layout hides btn8 here, though setupButtons still binds it.
                if (cec && home_resource == homescreen_placeholder1) {
                    views.setViewVisibility(command_holder1, GONE);
                    views.setViewVisibility(command_holder1_divider, GONE);
                    views.setViewVisibility(command_holder2, VISIBLE);
                    views.setViewVisibility(command_holder2_divider, VISIBLE);
                    views.setViewVisibility(btn8, VISIBLE);
                } else if (!cec && home_resource == homescreen_placeholder1) {
                    views.setViewVisibility(command_holder1, VISIBLE);
                    views.setViewVisibility(command_holder1_divider, VISIBLE);
                    views.setViewVisibility(command_holder2, GONE);
                    views.setViewVisibility(command_holder2_divider, GONE);
                    views.setViewVisibility(btn8, INVISIBLE);
                } else {
                    views.setViewVisibility(btn8, INVISIBLE);
                }

                // Slot placement by count: none hides all three areas with GONE, one uses the
                // middle area, two use the outer areas with the middle one INVISIBLE, and three or
                // more fill all three in list order.
                if (sourceCount == 0) {
                    views.setViewVisibility(btn1_area, GONE);
                    views.setViewVisibility(btn2_area, GONE);
                    views.setViewVisibility(btn3_area, GONE);
                } else if (sourceCount == 1) {
                    views.setViewVisibility(btn1_area, INVISIBLE);
                    views.setViewVisibility(btn2_area, VISIBLE);
                    views.setViewVisibility(btn3_area, INVISIBLE);
                    views.setTextViewText(btn2, AppUtils.getDeviceTypeLabel(context, src_btn.get(0).getData().getType()));
                    setButtonAction(btn2_area, views, hasPowerCode(src_btn.get(0)), src_idx.get(0));
                } else if (sourceCount == 2) {
                    views.setViewVisibility(btn1_area, VISIBLE);
                    views.setViewVisibility(btn2_area, INVISIBLE);
                    views.setViewVisibility(btn3_area, VISIBLE);
                    views.setTextViewText(btn1, AppUtils.getDeviceTypeLabel(context, src_btn.get(0).getData().getType()));
                    views.setTextViewText(btn3, AppUtils.getDeviceTypeLabel(context, src_btn.get(1).getData().getType()));
                    // Each slot binds the device's index in devices, not its position in src_btn.
                    // With src_idx {0, 2}, btn3_area sends index 2.
                    setButtonAction(btn1_area, views, hasPowerCode(src_btn.get(0)), src_idx.get(0));
                    setButtonAction(btn3_area, views, hasPowerCode(src_btn.get(1)), src_idx.get(1));
                } else {
                    views.setViewVisibility(btn1_area, VISIBLE);
                    views.setViewVisibility(btn2_area, VISIBLE);
                    views.setViewVisibility(btn3_area, VISIBLE);
                    views.setTextViewText(btn1, AppUtils.getDeviceTypeLabel(context, src_btn.get(0).getData().getType()));
                    views.setTextViewText(btn2, AppUtils.getDeviceTypeLabel(context, src_btn.get(1).getData().getType()));
                    views.setTextViewText(btn3, AppUtils.getDeviceTypeLabel(context, src_btn.get(2).getData().getType()));
                    setButtonAction(btn1_area, views, hasPowerCode(src_btn.get(0)), src_idx.get(0));
                    setButtonAction(btn2_area, views, hasPowerCode(src_btn.get(1)), src_idx.get(1));
                    setButtonAction(btn3_area, views, hasPowerCode(src_btn.get(2)), src_idx.get(2));
                }

                // camera
                DeviceBase camera = null;
                // Camera layout: after the source slots are placed, the first type 25 device is
                // found and the slot areas are overridden so that only the middle shutter area
                // shows. btn2_area is bound again in setupButtons.
                if (home_resource == homescreen_placeholder5) {
                    if (devices != null && devices.length > 0) {
                        for (DeviceBase d : devices) {
                            if (d.getData().getType() == 25) {
                                camera = d;
                                break;
                            }
                        }
                    }
                    // set the shutter button
                    views.setViewVisibility(btn1_area, INVISIBLE);
                    views.setViewVisibility(btn2_area, VISIBLE);
                    views.setViewVisibility(btn3_area, INVISIBLE);
                    views.setImageViewResource(img2, widget_shutter);
                    views.setTextViewText(btn2, context.getString(DeviceType25_half));
                    views.setTextColor(btn2, context.getResources().getColor(grey_button_bg));
                }

                // air cooler
                DeviceBase airCooler = null;
                // Found the same way as the camera, but only on placeholder6, and used only by
                // setupButtons.
                if (home_resource == homescreen_placeholder6) {
                    if (devices != null && devices.length > 0) {
                        for (DeviceBase d : devices) {
                            if (d.getData().getType() == 26) {
                                airCooler = d;
                                break;
                            }
                        }
                    }
                }

                // At most one of camera and airCooler is non-null, since each search runs only on
                // its own layout. Any other layout passes null, and setupButtons reads the device
                // only on those two layouts.
                setupButtons(context, views, home_resource, isApple, hidePlayback, camera != null ? camera : airCooler);
            }
        } else {
            // custom remote
            // there should always be item groups at this point, but check anyway
            if(!AppUtils.isEmpty(itemGroups)) {
                // 11 maximum item groups for ui
                for (int i = 0; i < itemGroups.size() && i < 11; i++) {
                    // Each drawn slot is made visible. A null entry becomes an add button with
                    // empty text instead of being skipped, so slot positions match list indexes.
                    views.setViewVisibility(WidgetButtons.buttonIdMap.get(i), VISIBLE);
                    views.setInt(WidgetButtons.buttonIdMap.get(i), "setBackgroundResource",
                                    itemGroups.get(i) == null ? noti_custom_btn_add_stateful : noti_widget_button_stateful);
                    views.setTextViewText(WidgetButtons.buttonIdMap.get(i), itemGroups.get(i) == null ? "" : itemGroups.get(i).getTitle());
                    // Filled groups bind action 9 with their index. Null entries bind action 10
                    // with the index and the "HOMESCREEN" tag. Example: groups {A, null} bind slot
                    // 0 with 9 and slot 1 with 10. With 13 groups only the first 11 are drawn.
                    if (listener != null)
                        if (itemGroups.get(i) != null)
                            listener.bindButtonIndex(views, WidgetButtons.buttonIdMap.get(i), 9, i, 100);
                        else
                            listener.bindIndexedButton(views, WidgetButtons.buttonIdMap.get(i), 10, i, 100, "HOMESCREEN");
                }
            }
        }

        // Runs for both the device path and the custom path, but not after the early returns
        // above. The same flag as in the header chooses the label.
        setLogoAndSelectors(views, isCustomRemote ? context.getString(custom_remote_control) : AppUtils.getActivityLabel(state.getCurrentActivity(), true));

        // tell the home screen to render its views
        TaskRunner.runInBackground(logTag, "render homescreen", new Runnable() {

            // The views are fully built before this task is posted. updateAppWidget here targets
            // only widgetId, unlike renderSetup, which updates every widget of the provider.
            @Override
            public void run() {
                // update the screen
                appWidgetManager.updateAppWidget(widgetId, views);
            }
        });

    }

    /**
     * Index is the device's position in the activity's devices, so the updater can map the slot
     * back to that device.
     */
    private static void setButtonAction(int btnID, RemoteViews views, boolean isPwrOn, int index) {
        // Binds the whole slot area with the device index: action 40 when hasPowerCode returned
        // true, 32 otherwise.
        listener.bindButtonIndex(views, btnID,
                isPwrOn ? 40 : 32,
                index,
                100);
    }

    private static void setButtonText(RemoteViews views, int btnID, String label) {
            // Label-based bindings here all use action code 8 and 100; only the view and the label
            // differ.
            listener.bindButton(views, btnID, 8, label, 100);
    }

    /**
     * Configure buttons for devices.
     */
    private static void setupButtons(Context context, RemoteViews views, int home_resource, boolean isApple, boolean hidePlayback,
                                     DeviceBase camera) {
        // btn8 is bound on every layout, including camera and air cooler, even where render hid
        // it.
        String play_btn = (isApple) ? "Select" : "Play";
        setButtonText(views, btn8, play_btn);

        setButtonText(views, btn9, "Mute");

        // The camera and air cooler layouts set their own icons, so the shared text and icon setup
        // below is skipped for them.
        boolean isCameraSetup = (home_resource == homescreen_placeholder5);
        boolean isAirCoolerSetup = (home_resource == homescreen_placeholder6);

        if(!isCameraSetup && !isAirCoolerSetup) {
            views.setTextViewText(btn20, context.getResources().getString(input_cap));

            // placeholder3 uses btn4 to btn7 for temperature and fan instead of volume and
            // channel. Its labels come from placeholder3Labels further down.
            if (home_resource != homescreen_placeholder3) {
                views.setImageViewResource(btn4, widget_vol_up_icon);
                views.setImageViewResource(btn5, widget_vol_down_icon);
                views.setImageViewResource(btn6, widget_ch_up_icon);
                views.setImageViewResource(btn7, widget_ch_down_icon);
            } else {
                views.setImageViewResource(btn4, widget_ac_temp_up_icon);
                views.setImageViewResource(btn5, widget_ac_temp_down_icon);
                views.setImageViewResource(btn6, widget_ac_fan_up_icon);
                views.setImageViewResource(btn7, widget_ac_fan_down_icon);
            }

            views.setImageViewResource(btn8, widget_play_pause_icon);
            views.setImageViewResource(btn9, widget_mute_icon);
        }

        // placeholder1 binds btn4 to btn7, btn10 to btn12 and btn20 from placeholder1Labels, keyed
        // by view id, and sets icons only for btn10 to btn12.
        if (home_resource == homescreen_placeholder1) {
            listener.bindButton(views, btn4, 8, WidgetButtonUpdater.placeholder1Labels.get(btn4), 100);
            listener.bindButton(views, btn5, 8, WidgetButtonUpdater.placeholder1Labels.get(btn5), 100);
            listener.bindButton(views, btn6, 8, WidgetButtonUpdater.placeholder1Labels.get(btn6), 100);
            listener.bindButton(views, btn7, 8, WidgetButtonUpdater.placeholder1Labels.get(btn7), 100);
            listener.bindButton(views, btn10, 8, WidgetButtonUpdater.placeholder1Labels.get(btn10), 100);
            listener.bindButton(views, btn11, 8, WidgetButtonUpdater.placeholder1Labels.get(btn11), 100);
            listener.bindButton(views, btn12, 8, WidgetButtonUpdater.placeholder1Labels.get(btn12), 100);
            listener.bindButton(views, btn20, 8, WidgetButtonUpdater.placeholder1Labels.get(btn20), 100);

            views.setImageViewResource(btn10, widget_ff_icon);
            views.setImageViewResource(btn11, widget_ch_up_icon);
            views.setImageViewResource(btn12, widget_ch_down_icon);

        }

        // placeholder2 serves every active type that has no case in getHomescreenLayout.
        if (home_resource == homescreen_placeholder2) {
            listener.bindButton(views, btn4, 8, WidgetButtonUpdater.placeholder2Labels.get(btn4), 100);
            listener.bindButton(views, btn5, 8, WidgetButtonUpdater.placeholder2Labels.get(btn5), 100);

            listener.bindButton(views, btn13, 8, WidgetButtonUpdater.placeholder2Labels.get(btn13), 100);
            listener.bindButton(views, btn14, 8, WidgetButtonUpdater.placeholder2Labels.get(btn14), 100);
            // Repeats the play or select choice made for btn8, so both buttons follow isApple.
            listener.bindButton(views, btn15, 8, isApple ? "Select" : "Play", 100);

            listener.bindButton(views, btn20, 8, WidgetButtonUpdater.placeholder2Labels.get(btn20), 100);

            views.setImageViewResource(btn13, widget_rewind_icon);
            views.setImageViewResource(btn14, widget_ff_icon);
            views.setImageViewResource(btn15, widget_play_pause_icon);

            // Set both ways: the widget host reapplies these views onto the previous remote's
            views.setViewVisibility(btn13, hidePlayback ? INVISIBLE : VISIBLE);
            views.setViewVisibility(btn14, hidePlayback ? INVISIBLE : VISIBLE);
            views.setViewVisibility(btn15, hidePlayback ? INVISIBLE : VISIBLE);
        }

        // Only labels are bound here; the temperature and fan icons were set above.
        if (home_resource == homescreen_placeholder3) {
            listener.bindButton(views, btn4, 8, WidgetButtonUpdater.placeholder3Labels.get(btn4), 100);
            listener.bindButton(views, btn5, 8, WidgetButtonUpdater.placeholder3Labels.get(btn5), 100);
            listener.bindButton(views, btn6, 8, WidgetButtonUpdater.placeholder3Labels.get(btn6), 100);
            listener.bindButton(views, btn7, 8, WidgetButtonUpdater.placeholder3Labels.get(btn7), 100);

            listener.bindButton(views, btn17, 8, WidgetButtonUpdater.placeholder3Labels.get(btn17), 100);
        }

        // camera
        if (isCameraSetup) {

            // The in/out pair is used only when both zoom codesets exist. Otherwise btn4 falls
            // back to the single "Zoom" action and btn5 is hidden.
            boolean hasZoomInOut = (camera.hasCodeset("Zoom_Out") && camera.hasCodeset("Zoom_In"));

            // Shown here and hidden below without their codesets: the widget host reapplies these
            // views onto the previous camera's
            views.setViewVisibility(btn5, VISIBLE);
            views.setViewVisibility(btn6, VISIBLE);
            views.setViewVisibility(btn7, VISIBLE);
            views.setViewVisibility(btn18, VISIBLE);

            // update the bottom half buttons
            if (hasZoomInOut) {
                views.setImageViewResource(btn4, widget_zoom_in_icon);
                views.setImageViewResource(btn5, widget_zoom_out_icon);
            } else {
                views.setViewVisibility(btn5, INVISIBLE);
            }

            // Checked after the pair, so a camera with "Zoom" shows this icon on btn4 even when
            // Zoom_In and Zoom_Out also exist.
            if (camera.hasCodeset("Zoom"))
                views.setImageViewResource(btn4, widget_zoom_icon);

            // btn6 prefers "Video" over "Select". With neither it is hidden, yet it is still bound
            // to "Select" below.
            if (camera.hasCodeset("Video"))
                views.setImageViewResource(btn6, widget_video);
            else if (camera.hasCodeset("Select"))
                views.setImageViewResource(btn6, widget_select);
            else
                views.setViewVisibility(btn6, INVISIBLE);

            if (camera.hasCodeset("Play"))
                views.setImageViewResource(btn7, widget_play_pause_icon);
            else
                views.setViewVisibility(btn7, INVISIBLE);

            if (camera.hasCodeset("Stop")) {
                views.setImageViewResource(btn18, stop_icon);
            } else
                views.setViewVisibility(btn18, INVISIBLE);

            // set the logic in the button updater
            listener.bindButton(views, btn2_area, 69, "Shutter", 100);
            // Bindings run whether or not a button was hidden above. render may already have bound
            // btn2_area with a source action; the shutter binding with action 69 is made after it.
            listener.bindButton(views, btn4, 8, hasZoomInOut ? "Zoom_In" : "Zoom", 100);
            listener.bindButton(views, btn5, 8, "Zoom_Out", 100);
            listener.bindButton(views, btn6, 8, camera.hasCodeset("Video") ? "Video" : "Select", 100);
            listener.bindButton(views, btn7, 8, "Play", 100);
            listener.bindButton(views, btn18, 8, "Stop", 100);
        } else if (isAirCoolerSetup) {
            // timer up and down or speed and timer
            if (camera.hasCodeset("Timer_Up") && camera.hasCodeset("Timer_Down")) {
                views.setImageViewResource(btn4, widget_timer_up);
                views.setImageViewResource(btn5, widget_timer_down);
            } else if (camera.hasCodeset("Timer")) {
                views.setImageViewResource(btn4, widget_speed);
                views.setImageViewResource(btn5, widget_timer);
            }

            // The fan pair is shown only when both directions exist; btn6 and btn7 are bound in
            // either case.
            if (camera.hasCodeset("FanSpeedUp") && camera.hasCodeset("FanSpeedDown")) {
                views.setImageViewResource(btn6, widget_ac_fan_up_icon);
                views.setImageViewResource(btn7, widget_ac_fan_down_icon);
                views.setViewVisibility(btn6, VISIBLE);
                views.setViewVisibility(btn7, VISIBLE);
            } else {
                views.setViewVisibility(btn6, INVISIBLE);
                views.setViewVisibility(btn7, INVISIBLE);
            }

            // Swing and cool always get icons and bindings, with no codeset check.
            views.setImageViewResource(btn18, widget_swing);
            views.setImageViewResource(btn19, widget_cool);

            // Falls back to the literal "SPEED" when the cooler has no "FanSpeed" codeset.
            String speed = "SPEED";
            if (camera.hasCodeset("FanSpeed"))
                speed = "FanSpeed";
            // Example: a cooler with "Timer" and "FanSpeed" but no timer pair shows the speed and
            // timer icons, and btn4 sends "FanSpeed" while btn5 sends "Timer".
            listener.bindButton(views, btn4, 8, camera.hasCodeset("Timer_Up") ? "Timer_Up" : speed, 100);
            listener.bindButton(views, btn5, 8, camera.hasCodeset("Timer_Down") ? "Timer_Down" : "Timer", 100);
            listener.bindButton(views, btn18, 8, "Swing", 100);
            listener.bindButton(views, btn19, 8, "Cool", 100);
            listener.bindButton(views, btn6, 8, "FanSpeedUp", 100);
            listener.bindButton(views, btn7, 8, "FanSpeedDown", 100);
        }
    }

    /**
     * Two paths. Once SETUP_DONE is stored, only the updater's updateSetupLayout is called and no
     * views are built here. Otherwise the setup layout is built and sent to every widget of
     * HomescreenProvider. Both paths use action 30 when a controller is set up and the layout is
     * not locked, and 20 otherwise.
     */
    public static void renderSetup(WidgetButtonUpdater listener) {
        final Context context = ConfigStore.getValue(AppKeys.CONTEXT);
        // Must come before the bindings below, which all go through the static field.
        HomescreenRenderer.listener = listener;

        // if the config is set just ask the listener to redraw
        if(ConfigStore.hasValue(AppKeys.SETUP_DONE)) {
            HomescreenRenderer.listener.updateSetupLayout(ControlManager.isControllerSetup() && !StringUtils.isLayoutLocked() ?
                    30 :
                    20);
        }
        // otherwise do the full render
        else {
            // create the view
            final RemoteViews views = new RemoteViews(context.getPackageName(), widget_layout_home_setup);
            final AppWidgetManager components = AppWidgetManager.getInstance(context);

            // An empty current name gives the app name alone. Otherwise the bold name and the app
            // name are joined by a colon, and toString() turns the parsed HTML back into plain
            // text before use.
            String label = !ControlManager.getCurrentName().equals("") ?
                Html.fromHtml("<b>" + ControlManager.getCurrentName() + "</b> : " + context.getString(app_name).replaceAll("\\\\n", "")).toString()
                    : context.getString(app_name).replaceAll("\\\\n", "");
            views.setTextViewText(widget_device_name, label);

            // Unlike render, which uses INVISIBLE based on isSinglePage, this uses GONE when there
            // is at most one selection.
            if (ControlManager.getSelectionCount() > 1) {
                views.setViewVisibility(widget_device_select_prev, VISIBLE);
                views.setViewVisibility(widget_device_select_next, VISIBLE);
            } else {
                views.setViewVisibility(widget_device_select_prev, GONE);
                views.setViewVisibility(widget_device_select_next, GONE);
            }

            // initialize the button updater
            HomescreenRenderer.listener.bindText(views, 100, label, widget_device_select_prev, 60);
            HomescreenRenderer.listener.bindText(views, 100, label, widget_device_select_next, 61);
            // setup_button gets the same 30 or 20 action code that updateSetupLayout receives on
            // the other path.
            HomescreenRenderer.listener.bindButtonNotification(views,
                    setup_button,
                    ControlManager.isControllerSetup() && !StringUtils.isLayoutLocked() ?
                            30 :
                            20,
                    100,
                    "HOMESCREEN");

            // tell the home screen to render its views
            TaskRunner.runInBackground(logTag, "update widget", new Runnable() {

                // updateAppWidget with a ComponentName updates every instance of
                // HomescreenProvider, not one widget id.
                @Override
                public void run() {
                    // update the screen
                    components.updateAppWidget(new ComponentName(context, HomescreenProvider.class), views);
                }
            });
        }
    }

    /**
     * Configure active command buttons on the home screen.
     */
    private static void setLogoAndSelectors(RemoteViews views, String label) {
        // set the peel logo button and the two select buttons through registered listener
        listener.bindButtonNotification(views, btn_peel_tv, 50, 100, "HOMESCREEN");
        listener.bindButtonNotification(views, peel_logo, 20, 100, "HOMESCREEN");
        // The two selectors share the label and 100 and differ only in view id and code: 60 for
        // prev, 61 for next.
        listener.bindText(views, 100, label, widget_device_select_prev, 60);
        listener.bindText(views, 100, label, widget_device_select_next, 61);
    }

    /**
     * Reads the active type from the shared WidgetState. render then compares the returned id
     * against each placeholder to pick its branch.
     */
    private static int getHomescreenLayout() {
        WidgetState state = WidgetState.getInstance();

        int home_resource;
        switch (state.getActiveType()) {
            case TV:
                home_resource = homescreen_placeholder1;
                break;

            case AIR_CONDITIONER:
                home_resource = homescreen_placeholder3;
                break;

            case CUSTOM_REMOTE:
                home_resource = homescreen_placeholder_custom;
                break;

            case HDMI_SWITCH:
                home_resource = homescreen_placeholder4;
                break;

            case CAMERA:
                home_resource = homescreen_placeholder5;
                break;

            case AIR_COOLER:
                home_resource = homescreen_placeholder6;
                break;

            // Any active type without a case above gets placeholder2.
            default:
                home_resource = homescreen_placeholder2;
        }
        return home_resource;
    }
}
