/*
 * One public static field, read and written directly; the class is never instantiated.
 */
package com.allefen.ui.helper;

/** What the app's own screen shows at the moment (null when no screen is shown), reported with widget events. */
public final class UiHelperState
{
    public static String currentState;

    private UiHelperState()
    {
    }
}
