/*
 * Holds two flags fixed at construction and read back through getters of the same names; an
 * instance cannot change once made.
 */
package com.allefen.tap.taplib;

/** How the host opens the Tap Lite screen: with the tip and with the splash, or not. */
public class LaunchOptions {

    private final boolean showTip;
    private final boolean showSplash;

    public LaunchOptions(boolean showTip, boolean showSplash) {
        this.showTip = showTip;
        this.showSplash = showSplash;
    }

    public boolean showTip() {
        return showTip;
    }

    public boolean showSplash() {
        return showSplash;
    }
}
