package com.allefen.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

import java.io.BufferedReader;
import java.io.FileReader;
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

    /** The MAC address of a LAN host from the ARP table, or "" when it is not known. */
    public static String getMacAddress( String ip )
    {
        try( BufferedReader reader = new BufferedReader( new FileReader( "/proc/net/arp" ) ) )
        {
            String line;
            while( ( line = reader.readLine() ) != null )
            {
                String[] parts = line.trim().split( "\\s+" );
                if( parts.length > 3 && parts[0].equals( ip ) )
                    return parts[3];
            }
        }
        catch( Exception e )
        {
            Logger2.debug( AppInfo.class.getName(), "no ARP table: " + e );
        }
        return "";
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

    /** Whether the phone shows its lock screen. */
    public static boolean isDeviceLocked()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        KeyguardManager keyguard = ( KeyguardManager ) context.getSystemService( Context.KEYGUARD_SERVICE );
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    /**
     * Whether the device's commands go to the programmable remote: a device that the remote can
     * address, with an id and a known type.
     */
    public static boolean isProgrammableRemote( String deviceId, String brand, String model, int type )
    {
        return !TextUtils.isEmpty( deviceId ) && type > 0;
    }

    /** Whether a Samsung TV of this model takes commands over the network: one whose model is known. */
    public static boolean isSamsungIpSupported( String model )
    {
        return !TextUtils.isEmpty( model );
    }
}
