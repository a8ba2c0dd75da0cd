/*
 * Wraps support FragmentManager transactions on the content frame: find the current screen,
 * replace it with a back stack entry, and pop by name. The fragment class name serves as both the
 * tag and the back stack entry name.
 */
package com.allefen.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.allefen.ui.ResourceIds;

/** Moves between the screens (fragments) shown in the main activity's content frame. */
public final class FragmentNavigator
{
    private FragmentNavigator()
    {
    }

    /** The screen shown now, or null. */
    public static Fragment getCurrentFragment( FragmentActivity activity )
    {
        // Finds whatever fragment currently occupies the content frame, whether or not it was
        // added through goToFragment.
        return activity.getSupportFragmentManager().findFragmentById( ResourceIds.ResIds.content_frame );
    }

    /** Shows the screen of the class with the arguments; back returns to the screen before. */
    public static void goToFragment( FragmentActivity activity, String fragmentClass, Bundle args )
    {
        // The class name is used as both tag and back stack name, so popFragment can later pop to
        // this entry by name. commit schedules the transaction, so the new screen appears after
        // the current work finishes.
        activity.getSupportFragmentManager().beginTransaction()
                .replace( ResourceIds.ResIds.content_frame, Fragment.instantiate( activity, fragmentClass, args ), fragmentClass )
                .addToBackStack( fragmentClass ).commit();
    }

    /** Leaves the screen shown under the tag (and those above it); with none to leave, the activity closes. */
    public static void popFragment( String tag, FragmentActivity activity )
    {
        // INCLUSIVE removes the named entry as well. If no entry has that name, the call returns
        // false and the whole activity finishes.
        if( !activity.getSupportFragmentManager().popBackStackImmediate( tag, FragmentManager.POP_BACK_STACK_INCLUSIVE ) )
            activity.finish();
    }
}
