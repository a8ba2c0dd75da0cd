/*
 * Enriches known devices with UPnP and manufacturer data through an IntentService. On a background
 * task, checkDevicesViaUpnp looks each device up in DeviceInfoStore. Unknown devices and devices
 * without a manufacturer are queued for a manufacturer lookup, and the MACs of devices with a
 * friendly name are queued for a UPnP search. The static start methods pack these lists into
 * "upnpSearch" or "manufacturerSearch" intents. onHandleIntent routes those to UpnpDiscoverer or
 * to one HTTP lookup per device. Each usable manufacturer reply is saved to DeviceInfoStore and
 * announced with a local "action_device_list_refresh" broadcast.
 */
package com.allefen.tap.taplib.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.allefen.tap.taplib.database.DeviceInfoStore;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.scan.ManufacturerLookup;
import com.allefen.tap.taplib.upnp.DeviceDescription;
import com.allefen.tap.taplib.upnp.UpnpDiscoverer;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.TapUtils;
import com.allefen.tap.taplib.util.TaskRunner;
import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UPNPService extends IntentService {
    private static final String logTag = UPNPService.class.getName();

    public UPNPService() {
        super("UPNPService");
    }

    /**
     * Builds and starts the service intent on a TaskRunner task. Nothing starts when the search
     * target or the ssid is null or empty.
     */
    public static void startUpnpSearch(final Context context, final String searchTarget,
                                       final ArrayList<String> ipAddresses, final String ssid) {
        TaskRunner.getInstance().execute("UPNPServiceStart", new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(searchTarget) || TextUtils.isEmpty(ssid)) {
                    return;
                }
                Intent intent = new Intent(context, UPNPService.class);
                intent.setAction("upnpSearch");
                intent.putExtra("searchTarget", searchTarget);
                // The list is passed on as given, so an empty list still starts a search.
                intent.putStringArrayListExtra("ipAddressList", ipAddresses);
                intent.putExtra("ssid", ssid);
                context.startService(intent);
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if ("upnpSearch".equals(action)) {
                // A new discoverer is built for each intent from the ssid extra that
                // startUpnpSearch wrote.
                UpnpDiscoverer upnpDiscoverer = new UpnpDiscoverer(bundle.getString("ssid"));
                ArrayList<String> ipAddressList = intent.getStringArrayListExtra("ipAddressList");
                upnpDiscoverer.discover(bundle.getString("searchTarget"), ipAddressList, null);
            } else if ("manufacturerSearch".equals(action)) {
                // The "manufacturerSearch" intent reuses the "ipAddressList" key, but here it
                // holds parcelable DeviceDetail objects, not strings. Intents with any other
                // action are ignored.
                ArrayList<DeviceDetail> confirmedDeviceList = intent.getParcelableArrayListExtra("ipAddressList");
                lookupManufacturers(confirmedDeviceList);
            }
        }
    }

    /**
     * Devices with a null or empty id are skipped because that id is the MAC sent to the lookup.
     * Each remaining device starts its own asynchronous request, so replies may arrive in any
     * order.
     */
    private void lookupManufacturers(List<DeviceDetail> ipAddressList) {
        if (ipAddressList != null) {
            for (DeviceDetail deviceDetail : ipAddressList) {
                if (!TextUtils.isEmpty(deviceDetail.getDeviceId())) {
                    getDeviceManufacturer(deviceDetail);
                }
            }
        }
    }

    private void getDeviceManufacturer(final DeviceDetail deviceDetail) {
        // Colons become dashes for the lookup, so "aa:bb:cc:dd:ee:ff" is sent as
        // "aa-bb-cc-dd-ee-ff". The stored description keeps the original colon form.
        String mac = deviceDetail.getDeviceId().replaceAll(":", "-");
        Call networkCall = ManufacturerLookup.fetchManufacturer(mac);
        // enqueue runs the request on OkHttp's own threads, so these callbacks may run after
        // onHandleIntent has returned.
        networkCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger2.error(logTag, "getDeviceManufacturer error > " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response == null || response.body() == null)
                    return;
                if (!response.isSuccessful()) {
                    // An unsuccessful reply closes its body here, while a successful one is read
                    // whole by string().
                    response.body().close();
                    return;
                }

                String s = response.body().string();
                Logger2.info(logTag, "Device Manufacturer > " + s);
                if (!TextUtils.isEmpty(s) && !s.contains("<")) { // making sure the result contains
                    // name and
                    // not a html content
                    final DeviceDescription deviceDescription = new DeviceDescription();
                    deviceDescription.setMacAddress(deviceDetail.getDeviceId());
                    deviceDescription.setIpAddress(deviceDetail.getNetworkId());
                    deviceDescription.setManufacturer(s);
                    // The record is keyed by the current home id, and the refresh broadcast is
                    // sent only after the store reports completion.
                    DeviceInfoStore.getInstance().updateDevice(TapUtils.getHomeId(), deviceDescription,
                            new DeviceStore.CompletionCallback() {

                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent("action_device_list_refresh");
                                    intent.putExtra("IpAddress", deviceDescription.getIpAddress());
                                    intent.putExtra("macAddress", deviceDescription.getMacAddress());
                                    // Sent through LocalBroadcastManager, so only receivers in
                                    // this app get the IP and MAC of the updated device.
                                    LocalBroadcastManager.getInstance(SettingsStore.get(PreferenceKeys.CONTEXT)).sendBroadcast(intent);

                                }
                            });

                }
            }
        });
    }

    /**
     * Like startUpnpSearch, this builds and starts the intent on a TaskRunner task, but it has no
     * guard: the list is sent as given.
     */
    public static void startManufacturerSearch(final Context context, final ArrayList<DeviceDetail> ipAddressList) {
        TaskRunner.getInstance().execute("UPNPFetchDevice", new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, UPNPService.class);
                intent.setAction("manufacturerSearch");
                intent.putParcelableArrayListExtra("ipAddressList", ipAddressList);
                context.startService(intent);
            }
        });
    }

    public static void checkDevicesViaUpnp(final List<? extends DeviceDetail> deviceDetailList) {
        TaskRunner.getInstance().execute("UPNPCheckThread", new Runnable() {
            @Override
            public void run() {
                // Example: a device with no stored record goes only to the manufacturer list. A
                // record with friendly name "TV" and no manufacturer goes to both lists. A record
                // with both set goes only to the UPnP list.
                ArrayList<DeviceDetail> manufacturerLookupList = new ArrayList<>();
                ArrayList<String> upnpList = new ArrayList<>();
                for (DeviceDetail deviceDetail : deviceDetailList) {
                    DeviceDescription d = null;
                    String homeId = TapUtils.getHomeId();
                    // A device with an empty id, or an empty home id, skips the store lookup and
                    // is treated as unknown.
                    if (!TextUtils.isEmpty(deviceDetail.getDeviceId()) && !TextUtils.isEmpty(TapUtils.getHomeId()))
                        d = DeviceInfoStore.getInstance().getDevice(homeId, deviceDetail.getDeviceId());
                    if (d == null) {
                        manufacturerLookupList.add(deviceDetail);
                    } else {
                        if (!TextUtils.isEmpty(d.getFriendlyName())) {
                            upnpList.add(d.getMacAddress());
                            Logger2.info(logTag, "Device Name from Router >> " + deviceDetail.getName() + ", From UPNP >>" +
                                    d.getFriendlyName());
                        }
                        if (TextUtils.isEmpty(d.getManufacturer())) {
                            manufacturerLookupList.add(deviceDetail);
                            Logger2.info(logTag, "Manufacturer Name from Router >> " + d.getManufacturer() + ", From " +
                                    "UPNP >>" + deviceDetail.getName());
                        }
                    }

                }
                // The UPnP search is requested even when upnpList is empty, but startUpnpSearch
                // drops it when the current SSID is null or empty.
                startUpnpSearch(SettingsStore.get(PreferenceKeys.CONTEXT), "st:ssdp:all", upnpList,
                        TapUtils.getCurrentSsid());
                // The manufacturer service starts only when at least one device needs a lookup.
                if (manufacturerLookupList.size() > 0) {
                    startManufacturerSearch(SettingsStore.get(PreferenceKeys.CONTEXT), manufacturerLookupList);
                }
            }
        });
    }

}
