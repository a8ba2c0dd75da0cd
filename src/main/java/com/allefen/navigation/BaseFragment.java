/*
 * Base for the app's screens. onCreate captures the arguments. onResume reapplies actionBarConfig
 * every time the screen comes back, so a subclass sets that field and then onResume or
 * refreshActionBar applies it. handleBack lets the host activity offer back to the screen before
 * using its own handling.
 */
package com.allefen.navigation;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** A screen of the app shown in the main activity: its arguments (bundle), its action bar and its back handling. */
public class BaseFragment extends Fragment
{
    /** The screen's arguments; an empty bundle when it got none. */
    protected Bundle bundle;
    /**
     * Null until a subclass sets it; while it is null, applyActionBar does nothing.
     */
    protected ActionBarConfig actionBarConfig;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // An empty bundle instead of null lets subclasses read arguments without null checks; a
        // missing key just gives null.
        bundle = getArguments() != null ? getArguments() : new Bundle();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so returning from another screen restores this screen's title, bar
        // and menu.
        refreshActionBar();
    }

    public void refreshActionBar()
    {
        applyActionBar( actionBarConfig );
    }

    /** Sets the activity's title and action bar as the config says; null leaves them as they are. */
    public void applyActionBar( ActionBarConfig config )
    {
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity, so the call does nothing then.
        if( config == null || activity == null )
            return;
        if( config.title != null )
            activity.setTitle( config.title );
        ActionBar bar = activity.getActionBar();
        // With no action bar, only the title and the menu are updated.
        if( bar != null )
        {
            if( config.actionBarVisibility == ActionBarConfig.ActionBarVisibility.ActionBarShown )
                bar.show();
            else
                bar.hide();
            bar.setDisplayHomeAsUpEnabled( config.indicatorVisibility == ActionBarConfig.IndicatorVisibility.IndicatorShown );
            bar.setDisplayShowHomeEnabled( config.logoVisibility == ActionBarConfig.LogoVisibility.LogoShown );
        }
        // Makes the activity rebuild its options menu, so onPrepareOptionsMenu picks up this
        // screen's menu items.
        activity.invalidateOptionsMenu();
    }

    /** How the screen wants the action bar, or null when it has not said. */
    public ActionBarConfig getActionBarConfig()
    {
        return actionBarConfig;
    }

    /** Back: leaves this screen for the one before it; false when there is none. */
    public boolean handleBack()
    {
        // Pops only when an entry exists. With 0 entries it returns false and the host falls back
        // to its own back handling.
        return getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0 && getFragmentManager().popBackStackImmediate();
    }
}
