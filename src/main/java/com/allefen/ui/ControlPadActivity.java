/*
 * Extends the expanded widget screen so that it opens on a chosen remote: after the base setup, it
 * picks from WidgetState's activities the one whose label matches the intent's requested id.
 */
package com.allefen.ui;

import android.os.Bundle;

import com.allefen.control.ActivityControl;

import java.util.List;

import tv.peel.widget.WidgetState;
import tv.peel.widget.ui.ExpandedViewActivity;

/**
 * The remote-control screen: the remote of the activity that the intent's "bundle" names by its
 * "activityId" (else of the current one), which becomes the room's current activity. It is drawn
 * and its keys are sent as on the full-screen remote.
 */
public class ControlPadActivity extends ExpandedViewActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Bundle bundle = getIntent().getBundleExtra( "bundle" );
        List<ActivityControl> remotes = WidgetState.getInstance().getActivities();
        // With no bundle or no activity list, the current activity is left as it is; if several
        // labels match, each match is set in turn, so the last one wins.
        if( bundle != null && remotes != null )
            for( ActivityControl remote : remotes )
                if( remote.getLabel().equals( bundle.getString( "activityId" ) ) )
                    WidgetState.getInstance().setCurrentActivity( remote );
    }
}
