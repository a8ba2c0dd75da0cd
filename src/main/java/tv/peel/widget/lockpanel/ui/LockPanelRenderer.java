/*
 * Redraws the lock panel with the current remote only while the panel is showing, so a state
 * change never opens a hidden panel.
 */
package tv.peel.widget.lockpanel.ui;

import tv.peel.widget.button.WidgetButtonUpdater;

/** Redraws the lock panel, when it shows, for the remote now current. */
public class LockPanelRenderer {

    private final WidgetButtonUpdater updater;

    public LockPanelRenderer(WidgetButtonUpdater updater) {
        this.updater = updater;
    }

    public void render() {
        LockPanelController controller = LockPanelController.getInstance();
        if (controller.isShowing()) {
            controller.loadDefaultRemote(updater);
            controller.show();
        }
    }
}
