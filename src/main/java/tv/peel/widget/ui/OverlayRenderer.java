/*
 * Keeps the always-on overlay as a single window tracked in static fields. show picks the remote
 * or the setup prompt from ControlManager.isControllerSetup, and both paths go through put. put
 * swaps the view inside a window whose layout params are made once, and records whether a remote
 * was drawn and whether the keyguard was locked at that moment. hide removes the window, sets the
 * alwaysOnVisible config flag to false, and calls any registered callback. WidgetService calls
 * hide when the always-on end action arrives.
 */
package tv.peel.widget.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.allefen.config.PrefKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ControlManager;
import com.allefen.ui.ResourceIds.ResIds;
import com.allefen.util.TaskRunner;

import tv.peel.widget.WidgetController;
import tv.peel.widget.button.WidgetButtonUpdater;

/**
 * The always-on remote: the lock-screen remote (or the setup prompt) in a window over other apps
 * and the lock screen. savedView and savedParams are the window shown; lockedState is whether the
 * phone was locked when it was drawn.
 */
public class OverlayRenderer {

    public static boolean lockedState;
    public static WindowManager.LayoutParams savedParams;
    public static View savedView;
    private static boolean remoteRendered;
    /**
     * Stays registered after it runs, so every later hide calls it again.
     */
    private static TaskRunner.ResultCallback<?> callback;

    /** Forgets the window without removing it. */
    public static void clearViews() {
        // Only forgets the view and params. If the view is still attached, later put and hide
        // calls no longer remove it, since they only act on savedView.
        savedView = null;
        savedParams = null;
        remoteRendered = false;
    }

    /** Removes the window and tells the callback, if any. */
    public static void hide() {
        if (savedView != null)
            windowManager(savedView.getContext()).removeView(savedView);
        clearViews();
        ConfigStore.set(PrefKeys.alwaysOnVisible, false);
        // Runs even when no window was shown, because only the view removal depends on savedView.
        if (callback != null)
            callback.execute(true, null, "overlay hidden");
    }

    public static boolean isRemoteRendered() {
        // False for the setup prompt, and false after hide or clearViews.
        return savedView != null && remoteRendered;
    }

    public static void renderRemote(Context context, WidgetButtonUpdater updater) {
        put(context, LockscreenRenderer.buildRemoteViews(updater), true);
    }

    public static void renderSetup(Context context, WidgetButtonUpdater updater) {
        RemoteViews views = LockscreenRenderer.buildSetupRemoteViews();
        // Action 20 with context 144 and source overlay marks this setup button as the overlay's.
        updater.bindButtonNotification(views, ResIds.setup_button, 20, 144, "overlay");
        put(context, views, false);
    }

    /** Called when the overlay is hidden. */
    public static void setCallback(TaskRunner.ResultCallback<?> hiddenCallback) {
        callback = hiddenCallback;
    }

    /** Shows the remote once the controller is set up, else the setup prompt. */
    public static void show(Context context, WidgetButtonUpdater updater) {
        if (ControlManager.isControllerSetup())
            renderRemote(context, updater);
        else
            renderSetup(context, updater);
    }

    private static void put(Context context, RemoteViews views, boolean remote) {
        WindowManager manager = windowManager(context);
        // Removing the previous view first keeps exactly one overlay view attached.
        if (savedView != null)
            manager.removeView(savedView);
        // The params are made only once and reused by later puts, so the window keeps its params
        // object across redraws until clearViews or hide resets it. FLAG_NOT_FOCUSABLE lets
        // touches and keys outside the overlay reach the app beneath.
        if (savedParams == null)
            savedParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);
        // Inflating with the application context keeps the view from holding on to the caller's
        // activity or service.
        savedView = views.apply(context.getApplicationContext(), null);
        manager.addView(savedView, savedParams);
        remoteRendered = remote;
        // Records whether the keyguard was locked at the time of drawing, so the overlay can be
        // redrawn later when that state changes.
        lockedState = WidgetController.keyguardLocked;
        ConfigStore.set(PrefKeys.alwaysOnVisible, true);
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
