/*
 * Static helpers: one finds the device's IPv4 address among its network interfaces, and the other
 * two record and look up IR code hashes. The hashes live in a string set under the key "ir_sent"
 * in the app's default SharedPreferences, reached through the Context held in ConfigStore.
 */
package com.allefen.control.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.util.Logger2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class ControlUtils {
    private static final String logTag = ControlUtils.class.getName();

    /**
     * Returns the first non-loopback address whose text form has no ':', which skips IPv6; it
     * returns null when none is found or when listing the interfaces throws SocketException.
     */
    public static InetAddress getLocalIpAddress() {
        InetAddress localIpAddr = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                // On API 10 and older every interface is searched; on newer versions only "wlan0"
                // is, so a device reachable only through another interface gets null.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            Logger2.debug(logTag, "inet addr name: " + inetAddress.getHostName() + " -- ip: " + inetAddress.getHostAddress());
                            if (!inetAddress.getHostAddress().contains(":")) {//only ipv4 addr
                                return inetAddress;
                            }
                        }
                    }
                } else if (intf.getName().equals("wlan0")) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            Logger2.debug(logTag, "inet addr name: " + inetAddress.getHostName() + " -- ip: " + inetAddress.getHostAddress());
                            if (!inetAddress.getHostAddress().contains(":")) {//only ipv4 addr
                                return inetAddress;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Logger2.error(logTag, logTag, e);
        }
        return localIpAddr;
    }

    /**
     * A null or empty hash is ignored. apply writes the new set to disk in the background, but the
     * in-memory preferences hold it at once, so an isIrSent call right after returns true.
     */
    public static void addIrSent(String hash) {
        if (!TextUtils.isEmpty(hash)) {
            Context context = ConfigStore.getValue(AppKeys.CONTEXT);
            SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
            // copy: the set returned by SharedPreferences must not be modified
            Set<String> keys = new HashSet<>(share.getStringSet("ir_sent", new HashSet<String>()));
            keys.add(hash);
            share.edit().putStringSet("ir_sent", keys).apply();
        }
    }

    /**
     * Returns false for a null or empty hash without reading the preferences; the stored set is
     * only read here, so no copy is needed.
     */
    public static boolean isIrSent(String hash) {
        if (!TextUtils.isEmpty(hash)) {
            Context context = ConfigStore.getValue(AppKeys.CONTEXT);
            SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> keys = share.getStringSet("ir_sent", new HashSet<String>());
            return keys.contains(hash);
        }
        return false;
    }

}
