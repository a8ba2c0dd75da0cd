/*
 * Static queries about the app and the phone. They read the package manager, system services and
 * the ARP table through the application context bound as AppKeys.CONTEXT. When a query fails, it
 * falls back to a fixed value ("" or 0) rather than throwing. The install GUID is created lazily
 * and saved in ConfigStore, so every later call sees the same id.
 */
package com.allefen.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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

    /** Checks e-mail addresses as typed by the user. */
    public static final class EmailValidator
    {
        private EmailValidator()
        {
        }

        /** Whether the text is a whole e-mail address, such as "ann@home.example". */
        public static boolean isValid( CharSequence text )
        {
            return text != null && android.util.Patterns.EMAIL_ADDRESS.matcher( text ).matches();
        }
    }

    /** The app's version name, or "" when it cannot be read. */
    public static String getAppVersion()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        try
        {
            // Reading the app's own package should always succeed. A null versionName is mapped to
            // "" below, so callers never get null.
            String name = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
            return name == null ? "" : name;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return "";
        }
    }

    /** The install's own id: made once, then kept in the settings. */
    public static synchronized String getGuid()
    {
        String guid = ConfigStore.get( AppKeys.GUID );
        // Only the first call, or a call after the setting is cleared, creates an id. Because the
        // method is synchronized, two threads cannot each create and save a different GUID.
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
        // /proc/net/arp has one header line, then one line per host, with columns for IP, HW type,
        // flags, HW address, mask and device.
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
            // Any failure to open or read the file, of any type, is logged and ends with the ""
            // below.
            Logger2.debug( AppInfo.class.getName(), "no ARP table: " + e );
        }
        return "";
    }

    public static int getVersionCode()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        try
        {
            // Returns 0 if the package cannot be found.
            return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionCode;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return 0;
        }
    }

    /** The name of the Wi-Fi the phone is connected to, as Android reports it (often in quotes), or null. */
    public static String getWifiSsid( Context context )
    {
        // The service is fetched from the application context, not from an activity. It is null
        // when the phone has no Wi-Fi service.
        WifiManager wifi = ( WifiManager ) context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    /** Whether the phone shows its lock screen. */
    public static boolean isDeviceLocked()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        KeyguardManager keyguard = ( KeyguardManager ) context.getSystemService( Context.KEYGUARD_SERVICE );
        // This is true whenever the lock screen is showing, including a swipe-only lock screen.
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    /**
     * Whether the device's commands go to the programmable remote: a device that the remote can
     * address, with an id and a known type.
     */
    public static boolean isProgrammableRemote( String deviceId, String brand, String model, int type )
    {
        // For example, id "d1" with type 1 gives true. An empty or null id, or a type of 0 or
        // below, gives false.
        return !TextUtils.isEmpty( deviceId ) && type > 0;
    }

    /** Whether a Samsung TV of this model takes commands over the network: one whose model is known. */
    public static boolean isSamsungIpSupported( String model )
    {
        // Null and "" both give false.
        return !TextUtils.isEmpty( model );
    }
}
