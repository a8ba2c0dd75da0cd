/*
 * Keeps the overlay mode in one static field, which setMode overwrites without any check and
 * getMode reads back.
 */
package tv.peel.widget;

/** How the always-on overlay shows: not at all, as the collapsed remote, or as a bubble. */
public final class OverlayStateManager {

    public enum OverlayMode {
        NONE, COLLAPSED_OVERLAY, BUBBLE
    }

    /**
     * NONE until the first setMode call, and shared by every caller in the process.
     */
    private static OverlayMode mode = OverlayMode.NONE;

    private OverlayStateManager() {
    }

    public static OverlayMode getMode() {
        return mode;
    }

    public static void setMode(OverlayMode newMode) {
        mode = newMode;
    }
}
