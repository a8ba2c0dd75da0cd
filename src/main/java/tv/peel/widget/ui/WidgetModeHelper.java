/*
 * Turns the renderer's visible flag into a mode value and lets callers close the full-screen
 * remote through the renderer's singleton.
 */
package tv.peel.widget.ui;

/** Whether the full-screen remote is what the widgets show now. */
public class WidgetModeHelper {

    public enum WidgetMode {
        NONE, REMOTE
    }

    /** Closes the full-screen remote before a press opens another view. */
    public static void destroyViews() {
        RemoteWidgetRenderer.getInstance().dismiss();
    }

    public static WidgetMode getMode() {
        return RemoteWidgetRenderer.visible ? WidgetMode.REMOTE : WidgetMode.NONE;
    }
}
