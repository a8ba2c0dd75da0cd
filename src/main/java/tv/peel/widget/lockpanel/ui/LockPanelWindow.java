/*
 * Holds at most one view in a system window over the lock screen, tracked in the field shown. show
 * always calls hide first, so the window manager never has two panel views from here. hide and
 * isShowing both depend on shown being cleared after removal.
 */
package tv.peel.widget.lockpanel.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** The window that holds the lock panel over the lock screen; inactive, it shows nothing. */
public class LockPanelWindow {

    private static final LockPanelWindow instance = new LockPanelWindow();
    /**
     * The view added last, or null once it has been removed.
     */
    private View shown;

    public static LockPanelWindow getInstance() {
        return instance;
    }

    /** Inactive removes the panel. */
    public static void setActive(boolean isActive) {
        // Activating does nothing here; the panel appears only through show.
        if (!isActive)
            instance.hide();
    }

    public void hide() {
        if (shown != null)
            windowManager().removeView(shown);
        shown = null;
    }

    public boolean isShowing() {
        return shown != null;
    }

    /** Puts the view in the window in place of the one shown. */
    public void show(View view) {
        // Removing the old view first keeps at most one panel view attached.
        hide();
        // Full width and content height. TYPE_APPLICATION_OVERLAY is used from API 26, where app
        // windows can no longer use TYPE_PHONE. FLAG_SHOW_WHEN_LOCKED keeps the panel above the
        // keyguard.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);
        windowManager().addView(view, params);
        shown = view;
    }

    private static WindowManager windowManager() {
        return (WindowManager) ConfigStore.get(AppKeys.CONTEXT).getSystemService(Context.WINDOW_SERVICE);
    }
}
