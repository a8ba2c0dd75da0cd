/*
 * Instantiates a fragment by class name with the given arguments and replaces whatever the
 * container holds. The fragment is tagged with its class name, and a back stack entry, when
 * requested, carries the same name.
 */
package com.allefen.tap.taplib.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/** Puts a fragment, named by its class, into a container of the activity. */
public final class FragmentLauncher {

    private FragmentLauncher() {
    }

    public static void launch(FragmentActivity activity, String fragmentClassName, Bundle args, int containerId, boolean addToBackStack) {
        Fragment fragment = Fragment.instantiate(activity, fragmentClassName, args);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, fragmentClassName);
        if (addToBackStack) {
            transaction.addToBackStack(fragmentClassName);
        }
        // This uses commit, not commitAllowingStateLoss, so calling it after the activity has
        // saved its state throws IllegalStateException.
        transaction.commit();
    }
}
