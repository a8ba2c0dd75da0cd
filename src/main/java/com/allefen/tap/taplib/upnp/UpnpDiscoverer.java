/*
 * Runs one SSDP M-SEARCH, then, for each distinct LOCATION received, finds the device's MAC and
 * fetches its description document. discover drives the whole sequence on the calling thread.
 * First search collects locations until the socket times out, then describe handles each one in
 * turn, and only after that is the callback invoked. The UDP and HTTP work is synchronous, so this
 * must be called off the main thread. Results are stored in DeviceInfoStore under the home id from
 * TapUtils.getHomeId.
 */
package com.allefen.tap.taplib.upnp;

import android.text.TextUtils;

import com.allefen.tap.taplib.database.DeviceInfoStore;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.util.AddressUtils;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.TapUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * SSDP search of the home network: every device that answers has its description fetched, and its
 * friendly name and maker are stored for the MAC behind its address.
 */
public class UpnpDiscoverer {

    private static final String TAG = UpnpDiscoverer.class.getName();

    /**
     * This is a read timeout, not a total limit. The search ends once 1500 ms pass without a new
     * answer, so a steady stream of answers keeps it going longer.
     */
    private static final int WAIT_MS = 1500;

    private final String ssid;

    public UpnpDiscoverer(String ssid) {
        this.ssid = ssid;
    }

    /**
     * searchTarget is the ST value, with or without its "st:" header name. Blocks until no answer
     * has come for a while; the callback, if any, is told at the end.
     */
    public void discover(String searchTarget, ArrayList<String> macList, DeviceStore.CompletionCallback callback) {
        Logger2.debug(TAG, "discover on " + ssid + ", known " + macList);
        String homeId = TapUtils.getHomeId();
        // The regex strips a leading "st:" in any case, together with the spaces after it. "ST:
        // ssdp:all" becomes "ssdp:all", and "ssdp:all" passes unchanged.
        for (String location : search(searchTarget.replaceFirst("(?i)^st:\\s*", ""))) {
            describe(homeId, location);
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    private Set<String> search(String searchTarget) {
        // A LinkedHashSet drops the repeated locations of devices that answer more than once, and
        // keeps the order in which they first arrived.
        Set<String> locations = new LinkedHashSet<>();
        String address = SettingsStore.getOrDefault(PreferenceKeys.SSDP_ADDRESS, "239.255.255.250:1900");
        String host = address.substring(0, address.lastIndexOf(':'));
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        // MX: 1 asks devices to answer within one second, which fits inside the 1500 ms wait.
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                + searchTarget + "\r\n\r\n").getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(WAIT_MS);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
            // Answers longer than 2048 bytes are cut off. Reusing the buffer works because each
            // answer is parsed before the next receive overwrites it.
            byte[] buffer = new byte[2048];
            // The loop ends only by an exception. A timeout is the normal end, and the locations
            // gathered so far are returned after any exception.
            while (true) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                for (String line : new String(answer.getData(), 0, answer.getLength()).split("\r\n")) {
                    if (line.toLowerCase().startsWith("location:")) {
                        locations.add(line.substring(9).trim());
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            Logger2.debug(TAG, "answers: " + locations.size());
        } catch (IOException e) {
            Logger2.error(TAG, "SSDP search failed", e);
        }
        return locations;
    }

    private void describe(String homeId, String location) {
        // A location that does not parse as an HTTP URL is skipped without a log.
        HttpUrl url = HttpUrl.parse(location);
        if (url == null) {
            return;
        }
        String mac = AddressUtils.getMacFromArp(url.host());
        // When the ARP table has no entry for the host, the MAC stored for that address in this
        // home is used. With neither, the device is skipped, because there is no MAC to store it
        // under.
        if ("00:00:00:00:00:00".equals(mac)) {
            DeviceDescription known = DeviceInfoStore.getInstance().getDeviceByIp(homeId, url.host());
            mac = known != null ? known.getMacAddress() : null;
        }
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        // A new OkHttpClient is made for each device. Try-with-resources closes the response on
        // every path out of the block.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            Document xml = Jsoup.parse(response.body().string(), "", Parser.xmlParser());
            DeviceDescription device = new DeviceDescription();
            device.setMacAddress(mac);
            device.setIpAddress(url.host());
            device.setFriendlyName(field(xml, "friendlyName"));
            device.setManufacturer(field(xml, "manufacturer"));
            DeviceInfoStore.getInstance().updateDevice(homeId, device, null);
        } catch (IOException e) {
            Logger2.error(TAG, "no description at " + location, e);
        }
    }

    /** The element's text, or null when the description has none, so known values stay. */
    private static String field(Document xml, String name) {
        // select matches elements anywhere in the document, and text joins them with spaces. Two
        // friendlyName elements therefore come back as both names in one string.
        String text = xml.select(name).text();
        return text.isEmpty() ? null : text;
    }
}
