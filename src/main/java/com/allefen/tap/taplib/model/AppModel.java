/*
 * Immutable description of one app: its label, its package name and two flags, all set once in the
 * constructor. KidsModeActivity creates it with both flags true when a child is allowed to open
 * the app.
 */
package com.allefen.tap.taplib.model;

/** An app on the phone, and whether kids mode lets it be opened. */
public class AppModel {

    private final String label;
    private final String applicationPackageName;
    private final boolean appInstalled;
    private final boolean selected;

    public AppModel(String label, String applicationPackageName, boolean appInstalled, boolean selected) {
        this.label = label;
        this.applicationPackageName = applicationPackageName;
        this.appInstalled = appInstalled;
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public String getApplicationPackageName() {
        return applicationPackageName;
    }

    public boolean isAppInstalled() {
        return appInstalled;
    }

    public boolean isSelected() {
        return selected;
    }
}
