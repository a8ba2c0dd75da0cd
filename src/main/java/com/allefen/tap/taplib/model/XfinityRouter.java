/*
 * Drives a home router's web admin pages over HTTP: it logs in as admin, reads the
 * connected-device table, and blocks or allows devices by MAC address. Each request goes through
 * the Retrofit service from ManufacturerLookup and runs asynchronously, so each step starts the
 * next from its callback, and every outcome ends in one call on the caller's listener. A login
 * saves the password, session cookie and CSRF token in SettingsStore, and the BSSID and an
 * authenticated flag in PreferenceStore. Later steps read these back: the device list fetches the
 * blocked list only when a CSRF token is saved. HTML replies are parsed with Jsoup using each
 * table cell's headers attribute, and a failure to read devices falls back to GenericRouter.
 */
package com.allefen.tap.taplib.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.allefen.tap.taplib.DeviceListCallback;
import com.allefen.tap.taplib.RouterAuthCallback;
import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.RouterManager;
import com.allefen.tap.taplib.analytics.AmplitudeTracker;
import com.allefen.tap.taplib.analytics.AnalyticsEvent;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.scan.ManufacturerLookup;
import com.allefen.tap.taplib.scan.auth.AuthSession;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.util.TapUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Xfinity Router
 */
public class XfinityRouter extends Router {

    private static final String LOG_TAG = XfinityRouter.class.getName();

    /**
     * Name returned by getRouterName.
     */
    private static final String ROUTER_NAME = "Xfinity";

    @Override
    public void authenticateAdmin(final boolean sendAmplitude, String userName, String password, RouterAuthCallback routerCallbackListener) {

        // The flag defaults to false. Unless a caller has set it, the method makes no request: it
        // records the current Wi-Fi BSSID, marks admin as authenticated and reports success at
        // once. blockDevice and allowDevice set the flag before calling here.
        boolean blockAuthentication = SettingsStore.getOrDefault(PreferenceKeys.FORCE_ADMIN_AUTHENTICATION, false);

        if (!blockAuthentication) {
            PreferenceStore.putString("tap_preference", "wifi_bssid", TapUtils.getWifiBssid());
            PreferenceStore.putBoolean("tap_preference", "netgearAdminAuthenticated", true);
            routerCallbackListener.onSuccess(RouterAuthResult.ROUTER_AUTHENTICATION_SUCCESSFUL, "", null);
        } else {

            Logger2.debug(LOG_TAG, "Xfinity Authentication request");

            // Only the password is posted. The reply is judged in
            // parseAdminAuthenticationResponse, while a transport error, where no reply came at
            // all, is reported as a connection time-out.
            ManufacturerLookup.getService().authenticateAdmin(password).enqueue(new Callback<String>() {

                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Logger2.debug(LOG_TAG, "Xfinity Admin Authentication Response " + response.code() + " " + response.body());
                    parseAdminAuthenticationResponse(response, sendAmplitude, password, routerCallbackListener);
                }

                @Override
                public void onFailure(Call<String> call, Throwable throwable) {

                    Logger2.debug(LOG_TAG, "Xfinity Admin Authentication error" + throwable.getCause());
                    handleConnectionTimeout(sendAmplitude, routerCallbackListener, "AUTHENTICATION");
                }
            });

        }
    }

    /**
     * Sorts a login reply into three outcomes: success, wrong password, or no usable reply, and
     * each ends in one listener call. Success continues into getXCsrfToken, which makes the
     * onSuccess call. Both failures clear FORCE_ADMIN_AUTHENTICATION and the authenticated flag,
     * so a later plain authenticateAdmin call goes back to its no-request path.
     */
    private void parseAdminAuthenticationResponse(Response<String> response, boolean sendAmplitude, String newPassword, RouterAuthCallback routerCallbackListener) {
        // A null response takes the time-out path and also clears the forcing flag, which
        // handleConnectionTimeout alone does not do.
        if (response == null) {
            handleConnectionTimeout(sendAmplitude, routerCallbackListener, "AUTHENTICATION");
            //Reset overriding authentication
            SettingsStore.bind(PreferenceKeys.FORCE_ADMIN_AUTHENTICATION, false);
            return;
        }

        final String infoJson = response.body();

        // Success is either a 302 redirect, whatever the body, or a body that holds the
        // default-password notice, matched case-insensitively. For example, a 200 reply containing
        // "You are using a default password" passes, while a 200 with any other text goes to the
        // else branch.
        if (response.code() == 302 || (!TextUtils.isEmpty(infoJson) && infoJson.toLowerCase().contains("you are using a default password"))) {

            if (sendAmplitude) {
                final AnalyticsEvent event = new AnalyticsEvent(1538);
                // The event records whether the accepted password equals
                // AuthSession.DEFAULT_ADMIN_PASSWORD. newPassword must be non-null to reach this
                // comparison.
                event.put("DEFAULT", newPassword.equals(AuthSession.DEFAULT_ADMIN_PASSWORD) ? "YES" : "NO");
                AmplitudeTracker.getInstance().track(event);
            }


            // The accepted password is saved, and blockDevice and allowDevice read it back as
            // their login password.
            SettingsStore.bind(PreferenceKeys.ADMIN_PASSWORD, newPassword);

            String phpSession = "";

            // Only one Set-Cookie value is kept, because OkHttp's Headers.get returns the last
            // header of that name, or null when there is none. That value is saved as the session
            // cookie and sent with the CSRF token request.
            Headers headers = response.headers();
            if (headers != null) {
                phpSession = headers.get("Set-Cookie");

                SettingsStore.bind(PreferenceKeys.SESSION_COOKIE, phpSession);
            }

            // The authenticated state is recorded before the token request, so it holds even if
            // that request fails.
            TapUtils.onAdminAuthenticated();
            PreferenceStore.putString("tap_preference", "wifi_bssid", TapUtils.getWifiBssid());
            PreferenceStore.putBoolean("tap_preference", "netgearAdminAuthenticated", true);


            // The listener is not told of success here; getXCsrfToken does that once its request
            // finishes.
            getXCsrfToken(phpSession, routerCallbackListener);


        } else {

            // A reply that is empty, or that names none of the known password errors, is treated
            // as a lost connection. For example, a body of "Access Denied" lower-cases to "access
            // denied" and counts as a wrong password, while an empty body or an unrelated page
            // counts as a time-out.
            if (TextUtils.isEmpty(infoJson) || (!infoJson.toLowerCase().contains("invalid password") && !infoJson.toLowerCase().contains("incorrect password") && !infoJson.toLowerCase().contains("access denied") && !infoJson.toLowerCase().contains("please login first") && !infoJson.toLowerCase().contains("incorrect password for admin"))) {

                if (sendAmplitude) {
                    final AnalyticsEvent event = new AnalyticsEvent(1590);
                    event.put("CONTEXT", "AUTHENTICATION");
                    AmplitudeTracker.getInstance().track(event);
                }
                // Connection time out
                //Reset overriding authentication
                SettingsStore.bind(PreferenceKeys.FORCE_ADMIN_AUTHENTICATION, false);
                PreferenceStore.putBoolean("tap_preference", "netgearAdminAuthenticated", false);
                routerCallbackListener.onFailure(RouterAuthResult.CONNECTION_TIME_OUT, "", new Bundle());

            } else {

                if (sendAmplitude) {
                    final AnalyticsEvent event = new AnalyticsEvent(1539);
                    event.put("Initiator", "automatic");
                    AmplitudeTracker.getInstance().track(event);
                }

                //Reset overriding authentication
                SettingsStore.bind(PreferenceKeys.FORCE_ADMIN_AUTHENTICATION, false);
                PreferenceStore.putBoolean("tap_preference", "netgearAdminAuthenticated", false);
                // For a wrong password, the raw reply body is passed to the listener as the
                // failure text.
                routerCallbackListener.onFailure(RouterAuthResult.ADMIN_AUTHENTICATION_FAILED, response.body(), new Bundle());
            }

        }
    }

    /**
     * Requests the X-Csrf-Token response header using the session cookie and saves it. Both
     * outcomes report a successful login, so a missing token never fails authentication; it only
     * changes which branch getDeviceList takes.
     */
    private void getXCsrfToken(String phpSession, final RouterAuthCallback routerCallbackListener) {
        ManufacturerLookup.getService().getXCsrfToken(phpSession).enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Logger2.debug(LOG_TAG, "XCsrf token Response " + response.headers().get("X-Csrf-Token"));

                // getDeviceList reads this key to decide whether the blocked-devices page can be
                // fetched.
                if (response != null && response.headers() != null)
                    SettingsStore.bind(PreferenceKeys.CSRF_TOKEN, response.headers().get("X-Csrf-Token"));

                routerCallbackListener.onSuccess(RouterAuthResult.ROUTER_AUTHENTICATION_SUCCESSFUL, "", null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable throwable) {

                Logger2.debug(LOG_TAG, "XCsrf token " + throwable.getCause());

                // A failed token request still counts as a successful login, since the session
                // cookie and password are already saved.
                routerCallbackListener.onSuccess(RouterAuthResult.ROUTER_AUTHENTICATION_SUCCESSFUL, "", null);
            }
        });
    }

    @Override
    public void authenticateRouter(boolean sendAmplitude, String userName, String password, RouterAuthCallback routerCallbackListener) {
    }

    /**
     * Gets the home page through RouterManager.checkTpLinkRouter and treats its success text as
     * HTML. When a CSRF token is saved, it first fetches the blocked-devices page so that parsed
     * devices can be marked as blocked.
     */
    @Override
    public void getDeviceList(final boolean sendAmplitude, final DeviceListCallback deviceListListener) {

        RouterManager.checkTpLinkRouter(sendAmplitude, new RouterAuthCallback() {

            @Override
            public void onSuccess(RouterAuthResult result, final String response, Bundle data) {

                // TextUtils.isEmpty treats null and "" alike, so an unset token skips the
                // blocked-list request entirely.
                if (TextUtils.isEmpty(SettingsStore.get(PreferenceKeys.CSRF_TOKEN))) {
                    parseDeviceListFromRouterHomePage(sendAmplitude, deviceListListener, response, null);

                } else {

                    // Every branch of this request still parses the home page, whether it
                    // succeeds, returns an empty body or fails in transport; they differ only in
                    // whether a block list is passed.
                    ManufacturerLookup.getService().getBlockedDevices().enqueue(new Callback<String>() {

                        @Override
                        public void onResponse(Call<String> call, Response<String> blockedResponse) {

                            // A missing or empty body gives a null block list, so every device
                            // comes out as Allow.
                            if (blockedResponse != null && !TextUtils.isEmpty(blockedResponse.body())) {

                                List<String> blockMacList = parseBlockedDeviceList(sendAmplitude, blockedResponse.body());

                                parseDeviceListFromRouterHomePage(sendAmplitude, deviceListListener, response, blockMacList);

                            } else {
                                parseDeviceListFromRouterHomePage(sendAmplitude, deviceListListener, response, null);
                            }

                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable throwable) {
                            parseDeviceListFromRouterHomePage(sendAmplitude, deviceListListener, response, null);
                        }
                    });
                }
            }

            @Override
            public void onFailure(RouterAuthResult result, String failedResponse, Bundle data) {

                if (sendAmplitude) {
                    final AnalyticsEvent event = new AnalyticsEvent(1506);
                    event.put("Failed response", failedResponse);
                    AmplitudeTracker.getInstance().track(event);
                }

                // A failed page fetch reports NONE with no devices and does not fall back to
                // GenericRouter, unlike failures during parsing.
                deviceListListener.onFailure(RouterAuthResult.NONE, null);
            }
        });
    }

    /**
     * Builds DeviceDetail entries from the rows of the home page table. Every stored device for
     * the current BSSID is first marked disconnected, and only the rows read here come back as
     * connected, so devices missing from the page stay disconnected. An empty page, no usable rows
     * or any parsing exception all defer to fetchDeviceListFromArp.
     */
    private void parseDeviceListFromRouterHomePage(boolean sendAmplitude, DeviceListCallback deviceListListener, String response, List<String> blockMacList) {

        if (!TextUtils.isEmpty(response)) {

            Logger2.info(LOG_TAG, "DeviceList " + response);

            DeviceStore.getInstance().setConnectionStatus(TapUtils.getWifiBssid(), "disconnected");

            try {

                List<DeviceDetail> deviceList = new ArrayList<>();

                String networkName = "";
                //Parsing the Html doc by tags.
                for (Element ele : Jsoup.parse(response).select("tr")) {

                    String macAddress = "";
                    String name = "";
                    String type = "";

                    // Cells are picked by their headers attribute, not by position. If a row holds
                    // two cells with the same header, the later one wins.
                    for (Element ele2 : ele.select("td")) {

                        if (ele2.attr("headers").equals("host-name")) {
                            name = ele2.text();
                        }
                        if (ele2.attr("headers").equals("mac-address")) {
                            macAddress = ele2.text();
                        }

                        if (ele2.attr("headers").equals("connection-type")) {
                            type = ele2.text();
                        }
                    }

                    // A row needs both a MAC and a host name; header rows and rows missing either
                    // value are skipped.
                    if (!TextUtils.isEmpty(macAddress) && !TextUtils.isEmpty(name)) {

                        String status = "Allow";

                        // List.contains matches exactly and is case-sensitive, so a MAC must be
                        // written the same way on both pages to show as Block.
                        if (blockMacList != null && blockMacList.contains(macAddress))
                            status = "Block";

                        String deviceType = "";
                        String deviceSSid = "";
                        String deviceStatus = "connected";
                        // Only the name, MAC, connection type and status come from the page. The
                        // other string fields are empty, and the numeric fields are zero apart
                        // from the current time.
                        DeviceDetail deviceDetail = new NetgearDeviceDetail(deviceType, deviceSSid, name, macAddress, type, "", "", status, System.currentTimeMillis(), 0L, 0L, deviceStatus, 0L);
                        deviceList.add(deviceDetail);

                        Logger2.info(LOG_TAG, " Device >> " + name + " " + macAddress + " " + type);
                        // networkName collects one "@name;mac;type" entry per device for the
                        // analytics event. For example, two devices give
                        // "@phone;AA:BB:CC:DD:EE:01;WiFi@tv;AA:BB:CC:DD:EE:02;Ethernet".
                        networkName = networkName + "@" + name + ";" + macAddress + ";" + type;
                    }
                }

                if (deviceList.size() > 0) {

                    if (sendAmplitude) {
                        AnalyticsEvent event = new AnalyticsEvent(1508);
                        event.put("Number Of Devices", String.valueOf(deviceList.size()));
                        event.put("Complete device list", "YES");
                        event.put("ROUTER_PROVIDER", "XFINITY");
                        event.put("Connected devices", networkName);
                        AmplitudeTracker.getInstance().track(event);
                    }

                    // The fetch is marked as done before the list is handed to the listener.
                    TapUtils.markDeviceListFetched();
                    deviceListListener.onSuccess(RouterAuthResult.DEVICE_LIST_FETCHED, deviceList);

                } else {
                    fetchDeviceListFromArp(sendAmplitude, deviceListListener);

                }

            } catch (Exception e) {
                // Any exception, including one thrown while building a device, discards the
                // partial list and falls back to the generic lookup.
                Logger2.error(LOG_TAG, "DeviceList " + e.getCause());
                fetchDeviceListFromArp(sendAmplitude, deviceListListener);

            }

        } else {
            fetchDeviceListFromArp(sendAmplitude, deviceListListener);
        }

    }

    /**
     * Delegates to a new GenericRouter, which reports to the same listener, so callers get one
     * callback whichever path served them.
     */
    private void fetchDeviceListFromArp(boolean sendAmplitude, DeviceListCallback deviceListListener) {
        new GenericRouter().getDeviceList(sendAmplitude, deviceListListener);
    }


    /**
     * Collects MACs from cells whose headers attribute is blocked-mac-address; the device name is
     * read only for logging. It also marks the current BSSID's devices as disconnected, which
     * parseDeviceListFromRouterHomePage does again right after. On a parsing exception it logs and
     * returns the MACs gathered so far, and empty input gives an empty list, never null.
     */
    private List<String> parseBlockedDeviceList(boolean sendAmplitude, String response) {

        List<String> blockMacList = new ArrayList<>();

        if (!TextUtils.isEmpty(response)) {

            Logger2.info(LOG_TAG, "DeviceList " + response);

            DeviceStore.getInstance().setConnectionStatus(TapUtils.getWifiBssid(), "disconnected");

            try {

                //Parsing the Html doc by tags.
                for (Element ele : Jsoup.parse(response).select("tr")) {

                    String macAddress = "";
                    String name = "";

                    for (Element ele2 : ele.select("td")) {

                        if (ele2.attr("headers").equals("blocked-device-name")) {
                            name = ele2.text();
                        }

                        if (ele2.attr("headers").equals("blocked-mac-address")) {
                            macAddress = ele2.text();
                        }
                    }

                    // Rows without a MAC, such as header rows, are skipped; a name is not required
                    // here.
                    if (!TextUtils.isEmpty(macAddress)) {

                        blockMacList.add(macAddress);

                        Logger2.info(LOG_TAG, " Device >> " + name + " " + macAddress + " ");
                    }
                }

            } catch (Exception e) {
                Logger2.error(LOG_TAG, "DeviceList " + e.getCause());

            }

        }

        return blockMacList;
    }

    /**
     * Forces a real login, then enables blocking on the router, then blocks the device, each step
     * starting from the previous step's callback. The stored admin password is used, or the
     * literal "password" when none was saved, and the user name is fixed at admin.
     */
    @Override
    public void blockDevice(final boolean sendAmplitude, final DeviceDetail deviceDetail, final RouterAuthCallback routerCallbackListener) {

        // Without this flag, authenticateAdmin would report success without contacting the router,
        // and the session cookie and CSRF token would not be refreshed.
        SettingsStore.bind(PreferenceKeys.FORCE_ADMIN_AUTHENTICATION, true);

        String password = SettingsStore.getOrDefault(PreferenceKeys.ADMIN_PASSWORD, "password");
        authenticateAdmin(sendAmplitude, "admin", password,
                new RouterAuthCallback() {

                    @Override
                    public void onSuccess(RouterAuthResult result, String response, Bundle data) {


                        ManufacturerLookup.getService().enableBlocking().enqueue(new Callback<String>() {

                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {

                                Logger2.debug(LOG_TAG, "Enable Block Response >> " + response.code() + " ** " + response.body());

                                // The block request is sent after any HTTP reply to enable
                                // blocking, whatever its status code; only a transport failure
                                // stops the chain.
                                ManufacturerLookup.getService().blockDevice(deviceDetail).enqueue(new Callback<String>() {

                                    @Override
                                    public void onResponse(Call<String> call, Response<String> response) {

                                        Logger2.debug(LOG_TAG, "Block device >> " + response.code() + " ** " + response.body());
                                        // Success is judged by the body alone: it must be
                                        // non-empty and free of the "Invalid Inputs" error text,
                                        // and the status code is not checked.
                                        if (response != null && !TextUtils.isEmpty(response.body()) && !response.body().contains("Invalid Inputs")) {

                                            // This event is tracked regardless of sendAmplitude.
                                            final AnalyticsEvent event = new AnalyticsEvent(1509);
                                            event.put("DEVICE_ID", deviceDetail.getDeviceId());
                                            AmplitudeTracker.getInstance().track(event);

                                            deviceDetail.setStatus("Block");
                                            deviceDetail.setDeviceLastUpdated(System.currentTimeMillis());
                                            deviceDetail.setLastControlled(System.currentTimeMillis());

                                            // The local record is changed and saved under the
                                            // current BSSID only after the router has accepted the
                                            // block.
                                            DeviceStore.getInstance().updateStatus(TapUtils.getWifiBssid(), deviceDetail);
                                            routerCallbackListener.onSuccess(RouterAuthResult.NONE, "", null);

                                        } else {
                                            routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<String> call, Throwable throwable) {
                                        routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
                                    }
                                });

                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable throwable) {
                                Logger2.debug(LOG_TAG, "Enable Block Failed >> " + throwable.getCause());
                                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);

                            }
                        });

                    }

                    @Override
                    public void onFailure(RouterAuthResult result, String failedResponse, Bundle data) {

                        Logger2.debug(LOG_TAG, "Authentication Failed >> " + failedResponse);
                        // A login failure passes on the result and text that authenticateAdmin
                        // produced, such as CONNECTION_TIME_OUT or ADMIN_AUTHENTICATION_FAILED.
                        routerCallbackListener.onFailure(result, failedResponse, null);
                    }
                });

    }

    /**
     * Unblocking needs the router's own entry id rather than the MAC. So after a forced login, it
     * reads the blocked-devices page, finds this device's row with parseManagedDeviceId and sends
     * that id. Success needs an HTTP 200, and the listener's text is "id" for both outcomes of
     * that last request.
     */
    @Override
    public void allowDevice(final boolean sendAmplitude, final DeviceDetail deviceDetail, final RouterAuthCallback routerCallbackListener) {

        SettingsStore.bind(PreferenceKeys.FORCE_ADMIN_AUTHENTICATION, true);
        String password = SettingsStore.getOrDefault(PreferenceKeys.ADMIN_PASSWORD, "password");
        authenticateAdmin(sendAmplitude, "admin", password,
                new RouterAuthCallback() {

                    @Override
                    public void onSuccess(RouterAuthResult result, String response, Bundle data) {


                        ManufacturerLookup.getService().getBlockedDevices().enqueue(new Callback<String>() {

                            @Override
                            public void onResponse(Call<String> call, Response<String> response) {

                                if (response != null && !TextUtils.isEmpty(response.body())) {

                                    // The id comes from the row whose MAC matches this device;
                                    // parseManagedDeviceId describes when it can be null.
                                    String deviceId = parseManagedDeviceId(response, deviceDetail);

                                    ManufacturerLookup.getService().allowDevice(deviceId).enqueue(new Callback<String>() {

                                        @Override
                                        public void onResponse(Call<String> call, Response<String> response) {

                                            if (response != null && response.code() == 200) {

                                                // This event is tracked regardless of sendAmplitude.
                                                final AnalyticsEvent event = new AnalyticsEvent(1510);
                                                event.put("DEVICE_ID", deviceDetail.getDeviceId());
                                                AmplitudeTracker.getInstance().track(event);


                                                deviceDetail.setStatus("Allow");
                                                deviceDetail.setDeviceLastUpdated(System.currentTimeMillis());
                                                deviceDetail.setLastControlled(System.currentTimeMillis());

                                                DeviceStore.getInstance().updateStatus(TapUtils.getWifiBssid(), deviceDetail);

                                                routerCallbackListener.onSuccess(RouterAuthResult.NONE, "id", null);

                                            } else {
                                                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "id", null);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<String> call, Throwable throwable) {
                                            routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "id", null);
                                        }
                                    });

                                } else {
                                    routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
                                }

                            }

                            @Override
                            public void onFailure(Call<String> call, Throwable throwable) {
                                // The failure text is the throwable's cause joined to "", so it
                                // reads "null" when there is no cause.
                                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "" + throwable.getCause(), null);
                            }
                        });

                    }

                    @Override
                    public void onFailure(RouterAuthResult result, String failedResponse, Bundle data) {

                        Logger2.debug(LOG_TAG, "Authentication Failed >> " + failedResponse);
                        routerCallbackListener.onFailure(result, failedResponse, null);
                    }
                });
    }

    /**
     * Finds the router's id for a blocked device by comparing deviceDetail.getDeviceId() with each
     * row's blocked-mac-address cell, ignoring case, so the device id must be a MAC for a match.
     * It returns null at once when the response or device is missing or the device id is empty. On
     * an exception, it returns whatever it had found before the failure.
     */
    private String parseManagedDeviceId(Response<String> response, DeviceDetail deviceDetail) {

        String deviceId = null;

        if (response == null || deviceDetail == null || TextUtils.isEmpty(deviceDetail.getDeviceId())) {
            return deviceId;
        }

        try {

            //Parsing the Html doc by tags.
            for (Element ele : Jsoup.parse(response.body()).select("tr")) {

                String macAddress = "";

                for (Element ele2 : ele.select("td")) {


                    if (ele2.attr("headers").equals("blocked-mac-address")) {
                        macAddress = ele2.text();
                    }
                }


                // Within a row, the last link whose href holds the edit-page marker wins.
                for (Element element : ele.select("a")) {

                    if (element.attr("href").contains("managed_devices_edit_blocked.php?id=")) {
                        deviceId = element.attr("href");
                    }
                }

                if (!TextUtils.isEmpty(macAddress) && deviceDetail.getDeviceId().equalsIgnoreCase(macAddress)) {

                    Logger2.info(LOG_TAG, " Manage Device Id >>  " + macAddress + " " + deviceId + " Sub > " + deviceId.substring(deviceId.indexOf("managed_devices_edit_blocked.php?id=") + 36));
                    // Keeps only the text after the 36-character marker. For example,
                    // "managed_devices_edit_blocked.php?id=7" becomes "7", while "…?id=7&x=1"
                    // becomes "7&x=1".
                    deviceId = deviceId.substring(deviceId.indexOf("managed_devices_edit_blocked.php?id=") + String.valueOf("managed_devices_edit_blocked.php?id=").length());
                    // Stops at the first matching row so that later rows cannot overwrite the id.
                    break;
                }

            }

        } catch (Exception e) {
            Logger2.error(LOG_TAG, "DeviceList " + e.getCause());
        }

        return deviceId;
    }

    @Override
    public void logout(boolean sendAmplitude, RouterAuthCallback routerCallbackListener) {
    }

    @Override
    public String getRouterName() {
        return ROUTER_NAME;
    }

    @Override
    public void resetPassword(boolean sendAmplitude, RouterAuthCallback routerCallbackListener) {
    }

    /**
     * Shared time-out outcome: it sends optional analytics with the given context, clears the
     * authenticated flag, and gives the listener CONNECTION_TIME_OUT with an empty Bundle. It
     * leaves FORCE_ADMIN_AUTHENTICATION unchanged; the null-response path in
     * parseAdminAuthenticationResponse clears that flag itself.
     */
    private void handleConnectionTimeout(boolean sendAmplitude, RouterAuthCallback routerCallbackListener, String context) {
        if (sendAmplitude) {
            final AnalyticsEvent event = new AnalyticsEvent(1590);
            event.put("CONTEXT", context);
            AmplitudeTracker.getInstance().track(event);
        }
        PreferenceStore.putBoolean("tap_preference", "netgearAdminAuthenticated", false);
        routerCallbackListener.onFailure(RouterAuthResult.CONNECTION_TIME_OUT, "", new Bundle());
    }

}
