/*
 * Keeps one shared renderer that launches ExpandedViewActivity through the configured context,
 * holds whatever activity attaches itself, and rebuilds that activity's content from a
 * WidgetButtonUpdater when asked. The public visible flag gates redraws and is also what
 * WidgetModeHelper reports as the mode. Until attach has supplied a screen, refresh and dismiss do
 * nothing.
 */
package tv.peel.widget.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

import tv.peel.widget.button.WidgetButtonUpdater;

/**
 * The full-screen remote: opens ExpandedViewActivity and draws the current remote in it; visible
 * while that screen is in front.
 */
public class RemoteWidgetRenderer {

    /**
     * Static and public, so it can be read without the instance; refresh skips redrawing while it
     * is false unless force is given.
     */
    public static boolean visible;
    private static final RemoteWidgetRenderer instance = new RemoteWidgetRenderer();
    private Activity screen;

    public static RemoteWidgetRenderer getInstance() {
        return instance;
    }

    /** Redraws the remote on the open screen; with force also while it is in the background. */
    public void refresh(WidgetButtonUpdater updater, boolean force) {
        // With no attached screen there is nothing to draw into, even when forced.
        if (screen != null && (visible || force)) {
            FrameLayout content = (FrameLayout) screen.findViewById(android.R.id.content);
            // The old views are removed first, so each refresh leaves exactly one remote tree in
            // the content frame instead of stacking them.
            content.removeAllViews();
            content.addView(LockscreenRenderer.buildRemoteViews(updater).apply(screen, content));
        }
    }

    public void show(WidgetButtonUpdater updater) {
        Context context = ConfigStore.get(AppKeys.CONTEXT);
        // The context held in ConfigStore need not be an Activity, and Android requires the
        // new-task flag to start an activity from such a context.
        context.startActivity(new Intent(context, ExpandedViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The screen the remote is drawn on, or null when it closed. */
    void attach(Activity activity) {
        screen = activity;
    }

    /** Closes the screen, if open. */
    void dismiss() {
        if (screen != null)
            screen.finish();
    }
}
