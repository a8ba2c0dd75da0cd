package com.allefen.util;

import android.content.res.Resources;
import android.util.TypedValue;

/** Helpers that the app's screens share. */
public final class AppUtils
{
    private AppUtils()
    {
    }

    public static float dpToPx( Resources resources, float dp )
    {
        return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics() );
    }
}
