/*
 * Drives a router's web admin pages through Retrofit calls to log in, list connected devices and
 * block or allow them, reading the HTML/JavaScript replies by plain string search.
 * authenticateAdmin sends the credentials, cuts a session token out of the reply and stores it
 * with the credentials in SettingsStore; every later request reads that token back, so listing,
 * blocking and allowing each re-authenticate first and then chain their requests inside the
 * callbacks. Device lists come from the connected-devices table merged with the block flags of the
 * rule table, and fall back to GenericRouter when login or the device request fails or yields no
 * rows. Blocking finds or creates the device's rule and confirms it by re-parsing the reply, while
 * allowing needs an existing rule. The retryAdminAuthentication field is shared by all calls on an
 * instance and gives login one automatic retry.
 */
package com.allefen.tap.taplib.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.allefen.tap.taplib.DeviceListCallback;
import com.allefen.tap.taplib.RouterAuthCallback;
import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.analytics.AmplitudeTracker;
import com.allefen.tap.taplib.analytics.AnalyticsEvent;
import com.allefen.tap.taplib.database.DeviceStore;
import com.allefen.tap.taplib.scan.ManufacturerLookup;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.util.TapUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TPLinkRouter extends Router {

    /**
     * Tag for every Logger2 call in this class; it holds the fully qualified class name.
     */
    private static final String LOG_TAG = TPLinkRouter.class.getName();

    /**
     * Value returned by getRouterName.
     */
    private static final String ROUTER_NAME = "TP-Link";

    /**
     * One-shot retry switch shared by the network-failure path and the parse-failure path. A first
     * failure sets it to false before calling authenticateAdmin again, so a second failure reports
     * the error instead of looping. Only a successful token parse sets it back to true. After a
     * final failure it stays false, so the next call gets no retry until some login succeeds.
     */
    private boolean retryAdminAuthentication = true;

    @Override
    public void authenticateAdmin(final boolean sendAmplitude, String userName, String password, final RouterAuthCallback routerCallbackListener) {
        // TextUtils.isEmpty treats null and "" alike, so a missing stored username or password
        // falls back to "admin". getDeviceList passes raw stored values and relies on this
        // default.
        final String finalUserName = TextUtils.isEmpty(userName) ? "admin" : userName;
        final String finalPassword = TextUtils.isEmpty(password) ? "admin" : password;
        // Asynchronous request; the result reaches the caller only through routerCallbackListener,
        // from one of the two callbacks below.
        ManufacturerLookup.getService().login(finalUserName, finalPassword).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The substituted credentials are passed on so that exactly those values are saved
                // to SettingsStore when a token is found.
                parseAuthenticationResponse(finalUserName, finalPassword, sendAmplitude, response, routerCallbackListener);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (retryAdminAuthentication) {
                    retryAdminAuthentication = false;
                    // The retry passes the original arguments, which are defaulted again to the
                    // same values on the next pass.
                    authenticateAdmin(sendAmplitude, userName, password, routerCallbackListener);
                } else {
                    // Records in preferences that the admin session is not authenticated once the
                    // retry has also failed at the network level.
                    PreferenceStore.putBoolean("tap_preference", "netgearAdminAuthenticated", false);
                    // Network failures end as CONNECTION_TIME_OUT, unlike parse failures, which
                    // end as ADMIN_AUTHENTICATION_FAILED.
                    handleConnectionTimeout(sendAmplitude, routerCallbackListener, "AUTHENTICATION");
                }
            }
        });
    }

    private void parseAuthenticationResponse(String userName, String password, boolean sendAmplitude, Response<String> response, RouterAuthCallback routerCallbackListener) {
        // A null response, an empty body or a body without the index path skips both the retry and
        // the analytics event and fails at once.
        if (response != null && !TextUtils.isEmpty(response.body()) && response.body().contains("/userRpm/Index.htm")) {
            String result = response.body();
            // The token is the path segment just before "/userRpm/Index.htm". For a body
            // "x/abc/userRpm/Index.htm", endIndex is 5, tempResult is "x/abc", lastIndexOf("/") is
            // 1, and substring(2, 5) gives "abc".
            int endIndex = result.indexOf("/userRpm/Index.htm");
            String tempResult = result.substring(0, endIndex);
            int startIndex = tempResult.lastIndexOf("/");
            // If there is no "/" before the marker, startIndex is -1 and the retry/failure branch
            // below runs.
            if (startIndex > -1 && endIndex > -1 && endIndex > startIndex) {
                String token = result.substring(startIndex + 1, endIndex);
                Logger2.d(LOG_TAG, "token received");
                if (!TextUtils.isEmpty(token)) {
                    // Stores the token together with the credentials that produced it; the device,
                    // rule and logout requests all read KEY_TOKEN back from SettingsStore.
                    SettingsStore.bind(PreferenceKeys.KEY_TOKEN, token);
                    SettingsStore.bind(PreferenceKeys.KEY_PASSWORD, password);
                    SettingsStore.bind(PreferenceKeys.KEY_USERNAME, userName);
                    // Saves the Wi-Fi BSSID at login time next to the authenticated flag.
                    PreferenceStore.putString("tap_preference", "wifi_bssid", TapUtils.getWifiBssid());
                    PreferenceStore.putBoolean("tap_preference", "netgearAdminAuthenticated", true);
                    retryAdminAuthentication = true;

                    if (sendAmplitude) {
                        AnalyticsEvent event = new AnalyticsEvent(1538);
                        // Reports only whether the password equals the default "admin", not the
                        // password itself.
                        event.put("DEFAULT", password.equals("admin") ? "YES" : "NO");
                        AmplitudeTracker.getInstance().track(event);
                    }

                    routerCallbackListener.onSuccess(RouterAuthResult.ROUTER_AUTHENTICATION_SUCCESSFUL, "", null);
                    // Returns here so that the retry/failure code below runs only when no token
                    // could be cut out.
                    return;
                }
            }
            // A body that holds the marker but yields no usable token is retried once like a
            // network failure. The admin-authenticated preference is not changed on this path.
            if (retryAdminAuthentication) {
                retryAdminAuthentication = false;
                authenticateAdmin(sendAmplitude, userName, password, routerCallbackListener);
            } else {
                if (sendAmplitude) {
                    AnalyticsEvent event = new AnalyticsEvent(1539);
                    event.put("Initiator", "automatic");
                    AmplitudeTracker.getInstance().track(event);
                }
                routerCallbackListener.onFailure(RouterAuthResult.ADMIN_AUTHENTICATION_FAILED, "Error", null);
            }
        } else {
            routerCallbackListener.onFailure(RouterAuthResult.ADMIN_AUTHENTICATION_FAILED, "Error", null);
        }

    }

    @Override
    public void authenticateRouter(final boolean sendAmplitude, String adminUserName, String adminPassword, final RouterAuthCallback routerCallbackListener) {

    }

    @Override
    public void getDeviceList(final boolean sendAmplitude, final DeviceListCallback deviceListListener) {
        // Logs in again with the stored credentials before every listing, so the token used by
        // getDeviceListFromRouter is fresh.
        authenticateAdmin(sendAmplitude, SettingsStore.get(PreferenceKeys.KEY_USERNAME), SettingsStore.get(PreferenceKeys.KEY_PASSWORD), new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult routerAuthResult, String s, Bundle bundle) {
                getDeviceListFromRouter(sendAmplitude, deviceListListener);
            }

            @Override
            public void onFailure(RouterAuthResult routerAuthResult, String s, Bundle bundle) {
                // A failed login does not reach the caller as a failure; the list is taken from
                // the GenericRouter fallback instead.
                fetchDeviceListFromArp(sendAmplitude, deviceListListener);
            }
        });
    }

    private void getDeviceListFromRouter(final boolean sendAmplitude, final DeviceListCallback deviceListListener) {
        // Without a stored token no request is made and the fallback list is used.
        if (!TextUtils.isEmpty(SettingsStore.get(PreferenceKeys.KEY_TOKEN))) {
            ManufacturerLookup.getService().getConnectedDevices(SettingsStore.get(PreferenceKeys.KEY_TOKEN)).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, final Response<String> response) {
                    // The device table alone carries no block state, so the rule table is fetched
                    // before parsing and the device response is held until then.
                    getBlockedDeviceList(sendAmplitude, response, deviceListListener);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    fetchDeviceListFromArp(sendAmplitude, deviceListListener);
                }
            });
        } else {
            fetchDeviceListFromArp(sendAmplitude, deviceListListener);
        }
    }

    private void getBlockedDeviceList(final boolean sendAmplitude, final Response<String> res, final DeviceListCallback deviceListListener) {
        ManufacturerLookup.getService().getRuleList(SettingsStore.get(PreferenceKeys.KEY_TOKEN)).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                List<String> blockedList = parseBlockDeviceList(response);
                parseDeviceListResponse(sendAmplitude, res, blockedList, deviceListListener);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // If the rule table cannot be fetched, the device list is still parsed with a null
                // block list, and every device is reported as "Allow".
                parseDeviceListResponse(sendAmplitude, res, null, deviceListListener);
            }
        });
    }

    /**
     * Parses the device table between "new Array(" and the trailing "0,0 );". Each line is one
     * comma-separated row: field 1 is the MAC with dashes and field 2 the name, both in quotes.
     */
    private void parseDeviceListResponse(boolean sendAmplitude, Response<String> response, List<String> blockedList, final DeviceListCallback deviceListListener) {
        // A reply without the array marker fails with RouterAuthResult.NONE and does not fall back
        // to GenericRouter; a reply that has the marker but yields no rows does fall back.
        if (response != null && !TextUtils.isEmpty(response.body()) && response.body().contains("new Array(")) {

            String result = response.body();
            int startIndex = result.indexOf("new Array(");

            if (startIndex > -1) {
                // 10 is the length of "new Array(", so the text starts just after the opening
                // parenthesis.
                result = result.substring(startIndex + 10);
                int endIndex = result.indexOf("0,0 );");
                if (endIndex > -1) {
                    result = result.substring(0, endIndex);
                    if (!TextUtils.isEmpty(result)) {
                        // Sets the stored status for this BSSID to "disconnected" before the new
                        // list is reported, so devices missing from the table keep that status.
                        DeviceStore.getInstance().setConnectionStatus(TapUtils.getWifiBssid(), "disconnected");
                        List<DeviceDetail> deviceDetailList = new ArrayList<DeviceDetail>();
                        String[] arp = result.split("\n");
                        String amplitudeDeviceList = "";
                        for (String device : arp) {
                            String[] deviceData = device.split(",");
                            // Rows with fewer than three fields, such as blank lines or the
                            // leftover tail after the last newline, are skipped.
                            if (deviceData.length >= 3) {
                                String deviceName = deviceData[2].replace("\"", "").trim();
                                // Dashes become colons so that the id has the colon MAC form the
                                // rest of the code compares with. For example "aa-bb-cc" becomes
                                // "aa:bb:cc".
                                String deviceId = deviceData[1].replace("\"", "").replace("-", ":").trim();
                                Logger2.verbose(LOG_TAG, deviceName + " " + deviceId);
                                String status = "Allow";
                                // Block entries are stored in lower case by parseBlockDeviceList,
                                // so the id is lowered before the lookup.
                                if (blockedList != null && blockedList.contains(deviceId.toLowerCase())) {
                                    status = "Block";
                                }
                                deviceDetailList.add(new NetgearDeviceDetail(deviceName, deviceName, deviceId, status, "connected", 0L));
                                // Builds one string of "@name;id" pairs for the event and the log.
                                // Two devices give "@tv;id1@pc;id2".
                                amplitudeDeviceList = amplitudeDeviceList + "@" + deviceName + ";" + deviceId;
                            }
                        }

                        // Zero parsed rows fall through to the GenericRouter fallback below
                        // instead of reporting an empty list.
                        if (deviceDetailList.size() > 0) {
                            if (sendAmplitude) {
                                AnalyticsEvent event = new AnalyticsEvent(1508);
                                event.put("Number Of Devices", String.valueOf(deviceDetailList.size()));
                                event.put("Complete device list", "YES");
                                event.put("ROUTER_PROVIDER", "TPLINK_841");
                                event.put("Connected devices", amplitudeDeviceList);
                                AmplitudeTracker.getInstance().track(event);
                            }
                            Logger2.d(LOG_TAG, "TPLink Device List " + amplitudeDeviceList);
                            TapUtils.markDeviceListFetched();
                            deviceListListener.onSuccess(RouterAuthResult.DEVICE_LIST_FETCHED, deviceDetailList);
                            return;
                        }
                    }
                }
            }
            // Reached when a marker, the terminator or a usable row is missing.
            fetchDeviceListFromArp(sendAmplitude, deviceListListener);
        } else {
            deviceListListener.onFailure(RouterAuthResult.NONE, "Error");
        }
    }

    private void fetchDeviceListFromArp(boolean sendAmplitude, DeviceListCallback deviceListListener) {
        // Delegates to a new GenericRouter on every call, using the same callback.
        new GenericRouter().getDeviceList(sendAmplitude, deviceListListener);
    }

    @Override
    public void blockDevice(final boolean sendAmplitude, final DeviceDetail deviceDetail, final RouterAuthCallback routerCallbackListener) {
        // The password is read with an "admin" default here. A missing username is still defaulted
        // inside authenticateAdmin.
        authenticateAdmin(sendAmplitude, SettingsStore.get(PreferenceKeys.KEY_USERNAME), SettingsStore.getOrDefault(PreferenceKeys.KEY_PASSWORD, "admin"), new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult routerAuthResult, String s, Bundle bundle) {
                enableBlock(sendAmplitude, deviceDetail, routerCallbackListener);
            }

            @Override
            public void onFailure(RouterAuthResult routerAuthResult, String s, Bundle bundle) {
                // Login failures reach the caller with the result and message from
                // authenticateAdmin.
                routerCallbackListener.onFailure(routerAuthResult, s, null);
            }
        });
    }

    private void enableBlock(final boolean sendAmplitude, final DeviceDetail deviceDetail, final RouterAuthCallback routerCallbackListener) {
        // Any HTTP reply, whatever its content, moves on to the rule lookup; only a transport
        // failure stops the block here.
        ManufacturerLookup.getService().enableBlocking(SettingsStore.get(PreferenceKeys.KEY_TOKEN)).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                getRuleList(sendAmplitude, deviceDetail, routerCallbackListener);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
            }
        });
    }

    private void getRuleList(final boolean sendAmplitude, final DeviceDetail deviceDetail, final RouterAuthCallback routerCallbackListener) {
        ManufacturerLookup.getService().getRuleList(SettingsStore.get(PreferenceKeys.KEY_TOKEN)).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Error responses carry no body
                if (response.body() == null) {
                    routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
                    return;
                }
                // The router lists MACs with dashes, so the colon id is converted before searching
                // the raw body. For example "aa:bb:cc" is searched as "aa-bb-cc".
                if (response.body().contains(deviceDetail.getDeviceId().replace(":", "-"))) {
                    // A body can contain the MAC yet give -1, for example when the matching row
                    // has fewer than eight fields; that ends as a failure and does not add a host.
                    int ruleNumber = parseRuleListResponse(deviceDetail, response);
                    if (ruleNumber != -1) {
                        blockDeviceSpiRequest(true, deviceDetail, String.valueOf(ruleNumber), routerCallbackListener);
                    } else {
                        routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
                    }
                } else {
                    // A device absent from the rule table is first registered as a host; addRule
                    // then creates its rule.
                    addHost(deviceDetail, routerCallbackListener);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
            }
        });
    }

    private void getRuleListForAllowDevice(final boolean sendAmplitude, final DeviceDetail deviceDetail, final RouterAuthCallback routerCallbackListener) {
        ManufacturerLookup.getService().getRuleList(SettingsStore.get(PreferenceKeys.KEY_TOKEN)).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Logger2.d(LOG_TAG, "getRuleListForAllowDevice " + response.body());
                // Unlike the block path, a device with no rule is not added: a missing MAC in the
                // body ends as a failure.
                if (response.body() != null && response.body().contains(deviceDetail.getDeviceId().replace(":", "-"))) {
                    int ruleNumber = parseRuleListResponse(deviceDetail, response);
                    if (ruleNumber != -1) {
                        allowDeviceSpiRequest(true, deviceDetail, String.valueOf(ruleNumber), routerCallbackListener);
                    } else {
                        routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
                    }
                } else {
                    routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
            }
        });
    }

    private void allowDeviceSpiRequest(boolean sendAmplitude, final DeviceDetail deviceDetail, String ruleNumber, final RouterAuthCallback routerCallbackListener) {
        // Reuses the existing rule number found by getRuleListForAllowDevice and sends the dashed
        // MAC.
        ManufacturerLookup.getService().setAllowRule(SettingsStore.get(PreferenceKeys.KEY_TOKEN), deviceDetail.getDeviceId().replace(":", "-"), ruleNumber).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                if (response != null && !TextUtils.isEmpty(response.body())) {
                    // The reply to setAllowRule is parsed as a rule table; the change is confirmed
                    // only if the device's row now has 0 in field 7.
                    List<String> blockedList = parseAllowDeviceList(response);
                    // parseAllowDeviceList keeps the original letter case, so this match is
                    // case-sensitive, unlike the lowercased check in blockDeviceSpiRequest.
                    if (blockedList.contains(deviceDetail.getDeviceId())) {
                        AnalyticsEvent event = new AnalyticsEvent(1510);
                        event.put("DEVICE_ID", deviceDetail.getDeviceId());
                        AmplitudeTracker.getInstance().track(event);

                        // The local record and DeviceStore are updated only after the router's own
                        // table confirms the change.
                        deviceDetail.setStatus("Allow");
                        deviceDetail.setDeviceLastUpdated(System.currentTimeMillis());
                        deviceDetail.setLastControlled(System.currentTimeMillis());
                        // The update is stored under the current Wi-Fi BSSID.
                        DeviceStore.getInstance().updateStatus(TapUtils.getWifiBssid(), deviceDetail);

                        routerCallbackListener.onSuccess(RouterAuthResult.NONE, "id", null);
                        return;
                    }
                }
                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Logger2.d(LOG_TAG, "allowDevice " + t.getMessage());
                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
            }
        });
    }

    private void addHost(final DeviceDetail deviceDetail, final RouterAuthCallback routerCallbackListener) {
        ManufacturerLookup.getService().addHost(SettingsStore.get(PreferenceKeys.KEY_TOKEN), deviceDetail.getDeviceId().replace(":", "-")).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The reply to addHost is parsed to find where the device now sits in the host
                // table; that position is passed to addRule as its index.
                int index = parseHostResponse(deviceDetail, response);
                if (index > -1) {
                    addRule(true, deviceDetail, String.valueOf(index), routerCallbackListener);
                } else {
                    routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
            }
        });
    }

    /**
     * Scans the host table between "new Array(" and "0,0 );" for the row whose field 1, after
     * stripping quotes and turning dashes into colons, equals the device id ignoring case. The
     * value returned is one less than the row's line position: a match on the third line (i = 2)
     * gives 1. It returns -1 when no row matches or the markers are missing.
     */
    private int parseHostResponse(DeviceDetail deviceDetail, Response<String> response) {
        int index = -1;
        if (response != null && !TextUtils.isEmpty(response.body()) && response.body().contains("new Array(")) {
            String result = response.body();
            int startIndex = result.indexOf("new Array(");

            if (startIndex > -1) {
                result = result.substring(startIndex + 10);
                int endIndex = result.indexOf("0,0 );");
                if (endIndex > -1) {
                    result = result.substring(0, endIndex);
                    if (!TextUtils.isEmpty(result)) {
                        String[] allow = result.split("\n");
                        for (int i = 0; i < allow.length; i++) {
                            String[] deviceData = allow[i].split(",");
                            if (deviceData.length > 1) {
                                String addedDevice = deviceData[1].replace("\"", "").replace("-", ":").trim();
                                Logger2.verbose(LOG_TAG, " " + addedDevice);
                                if (addedDevice.equalsIgnoreCase(deviceDetail.getDeviceId())) {
                                    return i - 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Scans the rule table for the row whose field 0 is the device's MAC and returns field 1, with
     * single quotes stripped, as the rule number. Only rows with at least eight fields count.
     * Integer.parseInt throws NumberFormatException if that field is not a number, and -1 means no
     * matching row.
     */
    private int parseRuleListResponse(DeviceDetail deviceDetail, Response<String> response) {
        int index = -1;
        if (response != null && !TextUtils.isEmpty(response.body()) && response.body().contains("new Array(")) {
            String result = response.body();
            int startIndex = result.indexOf("new Array(");

            if (startIndex > -1) {
                result = result.substring(startIndex + 10);
                int endIndex = result.indexOf("0,0 );");
                if (endIndex > -1) {
                    result = result.substring(0, endIndex);
                    if (!TextUtils.isEmpty(result)) {
                        String[] allow = result.split("\n");
                        for (int i = 0; i < allow.length; i++) {
                            String[] deviceData = allow[i].split(",");
                            if (deviceData.length >= 8) {
                                String addedDevice = deviceData[0].replace("\"", "").replace("-", ":").trim();
                                Logger2.verbose(LOG_TAG, " " + addedDevice);
                                if (addedDevice.equalsIgnoreCase(deviceDetail.getDeviceId())) {
                                    return Integer.parseInt(String.valueOf(deviceData[1]).replace("'", "").trim());
                                }
                            }
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Collects the MACs of rule rows whose field 7 is 1, in lower case. A null, empty or
     * marker-less reply gives an empty list, not null.
     */
    private List<String> parseBlockDeviceList(Response<String> response) {
        List<String> blockedList = new ArrayList<>();
        if (response != null && !TextUtils.isEmpty(response.body()) && response.body().contains("new Array(")) {
            String result = response.body();
            int startIndex = result.indexOf("new Array(");

            if (startIndex > -1) {
                result = result.substring(startIndex + 10);
                int endIndex = result.indexOf("0,0 );");
                if (endIndex > -1) {
                    result = result.substring(0, endIndex);
                    if (!TextUtils.isEmpty(result)) {
                        String[] allow = result.split("\n");
                        for (int i = 0; i < allow.length; i++) {
                            String[] deviceData = allow[i].split(",");
                            if (deviceData.length >= 8) {
                                String addedDevice = deviceData[0].replace("\"", "").replace("-", ":").trim();
                                Logger2.verbose(LOG_TAG, " " + addedDevice);
                                // parseInt throws NumberFormatException if field 7 is not numeric
                                // once single quotes and spaces are removed.
                                int value = Integer.parseInt(String.valueOf(deviceData[7]).replace("'", "").trim());
                                if (value == 1) {
                                    blockedList.add(addedDevice.toLowerCase());
                                }
                            }
                        }
                    }
                }
            }
        }
        return blockedList;
    }

    /**
     * Mirror of parseBlockDeviceList that collects rows whose field 7 is 0. Entries keep the
     * letter case the router sent, after dashes become colons.
     */
    private List<String> parseAllowDeviceList(Response<String> response) {
        List<String> blockedList = new ArrayList<>();
        if (response != null && !TextUtils.isEmpty(response.body()) && response.body().contains("new Array(")) {
            String result = response.body();
            int startIndex = result.indexOf("new Array(");

            if (startIndex > -1) {
                result = result.substring(startIndex + 10);
                int endIndex = result.indexOf("0,0 );");
                if (endIndex > -1) {
                    result = result.substring(0, endIndex);
                    if (!TextUtils.isEmpty(result)) {
                        String[] allow = result.split("\n");
                        for (int i = 0; i < allow.length; i++) {
                            String[] deviceData = allow[i].split(",");
                            if (deviceData.length >= 8) {
                                String addedDevice = deviceData[0].replace("\"", "").replace("-", ":").trim();
                                Logger2.verbose(LOG_TAG, " " + addedDevice);
                                int value = Integer.parseInt(String.valueOf(deviceData[7]).replace("'", "").trim());
                                if (value == 0) {
                                    blockedList.add(addedDevice);
                                }
                            }
                        }
                    }
                }
            }
        }
        return blockedList;
    }

    private void addRule(final boolean sendAmplitude, final DeviceDetail deviceDetail, final String index, final RouterAuthCallback routerCallbackListener) {
        // index is the host position from parseHostResponse, sent as a string together with the
        // dashed MAC.
        ManufacturerLookup.getService().addRule(SettingsStore.get(PreferenceKeys.KEY_TOKEN), deviceDetail.getDeviceId().replace(":", "-"), index).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The addRule reply is read as a rule table, so it must already list the new rule
                // for the device; otherwise the block ends as a failure.
                int ruleNumber = parseRuleListResponse(deviceDetail, response);
                if (ruleNumber != -1) {
                    blockDeviceSpiRequest(true, deviceDetail, String.valueOf(ruleNumber), routerCallbackListener);
                } else {
                    routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Logger2.d(LOG_TAG, "addRule " + t.getMessage());
                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
            }
        });
    }

    private void blockDeviceSpiRequest(boolean sendAmplitude, final DeviceDetail deviceDetail, String ruleNumber, final RouterAuthCallback routerCallbackListener) {
        // Sets the existing or newly added rule to blocking; ruleNumber is the value from
        // parseRuleListResponse.
        ManufacturerLookup.getService().setBlockRule(SettingsStore.get(PreferenceKeys.KEY_TOKEN), deviceDetail.getDeviceId().replace(":", "-"), ruleNumber).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                if (response != null && !TextUtils.isEmpty(response.body())) {
                    // Confirms the block by parsing the reply as a rule table and looking for the
                    // lowercased id among rows whose field 7 is 1.
                    List<String> blockedList = parseBlockDeviceList(response);
                    if (blockedList.contains(deviceDetail.getDeviceId().toLowerCase())) {
                        // This event is tracked on every confirmed block; the sendAmplitude
                        // parameter is not consulted.
                        AnalyticsEvent event = new AnalyticsEvent(1509);
                        event.put("DEVICE_ID", deviceDetail.getDeviceId());
                        AmplitudeTracker.getInstance().track(event);

                        deviceDetail.setStatus("Block");
                        deviceDetail.setDeviceLastUpdated(System.currentTimeMillis());
                        deviceDetail.setLastControlled(System.currentTimeMillis());
                        DeviceStore.getInstance().updateStatus(TapUtils.getWifiBssid(), deviceDetail);

                        routerCallbackListener.onSuccess(RouterAuthResult.NONE, "", null);
                        return;
                    }
                }
                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "Failed", null);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                routerCallbackListener.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, "", null);
            }
        });
    }

    @Override
    public void resetPassword(boolean sendAmplitude, RouterAuthCallback routerCallbackListener) {

    }

    @Override
    public void allowDevice(final boolean sendAmplitude, final DeviceDetail deviceDetail, final RouterAuthCallback routerCallbackListener) {
        // Same login step as blockDevice, with the stored password defaulting to "admin".
        authenticateAdmin(sendAmplitude, SettingsStore.get(PreferenceKeys.KEY_USERNAME), SettingsStore.getOrDefault(PreferenceKeys.KEY_PASSWORD, "admin"), new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult routerAuthResult, String s, Bundle bundle) {
                getRuleListForAllowDevice(sendAmplitude, deviceDetail, routerCallbackListener);
            }

            @Override
            public void onFailure(RouterAuthResult routerAuthResult, String s, Bundle bundle) {
                routerCallbackListener.onFailure(routerAuthResult, s, null);
            }
        });
    }

    @Override
    public void logout(boolean sendAmplitude, final RouterAuthCallback routerCallbackListener) {
        // A logout request is sent only when a token is stored.
        if (!TextUtils.isEmpty(SettingsStore.get(PreferenceKeys.KEY_TOKEN))) {
            ManufacturerLookup.getService().logout(SettingsStore.get(PreferenceKeys.KEY_TOKEN)).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }
    }

    @Override
    public String getRouterName() {
        return ROUTER_NAME;
    }

    /**
     * Shared timeout exit; context names the step that timed out, for example "AUTHENTICATION".
     * The listener receives a new empty Bundle here, whereas other failures pass null.
     */
    private void handleConnectionTimeout(boolean sendAmplitude, RouterAuthCallback routerCallbackListener, String context) {
        if (sendAmplitude) {
            AnalyticsEvent event = new AnalyticsEvent(1590);
            event.put("CONTEXT", context);
            AmplitudeTracker.getInstance().track(event);
        }
        routerCallbackListener.onFailure(RouterAuthResult.CONNECTION_TIME_OUT, "", new Bundle());
    }
}
