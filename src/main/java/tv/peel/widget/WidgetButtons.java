/*
 * Gives the button-slot map a second name: buttonIdMap is the same Map object as
 * WidgetController.buttonIds, not a copy.
 */
package tv.peel.widget;

import java.util.Map;

/** The widgets' numbered button slots: slot i (0 to 10) is the view WidgetController.buttonIds names. */
public final class WidgetButtons {
    public static final Map<Integer, Integer> buttonIdMap = WidgetController.buttonIds;

    private WidgetButtons() {
    }
}
