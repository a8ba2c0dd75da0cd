package com.allefen.util;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** The app's resources, read through the application context. */
public final class ResourceUtil
{
    private ResourceUtil()
    {
    }

    public static String getString( int id, Object... formatArgs )
    {
        return ConfigStore.get( AppKeys.CONTEXT ).getString( id, formatArgs );
    }
}
