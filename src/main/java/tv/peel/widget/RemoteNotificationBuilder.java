/*
 * Builds the RemoteViews for an ongoing control notification from the devices of the current
 * activity, then posts them. Each show method picks a collapsed layout with DialogUtils.isTablet
 * and fills it with a build method. For the expanded view it either combines buildHeader with an
 * add method that nests a keypad into the header's controllerScreen, or it reuses the collapsed
 * views. Keys are chosen by the numeric type from getData().getType() and by which named codesets
 * a device has, and each key is wired through the WidgetButtonUpdater listener. WidgetState
 * supplies the current ActivityController, and postNotification shows both views under one
 * notification id on a background task.
 */
package tv.peel.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.control.RoomControl;
import com.allefen.data.ItemGroup;
import com.allefen.ir.model.IrCodeset;
import com.allefen.settings.ui.AutoSetupHelper;
import com.allefen.setup.WifiHelper;
import com.allefen.ui.ResourceIds.ColorIds;
import com.allefen.ui.ResourceIds.DimenIds;
import com.allefen.ui.ResourceIds.DrawableIds;
import com.allefen.ui.ResourceIds.LayoutIds;
import com.allefen.ui.ResourceIds.ResIds;
import com.allefen.ui.ResourceIds.StringIds;
import com.allefen.ui.model.RoomNetworkItem;
import com.allefen.util.AppUtils;
import com.allefen.util.DialogUtils;
import com.allefen.util.Logger2;
import com.allefen.util.ResourceUtil;
import com.allefen.util.TaskRunner;
import com.allefen.util.ViewingTracker;
import tv.peel.widget.button.WidgetButtonUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no state from one build to the next beyond the constructor fields. Each build or add call
 * creates fresh RemoteViews, so one instance can serve several show calls in a row, and every call
 * reads the activity current at that moment.
 */
public class RemoteNotificationBuilder {

    /**
     * The Context taken from ConfigStore once, at construction. It is used for the package name of
     * every RemoteViews, for string lookups, for device type labels and for the
     * NotificationManager. The build methods also read ConfigStore again for colours and strings.
     */
    private Context appContext;
    /**
     * The WidgetState singleton. Every build asks it for the current ActivityController and reads
     * devices from it, so the views reflect whichever activity it holds when the call runs, not
     * when this builder was made.
     */
    private WidgetState helper;
    /**
     * Attaches click intents to keys. Many paths check it for null and then leave keys drawn but
     * unbound. setPowerButton, setRemoteButton, applyFirstButtonState and setDeviceButtons call it
     * without a check, so the paths that reach them need a non-null listener.
     */
    private WidgetButtonUpdater listener;
    /**
     * Set to false in the constructor and not changed anywhere in this class. When it is true,
     * addMediaControls, addTimerFanControls, addCameraControls and addThermostatControls return
     * before adding anything to the content view.
     */
    private boolean disabled;

    /**
     * The fully qualified class name, used as the tag for TaskRunner and for Logger2 debug lines.
     */
    private static final String TAG = RemoteNotificationBuilder.class.getName();

    /**
     * Captures the Context and the WidgetState singleton at construction. A null listener is
     * accepted: the paths that test it still set icons and labels but skip every binding.
     */
    public RemoteNotificationBuilder(WidgetButtonUpdater listener){
        this.disabled = false;
        this.appContext = ConfigStore.getValue(AppKeys.CONTEXT);
        this.listener = listener;
        this.helper = WidgetState.getInstance();
    }

    /**
     * True when the codeset map is null, is empty or has no "Power" key. Example: a map holding
     * only "Volume_Up" gives true. Every power key passes this result to bindButtonIndex as 40
     * when true and 32 when false. getData() is read without a check, so the device and its data
     * must be non-null.
     */
    private static boolean lacksPowerCode(final DeviceBase device) {
        Map<String,IrCodeset> m = device.getData().getCodesets();
        return m == null || m.size() <= 0 || !m.containsKey("Power");
    }

    /**
     * Inflates the given layout id inside this app's package. buildHeader uses it to start the
     * expanded header.
     */
    public RemoteViews createViews(int layout) {
        return new RemoteViews(appContext.getPackageName(), layout);
    }

    /**
     * Turns the five keys into HDMI input keys for the first device of type 24. If the array is
     * null or empty, or holds no type-24 device, the view comes back unchanged. Without a
     * listener, the icons and labels are still set, but no key is enabled, disabled or bound, and
     * no Remote key is added.
     */
    public RemoteViews setHdmiInputs (RemoteViews remoteView, final DeviceBase[] devices){
        if(devices == null || devices.length == 0){
            return remoteView;
        }

        // Takes the first type-24 device in array order; the break means any later type-24 device
        // is ignored.
        DeviceBase settopBox = null;
        for(DeviceBase device: devices){
            if(device.getData().getType() == 24){
                settopBox = device;
                break;
            }
        }

        if(settopBox == null){
            return remoteView;
        }

        // All five icons get the source drawable even when a codeset is missing. Keys without a
        // codeset are disabled below, not hidden.
        remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_source_stateful);
        remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_source_stateful);
        remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_source_stateful);
        remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_source_stateful);
        remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_source_stateful);

        // Only four labels are set here. Key 5 keeps the empty label from the caller's reset
        // unless setRemoteButton relabels it on phones.
        remoteView.setTextViewText(ResIds.text_btn1, "HDMI1");
        remoteView.setTextViewText(ResIds.text_btn2, "HDMI2");
        remoteView.setTextViewText(ResIds.text_btn3, "HDMI3");
        remoteView.setTextViewText(ResIds.text_btn4, "HDMI4");

        // Each of keys 1 to 4 is enabled and bound only if the device has the matching "HDMIn"
        // codeset. Example: a device with HDMI1 and HDMI3 gives keys 1 and 3 enabled, while keys 2
        // and 4 are disabled with their area and icon.
        if(listener != null) {
            //Binding and disabling unavailable btns
            if(settopBox.hasCodeset("HDMI1")){
                listener.bindButton(remoteView, ResIds.btn1_area, 8, "HDMI1", 144);
                remoteView.setBoolean(ResIds.btn1_area, "setEnabled", true);
                remoteView.setBoolean(ResIds.btn1, "setEnabled", true);
            } else {
                remoteView.setBoolean(ResIds.btn1_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn1, "setEnabled", false);
            }

            if(settopBox.hasCodeset("HDMI2")){
                listener.bindButton(remoteView, ResIds.btn2_area, 8, "HDMI2", 144);
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", true);
                remoteView.setBoolean(ResIds.btn2, "setEnabled", true);
            } else {
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn2, "setEnabled", false);
            }

            if(settopBox.hasCodeset("HDMI3")){
                listener.bindButton(remoteView, ResIds.btn3_area, 8, "HDMI3", 144);
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", true);
                remoteView.setBoolean(ResIds.btn3, "setEnabled", true);
            } else {
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn3, "setEnabled", false);
            }

            if(settopBox.hasCodeset("HDMI4")){
                listener.bindButton(remoteView, ResIds.btn4_area, 8, "HDMI4", 144);
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", true);
                remoteView.setBoolean(ResIds.btn4, "setEnabled", true);
            } else {
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn4, "setEnabled", false);
            }

            // On tablets key 5 serves as HDMI5 and the sixth key is disabled. On phones this block
            // is skipped, and setRemoteButton below turns key 5 into the Remote key, because
            // setRemoteButton acts only when the device is not a tablet.
            if(DialogUtils.isTablet()) {
                if(settopBox.hasCodeset("HDMI5")){
                    listener.bindButton(remoteView, ResIds.btn5_area, 8, "HDMI5", 144);
                    remoteView.setBoolean(ResIds.btn5_area, "setEnabled", true);
                    remoteView.setBoolean(ResIds.btn5, "setEnabled", true);
                } else {
                    remoteView.setBoolean(ResIds.btn5_area, "setEnabled", false);
                    remoteView.setBoolean(ResIds.btn5, "setEnabled", false);
                }

                remoteView.setBoolean(ResIds.btn6_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn6, "setEnabled", false);
            }

            // On tablets this call makes no change, so key 5 keeps its HDMI5 setup.
            setRemoteButton(remoteView);
        }
        return remoteView;

    }

    /**
     * Fills the collapsed layout so that key 2 powers one device, chosen by category in the order
     * VIDEO, BOX, SOUND, and keys 3 and 4 carry volume. devices.length and ctl.getDeviceByType are
     * read without a null check, so it expects a current activity that has a device array. Key 5
     * becomes Remote on phones through setRemoteButton.
     */
    public RemoteViews buildActiveDeviceViews(int resId){

        RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resId);
        resetKeys(remoteView);
        Context context = ConfigStore.getValue(AppKeys.CONTEXT);
        DeviceBase[] devices = null;
        ActivityController ctl = helper.getCurrentActivity();

        if (ctl != null){
            devices = ctl.getDevices();
        }

        // One entry per category, holding the index in devices and the device. A later device of
        // the same category replaces an earlier one, because put overwrites. The index is what
        // bindButtonIndex later receives.
        Map<DeviceCategory, Pair<Integer, DeviceBase>> deviceMap = new HashMap<DeviceCategory, Pair<Integer, DeviceBase>>();
        for(int i = 0; i < devices.length; i++){
            int deviceType = devices[i].getData().getType();

            // Device types 6 and 23 are left out of the map
            if(deviceType == 6 ||
                    deviceType == 23){
                continue;
            }

            //All video, sound, and media controls should be found here
            DeviceCategory category = null;
            if(deviceType == 2 ||
                    deviceType == 20){
                category = DeviceCategory.BOX;
            }
            else if(deviceType == 1 ||
                    deviceType == 10){
                category = DeviceCategory.VIDEO;
            }
            else if(deviceType == 5 ||
                    deviceType == 13){
                category = DeviceCategory.SOUND;
            }
            else if(deviceType == 4 ||
                    deviceType == 3){
                category = DeviceCategory.MEDIA;
            }
            else if(deviceType == 18){
                category = DeviceCategory.AC;
            }

            // Types outside the listed ones leave category null. HashMap accepts a null key, so
            // such devices are stored under null and count toward deviceMap.size(). Example: types
            // [1, 7] give entries VIDEO and null, size 2, so the VIDEO branch below does not call
            // applyFirstButtonState.
            deviceMap.put(category, new Pair<Integer, DeviceBase>(i, devices[i]));
        }

        // The first area is shown but starts disabled
        remoteView.setViewVisibility(ResIds.btn1_area, View.VISIBLE);
        remoteView.setBoolean(ResIds.btn1_area, "setEnabled", false);

        DeviceBase powerDevice = null;
        DeviceBase videoDevice = null;
        int powerIndex = 0;
        boolean powerSet = false;

        // VIDEO takes priority. Its device gets the power key and is remembered as videoDevice for
        // the volume fallback. applyFirstButtonState(false) runs only when VIDEO is the single map
        // entry.
        if(deviceMap.get(DeviceCategory.VIDEO) != null){
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.VIDEO);
            powerDevice = device.second;

            powerIndex = device.first;
            setPowerButton(context, powerDevice, powerIndex, remoteView);

            if(deviceMap.size() == 1){
                applyFirstButtonState(remoteView, false);
            }
            powerSet = true;
            videoDevice = powerDevice;
        }

        // BOX is used only when no VIDEO entry set the power key. In that case it gets the power
        // key and the first-key state, whatever the map size.
        if(deviceMap.get(DeviceCategory.BOX) != null && !powerSet){
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.BOX);
            powerDevice = device.second;
            powerIndex = device.first;

            if(!powerSet){
                setPowerButton(context, powerDevice, powerIndex, remoteView);
                applyFirstButtonState(remoteView, false);
                powerSet = true;
            }
        }

        // powerDevice and powerIndex are reassigned from SOUND even when the power key is already
        // set. Example: with VIDEO and SOUND, key 2 still powers the VIDEO device while
        // powerDevice now holds the SOUND device. The volume fallback below then prefers
        // videoDevice.
        if(deviceMap.get(DeviceCategory.SOUND) != null){
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.SOUND);
            powerDevice = device.second;
            powerIndex = device.first;

            if(!powerSet){
                setPowerButton(context, powerDevice, powerIndex, remoteView);
                powerSet = true;
            }
        }

        //Setting the appropriate volume/mute controls
        DeviceBase activeDevice = ctl.getDeviceByType(0);
        // Volume comes from getDeviceByType(0) when that is non-null, then from videoDevice, then
        // from powerDevice. Example: BOX and SOUND with no such device gives the SOUND device for
        // volume, while key 2 powers the box. If all three are null, setVolumeButtons does
        // nothing.
        if(activeDevice != null) {
            setVolumeButtons(activeDevice, remoteView);
        }
        else{
            setVolumeButtons((videoDevice != null? videoDevice: powerDevice), remoteView);
        }

        // Runs last so that on phones key 5 ends up as Remote.
        setRemoteButton(remoteView);

        return remoteView;
    }

    /**
     * Chooses whether the first slot shows btn1_area or the logo area. true hides key 4 and shows
     * the bound logo. false on a non-tablet layout swaps btn1_area for the logo. false on a tablet
     * layout shows and enables btn1_area and hides the logo. The check here is
     * AppUtils.isTabletLayout, not the DialogUtils.isTablet used elsewhere, and the listener is
     * used unchecked on the logo paths.
     */
    private void applyFirstButtonState (RemoteViews remoteView, boolean isTuneInEnabled){
        if (isTuneInEnabled){
            // Hide the fourth area and show the logo area
            remoteView.setBoolean(ResIds.btn4_area, "setEnabled", false);
            remoteView.setViewVisibility(ResIds.btn4_area, View.GONE);

            remoteView.setBoolean(ResIds.btn1_area_logo, "setEnabled", true);
            remoteView.setViewVisibility(ResIds.btn1_area_logo, View.VISIBLE);

            listener.bindButtonNotification(remoteView, ResIds.btn1_area_logo, 20, 144, "NOTIFICATION");
        }
        else{
            // Without the tablet layout the logo area replaces the first area
            if (!AppUtils.isTabletLayout()){
                remoteView.setBoolean(ResIds.btn1_area, "setEnabled", false);
                remoteView.setViewVisibility(ResIds.btn1_area, View.GONE);

                remoteView.setBoolean(ResIds.btn1_area_logo, "setEnabled", true);
                remoteView.setViewVisibility(ResIds.btn1_area_logo, View.VISIBLE);

                listener.bindButtonNotification(remoteView, ResIds.btn1_area_logo, 20, 144, "NOTIFICATION");
            }
            else{
                remoteView.setBoolean(ResIds.btn1_area, "setEnabled", true);
                remoteView.setViewVisibility(ResIds.btn1_area, View.VISIBLE);

                remoteView.setBoolean(ResIds.btn1_area_logo, "setEnabled", false);
                remoteView.setViewVisibility(ResIds.btn1_area_logo, View.GONE);
            }
        }
    }

    /**
     * Turns key 2 into a power key for the given device: power icon, type label and power label
     * colour. The context argument is used only for the colour, while the label comes from
     * appContext. index must be the device's position in the array bindButtonIndex refers to,
     * which callers take from the activity's device array.
     */
    public void setPowerButton(Context context, DeviceBase device, int index, RemoteViews remoteView){
        remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_power_stateful);
        remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
        remoteView.setTextColor(ResIds.text_btn2, ContextCompat.getColor(context, ColorIds.widget_power_label_color));
        // lacksPowerCode decides 40 or 32 as the second argument, together with the device index
        // and 144.
        listener.bindButtonIndex(remoteView, ResIds.btn2_area, lacksPowerCode(device) ? 40 : 32, index, 144);
    }

    /**
     * Acts only on phones. It relabels key 5 "Remote", sets its icon and binds btn5_area with 30
     * and 145. Callers run it last, so on phones it overrides whatever key 5 was set to before. On
     * tablets key 5 keeps the caller's setup, such as HDMI5 or fan down.
     */
    public void setRemoteButton(RemoteViews remoteView){
        // set Remote button
        if(!DialogUtils.isTablet()){
            remoteView.setTextViewText(ResIds.text_btn5, "Remote");
            remoteView.setImageViewResource(ResIds.btn5, DrawableIds.utility_remote);
            listener.bindArea(remoteView, ResIds.btn5_area, 30, 145);
        }
    }

    /**
     * Keys 3 and 4 become volume down and volume up for the device. Each is enabled and labelled
     * only if the device has the matching codeset, and is disabled otherwise. A null device leaves
     * both keys as the caller's reset drew them. Binding happens only with a listener, but
     * enabling does not depend on it.
     */
    public void setVolumeButtons(DeviceBase device, RemoteViews remoteView){
        if(device != null){
            //All the setup for the volume buttons based off the volume button's area and icons
            int volumeDownIcon = ResIds.btn3;
            int volumeDownText = ResIds.text_btn3;
            int volumeDownArea = ResIds.btn3_area;

            int volumeUpIcon = ResIds.btn4;
            int volumeUpText = ResIds.text_btn4;
            int volumeUpArea = ResIds.btn4_area;

            // The icon and label are set only on this branch, so a missing codeset leaves the
            // reset drawable and an empty label on a disabled key.
            if(device.hasCodeset("Volume_Down")){
                remoteView.setImageViewResource(volumeDownIcon, DrawableIds.noti_widget_vol_down_stateful);
                remoteView.setTextViewText(volumeDownText, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                if(listener != null) listener.bindButton(remoteView, volumeDownArea, 8, "Volume_Down", 144);
                remoteView.setBoolean(volumeDownArea, "setEnabled", true);
                remoteView.setBoolean(volumeDownIcon, "setEnabled", true);
            }
            else{
                remoteView.setBoolean(volumeDownArea, "setEnabled", false);
                remoteView.setBoolean(volumeDownIcon, "setEnabled", false);
            }

            if(device.hasCodeset("Volume_Up")){
                remoteView.setImageViewResource(volumeUpIcon, DrawableIds.noti_widget_vol_up_stateful);
                remoteView.setTextViewText(volumeUpText, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                if(listener != null) listener.bindButton(remoteView, volumeUpArea, 8, "Volume_Up", 144);
                remoteView.setBoolean(volumeUpArea, "setEnabled", true);
                remoteView.setBoolean(volumeUpIcon, "setEnabled", true);
            }
            else{
                remoteView.setBoolean(volumeUpArea, "setEnabled", false);
                remoteView.setBoolean(volumeUpIcon, "setEnabled", false);
            }
        }
    }

    /**
     * Picks one of four collapsed layouts, in order. The thermostat flag selects the HDMI keys. If
     * tune-in is unavailable, fixed TV keys are used. If mode is set on a phone,
     * buildActiveDeviceViews is used. Otherwise keys follow the count of devices that get a power
     * key. Only the last path reads fan.
     */
    public RemoteViews buildNotificationViews(int resId, boolean mode, boolean fan, boolean thermostat) {
        RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resId);
        resetKeys(remoteView);
        Context context = ConfigStore.getValue(AppKeys.CONTEXT);
        DeviceBase[] devices = null;

        ActivityController ctl = helper.getCurrentActivity();

        if (ctl != null){
            devices = ctl.getDevices();
        }

        //Building out HDMI buttons
        if(thermostat){
            // setHdmiInputs returns the same instance it was given, or that view unchanged when no
            // type-24 device exists.
            remoteView = setHdmiInputs(remoteView, devices);
        }
        //Default TV controls when tune-in is unavailable
        else if (!ControlManager.isTuneInAvailable()){
            // Fixed labels with no device lookup. Key 1 gets only a label, so its icon stays the
            // reset drawable. Keys 1 to 4 are all bound to the same 4 and "NOTIFICATION" pair, so
            // any of them leads to the same action. The listener is used unchecked here.
            remoteView.setTextViewText(ResIds.text_btn1, "Tune in");

            remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn2, "TV");
            remoteView.setTextColor(ResIds.text_btn2, ContextCompat.getColor(context, ColorIds.widget_power_label_color));

            remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_down_stateful);
            remoteView.setTextViewText(ResIds.text_btn3, "TV");

            remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_vol_up_stateful);
            remoteView.setTextViewText(ResIds.text_btn4, "TV");

            remoteView.setTextViewText(ResIds.text_btn5, "Remote");
            remoteView.setImageViewResource(ResIds.btn5, DrawableIds.utility_remote);

            listener.bindButtonNotification(remoteView, ResIds.btn1_area, 4, 144, "NOTIFICATION");
            listener.bindButtonNotification(remoteView, ResIds.btn2_area, 4, 144, "NOTIFICATION");
            listener.bindButtonNotification(remoteView, ResIds.btn3_area, 4, 144, "NOTIFICATION");
            listener.bindButtonNotification(remoteView, ResIds.btn4_area, 4, 144, "NOTIFICATION");
            listener.bindArea(remoteView, ResIds.btn5_area, 30, 145);
        }
        else if (mode && !DialogUtils.isTablet()){
            // Replaces the reset view with a new one built from the same resId. This path applies
            // only on phones; tablets fall through to the count layout.
            remoteView = buildActiveDeviceViews(resId);
        }
        else {
            // Devices whose type gets a power key, in array order. The positions 0, 1 and 2 passed
            // to bindButtonIndex below are positions in this list.
            List<DeviceBase> deviceBases = new ArrayList<DeviceBase>();
            int activeDeviceCount = 0;
            // Set when any device, anywhere in the array, has type 13 or 5. In cases 3 and 2 it
            // reverses which device goes on key 1.
            boolean audioRouted = false;

            if(devices != null && devices.length > 0) { // active devices only
                for (final DeviceBase device : devices) {
                    final int type = device.getData().getType();
                    if(type == 13 || type == 5)
                        audioRouted = true;

                    // Device types 6, 23 and 24 get no power button
                    if(type != 6 && type != 23 && type != 24)
                        deviceBases.add(device);
                }
                // Stays 0 when devices is null or empty, which leads to case 0.
                activeDeviceCount = deviceBases.size();
            }

            // ctl is dereferenced here without a check, so this path needs a current activity.
            DeviceBase activeDevice = ctl.getDeviceByType(0);

            // More than three power devices hit default, which sets none of keys 1 to 3. Those
            // keys keep the reset drawable, empty labels and no binding.
            switch(activeDeviceCount) {
                case 3:
                    setButtonsEnabled(remoteView, true);
                    // print device labels
                    remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
                    remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_power_stateful);
                    remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_power_stateful);

                    // Key 2 always powers entry 1. Keys 1 and 3 swap entries 0 and 2 on
                    // audioRouted. Example: types [1, 2, 5] give audioRouted true, so key 1 powers
                    // the type-5 entry and key 3 powers the type-1 entry.
                    remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(1).getData().getType()));

                    remoteView.setTextColor(ResIds.text_btn1, ContextCompat.getColor(context, ColorIds.widget_power_label_color));
                    remoteView.setTextColor(ResIds.text_btn2, ContextCompat.getColor(context, ColorIds.widget_power_label_color));
                    remoteView.setTextColor(ResIds.text_btn3, ContextCompat.getColor(context, ColorIds.widget_power_label_color));

                    // enable the center and third buttons
                    remoteView.setBoolean(ResIds.btn2_area, "setEnabled", true);
                    remoteView.setBoolean(ResIds.btn2, "setEnabled", true);
                    remoteView.setBoolean(ResIds.btn3_area, "setEnabled", true);
                    remoteView.setBoolean(ResIds.btn3, "setEnabled", true);

                    if(listener != null)
                        listener.bindButtonIndex(remoteView, ResIds.btn2_area, lacksPowerCode(deviceBases.get(1)) ? 40 : 32, 1, 144);

                    if(audioRouted) {
                        remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(2).getData().getType()));
                        remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(0).getData().getType()));

                        if(listener != null) {
                            listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(deviceBases.get(2)) ? 40 : 32, 2, 144);
                            listener.bindButtonIndex(remoteView, ResIds.btn3_area, lacksPowerCode(deviceBases.get(0)) ? 40 : 32, 0, 144);
                        }
                    } else {
                        remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(0).getData().getType()));
                        remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(2).getData().getType()));

                        if(listener != null) {
                            listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(deviceBases.get(0)) ? 40 : 32, 0, 144);
                            listener.bindButtonIndex(remoteView, ResIds.btn3_area, lacksPowerCode(deviceBases.get(2)) ? 40 : 32, 2, 144);
                        }
                    }
                    break;
                // Keys 1 and 2 power the two entries, swapped when audioRouted. Example: types [1,
                // 13] put the type-13 entry on key 1 and the type-1 entry on key 2. Key 3 becomes
                // mute for the device from getDeviceByType(0) when there is one.
                case 2:
                    setButtonsEnabled(remoteView, true);
                    remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
                    remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_power_stateful);

                    if(audioRouted) {
                        remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(1).getData().getType()));
                        remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(0).getData().getType()));

                        if(listener != null) {
                            listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(deviceBases.get(1)) ? 40 : 32, 1, 144);
                            listener.bindButtonIndex(remoteView, ResIds.btn2_area, lacksPowerCode(deviceBases.get(0)) ? 40 : 32, 0, 144);
                        }
                    }
                    else {
                        remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(0).getData().getType()));
                        remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(1).getData().getType()));

                        if(listener != null) {
                            listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(deviceBases.get(0)) ? 40 : 32, 0, 144);
                            listener.bindButtonIndex(remoteView, ResIds.btn2_area, lacksPowerCode(deviceBases.get(1)) ? 40 : 32, 1, 144);
                        }
                    }

                    remoteView.setTextColor(ResIds.text_btn1, ContextCompat.getColor(context, ColorIds.widget_power_label_color));
                    remoteView.setTextColor(ResIds.text_btn2, ContextCompat.getColor(context, ColorIds.widget_power_label_color));

                    // Enable second button
                    remoteView.setBoolean(ResIds.btn2_area, "setEnabled", true);
                    remoteView.setBoolean(ResIds.btn2, "setEnabled", true);

                    // Mute needs the "Mute" codeset and either a device type other than 10 or data
                    // that AppUtils.isCompatibleData accepts. If activeDevice is null, key 3 stays
                    // enabled from setButtonsEnabled(true), without binding, icon or label.
                    if(listener != null && activeDevice != null) {
                        if(activeDevice.hasCodeset("Mute") && (activeDevice.getDeviceType() != 10 || AppUtils.isCompatibleData(activeDevice.getData()))) {
                            listener.bindButton(remoteView, ResIds.btn3_area, 8, "Mute", 144);
                            remoteView.setBoolean(ResIds.btn3_area, "setEnabled", true);
                            remoteView.setBoolean(ResIds.btn3, "setEnabled", true);
                        } else {
                            remoteView.setBoolean(ResIds.btn3_area, "setEnabled", false);
                            remoteView.setBoolean(ResIds.btn3, "setEnabled", false);
                        }
                    }

                    // The mute icon and label are applied whenever a device exists, even if the
                    // binding above disabled the key.
                    if(activeDevice != null){
                        remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_mute_stateful);
                        remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(appContext, activeDevice.getDeviceType()));
                    }
                    break;
                // Key 1 powers the sole entry. Without fan, key 2 is the source key for that
                // device and key 3 mutes the volume device. With fan, keys 2 and 3 send "UP" and
                // "Down". The listener on key 1 is used unchecked.
                case 1: // Power first
                    setButtonsEnabled(remoteView, true);
                    remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
                    remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(0).getData().getType()));
                    remoteView.setTextColor(ResIds.text_btn1, ContextCompat.getColor(context, ColorIds.widget_power_label_color));

                    listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(deviceBases.get(0)) ? 40 : 32, 0, 144);

                    if(!fan){
                        // Falls back to the sole power device when getDeviceByType(0) gives null.
                        DeviceBase volumeDevice = activeDevice != null? activeDevice: deviceBases.get(0);
                        remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_source_stateful);
                        remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_mute_stateful);

                        remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(appContext, deviceBases.get(0).getData().getType()));
                        remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(appContext, volumeDevice.getData().getType()));

                        // Each key is enabled only when its codeset exists. Without a listener,
                        // both keys stay enabled from setButtonsEnabled and are unbound.
                        if(listener != null) {
                            // bind source switch
                            if(deviceBases.get(0).hasCodeset("Input")) {
                                listener.bindButton(remoteView, ResIds.btn2_area, 8, "Input", 144);
                                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", true);
                                remoteView.setBoolean(ResIds.btn2, "setEnabled", true);
                            } else {
                                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", false);
                                remoteView.setBoolean(ResIds.btn2, "setEnabled", false);
                            }

                            // bind mute
                            if(volumeDevice.hasCodeset("Mute") && (volumeDevice.getDeviceType() != 10 || AppUtils.isCompatibleData(volumeDevice.getData()))) {
                                listener.bindButton(remoteView, ResIds.btn3_area, 8, "Mute", 144);
                                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", true);
                                remoteView.setBoolean(ResIds.btn3, "setEnabled", true);
                            } else {
                                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", false);
                                remoteView.setBoolean(ResIds.btn3, "setEnabled", false);
                            }
                        }
                    }
                    else{
                        // Dedicated Temp Up and Down
                        remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_temp_up_stateful);
                        remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_temp_down_stateful);
                        remoteView.setTextViewText(ResIds.text_btn2, context.getString(StringIds.temp_label));
                        remoteView.setTextViewText(ResIds.text_btn3, context.getString(StringIds.temp_label));

                        if(listener != null) {
                            listener.bindButton(remoteView, ResIds.btn2_area, 8, "UP", 144);
                            listener.bindButton(remoteView, ResIds.btn3_area, 8, "Down", 144);
                        }
                    }
                    break;
                case 0: // No power devices -- disable the first three buttons
                    setButtonsEnabled(remoteView, false);
                    // play control when the first device is of type 6
                    if(devices != null && devices.length > 0 && devices[0].getDeviceType() == 6){
                        remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_play_pause_stateful);
                        remoteView.setTextViewText(ResIds.text_btn2, devices[0].getData().getName());
                        remoteView.setBoolean(ResIds.btn2_area, "setEnabled", true);
                        remoteView.setBoolean(ResIds.btn2, "setEnabled", true);
                        remoteView.setTextColor(ResIds.text_btn2, ContextCompat.getColor(context, ColorIds.widget_power_label_color));
                        // Binds "Select" when the device name contains the literal tested here,
                        // and "Play" otherwise.
                        if(listener != null)
                            listener.bindButton(remoteView, ResIds.btn2_area, 8, devices[0].getData().getName().contains("Apple")? "Select": "Play", 144);
                    }
                    break;
                default:

                    break;
            }

            // On tablets, a non-empty ViewingTracker id set hides the sixth key and disables the
            // sixth and seventh areas.
            if(DialogUtils.isTablet()){
                if(!ViewingTracker.getViewedIds().isEmpty()){
                    remoteView.setViewVisibility(ResIds.btn6_area, View.GONE);
                    remoteView.setBoolean(ResIds.btn6_area, "setEnabled", false);
                    remoteView.setBoolean(ResIds.btn7_area, "setEnabled", false);
                }
            }

            // Keys 4 and 5 become fan up and fan down. They are enabled and bound to "FAN_HIGH"
            // and "FAN_LOW" only with a listener; without one they keep their reset state.
            if(fan){
                remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_fan_up_stateful);
                remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_fan_down_stateful);

                remoteView.setTextViewText(ResIds.text_btn4, context.getString(StringIds.fan_cap_label));
                remoteView.setTextViewText(ResIds.text_btn5, context.getString(StringIds.fan_cap_label));

                if(listener != null) {
                    remoteView.setBoolean(ResIds.btn4_area, "setEnabled", true);
                    remoteView.setBoolean(ResIds.btn4, "setEnabled", true);
                    remoteView.setBoolean(ResIds.btn5_area, "setEnabled", true);
                    remoteView.setBoolean(ResIds.btn5, "setEnabled", true);

                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "FAN_HIGH", 144);
                    listener.bindButton(remoteView, ResIds.btn5_area, 8, "FAN_LOW", 144);
                }
            }
            else {
                // Mirrors the case 0 play path: a type-6 first device with no power devices gets
                // both volume keys disabled.
                if(activeDeviceCount < 1 && devices != null && devices.length > 0 && devices[0].getDeviceType() == 6) {
                    //Disable the volume buttons for a first device of type 6
                    remoteView.setBoolean(ResIds.btn4_area, "setEnabled", false);
                    remoteView.setBoolean(ResIds.btn4, "setEnabled", false);
                    remoteView.setBoolean(ResIds.btn5_area, "setEnabled", false);
                    remoteView.setBoolean(ResIds.btn5, "setEnabled", false);
                } else {
                    remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_vol_up_stateful);

                    // Labels carry the active device's type. With no active device, the keys keep
                    // empty labels but still get the volume icons.
                    if(activeDevice != null){
                        remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(appContext, activeDevice.getDeviceType()));
                        remoteView.setTextViewText(ResIds.text_btn5, AppUtils.getDeviceTypeLabel(appContext, activeDevice.getDeviceType()));
                    }

                    // first check if active device has a volume control
                    if(listener != null) {
                        // bind volume down
                        if(activeDevice == null || (activeDevice.hasCodeset("Volume_Down") && (activeDevice.getDeviceType() != 10 || AppUtils.isCompatibleData(activeDevice.getData())))) {
                            // Reached when activeDevice is null or passes the codeset and type
                            // test. With no active device, both volume keys are bound and enabled
                            // anyway. Example: an active device of type 10 whose data fails
                            // isCompatibleData gets both keys disabled even when it has the
                            // codesets.
                            listener.bindButton(remoteView, ResIds.btn4_area, 8, "Volume_Down", 144);
                            remoteView.setBoolean(ResIds.btn4_area, "setEnabled", true);
                            remoteView.setBoolean(ResIds.btn4, "setEnabled", true);
                        } else {
                            remoteView.setBoolean(ResIds.btn4_area, "setEnabled", false);
                            remoteView.setBoolean(ResIds.btn4, "setEnabled", false);
                        }

                        // bind volume up
                        if(activeDevice == null || (activeDevice.hasCodeset("Volume_Up") && (activeDevice.getDeviceType() != 10 || AppUtils.isCompatibleData(activeDevice.getData())))) {
                            listener.bindButton(remoteView, ResIds.btn5_area, 8, "Volume_Up", 144);
                            remoteView.setBoolean(ResIds.btn5_area, "setEnabled", true);
                            remoteView.setBoolean(ResIds.btn5, "setEnabled", true);
                        } else {
                            remoteView.setBoolean(ResIds.btn5_area, "setEnabled", false);
                            remoteView.setBoolean(ResIds.btn5, "setEnabled", false);
                        }
                    }
                }
            }

            // On phones this replaces key 5's volume-up icon and label with Remote and rebinds
            // btn5_area.
            if (!DialogUtils.isTablet()){
                setRemoteButton(remoteView);
            }
        }
        return remoteView;
    }

    /**
     * Fills the custom-remote slots: 5 on tablets, 4 on phones. Unlike the other build methods, it
     * does not call resetKeys. Slot i uses position i in the WidgetController area and button
     * maps.
     */
    public RemoteViews buildCustomRemoteViews(int resId){
        int size;
        if(DialogUtils.isTablet())
            size = 5;
        else
            size = 4;

        RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resId);

        //Checking if buttons were added at all
        List<ItemGroup> buttonList = null;
        // Uses the first size entries only when at least size custom remotes exist. Example: a
        // phone with 3 remotes gives 3 < 4, so buttonList stays null and every slot shows the add
        // background unbound.
        if(AppUtils.getCustomRemotes() != null && AppUtils.getCustomRemotes().size() >= size)
            buttonList = AppUtils.getCustomRemotes().subList(0, size);

        // Only the area backgrounds change here; no slot is bound and no title is set.
        if(buttonList == null) {
            for(int i = 0; i < size; i++){
                remoteView.setInt(WidgetController.areaIdMap.get(i), "setBackgroundResource", DrawableIds.custom_remote_add_btn_stateful);
            }
        }
        else{
            // A non-null entry gets its title, background resource 0 and a binding with 9 and
            // index i. A null entry gets the add background, an empty title and a binding with 10,
            // i, 144 and "NOTIFICATION". buttonList is a subList view of the list AppUtils
            // returned.
            for (int i = 0; i < size; i++) {
                remoteView.setInt(WidgetController.buttonIdMap.get(i), "setBackgroundResource", (buttonList.get(i) != null)? 0: DrawableIds.custom_remote_add_btn_stateful);
                remoteView.setTextViewText(WidgetController.buttonIdMap.get(i), (buttonList.get(i) != null)? buttonList.get(i).getTitle(): "");

                if (listener != null) {
                    if(buttonList.get(i) != null)
                        listener.bindButtonIndex(remoteView, WidgetController.areaIdMap.get(i), 9, i, 144);
                    else
                        listener.bindIndexedButton(remoteView, WidgetController.areaIdMap.get(i), 10, i, 144, "NOTIFICATION");
                }
            }
        }

        setRemoteButton(remoteView);

        return remoteView;
    }

    /**
     * Touches area and icon for keys 1 to 3 only; keys 4 and up keep their state.
     */
    public void setButtonsEnabled(RemoteViews remoteView, boolean enabled){
        remoteView.setBoolean(ResIds.btn1_area, "setEnabled", enabled);
        remoteView.setBoolean(ResIds.btn1, "setEnabled", enabled);

        remoteView.setBoolean(ResIds.btn2_area, "setEnabled", enabled);
        remoteView.setBoolean(ResIds.btn2, "setEnabled", enabled);

        remoteView.setBoolean(ResIds.btn3_area, "setEnabled", enabled);
        remoteView.setBoolean(ResIds.btn3, "setEnabled", enabled);
    }

    /**
     * Sets the keys back as the collapsed layout draws them, for each kind's views to start from:
     * the kinds share the layout, and the widget host reapplies a new remote's views onto the keys
     * that the previous remote hid, disabled, labelled or bound.
     */
    private void resetKeys(RemoteViews remoteView){
        // The three arrays run in parallel: index i describes key i + 1, so all three must keep
        // the same length and order.
        int[] areas = {ResIds.btn1_area, ResIds.btn2_area, ResIds.btn3_area, ResIds.btn4_area, ResIds.btn5_area, ResIds.btn6_area};
        int[] icons = {ResIds.btn1, ResIds.btn2, ResIds.btn3, ResIds.btn4, ResIds.btn5, ResIds.btn6};
        int[] texts = {ResIds.text_btn1, ResIds.text_btn2, ResIds.text_btn3, ResIds.text_btn4, ResIds.text_btn5, ResIds.text_btn6};
        for(int i = 0; i < areas.length; i++){
            // The sixth key is gone in the layout
            remoteView.setViewVisibility(areas[i], i < 5 ? View.VISIBLE : View.GONE);
            // Enables every area and icon, so a key disabled by an earlier build comes back usable
            // unless the new build disables it again.
            remoteView.setBoolean(areas[i], "setEnabled", true);
            // A null intent drops any click binding left on the area, so a key not rebound by the
            // new build does nothing when tapped.
            remoteView.setOnClickPendingIntent(areas[i], null);
            remoteView.setViewVisibility(icons[i], View.VISIBLE);
            remoteView.setBoolean(icons[i], "setEnabled", true);
            // Every icon starts as the disabled drawable, and every label starts empty in the
            // default grey. A key that a build never sets keeps this look.
            remoteView.setImageViewResource(icons[i], DrawableIds.widget_disabled);
            remoteView.setTextViewText(texts[i], "");
            remoteView.setTextColor(texts[i], ContextCompat.getColor(appContext, ColorIds.dark_grey_1));
        }
        // The logo area starts hidden. Only applyFirstButtonState shows it again.
        remoteView.setViewVisibility(ResIds.btn1_area_logo, View.GONE);
    }

    /**
     * Lays out up to three power buttons, button1 to button3, for the expanded keypads. Devices
     * are filtered like buildNotificationViews, but each keeps its index in devices for
     * bindButtonIndex. The listener is used without a check, and both callers run this only when
     * it is non-null. hasTile only changes one placement and the padding.
     */
    private void setDeviceButtons(RemoteViews remoteView, final DeviceBase[] devices, boolean hasTile) {
        int deviceCt = 0;
        boolean hasACCtl = false;
        boolean hasBoxCtl = false;
        boolean hasTvCtl = false;

        List<Pair<Integer, DeviceBase>> deviceBases = new ArrayList<>();

        // hasACCtl is set when any device passes AppUtils.isPowered. hasBoxCtl is set for types 2
        // or 20, and hasTvCtl for types 1 or 10. These flags look at every device, including types
        // 6, 23 and 24 that are kept out of deviceBases.
        if(devices != null && devices.length > 0) { // active devices only
            for(int i = 0; i < devices.length; i++) {
                final int type = devices[i].getData().getType();
                if(!hasACCtl && AppUtils.isPowered(devices[i]))
                    hasACCtl = true;

                if(type == 2 || type == 20)
                    hasBoxCtl = true;

                if(!hasTvCtl && (type == 10 || type == 1))
                    hasTvCtl = true;

                // device types 6, 23 and 24 get no power button
                if(type != 6 && type != 23 && type != 24)
                    deviceBases.add(new Pair<>(i, devices[i]));

            }
            deviceCt = deviceBases.size();
        }

        // No power devices: all three buttons are invisible.
        if(deviceCt == 0) {
            remoteView.setViewVisibility(ResIds.button1, View.INVISIBLE);
            remoteView.setViewVisibility(ResIds.button2, View.INVISIBLE);
            remoteView.setViewVisibility(ResIds.button3, View.INVISIBLE);
        } else if(deviceCt == 1) {
            remoteView.setViewVisibility(ResIds.button2, View.INVISIBLE);
            remoteView.setViewVisibility(ResIds.button1, View.VISIBLE);
            remoteView.setViewVisibility(ResIds.button3, View.INVISIBLE);

            Pair<Integer, DeviceBase> pair = deviceBases.get(0);
            DeviceBase device = pair.second;
            remoteView.setTextViewText(ResIds.textBtn1, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
            listener.bindButtonIndex(remoteView, ResIds.button1, lacksPowerCode(device) ? 40 : 32, pair.first, 144);
        } else if(deviceCt == 2){
            // With two devices, a box flag takes priority: entries 0 and 1 go to button1 and
            // button2.
            if(hasBoxCtl){
                remoteView.setViewVisibility(ResIds.button1, View.VISIBLE);
                remoteView.setViewVisibility(ResIds.button2, View.VISIBLE);
                remoteView.setViewVisibility(ResIds.button3, View.INVISIBLE);

                Pair<Integer, DeviceBase> deviceBase = deviceBases.get(0);
                DeviceBase device = deviceBase.second;
                remoteView.setTextViewText(ResIds.textBtn1, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                listener.bindButtonIndex(remoteView, ResIds.button1, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);

                deviceBase = deviceBases.get(1);
                device = deviceBase.second;
                remoteView.setTextViewText(ResIds.textBtn2, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                listener.bindButtonIndex(remoteView, ResIds.button2, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);
            } else if(hasACCtl){
                remoteView.setViewVisibility(ResIds.button1, View.VISIBLE);
                remoteView.setViewVisibility(ResIds.button2, View.INVISIBLE);
                remoteView.setViewVisibility(ResIds.button3, View.INVISIBLE);

                // With hasTile false, button is button2, so the next call makes button2 visible
                // again after the INVISIBLE above. RemoteViews actions apply in order, so the
                // later one wins. Entry 0 goes to that button and entry 1 to button1.
                int textBtn = hasTile? ResIds.textBtn3: ResIds.textBtn2;
                int button = hasTile? ResIds.button3: ResIds.button2;

                remoteView.setViewVisibility(button, View.VISIBLE); //Either button 2 or 3

                Pair<Integer, DeviceBase> deviceBase = deviceBases.get(0);
                DeviceBase device = deviceBase.second;
                remoteView.setTextViewText(textBtn, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                listener.bindButtonIndex(remoteView, button, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);

                deviceBase = deviceBases.get(1);
                device = deviceBase.second;
                remoteView.setTextViewText(ResIds.textBtn1, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                listener.bindButtonIndex(remoteView, ResIds.button1, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);
            } else {
                // Neither flag: entries 0 and 1 go to button1 and button3, and button2 stays
                // hidden.
                remoteView.setViewVisibility(ResIds.button1, View.VISIBLE);
                remoteView.setViewVisibility(ResIds.button2, View.INVISIBLE);
                remoteView.setViewVisibility(ResIds.button3, View.VISIBLE);

                Pair<Integer, DeviceBase> deviceBase = deviceBases.get(0);
                DeviceBase device = deviceBase.second;
                remoteView.setTextViewText(ResIds.textBtn1, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                listener.bindButtonIndex(remoteView, ResIds.button1, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);

                deviceBase = deviceBases.get(1);
                device = deviceBase.second;
                remoteView.setTextViewText(ResIds.textBtn3, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                listener.bindButtonIndex(remoteView, ResIds.button3, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);
            }
        } else {
            // Three or more devices show all three buttons. Only entries 0 to 2 are placed; any
            // further entry gets no button.
            remoteView.setViewVisibility(ResIds.button1, View.VISIBLE);
            remoteView.setViewVisibility(ResIds.button2, View.VISIBLE);
            remoteView.setViewVisibility(ResIds.button3, View.VISIBLE);

            if(hasACCtl) {
                Pair<Integer, DeviceBase> deviceBase = null;

                // Powered and box: entries 0, 1 and 2 go to button3, button2 and button1,
                // reversing the array order.
                if(hasBoxCtl){
                    deviceBase = deviceBases.get(0);
                    DeviceBase device = deviceBase.second;
                    remoteView.setTextViewText(ResIds.textBtn3, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                    listener.bindButtonIndex(remoteView, ResIds.button3, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);

                    deviceBase = deviceBases.get(1);
                    device = deviceBase.second;
                    remoteView.setTextViewText(ResIds.textBtn2, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                    listener.bindButtonIndex(remoteView, ResIds.button2, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);

                    deviceBase = deviceBases.get(2);
                    device = deviceBase.second;
                    remoteView.setTextViewText(ResIds.textBtn1, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                    listener.bindButtonIndex(remoteView, ResIds.button1, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);
                }
                else{
                    // Powered without box: entries 0, 1 and 2 go to button2, button3 and button1.
                    deviceBase = deviceBases.get(0);
                    DeviceBase device = deviceBase.second;
                    remoteView.setTextViewText(ResIds.textBtn2, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                    listener.bindButtonIndex(remoteView, ResIds.button2, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);

                    deviceBase = deviceBases.get(1);
                    device = deviceBase.second;
                    remoteView.setTextViewText(ResIds.textBtn3, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                    listener.bindButtonIndex(remoteView, ResIds.button3, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);

                    deviceBase = deviceBases.get(2);
                    device = deviceBase.second;
                    remoteView.setTextViewText(ResIds.textBtn1, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                    listener.bindButtonIndex(remoteView, ResIds.button1, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);
                }
            } else {
                // No powered device: entries keep array order on button1, button2 and button3.
                Pair<Integer, DeviceBase> deviceBase = deviceBases.get(0);
                DeviceBase device = deviceBase.second;
                remoteView.setTextViewText(ResIds.textBtn1, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                listener.bindButtonIndex(remoteView, ResIds.button1, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);

                deviceBase = deviceBases.get(1);
                device = deviceBase.second;
                remoteView.setTextViewText(ResIds.textBtn2, AppUtils.getDeviceTypeLabel(appContext, device.getDeviceType()));
                listener.bindButtonIndex(remoteView, ResIds.button2, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);

                deviceBase = deviceBases.get(2);
                device = deviceBase.second;
                remoteView.setTextViewText(ResIds.textBtn3, AppUtils.getDeviceTypeLabel(appContext, device.getData().getType()));
                listener.bindButtonIndex(remoteView, ResIds.button3, lacksPowerCode(device) ? 40 : 32, deviceBase.first, 144);
            }
        }

        // without a tile, pad the power buttons
        if(!hasTile){
            // Only left padding changes; both callers pass hasTile false, so this always runs for
            // them.
            remoteView.setViewPadding(ResIds.button1, ResourceUtil.getDimension(DimenIds.widget_power_padding_no_showtile), 0, 0, 0);
            remoteView.setViewPadding(ResIds.button2, ResourceUtil.getDimension(DimenIds.widget_power_padding_no_showtile), 0, 0, 0);
            remoteView.setViewPadding(ResIds.button3, ResourceUtil.getDimension(DimenIds.widget_power_padding_no_showtile), 0, 0, 0);
        }
    }

    // bind each mapped button to its signal and command
    private void applyButtonMap(RemoteViews remoteView, HashMap<Integer, Pair<Integer, String>> buttonMap) {
        if(buttonMap != null) {
            // Below API level 21, the volume and channel entries are bound a second time with 100
            // after the normal binding. HashMap order is unspecified, but each key is bound on its
            // own, so the order does not matter.
            boolean lowerGb = Build.VERSION.SDK_INT < 21;
            if(listener != null) {
                for(Map.Entry<Integer, Pair<Integer, String>> btnMap : buttonMap.entrySet()) {
                    listener.bindButton(remoteView, btnMap.getKey(), btnMap.getValue().first, btnMap.getValue().second, 144);
                    if(lowerGb && (btnMap.getValue().second.equals("Volume_Up") || btnMap.getValue().second.equals("Volume_Down") || btnMap.getValue().second.equals("Channel_Down") || btnMap.getValue().second.equals("Channel_Up") ))
                        listener.bindButton(remoteView, btnMap.getKey(), 100, btnMap.getValue().second, 144);
                }
            }
        }
    }

    /**
     * Builds the media keypad for the expanded view and nests it into the header's
     * controllerScreen. devices is iterated without a check and must be non-null. Keys are shown
     * or hidden from codeset flags, but with a listener every key is bound whether it is visible
     * or not.
     */
    public void addMediaControls(int resid, final DeviceBase[] devices, boolean selectMode, RemoteViews contentView) {
        if(disabled)
            return;

        // tvInput is overwritten by each type 1 or 10 device, so the last one decides. Example:
        // [type 1 with Input, type 10 without] gives false. play, ff and rw are ORed across
        // devices.
        boolean tvInput = false;
        boolean play = false;
        boolean ff = false;
        boolean rw = false;

        // check devices for enabled codesets
        for(final DeviceBase device : devices) {
            // Type-6 devices whose brand matches the literal below, ignoring case, are skipped for
            // play, fast-forward and rewind, though they still count for tvInput above.
            final int type = device.getData().getType();
            if(type == 1 || type == 10)
                tvInput = device.hasCodeset("Input");

            // skip chromecast devices for play/pause and ff/rw
            if(type == 6 && device.getBrand().equalsIgnoreCase("chromecast"))
                continue;

            // The !flag guard means a flag never goes back to false once a device set it; the
            // assignment repeats the same hasCodeset test.
            if(!play && device.hasCodeset("Play"))
                play = device.hasCodeset("Play");
            if(!ff && device.hasCodeset("Fast_Forward"))
                ff = device.hasCodeset("Fast_Forward");
            if(!rw && device.hasCodeset("Rewind"))
                rw = device.hasCodeset("Rewind");

        }

        // A fresh nested view that is not reset, so keys not touched below keep the look declared
        // by the resid layout.
        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resid);

        remoteView.setImageViewResource(ResIds.btn9, DrawableIds.widget_vol_up_icon); //Vol up
        remoteView.setImageViewResource(ResIds.btn6, DrawableIds.widget_vol_down_icon); //Vol down
        remoteView.setImageViewResource(ResIds.btn8, DrawableIds.widget_mute_icon); //Mute

        // hidden buttons
        remoteView.setViewVisibility(ResIds.misc, View.INVISIBLE); //Ch down
        remoteView.setViewVisibility(ResIds.btn4, View.INVISIBLE); //Ch up

        // play/pause
        if(play)
            remoteView.setImageViewResource(ResIds.btn5, DrawableIds.widget_play_pause_icon);
        else
            remoteView.setViewVisibility(ResIds.btn5, View.INVISIBLE);

        // fast-forward
        if(ff)
            remoteView.setImageViewResource(ResIds.btn7, DrawableIds.widget_ff_icon); //Fast forward
        else
            remoteView.setViewVisibility(ResIds.btn7, View.INVISIBLE);

        // rewind
        if(rw) {
            // Rewind and input are only ever made visible. When their flag is false, the keys keep
            // whatever visibility the layout declares.
            remoteView.setViewVisibility(ResIds.misc2, View.VISIBLE);
            remoteView.setImageViewResource(ResIds.misc2, DrawableIds.widget_rewind_icon);
        }

        if(tvInput) {
            remoteView.setViewVisibility(ResIds.btn10, View.VISIBLE);
            remoteView.setTextViewText(ResIds.btn10, appContext.getString(StringIds.input_cap));
        }

        if(listener != null) {
            // Puts the power buttons on the same nested view, untiled, so the left padding
            // applies.
            setDeviceButtons(remoteView, devices, false);

            // The whole keypad area noti_main is bound with 3 and 144, separately from the per-key
            // bindings below.
            listener.bindArea(remoteView, ResIds.noti_main, 3, 144);

            listener.bindButton(remoteView, ResIds.btn9, 8, "Volume_Up", 144);
            listener.bindButton(remoteView, ResIds.btn6, 8, "Volume_Down", 144);
            listener.bindButton(remoteView, ResIds.btn8, 8, "Mute", 144);

            // One key serves both "Select" and "Play", chosen by selectMode from the caller.
            listener.bindButton(remoteView, ResIds.btn5, 8, (selectMode)? "Select": "Play", 144);
            listener.bindButton(remoteView, ResIds.btn7, 8, "Fast_Forward", 144);


            listener.bindButton(remoteView, ResIds.misc2, 8, "Rewind", 144);

            listener.bindButton(remoteView, ResIds.btn10, 8, "Input", 144);

            // Below API level 21, only the two volume keys get the extra binding with 100.
            if(Build.VERSION.SDK_INT < 21) {
                listener.bindButton(remoteView, ResIds.btn6, 100, "Volume_Down", 144);
                listener.bindButton(remoteView, ResIds.btn9, 100, "Volume_Up", 144);
            }
        }

        // addView appends the keypad as a child of controllerScreen, so calling an add method
        // twice on one content view stacks two keypads.
        contentView.addView(ResIds.controllerScreen, remoteView);
        // Clears any click intent on the controllerScreen parent, so only the nested keys respond.
        contentView.setOnClickPendingIntent(ResIds.controllerScreenParent, null);
    }

    /**
     * Builds the expanded keypad for the first device of type 26. The search runs before the
     * disabled check, and smartAc is then dereferenced without a check, so the activity must
     * contain a type-26 device. Power goes on button2, and the outer buttons are hidden.
     */
    public void addTimerFanControls(int resid, final DeviceBase[] devices, RemoteViews contentView) {
        DeviceBase smartAc = null;

        // find the device of type 26
        if(devices != null && devices.length > 0) {
            for(final DeviceBase device : devices) {
                if(device.getData().getType() == 26) {
                    smartAc = device;
                    break;
                }
            }
        }

        if(disabled)
            return;

        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resid);

        // hide the outer device buttons
        remoteView.setViewVisibility(ResIds.button1, View.INVISIBLE);
        remoteView.setViewVisibility(ResIds.button3, View.INVISIBLE);

        remoteView.setTextViewText(ResIds.textBtn2, appContext.getString(StringIds.DeviceType26_half));

        remoteView.setViewVisibility(ResIds.btn8, View.INVISIBLE); //Mute

        // timer buttons
        boolean timerUp = smartAc.hasCodeset("Timer_Up");
        // Icons: with both Timer_Up and Timer_Down, the timer up and down drawables; otherwise
        // with "Timer", the speed and timer drawables; otherwise btn9 and btn6 keep the layout's
        // drawables.
        boolean timerDown = smartAc.hasCodeset("Timer_Down");
        if(timerUp && timerDown) {
            remoteView.setImageViewResource(ResIds.btn9, DrawableIds.widget_timer_up); //Timer up
            remoteView.setImageViewResource(ResIds.btn6, DrawableIds.widget_timer_down); //Timer down
        } else if(smartAc.hasCodeset("Timer")){
            remoteView.setImageViewResource(ResIds.btn9, DrawableIds.widget_speed); //Speed
            remoteView.setImageViewResource(ResIds.btn6, DrawableIds.widget_timer); //Timer
        }

        // optional fan buttons
        if(smartAc.hasCodeset("FanSpeedUp") && smartAc.hasCodeset("FanSpeedDown")) {
            // The fan keys show only when both FanSpeedUp and FanSpeedDown exist, but with a
            // listener they are bound below either way.
            remoteView.setImageViewResource(ResIds.btn4, DrawableIds.widget_ac_fan_up_icon); //Fan up
            remoteView.setImageViewResource(ResIds.misc, DrawableIds.widget_ac_fan_down_icon); //Fan down
        } else {
            remoteView.setViewVisibility(ResIds.btn4, View.INVISIBLE); //Fan up
            remoteView.setViewVisibility(ResIds.misc, View.INVISIBLE); //Fan down
        }

        // required swing and cool buttons
        remoteView.setImageViewResource(ResIds.btn5, DrawableIds.widget_swing);
        // Swing and cool are drawn and bound with no codeset test.
        remoteView.setImageViewResource(ResIds.btn7, DrawableIds.widget_cool);

        if(listener != null) {
            listener.bindArea(remoteView, ResIds.noti_main, 3, 144);
            // Passes index 0, the first position, whatever the type-26 device's actual position in
            // devices.
            listener.bindButtonIndex(remoteView, ResIds.button2, lacksPowerCode(smartAc) ? 40 : 32, 0, 144);
            // btn9 sends Timer_Up if present, else FanSpeed if present, else SPEED. btn6 sends
            // Timer_Down or Timer. Example: a device with Timer_Up and Timer but no Timer_Down
            // gets the Timer-branch icons, while btn9 sends Timer_Up and btn6 sends Timer.
            listener.bindButton(remoteView, ResIds.btn9, 8, timerUp? "Timer_Up": (smartAc.hasCodeset("FanSpeed")? "FanSpeed": "SPEED"), 144);
            listener.bindButton(remoteView, ResIds.btn6, 8, timerDown? "Timer_Down": "Timer", 144);
            listener.bindButton(remoteView, ResIds.btn5, 8, "Swing", 144);
            listener.bindButton(remoteView, ResIds.btn7, 8, "Cool", 144);
            listener.bindButton(remoteView, ResIds.btn4, 8, "FanSpeedUp", 144);
            listener.bindButton(remoteView, ResIds.misc, 8, "FanSpeedDown", 144);

            // Below API level 21, all six keys get a second binding with 100, each with the same
            // command as above.
            if(Build.VERSION.SDK_INT < 21) {
                listener.bindButton(remoteView, ResIds.btn9, 100, timerUp?"Timer_Up":(smartAc.hasCodeset("FanSpeed")? "FanSpeed": "SPEED"), 144);
                listener.bindButton(remoteView, ResIds.btn6, 100, timerDown?"Timer_Down":"Timer", 144);
                listener.bindButton(remoteView, ResIds.btn5, 100, "Swing", 144);
                listener.bindButton(remoteView, ResIds.btn7, 100, "Cool", 144);
                listener.bindButton(remoteView, ResIds.btn4, 100, "FanSpeedUp", 144);
                listener.bindButton(remoteView, ResIds.misc, 100, "FanSpeedDown", 144);
            }
        }

        contentView.addView(ResIds.controllerScreen, remoteView);
        contentView.setOnClickPendingIntent(ResIds.controllerScreenParent, null);
    }

    /**
     * Builds the expanded keypad for the first type-25 device. camera is dereferenced without a
     * check, so such a device must exist. button2 is bound with 69 and "Shutter", and the other
     * keys show only for codesets the camera has.
     */
    public void addCameraControls(int resid, final DeviceBase[] devices, RemoteViews contentView) {
        DeviceBase camera = null;

        // find the device of type 25
        if(devices != null && devices.length > 0) {
            for(final DeviceBase device : devices) {
                if(device.getData().getType() == 25) {
                    camera = device;
                    break;
                }
            }
        }

        if(disabled)
            return;

        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resid);

        // hide the outer device buttons
        remoteView.setViewVisibility(ResIds.button1, View.INVISIBLE);
        remoteView.setViewVisibility(ResIds.button3, View.INVISIBLE);

        remoteView.setTextViewText(ResIds.textBtn2, appContext.getString(StringIds.DeviceType25_half));
        // Sets the text colour on button2 from the grey button resource through ResourceUtil.
        remoteView.setTextColor(ResIds.button2, ResourceUtil.getColor(ColorIds.grey_button_bg));

        remoteView.setViewVisibility(ResIds.btn4, View.INVISIBLE); //Ch up
        remoteView.setViewVisibility(ResIds.btn8, View.INVISIBLE); //Mute

        // zoom buttons
        boolean hasZoomIn = camera.hasCodeset("Zoom_Out") && camera.hasCodeset("Zoom_In");
        // hasZoomIn needs both Zoom_Out and Zoom_In. Example: a camera with only "Zoom" has btn6
        // hidden and btn9 drawn with the zoom icon and bound to "Zoom". A camera with all three
        // gets the zoom icon on btn9, which overwrites zoom-in.
        if(hasZoomIn) {
            remoteView.setImageViewResource(ResIds.btn9, DrawableIds.widget_zoom_in_icon); //ZoomIn
            remoteView.setImageViewResource(ResIds.btn6, DrawableIds.widget_zoom_out_icon); //ZoomOut
        } else
            remoteView.setViewVisibility(ResIds.btn6, View.INVISIBLE);

        if(camera.hasCodeset("Zoom"))
            remoteView.setImageViewResource(ResIds.btn9, DrawableIds.widget_zoom_icon); //"Zoom"
        else if(!hasZoomIn)
            remoteView.setViewVisibility(ResIds.btn9, View.INVISIBLE);

        // misc prefers Video over Select and is hidden when neither exists. The binding below
        // follows the same Video test.
        if(camera.hasCodeset("Video"))
            remoteView.setImageViewResource(ResIds.misc, DrawableIds.widget_video); //"Video"
        else if(camera.hasCodeset("Select"))
            remoteView.setImageViewResource(ResIds.misc, DrawableIds.widget_select); //"Select"
        else
            remoteView.setViewVisibility(ResIds.misc, View.INVISIBLE);

        if(camera.hasCodeset("Play"))
            remoteView.setImageViewResource(ResIds.btn5, DrawableIds.widget_play_pause_icon); //"Play"
        else
            remoteView.setViewVisibility(ResIds.btn5, View.INVISIBLE);
        if(camera.hasCodeset("Stop"))
            remoteView.setImageViewResource(ResIds.btn7, DrawableIds.stop_icon);
        else
            remoteView.setViewVisibility(ResIds.btn7, View.INVISIBLE);

        if(listener != null) {
            listener.bindArea(remoteView, ResIds.noti_main, 3, 144);
            // The remaining keys are bound with a listener even where they were hidden above.
            listener.bindButton(remoteView, ResIds.button2, 69, "Shutter", 144);

            listener.bindButton(remoteView, ResIds.misc, 8, camera.hasCodeset("Video")? "Video": "Select", 144);
            listener.bindButton(remoteView, ResIds.btn9, 8, camera.hasCodeset("Zoom")? "Zoom": "Zoom_In", 144);
            listener.bindButton(remoteView, ResIds.btn6, 8, "Zoom_Out", 144);
            listener.bindButton(remoteView, ResIds.btn5, 8, "Play", 144);
            listener.bindButton(remoteView, ResIds.btn7, 8, "Stop", 144);

            // Below API level 21, btn6 and btn5 get no second binding; the other four keys do.
            if(Build.VERSION.SDK_INT < 21) {
                listener.bindButton(remoteView, ResIds.button2, 100, "Shutter", 144);
                listener.bindButton(remoteView, ResIds.misc, 100, camera.hasCodeset("Video")? "Video": "Select", 144);
                listener.bindButton(remoteView, ResIds.btn9, 100, camera.hasCodeset("Zoom")? "Zoom": "Zoom_In", 144);
                listener.bindButton(remoteView, ResIds.btn7, 100, "Stop", 144);
            }
        }

        contentView.addView(ResIds.controllerScreen, remoteView);
        contentView.setOnClickPendingIntent(ResIds.controllerScreenParent, null);
    }

    /**
     * Builds the expanded thermostat keypad without looking up any device. Temp and fan keys
     * always send "UP", "Down", "FAN_HIGH" and "FAN_LOW". The power button is bound by the command
     * "PowerOn" with 40, not by device index.
     */
    public void addThermostatControls(int resid, boolean showModeButton, RemoteViews contentView) {
        if(disabled)
            return;

        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resid);

        // hide the outer device buttons
        remoteView.setViewVisibility(ResIds.button1, View.INVISIBLE);
        remoteView.setViewVisibility(ResIds.button3, View.INVISIBLE);

        remoteView.setTextViewText(ResIds.textBtn2, appContext.getString(StringIds.DeviceType18_short));

        remoteView.setViewVisibility(ResIds.btn4, View.INVISIBLE); //Ch up
        remoteView.setViewVisibility(ResIds.misc, View.INVISIBLE); //Ch down

        remoteView.setViewVisibility(ResIds.btn8, View.INVISIBLE); //Mute

        // control buttons
        remoteView.setImageViewResource(ResIds.btn9, DrawableIds.widget_ac_temp_up_icon); //Temp up
        remoteView.setImageViewResource(ResIds.btn6, DrawableIds.widget_ac_temp_down_icon); //Temp down
        remoteView.setImageViewResource(ResIds.btn5, DrawableIds.widget_ac_fan_up_icon); //Fan up
        remoteView.setImageViewResource(ResIds.btn7, DrawableIds.widget_ac_fan_down_icon); //Fan down

        if(showModeButton) {
            // toUpperCase uses the default locale.
            remoteView.setTextViewText(ResIds.btn10, appContext.getString(StringIds.button_mode).toUpperCase());
            remoteView.setViewVisibility(ResIds.btn10, View.VISIBLE);
        }

        if(listener != null) {
            listener.bindArea(remoteView, ResIds.noti_main, 3, 144);
            listener.bindButton(remoteView, ResIds.button2, 40, "PowerOn", 144);

            // MODE is bound whenever there is a listener, even when showModeButton left btn10
            // hidden.
            listener.bindButton(remoteView, ResIds.btn10, 8, "MODE", 144);

            listener.bindButton(remoteView, ResIds.btn9, 8, "UP", 144);
            listener.bindButton(remoteView, ResIds.btn6, 8, "Down", 144);

            listener.bindButton(remoteView, ResIds.btn5, 8, "FAN_HIGH", 144);
            listener.bindButton(remoteView, ResIds.btn7, 8, "FAN_LOW", 144);

            if(Build.VERSION.SDK_INT < 21) {
                listener.bindButton(remoteView, ResIds.btn9, 100, "UP", 144);
                listener.bindButton(remoteView, ResIds.btn6, 100, "Down", 144);
                listener.bindButton(remoteView, ResIds.btn5, 100, "FAN_HIGH", 144);
                listener.bindButton(remoteView, ResIds.btn7, 100, "FAN_LOW", 144);
            }
        }

        contentView.addView(ResIds.controllerScreen, remoteView);
        contentView.setOnClickPendingIntent(ResIds.controllerScreenParent, null);
    }

    /**
     * Adds one key per entry of data, using position i in WidgetController.buttonIdMap, and nests
     * the result into the content view. A null entry gets the add drawable, an empty title and a
     * binding with 10 and "NOTIFICATION". Any other entry gets its title, the button drawable and
     * a binding with 9 and index i.
     */
    public void addCustomRemoteButtons(int resid, List<ItemGroup> data, RemoteViews contentView) {
        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resid);

        // No cap is applied here; the caller passes the whole custom-remote list.
        for(int i = 0; i < data.size(); i++){

            remoteView.setInt(WidgetController.buttonIdMap.get(i), "setBackgroundResource", (data.get(i) == null)? DrawableIds.noti_custom_btn_add_stateful: DrawableIds.noti_widget_button_stateful);
            remoteView.setTextViewText(WidgetController.buttonIdMap.get(i), (data.get(i) == null)? "": data.get(i).getTitle());

            if (listener != null) {
                if(data.get(i) != null)
                    listener.bindButtonIndex(remoteView, WidgetController.buttonIdMap.get(i), 9, i, 144);
                else
                    listener.bindIndexedButton(remoteView, WidgetController.buttonIdMap.get(i), 10, i, 144, "NOTIFICATION");
            }
        }

        contentView.addView(ResIds.controllerScreen, remoteView);
        contentView.setOnClickPendingIntent(ResIds.controllerScreenParent, null);
    }

    public void addHdmiButtons(int resid, RemoteViews contentView) {
        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resid);
        // Reads devices straight from the current activity, which must be non-null.
        DeviceBase[] devices = helper.getCurrentActivity().getDevices();

        // With no devices, it returns before addView, so the expanded view shows only the header.
        if(devices == null || devices.length == 0)
            return;

        DeviceBase maple = null;
        for(DeviceBase device: devices){
            if(device.getData().getType() == 24){
                maple = device;
                break;
            }
        }

        // All eleven slots start hidden, so slots stay hidden when no type-24 device exists or the
        // listener is null.
        for(int i = 0; i < 11; i++){
            remoteView.setViewVisibility(WidgetController.buttonIdMap.get(i), View.INVISIBLE);
        }

        if(maple != null && listener != null) {
            for(int i = 0; i < 11; i++){
                // Slot i maps to codeset "HDMI" plus i + 1. Example: a device with HDMI1 and HDMI3
                // shows slots 0 and 2 labelled with those names, while slot 1 stays hidden.
                String codeset = "HDMI" + String.valueOf(i + 1);
                if(maple.hasCodeset(codeset)){
                    remoteView.setViewVisibility(WidgetController.buttonIdMap.get(i), View.VISIBLE);
                    remoteView.setTextViewText(WidgetController.buttonIdMap.get(i), codeset);
                    listener.bindButton(remoteView, WidgetController.buttonIdMap.get(i), 8, codeset, 144);
                }
                else {
                    remoteView.setViewVisibility(WidgetController.buttonIdMap.get(i), View.INVISIBLE);
                }
            }
        }

        // Hides the logo view inside the nested keypad.
        remoteView.setViewVisibility(ResIds.peel_logo, View.INVISIBLE);

        contentView.addView(ResIds.controllerScreen, remoteView);
        contentView.setOnClickPendingIntent(ResIds.controllerScreenParent, null);
    }

    /**
     * Builds the expanded header: room name in bold over a second line, prev and next arrows,
     * swipe-down and logo bindings. Callers then nest a keypad into its controllerScreen.
     */
    private RemoteViews buildHeader(boolean customRemoteTile) {
        final RemoteViews remoteView = createViews(LayoutIds.notifications_widget_control);

        RoomControl roomControl = ControlManager.DeviceManager.getCurrentRoom();
        // With no current room, the name is empty and the bold tag wraps nothing.
        String roomName = roomControl == null ? "" : roomControl.getData().getName();

        if(customRemoteTile){
            // The regex matches a literal backslash followed by n, so that two-character text is
            // removed from the string before it is shown.
            remoteView.setTextViewText(ResIds.widget_device_name, Html.fromHtml("<b>" + roomName + "</b>" + " <br />" + appContext.getString(StringIds.custom_remote_control).replaceAll("\\\\n", "")));
        }
        else{
            // Without a current activity and outside the custom tile, the device name text is not
            // set, and the layout's own text stays.
            ActivityController activityController = helper.getCurrentActivity();
            if (activityController != null)
                remoteView.setTextViewText(ResIds.widget_device_name, Html.fromHtml("<b>" + roomName + "</b>" + " <br /> " + AppUtils.getActivityLabel(activityController, true)));
        }

        // Single-page mode hides both arrows, but they are still bound below.
        if (AppUtils.isSinglePage()) {
            remoteView.setViewVisibility(ResIds.widget_device_select_prev, View.INVISIBLE);
            remoteView.setViewVisibility(ResIds.widget_device_select_next, View.INVISIBLE);
        }

        if (listener != null) {

            // The same label is passed to both arrow bindings, which differ by 60 and 61.
            String activityName;
            if(customRemoteTile){
                activityName = appContext.getString(StringIds.custom_remote_control);
            }
            else
                activityName = AppUtils.getActivityLabel(helper.getCurrentActivity(), true);

            // Swipe-down is bound with 50 and the logo with 20, both with "NOTIFICATION".
            listener.bindButtonNotification(remoteView, ResIds.swipe_down, 50, 144, "NOTIFICATION");
            listener.bindButtonNotification(remoteView, ResIds.peel_logo, 20, 144, "NOTIFICATION");
            listener.bindText(remoteView, 144, activityName, ResIds.widget_device_select_prev, 60);
            listener.bindText(remoteView, 144, activityName, ResIds.widget_device_select_next, 61);
        }

        return remoteView;
    }

    /**
     * The collapsed view passes mode true, so phones get buildActiveDeviceViews; the tablet layout
     * takes the count layout. The expanded view is the header plus TV controls.
     */
    public void showTuneInNotification() {
        ActivityController ctl = helper.getCurrentActivity();
        RemoteViews contentView = buildNotificationViews(DialogUtils.isTablet() ? LayoutIds.tunein_noti_collapsedview_wo : LayoutIds.tunein_noti_collapsedview_lollipop, true, false, false);
        RemoteViews bigView = buildHeader(false);
        // A null activity gives an empty array, so addTvControls iterates zero devices.
        addTvControls(LayoutIds.noti_widget_with_tile, ctl == null ? new DeviceBase[0] : ctl.getDevices(), bigView);
        postNotification(bigView, contentView);
    }

    /**
     * The same view serves as both the collapsed and the expanded content.
     */
    public void showTuneInCompactNotification() {
        RemoteViews contentView = buildNotificationViews(LayoutIds.tunein_noti_collapsedview_lollipop, true, false, false);
        postNotification(contentView, contentView);
    }

    /**
     * The compact view serves as both contents, with no header.
     */
    public void showCompactNotification() {
        RemoteViews contentView = buildCompactViews(LayoutIds.noti_collapsedview_lollipop);
        postNotification(contentView, contentView);
    }

    /**
     * ctl is dereferenced unchecked, so a current activity is required. Select or Play on the
     * media keypad follows helper.isSelectMode.
     */
    public void showMediaNotification() {
        ActivityController ctl = helper.getCurrentActivity();
        RemoteViews contentView = buildCollapsedViews(LayoutIds.noti_collapsedview_wo);
        RemoteViews bigView = buildHeader(false);
        addMediaControls(LayoutIds.noti_widget_no_tile, ctl.getDevices(), helper.isSelectMode(ctl), bigView);
        postNotification(bigView, contentView);
    }

    /**
     * Fills six collapsed keys from the device categories. Power, play and fast-forward go to the
     * category devices, and volume and mute go to the device from getDeviceByType(0). ctl is read
     * unchecked. Unlike buildCompactViews, this method does not call setRemoteButton.
     */
    public RemoteViews buildCollapsedViews(int resId) {

        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resId);
        resetKeys(remoteView);
        final Context context = ConfigStore.getValue(AppKeys.CONTEXT);
        final ActivityController ctl = helper.getCurrentActivity();
        final DeviceBase[] devices = ctl.getDevices();

        //Sorting the category to devices
        Map<DeviceCategory, Pair<Integer, DeviceBase>> deviceMap = new HashMap<DeviceCategory, Pair<Integer, DeviceBase>>();

        // Types 1 and 10 map to VIDEO, 6 to STREAMING, 5 and 13 to SOUND, and 3 and 4 to MEDIA.
        // Any other type is left out, and the last device of each category wins.
        if(devices != null && devices.length > 0){
            for(int i = 0; i < devices.length; i++) {
                int deviceType = devices[i].getData().getType();

                if(deviceType == 23 || deviceType == 24)
                    continue;

                //All video, sound, and media controls should be found here
                DeviceCategory category = null;
                if(deviceType == 10 || deviceType == 1) {
                    category = DeviceCategory.VIDEO;
                    deviceMap.put(category, new Pair<>(i, devices[i]));
                }
                else if(deviceType == 6){
                    category = DeviceCategory.STREAMING;
                    deviceMap.put(category, new Pair<>(i, devices[i]));
                }
                else if(deviceType == 5 || deviceType == 13) {
                    category = DeviceCategory.SOUND;
                    deviceMap.put(category, new Pair<>(i, devices[i]));
                }
                else if(deviceType == 4 || deviceType == 3) {
                    category = DeviceCategory.MEDIA;
                    deviceMap.put(category, new Pair<>(i, devices[i]));
                }
            }
        }

        // The branches below are tried in order and the first match wins. Example: VIDEO, MEDIA
        // and SOUND together take the first branch, so SOUND gets no key.
        DeviceBase activeDevice = ctl.getDeviceByType(0);

        //An active device of type 24 is not used for volume
        if(activeDevice != null && activeDevice.getData().getType() == 24){
            activeDevice = null;
        }

        // The sixth key, gone in the other views, is bound or disabled below
        remoteView.setViewVisibility(ResIds.btn6_area, View.VISIBLE);

        //Setting the appropriate power, play/pause, and volume controls
        if(deviceMap.containsKey(DeviceCategory.VIDEO) && deviceMap.containsKey(DeviceCategory.MEDIA)){
            // VIDEO with MEDIA: key 1 powers the TV, key 2 powers blueRay, keys 3 and 4 are play
            // and fast-forward, and keys 5 and 6 are volume.
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.VIDEO);
            DeviceBase TV = device.second;

            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1,  AppUtils.getDeviceTypeLabel(context, TV.getData().getType()));

            // After this fallback activeDevice is non-null, so keys 5 and 6 end enabled in this
            // branch.
            if(activeDevice == null)
                activeDevice = TV;

            if(listener != null)
                listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(TV) ? 40 : 32, device.first, 144);

            device = deviceMap.get(DeviceCategory.MEDIA);
            DeviceBase blueRay = device.second;

            remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));

            remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));
            remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));
            remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_collapsed_play_pause_stateful);
            remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_collapsed_ff_stateful);

            if(activeDevice != null) {
                remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_vol_down_stateful);
                remoteView.setImageViewResource(ResIds.btn6, DrawableIds.noti_widget_vol_up_stateful);

                remoteView.setTextViewText(ResIds.text_btn5, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn6, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
            }

            // If activity, enable volume controls
            remoteView.setBoolean(ResIds.btn5_area, "setEnabled", (activeDevice != null));
            remoteView.setBoolean(ResIds.btn6_area, "setEnabled", (activeDevice != null));

            // Play and fast-forward are bound without a codeset test and are labelled with
            // blueRay's type.
            if(listener != null){
                listener.bindButtonIndex(remoteView, ResIds.btn2_area, lacksPowerCode(blueRay) ? 40 : 32, device.first, 144);
                listener.bindButton(remoteView, ResIds.btn3_area, 8, "Play", 144);
                listener.bindButton(remoteView, ResIds.btn4_area, 8, "Fast_Forward", 144);
                listener.bindButton(remoteView, ResIds.btn5_area, 8, "Volume_Down", 144);
                listener.bindButton(remoteView, ResIds.btn6_area, 8, "Volume_Up", 144);
            }
        }
        else if(deviceMap.containsKey(DeviceCategory.VIDEO) && deviceMap.containsKey(DeviceCategory.STREAMING)){
            // VIDEO with STREAMING: key 1 powers the TV. activeDevice gets no fallback here, so
            // the volume keys depend on getDeviceByType(0).
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.VIDEO);
            DeviceBase TV = device.second;

            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1,  AppUtils.getDeviceTypeLabel(context, TV.getData().getType()));

            if(listener != null)
                listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(TV) ? 40 : 32, device.first, 144);

            device = deviceMap.get(DeviceCategory.STREAMING);
            DeviceBase chromecast = device.second;

            // With audio routed, keys 2 to 4 are mute, volume down and volume up, and keys 5 and 6
            // are disabled. Example: no device from getDeviceByType(0) leaves keys 2 to 4 bound
            // but disabled.
            if(helper.isAudioRouted(helper.getCurrentActivity())){

                if(activeDevice != null){
                    remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", (activeDevice != null));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Mute", 144);
                }

                remoteView.setBoolean(ResIds.btn5_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn6_area, "setEnabled", false);

            }

            else{
                // Without routing, keys 2 and 3 are play and fast-forward, labelled with the
                // STREAMING device's type. Key 4 is mute, and keys 5 and 6 are volume.
                remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, chromecast.getData().getType()));
                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, chromecast.getData().getType()));
                remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_collapsed_play_pause_stateful);
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_collapsed_ff_stateful);

                if(activeDevice != null) {
                    remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn6, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn5, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn6, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn5_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn6_area, "setEnabled", (activeDevice != null));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Play", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Fast_Forward", 144);

                    listener.bindButton(remoteView, ResIds.btn5_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn6_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Mute", 144);
                }
            }
        }
        else if(deviceMap.containsKey(DeviceCategory.MEDIA) && deviceMap.containsKey(DeviceCategory.SOUND)){
            // MEDIA with SOUND: same layout as VIDEO with MEDIA, except the SOUND device takes key
            // 1 and is the volume fallback.
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.SOUND);
            DeviceBase soundBar = device.second;

            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1,  AppUtils.getDeviceTypeLabel(context, soundBar.getData().getType()));

            // This fallback makes activeDevice non-null, so every volume key below ends enabled.
            if(activeDevice == null)
                activeDevice = soundBar;

            if(listener != null)
                listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(soundBar) ? 40 : 32, device.first, 144);

            device = deviceMap.get(DeviceCategory.MEDIA);
            DeviceBase blueRay = device.second;

            remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));

            remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));
            remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));
            remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_collapsed_play_pause_stateful);
            remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_collapsed_ff_stateful);

            if(activeDevice != null) {
                remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_vol_down_stateful);
                remoteView.setImageViewResource(ResIds.btn6, DrawableIds.noti_widget_vol_up_stateful);

                remoteView.setTextViewText(ResIds.text_btn5, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn6, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
            }

            // If activity, enable volume controls
            remoteView.setBoolean(ResIds.btn5_area, "setEnabled", (activeDevice != null));
            remoteView.setBoolean(ResIds.btn6_area, "setEnabled", (activeDevice != null));

            if(listener != null){
                listener.bindButtonIndex(remoteView, ResIds.btn2_area, lacksPowerCode(blueRay) ? 40 : 32, device.first, 144);
                listener.bindButton(remoteView, ResIds.btn3_area, 8, "Play", 144);
                listener.bindButton(remoteView, ResIds.btn4_area, 8, "Fast_Forward", 144);
                listener.bindButton(remoteView, ResIds.btn5_area, 8, "Volume_Down", 144);
                listener.bindButton(remoteView, ResIds.btn6_area, 8, "Volume_Up", 144);
            }
        }
        else if(deviceMap.containsKey(DeviceCategory.STREAMING) && deviceMap.containsKey(DeviceCategory.SOUND)){
            // STREAMING with SOUND: key 1 powers the SOUND device, which is also the volume
            // fallback. Each sub-branch then matches VIDEO with STREAMING, with every volume key
            // enabled.
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.SOUND);
            DeviceBase soundBar = device.second;

            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1,  AppUtils.getDeviceTypeLabel(context, soundBar.getData().getType()));

            if(activeDevice == null)
                activeDevice = soundBar;

            if(listener != null)
                listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(soundBar) ? 40 : 32, device.first, 144);

            device = deviceMap.get(DeviceCategory.STREAMING);
            DeviceBase chromecast = device.second;

            // Routing is read from the current activity, through helper.isAudioRouted.
            if(helper.isAudioRouted(helper.getCurrentActivity())){

                if(activeDevice != null){
                    remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", (activeDevice != null));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Mute", 144);
                }

                remoteView.setBoolean(ResIds.btn5_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn6_area, "setEnabled", false);

            }

            else{
                remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, chromecast.getData().getType()));
                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, chromecast.getData().getType()));
                remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_collapsed_play_pause_stateful);
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_collapsed_ff_stateful);

                if(activeDevice != null) {
                    remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn6, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn5, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn6, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn5_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn6_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Play", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Fast_Forward", 144);

                    listener.bindButton(remoteView, ResIds.btn5_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn6_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Mute", 144);
                }
            }
        }
        else if(deviceMap.containsKey(DeviceCategory.MEDIA)){
            // MEDIA alone: key 1 is power, keys 2 and 3 are play and fast-forward, and keys 4 to 6
            // are volume down, volume up and mute. There is no fallback, so keys 4 to 6 need
            // getDeviceByType(0).
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.MEDIA);
            DeviceBase blueRay = device.second;

            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1,  AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));
            remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));
            remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));
            remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_collapsed_play_pause_stateful);
            remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_collapsed_ff_stateful);

            if(activeDevice != null){
                remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_vol_down_stateful);
                remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_vol_up_stateful);
                remoteView.setImageViewResource(ResIds.btn6, DrawableIds.noti_widget_mute_stateful);

                remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn5, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn6, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
            }

            // If activity, enable volume controls
            remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));
            remoteView.setBoolean(ResIds.btn5_area, "setEnabled", (activeDevice != null));
            remoteView.setBoolean(ResIds.btn6_area, "setEnabled", (activeDevice != null));


            if(listener != null){
                listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(blueRay) ? 40 : 32, device.first, 144);
                listener.bindButton(remoteView, ResIds.btn2_area, 8, "Play", 144);
                listener.bindButton(remoteView, ResIds.btn3_area, 8, "Fast_Forward", 144);
                listener.bindButton(remoteView, ResIds.btn4_area, 8, "Volume_Down", 144);
                listener.bindButton(remoteView, ResIds.btn5_area, 8, "Volume_Up", 144);
                listener.bindButton(remoteView, ResIds.btn6_area, 8, "Mute", 144);
            }
        }

        else if(deviceMap.containsKey(DeviceCategory.STREAMING)){
            // STREAMING alone: key 1 is not a power key. With routing, keys 1 to 3 are mute and
            // volume, and keys 4 to 6 are disabled. Without routing, keys 1 and 2 are play and
            // fast-forward, key 3 is mute, keys 4 and 5 are volume, and key 6 is disabled.
            DeviceBase chromecast = deviceMap.get(DeviceCategory.STREAMING).second;

            if(helper.isAudioRouted(helper.getCurrentActivity())){

                if(activeDevice != null) {
                    remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn1_area, "setEnabled", (activeDevice != null));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn1_area, 8, "Mute", 144);
                }

                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn5_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn6_area, "setEnabled", false);
            }

            else{
                remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(context, chromecast.getData().getType()));
                remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, chromecast.getData().getType()));
                remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_collapsed_play_pause_stateful);
                remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_collapsed_ff_stateful);

                if(activeDevice != null) {
                    remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn5, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn5_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", (activeDevice != null));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn1_area, 8, "Play", 144);
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Fast_Forward", 144);
                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn5_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Mute", 144);
                }

                remoteView.setBoolean(ResIds.btn6_area, "setEnabled", false);
            }
        }

        else if(activeDevice != null){
            // Reached only when no earlier pair or single matched. Example: VIDEO alone with an
            // active device lands here and gets volume and mute only; VIDEO alone without one gets
            // nothing beyond the reset and a visible key 6.
            if(deviceMap.containsKey(DeviceCategory.SOUND)) {
                Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.SOUND);
                DeviceBase soundBar = device.second;

                remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
                remoteView.setTextViewText(ResIds.text_btn1,  AppUtils.getDeviceTypeLabel(context, soundBar.getData().getType()));
                remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, soundBar.getData().getType()));
                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, soundBar.getData().getType()));
                remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_collapsed_play_pause_stateful);
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_collapsed_ff_stateful);

                remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_vol_down_stateful);
                remoteView.setImageViewResource(ResIds.btn6, DrawableIds.noti_widget_vol_up_stateful);
                remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_mute_stateful);

                remoteView.setTextViewText(ResIds.text_btn5, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn6, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));

                if(listener != null){
                    listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(soundBar) ? 40 : 32, device.first, 144);
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Play", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Fast_Forward", 144);
                    listener.bindButton(remoteView, ResIds.btn5_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn6_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Mute", 144);
                }
            }
            else{
                // No SOUND: keys 1 to 3 are mute and volume, and keys 4 to 6 are disabled. In the
                // SOUND branch above, no key's enabled flag is set, so all stay enabled from
                // resetKeys.
                remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_down_stateful); //Vol dw
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_up_stateful); //Vol up
                remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_mute_stateful); //Mute

                remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn1_area, 8, "Mute", 144);
                }

                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn5_area, "setEnabled", false);
                remoteView.setBoolean(ResIds.btn6_area, "setEnabled", false);
            }
        }

        return remoteView;
    }

    /**
     * Builds the expanded TV keypad. Volume and mute are always present. Channel keys and input
     * depend on device types, and the power buttons come from setDeviceButtons. Bindings are
     * collected in buttonMap and applied together through applyButtonMap. devices must be
     * non-null.
     */
    public void addTvControls(int resid, final DeviceBase[] devices, RemoteViews contentView) {
        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resid);
        boolean hasPowered = false;
        HashMap<Integer, Pair<Integer, String>> buttonMap = new HashMap<>();
        boolean tvInput = false;
        boolean hasBox = false;

        for(final DeviceBase device : devices) {
            final int type = device.getData().getType();
            if(type == 2 || type == 20) {
                device.hasCodeset("Play");
                device.hasCodeset("Fast_Forward");
                device.hasCodeset("Rewind");
                hasBox = true;
            }
            // hasPowered becomes true when any device passes AppUtils.isPowered. The last type 1
            // or 10 device decides tvInput.
            if(!hasPowered && AppUtils.isPowered(device))
                hasPowered = true;
            if(type == 1 || type == 10)
                tvInput = device.hasCodeset("Input");
        }

        // channel buttons in place of play and fast-forward
        if(!AppUtils.isTabletLayout() || AppUtils.isTabletLayout() && !hasBox) {
            // The condition reads !tablet || (tablet && !hasBox), since && binds tighter than ||.
            // That equals not-tablet-layout or no box. In that case btn5 and btn7 become channel
            // up and down, and btn4 and misc are hidden.
            remoteView.setViewVisibility(ResIds.btn4, View.INVISIBLE);
            remoteView.setViewVisibility(ResIds.misc, View.INVISIBLE);
            remoteView.setImageViewResource(ResIds.btn5, DrawableIds.widget_ch_up_icon);
            remoteView.setImageViewResource(ResIds.btn7, DrawableIds.widget_ch_down_icon);
            buttonMap.put(ResIds.btn5, new Pair<>(8, "Channel_Up"));
            buttonMap.put(ResIds.btn7, new Pair<>(8, "Channel_Down"));
        }

        remoteView.setImageViewResource(ResIds.btn9, DrawableIds.widget_vol_up_icon); //Vol up
        remoteView.setImageViewResource(ResIds.btn6, DrawableIds.widget_vol_down_icon); //Vol down
        remoteView.setImageViewResource(ResIds.btn8, DrawableIds.widget_mute_icon); //Mute
        // Volume and mute are mapped whatever the devices.
        buttonMap.put(ResIds.btn9, new Pair<>(8, "Volume_Up"));
        buttonMap.put(ResIds.btn6, new Pair<>(8, "Volume_Down"));
        buttonMap.put(ResIds.btn8, new Pair<>(8, "Mute"));

        // A powered device plus a box also maps channel keys on btn4 and misc. Example: on a phone
        // layout, the hide above already ran, so those two keys get icons and bindings while
        // staying invisible.
        if(hasPowered && hasBox) {
            remoteView.setImageViewResource(ResIds.btn4, DrawableIds.widget_ch_up_icon);
            remoteView.setImageViewResource(ResIds.misc, DrawableIds.widget_ch_down_icon);
            buttonMap.put(ResIds.btn4, new Pair<>(8, "Channel_Up"));
            buttonMap.put(ResIds.misc, new Pair<>(8, "Channel_Down"));
        }

        // Input shows only when the last TV-type device has the Input codeset.
        if(tvInput) {
            remoteView.setTextViewText(ResIds.btn10, appContext.getString(StringIds.input_cap));
            remoteView.setViewVisibility(ResIds.btn10, View.VISIBLE);
            buttonMap.put(ResIds.btn10, new Pair<>(8, "Input"));
        }

        // Without a listener, no power buttons, bindings or logo binding are added; icons and
        // visibility are still set.
        if(listener != null) {
            setDeviceButtons(remoteView, devices, false);
            applyButtonMap(remoteView, buttonMap);
            // The logo view is bound with 144 and 63.
            listener.bindLogo(remoteView, ResIds.logo, 144, 63);
        }

        contentView.addView(ResIds.controllerScreen, remoteView);
        contentView.setOnClickPendingIntent(ResIds.controllerScreenParent, null);
    }

    /**
     * On tablets, the expanded view is the header plus the thermostat keypad; on phones, the
     * collapsed view is reused as both contents. The same DialogUtils.isTablet test picks the
     * collapsed layout.
     */
    public void showThermostatNotification() {
        RemoteViews contentView = buildThermostatViews(DialogUtils.isTablet() ? LayoutIds.noti_collapsedview_wo : LayoutIds.noti_collapsedview_lollipop);
        RemoteViews bigView;
        if(DialogUtils.isTablet()) {
            bigView = buildHeader(false);
            addThermostatControls(LayoutIds.noti_widget_no_tile, helper.hasModeButton(), bigView);
        } else {
            bigView = contentView;
        }
        postNotification(bigView, contentView);
    }

    /**
     * ctl is read unchecked, so a current activity is required for the tablet path.
     */
    public void showCameraNotification() {
        ActivityController ctl = helper.getCurrentActivity();
        RemoteViews contentView = buildCameraViews(DialogUtils.isTablet() ? LayoutIds.noti_collapsedview_wo : LayoutIds.noti_collapsedview_lollipop);
        RemoteViews bigView;
        if(DialogUtils.isTablet()) {
            bigView = buildHeader(false);
            addCameraControls(LayoutIds.noti_widget_no_tile_camera, ctl.getDevices(), bigView);
        } else {
            bigView = contentView;
        }
        postNotification(bigView, contentView);
    }

    /**
     * Same tablet and phone split as the camera and thermostat notifications, with the type-26
     * keypad on tablets.
     */
    public void showTimerNotification() {
        ActivityController ctl = helper.getCurrentActivity();
        RemoteViews contentView = buildTimerViews(DialogUtils.isTablet() ? LayoutIds.noti_collapsedview_wo : LayoutIds.noti_collapsedview_lollipop);
        RemoteViews bigView;
        if(DialogUtils.isTablet()) {
            bigView = buildHeader(false);
            addTimerFanControls(LayoutIds.noti_widget_no_tile, ctl.getDevices(), bigView);
        } else {
            bigView = contentView;
        }
        postNotification(bigView, contentView);
    }

    /**
     * The third flag, named thermostat, makes buildNotificationViews take the HDMI path.
     */
    public void showHdmiNotification() {
        RemoteViews contentView = buildNotificationViews(DialogUtils.isTablet() ? LayoutIds.noti_collapsedview_wo : LayoutIds.noti_collapsedview_lollipop, false, false, true);
        RemoteViews bigView;
        if(DialogUtils.isTablet()) {
            bigView = buildHeader(false);
            addHdmiButtons(LayoutIds.notification_placeholder4, bigView);
        } else {
            bigView = contentView;
        }
        postNotification(bigView, contentView);
    }

    /**
     * Posts nothing when AppUtils reports the custom-remote list empty. buildCustomRemoteViews
     * reads the list again on its own, and the header is built in custom-tile mode.
     */
    public void showCustomRemoteNotification() {
        List<ItemGroup> customRemotes = AppUtils.getCustomRemotes();
        if(!AppUtils.isEmpty(customRemotes)) {
            RemoteViews contentView = buildCustomRemoteViews(DialogUtils.isTablet() ? LayoutIds.custom_remote_collapsedview_wo : LayoutIds.noti_collapsedview_custom);
            RemoteViews bigView = buildHeader(true);
            if(!AppUtils.isEmpty(customRemotes)) {
                if(DialogUtils.isTablet()) {
                    addCustomRemoteButtons(LayoutIds.noti_placeholder_custom, customRemotes, bigView);
                } else {
                    bigView = contentView;
                }
                postNotification(bigView, contentView);
            }
        }
    }

    /**
     * Fills the four-key compact layout, plus Remote on phones, from the same categories as
     * buildCollapsedViews. Keys lean to power, volume and mute, and play keys appear only for
     * STREAMING alone. ctl is read unchecked, and the final setRemoteButton needs a listener.
     */
    public RemoteViews buildCompactViews(int resId) {

        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resId);
        resetKeys(remoteView);
        final Context context = ConfigStore.getValue(AppKeys.CONTEXT);
        final ActivityController ctl = helper.getCurrentActivity();
        final DeviceBase[] devices = ctl.getDevices();

        //Sorting the category to devices
        Map<DeviceCategory, Pair<Integer, DeviceBase>> deviceMap = new HashMap<DeviceCategory, Pair<Integer, DeviceBase>>();

        // Types 1 and 10 map to VIDEO, 6 to STREAMING, 5 and 13 to SOUND, and 3 and 4 to MEDIA.
        // Any other type is left out, and the last device of each category wins.
        if(devices != null && devices.length > 0){
            for(int i = 0; i < devices.length; i++){
                int deviceType = devices[i].getData().getType();

                if(deviceType == 23 || deviceType == 24)
                    continue;

                //All video, sound, and media controls should be found here
                DeviceCategory category = null;
                if(deviceType == 10 || deviceType == 1) {
                    category = DeviceCategory.VIDEO;
                    deviceMap.put(category, new Pair<>(i, devices[i]));
                }
                else if(deviceType == 6){
                    category = DeviceCategory.STREAMING;
                    deviceMap.put(category, new Pair<>(i, devices[i]));
                }
                else if(deviceType == 5 || deviceType == 13) {
                    category = DeviceCategory.SOUND;
                    deviceMap.put(category, new Pair<>(i, devices[i]));
                }
                else if(deviceType == 4 || deviceType == 3) {
                    category = DeviceCategory.MEDIA;
                    deviceMap.put(category, new Pair<>(i, devices[i]));
                }
            }
        }

        //Setting the appropriate volume controls
        DeviceBase activeDevice = ctl.getDeviceByType(0);

        //An active device of type 24 is not used for volume
        if(activeDevice != null && activeDevice.getData().getType() == 24){
            activeDevice = null;
        }

        // VIDEO with MEDIA: keys 1 and 2 power the TV and blueRay, and keys 3 and 4 are volume.
        // There is no mute key here.
        if(deviceMap.containsKey(DeviceCategory.VIDEO) && deviceMap.containsKey(DeviceCategory.MEDIA)){
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.VIDEO);
            DeviceBase TV = device.second;

            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1,  AppUtils.getDeviceTypeLabel(context, TV.getData().getType()));

            // After this fallback the volume keys always get icons and labels in this branch.
            if(activeDevice == null)
                activeDevice = TV;

            if(listener != null)
                listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(TV) ? 40 : 32, device.first, 144);

            device = deviceMap.get(DeviceCategory.MEDIA);
            DeviceBase blueRay = device.second;

            remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));
            if(activeDevice != null) {
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_down_stateful);
                remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_vol_up_stateful);

                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
            }
            if(listener != null){
                listener.bindButtonIndex(remoteView, ResIds.btn2_area, lacksPowerCode(blueRay) ? 40 : 32, device.first, 144);
                listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Down", 144);
                listener.bindButton(remoteView, ResIds.btn4_area, 8, "Volume_Up", 144);

            }
        }
        else if(deviceMap.containsKey(DeviceCategory.VIDEO) && deviceMap.containsKey(DeviceCategory.STREAMING)){
            // VIDEO with STREAMING: both sub-branches produce the same keys: volume down on 2,
            // volume up on 3 and mute on 4. Without an active device, all three are disabled but
            // still bound.
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.VIDEO);
            DeviceBase TV = device.second;

            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(context, TV.getData().getType()));

            if(listener != null)
                listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(TV) ? 40 : 32, device.first, 144);

            device = deviceMap.get(DeviceCategory.STREAMING);
            DeviceBase chromecast = device.second;

            if(helper.isAudioRouted(helper.getCurrentActivity())){

                if(activeDevice != null){
                    remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", (activeDevice != null));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Mute", 144);
                }

            }

            else{
                if(activeDevice != null) {
                    remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));


                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Up", 144);

                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Mute", 144);
                }
            }
        }
        else if(deviceMap.containsKey(DeviceCategory.MEDIA) && deviceMap.containsKey(DeviceCategory.SOUND)){
            // MEDIA with SOUND: the SOUND device takes key 1 and is the volume fallback, and
            // blueRay takes key 2.
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.SOUND);
            DeviceBase soundBar = device.second;

            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1,  AppUtils.getDeviceTypeLabel(context, soundBar.getData().getType()));

            if(activeDevice == null)
                activeDevice = soundBar;

            if(listener != null)
                listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(soundBar) ? 40 : 32, device.first, 144);

            device = deviceMap.get(DeviceCategory.MEDIA);
            DeviceBase blueRay = device.second;

            remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));
            if(activeDevice != null) {
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_down_stateful);
                remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_vol_up_stateful);

                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
            }
            if(listener != null){
                listener.bindButtonIndex(remoteView, ResIds.btn2_area, lacksPowerCode(blueRay) ? 40 : 32, device.first, 144);

                listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Down", 144);
                listener.bindButton(remoteView, ResIds.btn4_area, 8, "Volume_Up", 144);
            }
        }
        else if(deviceMap.containsKey(DeviceCategory.STREAMING) && deviceMap.containsKey(DeviceCategory.SOUND)){
            // STREAMING with SOUND: the SOUND fallback makes keys 2 to 4 enabled in both
            // sub-branches.
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.SOUND);
            DeviceBase soundBar = device.second;

            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1,  AppUtils.getDeviceTypeLabel(context, soundBar.getData().getType()));

            if(activeDevice == null)
                activeDevice = soundBar;

            if(listener != null)
                listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(soundBar) ? 40 : 32, device.first, 144);

            device = deviceMap.get(DeviceCategory.STREAMING);
            DeviceBase chromecast = device.second;

            if(helper.isAudioRouted(helper.getCurrentActivity())){

                if(activeDevice != null){
                    remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", (activeDevice != null));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Mute", 144);
                }

            }

            else{
                if(activeDevice != null) {
                    remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));


                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Up", 144);

                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Mute", 144);
                }
            }
        }
        else if(deviceMap.containsKey(DeviceCategory.MEDIA)){
            // MEDIA alone: key 1 is power, and keys 2 to 4 are volume and mute, enabled only with
            // an active device.
            Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.MEDIA);
            DeviceBase blueRay = device.second;

            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1,  AppUtils.getDeviceTypeLabel(context, blueRay.getData().getType()));

            if(activeDevice != null) {
                remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_down_stateful);
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_up_stateful);
                remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_mute_stateful);

                remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
            }

            // If activity, enable volume controls
            remoteView.setBoolean(ResIds.btn2_area, "setEnabled", (activeDevice != null));
            remoteView.setBoolean(ResIds.btn3_area, "setEnabled", (activeDevice != null));
            remoteView.setBoolean(ResIds.btn4_area, "setEnabled", (activeDevice != null));

            if(listener != null){
                listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(blueRay) ? 40 : 32, device.first, 144);
                listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Down", 144);
                listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Up", 144);
                listener.bindButton(remoteView, ResIds.btn4_area, 8, "Mute", 144);
            }
        }
        else if(deviceMap.containsKey(DeviceCategory.STREAMING)){
            // STREAMING alone has three cases, in this order: audio routed, then an active device,
            // then neither. Only the last draws transport keys.
            DeviceBase chromecast = deviceMap.get(DeviceCategory.STREAMING).second;

            if(helper.isAudioRouted(helper.getCurrentActivity())){

                if(activeDevice != null) {
                    remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_down_stateful);
                    remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_up_stateful);
                    remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_mute_stateful);

                    remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                    remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                }

                // If activity, enable volume controls
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", (activeDevice != null));
                remoteView.setBoolean(ResIds.btn1_area, "setEnabled", (activeDevice != null));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn1_area, 8, "Mute", 144);
                }

                // Routed: keys 1 to 3 are mute and volume, and key 4 is disabled.
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", false);
            }

            else if(activeDevice != null){
                // Not routed, with an active device: keys 1 to 3 are volume down, volume up and
                // mute, all enabled, and key 4 is disabled.
                remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_vol_down_stateful);
                remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_up_stateful);
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_mute_stateful);

                remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));

                remoteView.setBoolean(ResIds.btn1_area, "setEnabled", true);
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", true);
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", true);
                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", false);

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn1_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Mute", 144);
                }
            }

            else{
                // Neither: keys 1 to 3 are rewind, play and fast-forward for the STREAMING device.
                remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_rewind_stateful); //Rewind
                remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_play_pause_stateful); //Play
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_ff_stateful); //Fast forward

                remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(context, chromecast.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, chromecast.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, chromecast.getDeviceType()));

                // Each key is enabled only if the device has its codeset, but all three are bound
                // below. Example: a device with only Play leaves keys 1 and 3 disabled.
                remoteView.setBoolean(ResIds.btn1_area, "setEnabled", chromecast.hasCodeset("Rewind"));
                remoteView.setBoolean(ResIds.btn2_area, "setEnabled", chromecast.hasCodeset("Play"));
                remoteView.setBoolean(ResIds.btn3_area, "setEnabled", chromecast.hasCodeset("Fast_Forward"));

                // Hides key 4 and shows the logo area; the listener is used here without a check.
                applyFirstButtonState(remoteView, true);

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn1_area, 8, "Rewind", 144);
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Play", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Fast_Forward", 144);
                }
            }
        }

        else if(activeDevice != null){
            // No category matched: with SOUND, key 1 powers it and keys 2 to 4 are volume and
            // mute. Without SOUND, keys 1 to 3 are mute and volume, and key 4 is disabled.
            if(deviceMap.containsKey(DeviceCategory.SOUND)) {
                Pair<Integer, DeviceBase> device = deviceMap.get(DeviceCategory.SOUND);
                DeviceBase soundBar = device.second;

                remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
                remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(context, soundBar.getData().getType()));

                remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_down_stateful);
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_up_stateful);
                remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_mute_stateful);

                remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn4, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));

                if(listener != null){
                    listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(soundBar) ? 40 : 32, device.first, 144);
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn4_area, 8, "Mute", 144);
                }

            }
            else {
                remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_vol_down_stateful); //Vol dw
                remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_vol_up_stateful); //Vol up
                remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_mute_stateful); //Mute

                remoteView.setTextViewText(ResIds.text_btn2, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn3, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));
                remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(context, activeDevice.getDeviceType()));

                if(listener != null){
                    listener.bindButton(remoteView, ResIds.btn2_area, 8, "Volume_Down", 144);
                    listener.bindButton(remoteView, ResIds.btn3_area, 8, "Volume_Up", 144);
                    listener.bindButton(remoteView, ResIds.btn1_area, 8, "Mute", 144);
                }

                remoteView.setBoolean(ResIds.btn4_area, "setEnabled", false);
            }
        }

        // On phones, key 5 becomes Remote after every branch.
        setRemoteButton(remoteView);

        return remoteView;
    }

    /**
     * Fills the collapsed keys for the first type-26 device. smartAc is dereferenced before the
     * null test below, so such a device must exist. Key 1 is power, and keys 2 to 4 follow whether
     * the device has Timer_Up.
     */
    public RemoteViews buildTimerViews(int resId) {
        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resId);
        resetKeys(remoteView);
        final Context context = ConfigStore.getValue(AppKeys.CONTEXT);
        final ActivityController ctl = helper.getCurrentActivity();
        final DeviceBase[] devices = ctl.getDevices();

        DeviceBase smartAc = null;
        if(devices != null && devices.length > 0) {
            for(DeviceBase device: devices) {
                if(device.getData().getType() == 26) {
                    smartAc = device;
                    break;
                }
            }
        }

        // brand is true when Timer_Up is missing. Then the keys send Timer, FanSpeed or SPEED, and
        // Swing. Otherwise they send Timer_Up, Timer_Down and FanSpeedUp. Example: a device with
        // Timer_Up and FanSpeed sends Timer_Up, Timer_Down and FanSpeedUp, so FanSpeed goes
        // unused.
        boolean hasTimerUpCodeset = smartAc.hasCodeset("Timer_Up");
        boolean brand = !hasTimerUpCodeset;

        // power button for the device of type 26
        if(smartAc != null) {
            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(appContext, smartAc.getData().getType()));
            remoteView.setTextColor(ResIds.text_btn1, ContextCompat.getColor(context, ColorIds.widget_power_label_color));
        } else {
            remoteView.setViewVisibility(ResIds.btn1_area, View.INVISIBLE);
        }

        if(brand) { // no 'Timer_Up' codeset
            remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_timer_stateful); //Timer Mode
            remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_speed_stateful); //Speed
            remoteView.setTextViewText(ResIds.text_btn2, context.getString(StringIds.timer_label));
            remoteView.setTextViewText(ResIds.text_btn3, context.getString(StringIds.speed_label));

            remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_speed_stateful); //Swing
            remoteView.setTextViewText(ResIds.text_btn4, context.getString(StringIds.button_swing));
        } else {
            remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_widget_temp_up_stateful); //Temp up
            remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_temp_down_stateful); //Temp down
            remoteView.setTextViewText(ResIds.text_btn2, context.getString(StringIds.button_timer_up));
            remoteView.setTextViewText(ResIds.text_btn3, context.getString(StringIds.button_timer_down));

            remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_fan_up_stateful); //Fan up
            remoteView.setTextViewText(ResIds.text_btn4, context.getString(StringIds.fan_cap_label));
        }

        // SPEED is the command unless the device has FanSpeed. Only the brand path uses it.
        String backupFanSpeedCodeset = "SPEED";
        if(smartAc.hasCodeset("FanSpeed")){
            backupFanSpeedCodeset = "FanSpeed";
        }

        if(listener != null) {
            // Power is bound by index 0, the first position in devices, whatever the type-26
            // device's actual position.
            listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(smartAc) ? 40 : 32, 0, 144);
            listener.bindButton(remoteView, ResIds.btn2_area, 8, brand ? "Timer": "Timer_Up", 144);
            listener.bindButton(remoteView, ResIds.btn3_area, 8, brand ? backupFanSpeedCodeset: "Timer_Down", 144);
            listener.bindButton(remoteView, ResIds.btn4_area, 8, brand ? "Swing": "FanSpeedUp", 144);

            // Runs only with a listener, unlike buildThermostatViews.
            setRemoteButton(remoteView);
        }
        return remoteView;
    }

    /**
     * Fills the collapsed keys for the first type-25 device, which must exist because camera is
     * dereferenced unchecked. Key 1 is the shutter; keys 2 to 4 are zoom in, zoom out and play.
     */
    public RemoteViews buildCameraViews(int resId) {
        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resId);
        resetKeys(remoteView);
        final Context context = ConfigStore.getValue(AppKeys.CONTEXT);
        final ActivityController ctl = helper.getCurrentActivity();
        final DeviceBase[] devices = ctl.getDevices();

        DeviceBase camera = null;
        if(devices != null && devices.length > 0) {
            for (DeviceBase device : devices) {
                if (device.getData().getType() == 25) {
                    camera = device;
                    break;
                }
            }
        }

        remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_shutter_stateful);
        remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(appContext, camera.getData().getType()));

        remoteView.setImageViewResource(ResIds.btn2, DrawableIds.noti_zoom_in_stateful);
        remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_zoom_out_stateful);
        remoteView.setTextViewText(ResIds.text_btn2, context.getString(StringIds.command_zoom_in));
        remoteView.setTextViewText(ResIds.text_btn3, context.getString(StringIds.command_zoom_out));

        remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_play_stateful);
        remoteView.setTextViewText(ResIds.text_btn4, context.getString(StringIds.button_play));

        // Enablement follows the codesets, but the bindings below are set regardless. Example: a
        // camera without Play has key 4 disabled yet still bound to "Play".
        remoteView.setBoolean(ResIds.btn2_area, "setEnabled", camera.hasCodeset("Zoom_In"));
        remoteView.setBoolean(ResIds.btn2, "setEnabled", camera.hasCodeset("Zoom_In"));
        remoteView.setBoolean(ResIds.btn3_area, "setEnabled", camera.hasCodeset("Zoom_Out"));
        remoteView.setBoolean(ResIds.btn3, "setEnabled", camera.hasCodeset("Zoom_Out"));

        remoteView.setBoolean(ResIds.btn4_area, "setEnabled", camera.hasCodeset("Play"));
        remoteView.setBoolean(ResIds.btn4, "setEnabled", camera.hasCodeset("Play"));

        // The shutter is always bound with 8 here, while the expanded camera keypad uses 69.
        if(listener != null) {
            listener.bindButton(remoteView, ResIds.btn1_area, 8, "Shutter", 144);
            listener.bindButton(remoteView, ResIds.btn2_area, 8, "Zoom_In", 144);
            listener.bindButton(remoteView, ResIds.btn3_area, 8, "Zoom_Out", 144);
            listener.bindButton(remoteView, ResIds.btn4_area, 8, "Play", 144);

            setRemoteButton(remoteView);
        }

        return remoteView;
    }

    /**
     * Fills the collapsed keys for the first type-18 device: power on key 1, an optional mode key
     * on 2, and temperature on 3 and 4. On tablets, fan keys take keys 4 and 5.
     */
    public RemoteViews buildThermostatViews(int resId) {
        final RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), resId);
        resetKeys(remoteView);
        final Context context = ConfigStore.getValue(AppKeys.CONTEXT);
        final ActivityController ctl = helper.getCurrentActivity();
        final DeviceBase[] devices = ctl.getDevices();

        DeviceBase thermostat = null;
        if(devices != null && devices.length > 0) {
            for (DeviceBase device : devices) {
                if (device.getData().getType() == 18) {
                    thermostat = device;
                    break;
                }
            }
        }

        // power button for the device of type 18
        if(thermostat != null) {
            // Without a type-18 device, key 1 is made invisible instead.
            remoteView.setImageViewResource(ResIds.btn1, DrawableIds.noti_widget_power_stateful);
            remoteView.setTextViewText(ResIds.text_btn1, AppUtils.getDeviceTypeLabel(appContext, thermostat.getData().getType()));
            remoteView.setTextColor(ResIds.text_btn1, ContextCompat.getColor(context, ColorIds.widget_power_label_color));
        } else {
            remoteView.setViewVisibility(ResIds.btn1_area, View.INVISIBLE);
        }

        // The mode key shows only its label, with the icon gone, and is bound with the listener
        // used unchecked. Without mode, the area is disabled.
        if(helper.hasModeButton()) {
            remoteView.setTextViewText(ResIds.text_btn2, appContext.getString(StringIds.caps_mode));
            remoteView.setViewVisibility(ResIds.btn2,View.GONE);
            remoteView.setBoolean(ResIds.btn2_area, "setEnabled", true);
            listener.bindButton(remoteView, ResIds.btn2_area, 8, "MODE", 144);
        } else {
            remoteView.setBoolean(ResIds.btn2_area, "setEnabled", false);
        }

        remoteView.setImageViewResource(ResIds.btn3, DrawableIds.noti_widget_temp_up_stateful);
        remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_temp_down_stateful);
        remoteView.setTextViewText(ResIds.text_btn3, context.getString(StringIds.temp_label));
        remoteView.setTextViewText(ResIds.text_btn4, context.getString(StringIds.temp_label));
        // On tablets, key 4 switches from temp down to fan up, and key 5 becomes fan down.
        if(DialogUtils.isTablet()){
            // fan buttons replace the fourth button
            remoteView.setImageViewResource(ResIds.btn4, DrawableIds.noti_widget_fan_up_stateful);
            remoteView.setImageViewResource(ResIds.btn5, DrawableIds.noti_widget_fan_down_stateful);
            remoteView.setTextViewText(ResIds.text_btn4, context.getString(StringIds.fan_cap_label));
            remoteView.setTextViewText(ResIds.text_btn5, context.getString(StringIds.fan_cap_label));
        }

        // On phones this makes key 5 Remote; the enable calls after it do not change that binding.
        setRemoteButton(remoteView);

        // Keys 4 and 5 end enabled in every case; key 3 stays enabled from resetKeys.
        remoteView.setBoolean(ResIds.btn4_area, "setEnabled", true);
        remoteView.setBoolean(ResIds.btn4, "setEnabled", true);
        remoteView.setBoolean(ResIds.btn5_area, "setEnabled", true);
        remoteView.setBoolean(ResIds.btn5, "setEnabled", true);
        if(listener != null) {
            // thermostat is passed unchecked, so this call needs the type-18 device found above.
            listener.bindButtonIndex(remoteView, ResIds.btn1_area, lacksPowerCode(thermostat) ? 40 : 32, 0, 144);

            listener.bindButton(remoteView, ResIds.btn3_area, 8, "UP", 144);
            listener.bindButton(remoteView, ResIds.btn4_area, 8, "Down", 144);

            // On tablets, btn4_area receives a FAN_HIGH binding after the Down binding above,
            // matching its fan-up icon.
            if(DialogUtils.isTablet()) {
                listener.bindButton(remoteView, ResIds.btn4_area, 8, "FAN_HIGH", 144);
                listener.bindButton(remoteView, ResIds.btn5_area, 8, "FAN_LOW", 144);
            }
        }

        return remoteView;
    }

    /**
     * Every notification shown by this class uses id 1, so each show call replaces the previous
     * one.
     */
    private void postNotification(final RemoteViews bigRemoteView, final RemoteViews contentRemoteView) {
        postNotificationWithId(bigRemoteView, contentRemoteView, 1);
    }

    /**
     * Builds and shows the notification on a background task. A null big view means nothing is
     * posted. The content view falls back to the big view when null. For id 1, a dismiss broadcast
     * is attached.
     */
    private void postNotificationWithId(final RemoteViews bigRemoteView, final RemoteViews contentRemoteView, final int id) {
        TaskRunner.runInBackground(TAG, "display control area", new Runnable() {

            @Override
            public void run() {
                if (bigRemoteView != null) {

                    // The SSID and the room's linked Wi-Fi are read only for the debug line below.
                    String ssid = WifiHelper.getConnectedSsid();
                    RoomControl roomControl = ControlManager.DeviceManager != null ? ControlManager.DeviceManager.getCurrentRoom() : null;
                    RoomNetworkItem roomWifi = roomControl != null ? AutoSetupHelper.findRoomWifi(roomControl.getData().getId()) : null;

                    Logger2.debug(TAG, "display control area. linked room :" + (roomWifi == null ? "null" : "connected SSID:" + ssid + ", linked SSID:" + roomWifi.getWifiSSID()));

                    // The builder takes the ConfigStore context current when the task runs, not
                    // the stored appContext.
                    Notification.Builder builder = new Notification.Builder(ConfigStore.getValue(AppKeys.CONTEXT));
                    Logger2.debug(TAG, "display control area. pinned:" + PeelCloud.isWifiConnected());
                    builder
                            .setSmallIcon(DrawableIds.peel_status_bar_icon)
                            .setContentText(appContext.getString(StringIds.app_name));

                    // Lock-screen visibility exists from API level 21, so it is set only there.
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                    }

                    // For id 1, a swipe-away fires a broadcast to NotiRemoteBroadcastReceiver with
                    // action DISMISSED and extra 145.
                    if(id == 1) {
                        Intent deleteIntent = new Intent(ConfigStore.getValue(AppKeys.CONTEXT), NotiRemoteBroadcastReceiver.class);
                        deleteIntent.setAction("tv.peel.notification.DISMISSED");
                        deleteIntent.putExtra("widgetInsightcontext", 145);
                        builder.setDeleteIntent(PendingIntent.getBroadcast(ConfigStore.getValue(AppKeys.CONTEXT), 0, deleteIntent, 0));
                    }
                    // A fixed time of 0 gives every post the same timestamp.
                    builder.setWhen(0);

                    Notification notification = builder.build();
                    // Priority and both views are assigned on the built Notification, after
                    // build(), so they replace what the builder produced.
                    notification.priority = Notification.PRIORITY_MAX;
                    notification.contentView = (contentRemoteView == null)? bigRemoteView: contentRemoteView;
                    notification.bigContentView = bigRemoteView;
                    NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    // pendingPowerCommand is a one-shot flag: when set, this post skips
                    // refreshNotification, and the flag is then cleared, so the next post
                    // refreshes again.
                    if(!WidgetController.pendingPowerCommand){
                        WidgetController.refreshNotification();
                    }
                    WidgetController.pendingPowerCommand = false;

                    // Cancelling first makes notify post a new notification instead of updating
                    // the one already shown.
                    notificationManager.cancel(id);
                    notificationManager.notify(id, notification);

                    AppUtils.setNotificationShowing(true);
                }
            }
        });
    }

    /**
     * BOX and AC are assigned only in buildActiveDeviceViews, and STREAMING only in
     * buildCollapsedViews and buildCompactViews.
     */
    private enum DeviceCategory{
        SOUND,
        VIDEO,
        MEDIA,
        BOX,
        AC,
        STREAMING
    }
}
