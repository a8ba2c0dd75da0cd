/*
 * Looks up colours, dimensions, strings and string arrays through the context stored in
 * ConfigStore under CONTEXT, so it only works once that key is set. An id with no matching
 * resource throws Resources.NotFoundException.
 */
package com.allefen.util;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** Reads the app's resources without a context at hand. */
public final class ResourceUtil
{
    private ResourceUtil()
    {
    }

    public static int getColor( int resId )
    {
        return ContextCompat.getColor( ConfigStore.get( AppKeys.CONTEXT ), resId );
    }

    public static ColorStateList getColorStateList( int resId )
    {
        return ContextCompat.getColorStateList( ConfigStore.get( AppKeys.CONTEXT ), resId );
    }

    /** The dimension in whole pixels. */
    public static int getDimension( int resId )
    {
        // getDimensionPixelSize rounds to whole pixels but gives at least 1 for any non-zero size,
        // so 0.4 px becomes 1.
        return ConfigStore.get( AppKeys.CONTEXT ).getResources().getDimensionPixelSize( resId );
    }

    public static String getString( int id, Object... formatArgs )
    {
        return ConfigStore.get( AppKeys.CONTEXT ).getString( id, formatArgs );
    }

    public static String[] getStringArray( int resId )
    {
        return ConfigStore.get( AppKeys.CONTEXT ).getResources().getStringArray( resId );
    }
}
