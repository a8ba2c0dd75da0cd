/*
 * Finds UPnP devices on the local network and records the media renderers among them. discover
 * multicasts one SSDP search and gathers replies until the time limit, keeping one SsdpDevice per
 * distinct LOCATION header. downloadDescriptions then starts a TaskRunner task per device that
 * downloads and parses its description XML and passes the result to handleDevice. handleDevice
 * reports the device to insights, fetches service descriptions, and probes volume and transport
 * actions to fill MediaRendererInfo entries. A static atomic countdown tracks devices still
 * pending, and deviceDone delivers the collected map when it hits zero. mediaRenderers and
 * descriptionXml are instance state that these callbacks write.
 */
package com.allefen.control.discovery;

import android.text.TextUtils;
import android.util.Patterns;
import android.util.Xml;

import com.google.gson.reflect.TypeToken;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ControlUtil;
import com.allefen.control.util.NetworkUtil;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.util.AppInfo;
import com.allefen.util.Logger2;
import com.allefen.util.PrefUtils;
import com.allefen.util.SettingsKeys;
import com.allefen.util.TaskRunner;
import com.allefen.util.json.GsonProvider;
import com.allefen.util.network.Downloader;
import com.allefen.util.network.DownloaderResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpnpDiscovery implements Discoverer {

    private static final String TAG = UpnpDiscovery.class.getName();

    /**
     * Static, so one countdown is shared by every UpnpDiscovery instance; downloadDescriptions
     * sets it to the number of devices found and deviceDone decrements it once per finished
     * device.
     */
    private static AtomicInteger pendingCount = new AtomicInteger();
    /**
     * Passed back as the third argument of every resultCallback call; the SSDP request itself is
     * built from resultKey, not from this value.
     */
    private String searchTarget;
    /**
     * Overwritten by each completed fetchServiceDescription call, so reportInsights receives
     * whichever service description body arrived most recently.
     */
    private String descriptionXml = "";
    /**
     * Starts each run as the saved renderer list from ControlUtil, gains entries in handleDevice,
     * and is serialized to preferences by deviceDone.
     */
    private List<MediaRendererInfo> mediaRenderers = new ArrayList<>();

    /**
     * Null becomes the empty string and every double quote is removed, so a quoted target such as
     * "\"upnp:rootdevice\"" is stored as upnp:rootdevice.
     */
    public UpnpDiscovery(String st) {
        if (st == null) st = "";
        else st = st.replace("\"", "");
        searchTarget = st;
        Logger2.debug(TAG, "###Autosetup discovering with "+searchTarget);

    }


    @Override
    public void discover(String resultKey, float searchTimeSeconds, TaskRunner.ResultCallback<Map<String, DeviceInfo>> resultCallback) {

        Logger2.debug(TAG, "###Sniff upnp search time:"+searchTimeSeconds);
        // The search message is built from resultKey; its text is sent as-is through toString.
        SsdpSearch search = new SsdpSearch(resultKey);

        SsdpSocket ssdpSocket = null;
        // One entry per reply that introduced a new location; these are the devices whose
        // descriptions get downloaded.
        List<SsdpDevice> response = new ArrayList<>();
        // Locations already seen, used to drop repeat replies from the same device.
        List<String> locations = new ArrayList<>();

        try {
            InetAddress boundAddress = NetworkUtil.getLocalAddress();
            // Returning here still runs the finally block, so with no local address an empty list
            // reaches downloadDescriptions and the callback gets success=false.
            if (boundAddress == null) {
                return;
            }

            //send UDP request
            long startTime = System.currentTimeMillis();

            //1. send the search request
            ssdpSocket = new SsdpSocket(boundAddress);
            // Only one search request is sent; the rest of the time window is spent receiving.
            ssdpSocket.send(search.toString());

            //2. listen to udp response until timeout
            while ((System.currentTimeMillis() - startTime) < 1000 * searchTimeSeconds) {
                // A null packet is skipped and the loop polls again until the window closes.
                DatagramPacket responseDP = ssdpSocket.receive();
                if (responseDP != null) {
                    String responseData = new String(responseDP.getData());
                    // Any reply containing "printer" in any letter case is ignored whole, so no
                    // device is created for it.
                    if(!responseData.toLowerCase().contains("printer")) {
                        SsdpDevice ssdpdev = null;
                        // Headers are split on \n only; the trim calls on each value remove a
                        // trailing \r.
                        for (String line : responseData.split("\n")) {
                            String lc = line.toLowerCase();
                            // The header name is matched in lower case, but the value is taken
                            // from the original line, so the URL keeps its case.
                            if (lc.startsWith("location:")) {
                                String loc = line.substring(9).trim();
                                // A repeated location leaves ssdpdev null, so the SERVER, ST and
                                // USN lines of that reply are not applied and no device is added
                                // for it.
                                if (!locations.contains(loc)) {
                                    locations.add(loc);
                                    ssdpdev = new SsdpDevice(loc);
                                    Logger2.debug(TAG, "###Sniff creating ssdp obj "+loc);
                                }
                            } else if (lc.startsWith("server:")) {
                                // Skips the seven-character header name plus one more character,
                                // normally the following space; a SERVER line seen before LOCATION
                                // in the same reply is dropped because ssdpdev is still null.
                                if(ssdpdev!=null) ssdpdev.setServer(line.substring(8).trim());
                            } else if (lc.startsWith("st:")) {
                                // Same pattern: three characters of "st:" plus the following
                                // character.
                                if(ssdpdev!=null) ssdpdev.setSt(line.substring(4).trim());
                            } else if (lc.startsWith("usn:")) {
                                // Same pattern: four characters of "usn:" plus the following
                                // character.
                                if(ssdpdev!=null) ssdpdev.setUsn(line.substring(5).trim());
                            }
                        }

                        // Only replies that introduced a new location produce a device.
                        if(ssdpdev != null) {
                            response.add(ssdpdev);
                        }
                    }

                }

            }

        } catch (IOException ex) {
            // An I/O error ends listening early; the devices gathered so far still go to
            // downloadDescriptions through the finally block.
            Logger2.error(TAG, "###Sniff Exception ", ex);
        } finally {
            if (ssdpSocket != null) {
                // Closed before the downloads begin, since the socket is no longer needed once
                // replies are collected.
                ssdpSocket.close();
            }

            Logger2.debug(TAG, "###Sniff response size " + response.size());
            // Runs on every exit path: normal timeout, early return, or exception.
            downloadDescriptions(response, resultCallback);
        }
    }

    @Override
    public void listDevices(String resultKey, float searchTimeSeconds, TaskRunner.ResultCallback<List<SsdpDevice>> resultCallback) {

    }

    /**
     * Counts one device as accounted for. The last one hands the collected devices to
     * resultCallback and saves the media renderers.
     */
    private void deviceDone(final Map<String, DeviceInfo> deviceList, final TaskRunner.ResultCallback<Map<String, DeviceInfo>> resultCallback) {
        // Each branch in downloadDescriptions ends in one call here per device, so with three
        // devices the count goes 3, 2, 1, 0 and only the third call delivers the map.
        int remaining = pendingCount.decrementAndGet();
        Logger2.debug(TAG, "###Sniff devicesCount " + remaining);
        if (remaining == 0) {
            // Success is reported as true even when every download or parse failed and the map is
            // empty.
            if (resultCallback != null)
                resultCallback.execute(true, deviceList, searchTarget);

            // The 5000 ms delay means changes that volume responses make to renderer entries
            // within that time are included in the saved JSON.
            TaskRunner.runInBackgroundDelayed(TAG, TAG, new Runnable() {
                @Override
                public void run() {
                    Logger2.debug(TAG, "media renderer info size:"+ mediaRenderers.size());
                    // With an empty list nothing is written, so any previously saved value stays
                    // in preferences.
                    if(!mediaRenderers.isEmpty()) {
                        try {
                            // The anonymous TypeToken keeps the List<MediaRendererInfo> element
                            // type so Gson serializes each element with its own fields.
                            String json = GsonProvider.getGson().toJson(mediaRenderers, new TypeToken<List<MediaRendererInfo>>(){}.getType());
                            Logger2.debug(TAG, "saved media renderer info:" + json);
                            // Stored as one JSON array string; ControlUtil.getSavedMediaRenderers
                            // supplies the starting list on the next run.
                            PrefUtils.putString(ConfigStore.get(AppKeys.CONTEXT), "pref_media_renderer_device_info", json);
                        } catch (Exception e) {
                            Logger2.error(TAG, "save media renderer info error", e);
                        }
                    }
                }
            }, 5000L);
        }
    }

    /**
     * Starts one background download per device, and every device ends in one deviceDone call
     * whether it is downloaded, rejected or malformed.
     */
    private void downloadDescriptions(List<SsdpDevice> response, final TaskRunner.ResultCallback<Map<String, DeviceInfo>> resultCallback) {
        if (response.size() > 0) {
            // Set before any task starts, so no decrement can run before the count is in place.
            pendingCount.set(response.size());
            // Shared by all download callbacks for this run; writes are guarded by the lock on
            // this UpnpDiscovery instance.
            final Map<String, DeviceInfo> deviceList = new HashMap<String, DeviceInfo>();

            mediaRenderers.clear();
            // Preloading the saved renderers lets handleDevice find an existing entry by MAC and
            // update it rather than add a second entry.
            mediaRenderers.addAll(ControlUtil.getSavedMediaRenderers());

            for (final SsdpDevice device : response) {
                try {
                    // throws MalformedURLException for an invalid location
                    new URL(device.getLocation());
                    // Used only for the log line; the same test is repeated in the condition that
                    // follows.
                    boolean isValidUrl = !TextUtils.isEmpty(device.getLocation()) && Patterns.WEB_URL.matcher(device.getLocation()).matches();
                    Logger2.debug(TAG, "###Sniff valid url?  "+isValidUrl+" for url "+device.getLocation() );
                    // A location that is empty or fails the platform web URL pattern is counted
                    // down in the else branch without a download.
                    if (!TextUtils.isEmpty(device.getLocation()) && Patterns.WEB_URL.matcher(device.getLocation()).matches()) {
                        TaskRunner.runInBackground(TAG, "download description.xml file", new Runnable() {
                            @Override
                            public void run() {
                                {
                                    Logger2.debug(TAG, "###Sniff downloading file from " + device.getLocation());
                                    // Descriptions are saved under the app's private files
                                    // directory in the UPNP_FOLDER subfolder.
                                    String destination = ConfigStore.get(AppKeys.CONTEXT).getFilesDir().getAbsolutePath() + SettingsKeys.UPNP_FOLDER;
                                    final String fileName = device.getLocation().substring(device.getLocation().indexOf("http://") + 7).replaceAll("/", "_").replaceAll(":", "_");
                                    final String filePath = destination + "/" + fileName;
                                    Logger2.debug(TAG, "###Sniff new file name " + fileName + " for location " + device.getLocation());

                                    // The result callback receives the download status and the
                                    // DownloaderResponse, whose getResult text is later handed to
                                    // handleDevice.
                                    Downloader.downloadFile(device.getLocation(), destination, fileName, false, false, true, new TaskRunner.ResultCallback<DownloaderResponse>() {
                                        @Override
                                        public void execute(boolean success, DownloaderResponse result, String errorMessage) {
                                            Logger2.debug(TAG, "###Sniff get file:" + success + "/" + ((result != null) ? result.toString() : "null"));
                                            if (success) {
                                                Logger2.debug(TAG, "###Sniff Filename " + fileName + " result " + result);
                                                //parse the xml
                                                DeviceInfo deviceInfo = parseDeviceXml(null, filePath);
                                                if (deviceInfo != null) {
                                                    deviceInfo.setLocation(device.getLocation());
                                                    // Id and IP come from the SSDP reply, not from the
                                                    // description XML.
                                                    deviceInfo.setId(device.getId());
                                                    deviceInfo.setIpAddress(device.getIpAddress());
                                                    deviceInfo.setFileName(fileName);
                                                    // Key is the SSDP id and the friendly name joined by
                                                    // "/"; when two devices produce the same key, the
                                                    // first one stays in the map.
                                                    String key = device.getId() + "/" + deviceInfo.getFriendlyName();
                                                    // The lock covers both the shared map and
                                                    // handleDevice, which reads and appends to
                                                    // mediaRenderers.
                                                    synchronized (UpnpDiscovery.this) {
                                                        if (!deviceList.containsKey(key)) {
                                                            deviceList.put(key, deviceInfo);
                                                        }
                                                        Logger2.debug(TAG, "###Sniff saving data in map  " + deviceInfo.getModelName());
                                                        // handleDevice runs even when the key was already
                                                        // present, so a duplicate key can still add renderer
                                                        // entries.
                                                        handleDevice(deviceInfo, (result != null) ? result.getResult() : null);
                                                    }
                                                }
                                            }

                                            // Reached on download failure, parse failure and
                                            // success alike, keeping the countdown exact.
                                            deviceDone(deviceList, resultCallback);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        Logger2.debug(TAG, "###Sniff address not valid reducing the count for loc " + device.getLocation());
                        // Counts the device as finished even though no download was attempted.
                        deviceDone(deviceList, resultCallback);
                    }
                } catch (MalformedURLException e) {
                    Logger2.error(TAG, "###Sniff  " + device.getLocation(), e);
                    // A malformed location also counts as finished, so one bad reply cannot stall
                    // the countdown.
                    deviceDone(deviceList, resultCallback);
                }
            }
        } else {

            if (resultCallback != null) {
                // With no devices at all, the callback gets success=false and a null map, and
                // nothing is saved.
                resultCallback.execute(false, null, searchTarget);
            }
        }

    }

    private void handleDevice(DeviceInfo deviceInfo, String description) {
        Logger2.debug(TAG, "###Sniff  " + deviceInfo.getModelName());

        // report every media renderer to insights
        if(!TextUtils.isEmpty(deviceInfo.getFriendlyName())
                && deviceInfo.getFriendlyName().toLowerCase().contains("mediarenderer")){
            String manufacturer = deviceInfo.getManufacturer(), friendlyName = deviceInfo.getFriendlyName(), modelName = deviceInfo.getModelName();
            String modelNumber = deviceInfo.getModelNumber(), host = deviceInfo.getHost(), deviceType = deviceInfo.getDeviceType();
            // The event and context ids are passed through unchanged; a missing description body
            // is sent as the empty string.
            new InsightsEvent().setEventId(165).setContextId(113).setManufacturer(manufacturer).setModelNumber(modelNumber).setFriendlyName(friendlyName)
                    .setModelName(modelName).setModelNumber(modelNumber).setHost(host).setDeviceXml(TextUtils.isEmpty(description) ? "" : description).send();
            Logger2.debug(TAG, "###Sniff sending device xml "+description);
            // When this flag is set, the volume probe still reads the volume but never sends
            // SetVolume.
            boolean isLG = !TextUtils.isEmpty(manufacturer) && manufacturer.toUpperCase().startsWith("LG");
            // With no parsed services, the device is reported but no renderer entry is built.
            if(deviceInfo.getServices() != null && !deviceInfo.getServices().isEmpty()){
                boolean useExistingInfo = false;
                MediaRendererInfo info = null;
                // The MAC is looked up from the device IP; an empty or all-zero result leaves info
                // null, so services are still probed and reported but no renderer is recorded.
                String mac = AppInfo.getMacAddress(deviceInfo.getIpAddress().trim());
                if(!TextUtils.isEmpty(mac) && !"00:00:00:00:00:00".equals(mac)) {
                    if(!mediaRenderers.isEmpty()) {
                        for (MediaRendererInfo minfo : mediaRenderers) {
                            // The first saved entry whose e field equals the MAC, ignoring case,
                            // is reused and updated in place.
                            if (mac.equalsIgnoreCase(minfo.e)) {
                                info = minfo;
                                useExistingInfo = true;
                                break;
                            }
                        }
                    }
                    // Built from the trimmed IP, the trimmed port and the MAC when no saved entry
                    // matched.
                    if(info == null) info = new MediaRendererInfo(deviceInfo.getIpAddress().trim(), deviceInfo.getPort().trim(), mac);
                }
                Logger2.debug(TAG, "use existing info:" +useExistingInfo+"/"+(info != null ? info.c : "null")+" srv:"+deviceInfo.getServices().size());
                for (UpnpService service : deviceInfo.getServices()) {
                    if (!TextUtils.isEmpty(service.getServiceType())) {
                        String baseUrl = "http://" + deviceInfo.getIpAddress().trim() + ":" + deviceInfo.getPort() + service.getScpdUrl();
                        String url = "http://" + deviceInfo.getIpAddress().trim() + ":" + deviceInfo.getPort() + "/";
                        String serviceId = service.getServiceId();

                        // Actions are added by the fetch callback through parseActionList; the
                        // check below only sees actions already added when it runs.
                        fetchServiceDescription(service, baseUrl);
                        if (service.getActions() != null && !service.getActions().isEmpty()) {
                            Logger2.debug(TAG, "print action for service:" + service.getServiceType() + "   " + url + service.getServiceId());
                            if (service.getServiceType().toLowerCase().contains("renderingcontrol")) {
                                // The volume probe is made only when the service lists GetVolume.
                                if (service.getActions().containsKey("GetVolume")) {
                                    // Copies for the anonymous callback, which may run after
                                    // handleDevice has returned.
                                    final MediaRendererInfo finalInfo = info;
                                    final boolean finalisLG = isLG;
                                    Call<String> call = PeelCloud.authenticateGetAction(url, serviceId);
                                    call.enqueue(new Callback<String>() {
                                        @Override
                                        public void onResponse(Call<String> call, Response<String> response) {
                                            // The body can be null or empty, which is reported as
                                            // a failed get_volume.
                                            String receivedData = response.body();

                                            if (!TextUtils.isEmpty(receivedData)) {
                                                reportInsights("get_volume", 166, response.isSuccessful(), manufacturer,
                                                        friendlyName, modelName, modelNumber, host, deviceType, receivedData, descriptionXml);
                                                try {
                                                    // Any volume of 0 or more, with a known renderer
                                                    // entry, records this service id and adds Volume_Up,
                                                    // Volume_Down and Mute.
                                                    int volume = ControlUtil.parseVolume(receivedData);
                                                    if(volume >= 0 && finalInfo != null){
                                                        finalInfo.setRenderingControlService(serviceId);
                                                        finalInfo.addCommand("Volume_Up");
                                                        finalInfo.addCommand("Volume_Down");
                                                        finalInfo.addCommand("Mute");
                                                    }
                                                    if (service.getActions().containsKey("SetVolume")) {
                                                        // Writes the volume just read back to the device, so
                                                        // its level is unchanged; a volume of 0 sends
                                                        // nothing and reports nothing.
                                                        if (volume > 0 && !finalisLG) {
                                                            Call<String> setCall = PeelCloud.authenticateSetAction(url, volume, serviceId);
                                                            setCall.enqueue(new Callback<String>() {
                                                                @Override
                                                                public void onResponse(Call<String> call, Response<String> response) {
                                                                    String receivedData = response.body();
                                                                    Logger2.debug(TAG, "###Response for SetVolume  " + response.body());
                                                                    if (!TextUtils.isEmpty(receivedData)) {
                                                                        reportInsights("set_volume", 167, response.isSuccessful(), manufacturer,
                                                                                friendlyName, modelName, modelNumber, host, deviceType, receivedData, descriptionXml);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(Call<String> call, Throwable t) {
                                                                    reportInsights("set_volume", 167, false, manufacturer,
                                                                            friendlyName, modelName, modelNumber, host, deviceType, null, descriptionXml);
                                                                }
                                                            });
                                                        } else {
                                                            // Only a negative volume is reported as a failed
                                                            // set_volume; a zero volume, or a positive one under
                                                            // the isLG flag, sends no report.
                                                            if(volume < 0) reportInsights("set_volume", 167, false, manufacturer,
                                                                    friendlyName, modelName, modelNumber, host, deviceType, null, descriptionXml);
                                                        }
                                                    }

                                                } catch (Exception ex) {
                                                    Logger2.error(TAG, "###SetVolume error ", ex);
                                                    // The get_volume success event at the top of this
                                                    // branch has already gone out, so an exception adds
                                                    // a second get_volume event marked fail.
                                                    reportInsights("get_volume", 166, false, manufacturer,
                                                            friendlyName, modelName, modelNumber, host, deviceType, null, descriptionXml);
                                                }
                                            } else {
                                                reportInsights("get_volume", 166, false, manufacturer,
                                                        friendlyName, modelName, modelNumber, host, deviceType, null, descriptionXml);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<String> call, Throwable t) {
                                            reportInsights("get_volume", 166, false, manufacturer,
                                                    friendlyName, modelName, modelNumber, host, deviceType, null, descriptionXml);
                                        }
                                    });
                                }
                            } else if (service.getServiceType().toLowerCase().contains("avtransport")) {
                                // The AVTransport service id is recorded whenever an entry exists,
                                // even if none of Play, Pause or Stop is listed.
                                if(info != null){
                                    info.setAvTransportService(serviceId);
                                }
                                if (service.getActions().containsKey("Play")) {
                                    if(info != null) {
                                        info.setAvTransportService(serviceId);
                                        info.addCommand("Play");
                                    }
                                }
                                if (service.getActions().containsKey("Pause")) {
                                    if(info != null) {
                                        info.setAvTransportService(serviceId);
                                        info.addCommand("Pause");
                                    }
                                }
                                if (service.getActions().containsKey("Stop")) {
                                    if(info != null) {
                                        info.setAvTransportService(serviceId);
                                        info.addCommand("Stop");
                                    }
                                }
                            }
                        }
                    }
                }
                // A new entry is appended once per device; a reused entry is already in the list
                // and was changed in place.
                if(info != null && !useExistingInfo) {
                    Logger2.debug(TAG, "add new info:"+info.e+" / "+info.c);
                    mediaRenderers.add(info);
                }
            }
        }

    }


    /**
     * Returns an empty DeviceInfo when filePath is empty, null when reading or parsing fails, and
     * otherwise a DeviceInfo filled from the recognized tags; the data argument is not read.
     */
    public DeviceInfo parseDeviceXml(String data, String filePath) {
        DeviceInfo deviceInfo = null;
        if (TextUtils.isEmpty(filePath)) {
            Logger2.debug(TAG, "###Sniff parsing file path empty cannot parse ");
            deviceInfo = new DeviceInfo();
        } else {
            XmlPullParser myparser = Xml.newPullParser();
            deviceInfo = new DeviceInfo();

            FileInputStream fIn = null;
            InputStreamReader isr = null;

            try {
                fIn = new FileInputStream(filePath);
                isr = new InputStreamReader(fIn);
                myparser.setInput(isr);


                int event = myparser.getEventType();
                // The loop reads one event at a time until document end; the switch uses
                // getEventType, which matches event at that point.
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (myparser.getEventType()) {
                        case XmlPullParser.START_TAG:
                            if (myparser.getName().equalsIgnoreCase("deviceType")) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the next call below moves past it.
                                String value = myparser.nextText();
                                deviceInfo.setDeviceType(value);
                                // Each recognized tag is also kept as a "name|value" entry, for
                                // example friendlyName|Living Room.
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("friendlyName")) {
                                String value = myparser.nextText();
                                deviceInfo.setFriendlyName(value);
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("manufacturer")) {
                                String value = myparser.nextText();
                                deviceInfo.setManufacturer(value);
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("modelName")) {
                                String value = myparser.nextText();
                                deviceInfo.setModelName(value);
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("modelDescription")) {
                                String value = myparser.nextText();
                                deviceInfo.setModelDescription(value);
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("manufacturerURL")) {
                                String value = myparser.nextText();
                                deviceInfo.setManufacturerUrl(value);
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("modelNumber")) {
                                String value = myparser.nextText();
                                deviceInfo.setModelNumber(value);
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("modelURL")) {
                                String value = myparser.nextText();
                                deviceInfo.setModelUrl(value);
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("serialNumber")) {
                                String value = myparser.nextText();
                                deviceInfo.setSerialNumber(value);
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("UDN")) {
                                String value = myparser.nextText();
                                deviceInfo.setUdn(value);
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("sec:deviceID")) {
                                String value = myparser.nextText();
                                deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                            } else if (myparser.getName().equalsIgnoreCase("service")) {
                                // The whole service element is handed to UpnpService.parse, which
                                // reads from the current position of the same parser.
                                deviceInfo.addService(UpnpService.parse(myparser));
                            } else if ("df".equalsIgnoreCase(myparser.getPrefix())) {
                                if (myparser.getName().equalsIgnoreCase("X_deviceCategory")) {
                                    String value = myparser.nextText();
                                    deviceInfo.setDfDeviceCategory(value);
                                    deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                                } else if (myparser.getName().equalsIgnoreCase("X_modelId")) {
                                    String value = myparser.nextText();
                                    deviceInfo.setModelId(value);
                                    deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                                }
                            } else if ("pnpx".equalsIgnoreCase(myparser.getPrefix())) {
                                if (myparser.getName().equalsIgnoreCase("X_compatibleId")) {
                                    String value = myparser.nextText();
                                    deviceInfo.setCompatibleId(value);
                                    deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                                } else if (myparser.getName().equalsIgnoreCase("X_hardwareId")) {
                                    String value = myparser.nextText();
                                    deviceInfo.setHardwareId(value);
                                    deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                                } else if (myparser.getName().equalsIgnoreCase("X_deviceCategory")) {
                                    String value = myparser.nextText();
                                    deviceInfo.setPnpxDeviceCategory(value);
                                    deviceInfo.addDescriptionEntry(myparser.getName() + "|" + value);
                                }
                            }

                            break;
                        default:
                            break;

                    }

                    // Advances once per loop, including after nextText or a service parse, which
                    // have already consumed their element.
                    event = myparser.next();
                }

            } catch (XmlPullParserException ex) {
                // Any parse or read error discards the whole device, including fields read before
                // the error.
                deviceInfo = null;
                Logger2.error(TAG, "###Sniff Upnp query ex", ex);
            } catch (IOException ex) {
                deviceInfo = null;
                Logger2.error(TAG, "###Sniff Upnp query ", ex);
            } finally {
                try {
                    // Both the file stream and its reader are closed, each null-checked because
                    // either constructor may have failed.
                    if (fIn != null)
                        fIn.close();
                    if (isr != null)
                        isr.close();
                } catch (IOException ex) {
                    Logger2.error(TAG, "Could not close the inputstream ", ex);
                }
            }

        }

        return deviceInfo;

    }

    /**
     * Any non-null response, whether or not success is true, is parsed for actions and replaces
     * descriptionXml.
     */
    private void fetchServiceDescription(final UpnpService service, String url) {
        Downloader.fetch(url, false, new TaskRunner.ResultCallback<DownloaderResponse>() {
            @Override
            public void execute(boolean success, DownloaderResponse result, String errorMessage) {
                if (service != null && result != null) {
                    parseActionList(service, result.getResult());
                    descriptionXml = result.getResult();
                }
            }
        });
    }

    /**
     * Finds the first actionList element and adds one action per action child to the service,
     * keyed by the action's name.
     */
    private void parseActionList(UpnpService upnpService, String data) {
        if (!TextUtils.isEmpty(data)) {
            XmlPullParser myparser = Xml.newPullParser();

            try {
                myparser.setInput(new StringReader(data));

                int event = myparser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (myparser.getEventType()) {
                        case XmlPullParser.START_TAG:
                            // Once actionList is found, the inner loop reads to document end, so
                            // the outer loop ends right after it.
                            if (myparser.getName().equalsIgnoreCase("actionList")) {
                                int subEvent = myparser.next();

                                while (subEvent != XmlPullParser.END_DOCUMENT) {
                                    // The name is read before the switch; for text events it can
                                    // be null, but only start tags use it.
                                    String tagName = myparser.getName();

                                    switch (subEvent) {
                                        case XmlPullParser.START_TAG:
                                            if (tagName.equalsIgnoreCase("action")) {
                                                // Steps past the action start tag so parseAction
                                                // begins inside the element.
                                                myparser.next();
                                                UpnpService.ActionInfo actionInfo = UpnpService.parseAction(myparser);
                                                upnpService.addAction(actionInfo.name, actionInfo);
                                            }
                                            break;

                                    }

                                    subEvent = myparser.next();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    event = myparser.next();
                }

            } catch (XmlPullParserException ex) {
                Logger2.error(TAG, "###Sniff actionList query", ex);
            } catch (IOException ex) {
                Logger2.error(TAG, "###Sniff actionList query ", ex);
            }

        } else {
            Logger2.debug(TAG, "parseDeviceXml error: empty data");
        }
    }

    /**
     * Sends one insights event; null or empty arguments become empty strings, and isSuccess
     * becomes "success" or "fail".
     */
    private static void reportInsights(String cmd, int msgtype, boolean isSuccess, String manufacturer, String friendlyName,
                                       String modelName, String modelNumber, String host, String deviceType, String response, String deviceXml) {
        Logger2.debug(TAG, "###insightds  " + manufacturer + " " + friendlyName + " " + modelName + " " + modelNumber + " " +host + " " + deviceType);
        new InsightsEvent().setCommand(!TextUtils.isEmpty(cmd) ? cmd : "")
                .setEventId(msgtype).setContextId(113)
                .setManufacturer(TextUtils.isEmpty(manufacturer) ? "" : manufacturer).setFriendlyName(TextUtils.isEmpty(friendlyName) ? "" : friendlyName)
                .setModelName(TextUtils.isEmpty(modelName) ? "" : modelName)
                .setModelNumber(TextUtils.isEmpty(modelNumber) ? "" : modelNumber).setHost(TextUtils.isEmpty(host) ? "" : host)
                .setDeviceType(TextUtils.isEmpty(deviceType) ? "" : deviceType).setResponse(TextUtils.isEmpty(response) ? "" : response).setDeviceXml(TextUtils.isEmpty(deviceXml) ? "" : deviceXml)
                .setCommand(cmd).setResult(isSuccess ? "success" : "fail").send();
    }

}
