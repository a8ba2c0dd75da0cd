/*
 * Gives every clickable widget, notification and overlay view a broadcast PendingIntent that names
 * this updater's action and receiver class. The extras carry the action code, command, index,
 * insight context and source. The receiver then calls handleIntent, which reads these extras back
 * and routes them to one of the three listener callbacks. The many bind variants differ only in
 * which of command, index and source they fill in; all of them end in bind. createIntent builds
 * activity intents instead, for buttons that open a screen rather than send a command.
 */
package tv.peel.widget.button;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.ui.ResourceIds.LayoutIds;
import com.allefen.ui.ResourceIds.ResIds;
import com.allefen.ui.ResourceIds.StringIds;

import java.util.HashMap;
import java.util.Map;

import tv.peel.widget.HomescreenProvider;

/**
 * Binds the buttons of the widgets, the notification and the overlays: a press broadcasts the
 * button's action code ("actionID"), command, device index, insight context and source to the
 * receiver class, which hands the intent back to handleIntent; that calls the listener.
 */
public class WidgetButtonUpdater {
    /** What a press asks for. */
    public interface ButtonListener {
        void onACButtonPressed(Intent intent, int btnAction, int remoteIdx, int funcId, int duration);

        void onButtonPressed(Intent intent, int btnAction, String commandId, int remoteIdx, int duration);

        void onCycleButtonPressed(Intent intent, int btnAction, String commandId, int batchNumber, int remoteIdx, int interval);
    }

    /** The commands of the home-screen TV layout's fixed buttons, by view id. */
    public static final Map<Integer, String> placeholder1Labels = new HashMap<Integer, String>();
    /** The commands of the home-screen media layout's fixed buttons, by view id. */
    public static final Map<Integer, String> placeholder2Labels = new HashMap<Integer, String>();
    /** The commands of the home-screen air-conditioner layout's fixed buttons, by view id. */
    public static final Map<Integer, String> placeholder3Labels = new HashMap<Integer, String>();
    /** The updater made last. */
    public static Object sharedState;

    static {
        placeholder1Labels.put(ResIds.btn4, "Volume_Up");
        placeholder1Labels.put(ResIds.btn5, "Volume_Down");
        placeholder1Labels.put(ResIds.btn6, "Channel_Up");
        placeholder1Labels.put(ResIds.btn7, "Channel_Down");
        placeholder1Labels.put(ResIds.btn10, "Fast_Forward");
        placeholder1Labels.put(ResIds.btn11, "Channel_Up");
        placeholder1Labels.put(ResIds.btn12, "Channel_Down");
        placeholder1Labels.put(ResIds.btn20, "Input");
        placeholder2Labels.put(ResIds.btn4, "Volume_Up");
        placeholder2Labels.put(ResIds.btn5, "Volume_Down");
        placeholder2Labels.put(ResIds.btn13, "Rewind");
        placeholder2Labels.put(ResIds.btn14, "Fast_Forward");
        placeholder2Labels.put(ResIds.btn20, "Input");
        placeholder3Labels.put(ResIds.btn4, "UP");
        placeholder3Labels.put(ResIds.btn5, "Down");
        placeholder3Labels.put(ResIds.btn6, "FAN_HIGH");
        placeholder3Labels.put(ResIds.btn7, "FAN_LOW");
        placeholder3Labels.put(ResIds.btn17, "MODE");
    }

    /**
     * The intent action that the receiver class must match for its broadcasts to reach it.
     */
    private final String action;
    private final Class<?> receiver;
    private final ButtonListener listener;

    public WidgetButtonUpdater(String action, Class<?> receiver, ButtonListener listener) {
        this.action = action;
        this.receiver = receiver;
        this.listener = listener;
        // Each new updater replaces the one stored before, so only the most recently built updater
        // is reachable through this field.
        sharedState = this;
    }

    /**
     * Binds with no command, index 0 and no source, for areas whose press needs only the action
     * code.
     */
    public void bindArea(RemoteViews views, int viewId, int btnAction, int context) {
        bindButtonNotification(views, viewId, btnAction, context, null);
    }

    /** A button that sends the command. */
    public void bindButton(RemoteViews views, int viewId, int btnAction, String command, int context) {
        bind(views, viewId, btnAction, command, 0, context, null);
    }

    /** A button for the device (or custom remote) at the index. */
    public void bindButtonIndex(RemoteViews views, int viewId, int btnAction, int index, int context) {
        bind(views, viewId, btnAction, null, index, context, null);
    }

    /**
     * Carries the source string, which becomes part of the intent data, so the same button bound
     * for different sources gets separate PendingIntents.
     */
    public void bindButtonNotification(RemoteViews views, int viewId, int btnAction, int context, String source) {
        bind(views, viewId, btnAction, null, 0, context, source);
    }

    public void bindIndexedButton(RemoteViews views, int viewId, int btnAction, int index, int context, String source) {
        bind(views, viewId, btnAction, null, index, context, source);
    }

    public void bindLogo(RemoteViews views, int viewId, int context, int btnAction) {
        bindArea(views, viewId, btnAction, context);
    }

    /** A button that carries a label (such as the name of the remote shown) as its command. */
    public void bindText(RemoteViews views, int context, String label, int viewId, int btnAction) {
        bindButton(views, viewId, btnAction, label, context);
    }

    /** An intent that opens the screen of the action: 7 is the system's overlay permission, others the app. */
    public Intent createIntent(int btnAction, int index, int context, String source) {
        Context app = ConfigStore.get(AppKeys.CONTEXT);
        // Action 7 points at the system screen for this package's overlay permission; every other
        // action launches the app with the extras, which the opened screen can read.
        Intent intent = btnAction == 7
                ? new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName()))
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("actionID", btnAction).putExtra("index", index).putExtra("widgetInsightcontext", context).putExtra("source", source);
        // Needed because the intent is started from the application context rather than from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Hands a press to the listener: 9 is a custom remote's power group, 100 a held button, the rest single presses. */
    public void handleIntent(Intent intent) {
        int btnAction = intent.getIntExtra("actionID", 0);
        String command = intent.getStringExtra("command");
        int index = intent.getIntExtra("index", 0);
        int context = intent.getIntExtra("widgetInsightcontext", 0);
        // Missing extras read as 0, so an intent without actionID takes the plain onButtonPressed
        // path with a null command and index 0.
        if(btnAction == 9)
            listener.onACButtonPressed(intent, btnAction, index, -1, context);
        else if(btnAction == 100)
            listener.onCycleButtonPressed(intent, btnAction, command, intent.getIntExtra("batch", 1), index, 400);
        else
            listener.onButtonPressed(intent, btnAction, command, index, context);
    }

    /** Re-binds the home-screen setup widget's button to the action. */
    public void updateSetupLayout(int btnAction) {
        Context app = ConfigStore.get(AppKeys.CONTEXT);
        RemoteViews views = new RemoteViews(app.getPackageName(), LayoutIds.widget_layout_home_setup);
        views.setTextViewText(ResIds.widget_device_name, app.getString(StringIds.app_name));
        // Context 100 and source HOMESCREEN mark the press as coming from the setup widget.
        bindButtonNotification(views, ResIds.setup_button, btnAction, 100, "HOMESCREEN");
        // Updating by ComponentName replaces the views of every home-screen widget instance at
        // once.
        AppWidgetManager.getInstance(app).updateAppWidget(new ComponentName(app, HomescreenProvider.class), views);
    }

    private void bind(RemoteViews views, int viewId, int btnAction, String command, int index, int context, String source) {
        Context app = ConfigStore.get(AppKeys.CONTEXT);
        // An explicit receiver class makes the broadcast go only to that receiver.
        Intent intent = new Intent(action).setClass(app, receiver);
        // The data tells the presses apart, so that each button keeps its own PendingIntent.
        intent.setData(Uri.parse("widget://button/" + viewId + "/" + btnAction + "/" + index + "/" + context + "/" + Uri.encode(command) + "/" + source));
        // The same values are put both in the data and in the extras: the data makes the intents
        // unequal, while the extras are what handleIntent reads back.
        intent.putExtra("actionID", btnAction).putExtra("command", command).putExtra("index", index)
                .putExtra("widgetInsightcontext", context).putExtra("source", source);
        views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
