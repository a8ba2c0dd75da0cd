package com.allefen.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

import java.util.UUID;

/** Facts about the installed app and the phone it runs on. */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** The install's own id: made once, then kept in the settings. */
    public static synchronized String getGuid()
    {
        String guid = ConfigStore.get( AppKeys.GUID );
        if( guid == null )
        {
            guid = UUID.randomUUID().toString();
            ConfigStore.set( AppKeys.GUID, guid );
        }
        return guid;
    }

    public static int getVersionCode()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        try
        {
            return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionCode;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return 0;
        }
    }
}
