package com.allefen.util;

import android.app.Activity;
import android.content.Context;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** Helpers for the app's dialogs and the screens they show over. */
public final class DialogUtils
{
    private DialogUtils()
    {
    }

    /** The name of the screen in front: the given activity's, else the current activity's, else null. */
    public static String getScreen( Context context )
    {
        Activity activity = context instanceof Activity ? ( Activity ) context : ConfigStore.get( AppKeys.CURRENT_ACTIVITY );
        return activity == null ? null : activity.getClass().getSimpleName();
    }
}
