/*
 * An immutable value built by a screen. BaseFragment.applyActionBar applies it to the action bar,
 * and SettingsActivity reads its menu item ids.
 */
package com.allefen.navigation;

import java.util.List;

/** How a screen wants the action bar: shown or not, with the up indicator and logo or not, its title and menu items. */
public class ActionBarConfig
{
    public enum ActionBarVisibility { ActionBarShown, ActionBarHidden }

    public enum IndicatorVisibility { IndicatorShown, IndicatorHidden }

    public enum LogoVisibility { LogoShown, LogoHidden }

    public final ActionBarVisibility actionBarVisibility;
    public final IndicatorVisibility indicatorVisibility;
    public final LogoVisibility logoVisibility;
    /**
     * Null keeps the activity's current title, because applyActionBar sets the title only when
     * this is non-null.
     */
    public final String title;
    /**
     * Resource ids of the menu items. SettingsActivity titles each item with the string named like
     * the id's entry. The list is held as passed in, not copied.
     */
    public final List<Integer> menuItemIds;

    public ActionBarConfig( ActionBarVisibility actionBarVisibility, IndicatorVisibility indicatorVisibility, LogoVisibility logoVisibility,
                            String title, List<Integer> menuItemIds )
    {
        this.actionBarVisibility = actionBarVisibility;
        this.indicatorVisibility = indicatorVisibility;
        this.logoVisibility = logoVisibility;
        this.title = title;
        this.menuItemIds = menuItemIds;
    }
}
