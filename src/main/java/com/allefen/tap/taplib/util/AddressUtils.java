/*
 * Converts IPv4 addresses between dotted text, a big-endian long and Android's little-endian int,
 * and looks up a MAC in the kernel ARP table. TapUtils uses intToIp for DHCP values, and
 * UpnpDiscoverer uses getMacFromArp.
 */
package com.allefen.tap.taplib.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** IPv4 addresses as text and numbers, and the MAC of an address from the ARP table. */
public final class AddressUtils {

    private static final String NO_MAC = "00:00:00:00:00:00";

    private AddressUtils() {
    }

    /** 3232235777 gives "192.168.1.1". */
    public static String longToIp(long ip) {
        // Each shift brings one byte to the bottom and the mask keeps only that byte, so any bits
        // above the low 32 are ignored.
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static long ipToLong(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    /** Android's DhcpInfo holds addresses with the first byte lowest. */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    /** The MAC that /proc/net/arp lists for the address, or 00:00:00:00:00:00. */
    public static String getMacFromArp(String ip) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each row is split on runs of whitespace. Column 0 is the IP and column 3 the
                // hardware address, and the header row fails the IP match.
                String[] fields = line.trim().split("\\s+");
                // The pattern only checks for six colon-separated pairs of characters. Entries
                // equal to NO_MAC are passed over, so a later row for the same IP can still match.
                if (fields.length >= 4 && fields[0].equals(ip) && fields[3].matches("..:..:..:..:..:..")
                        && !NO_MAC.equals(fields[3])) {
                    return fields[3];
                }
            }
        } catch (IOException e) {
            Logger2.debug("AddressUtils", "no ARP table: " + e.getMessage());
        }
        return NO_MAC;
    }
}
