/*
 * Gathers every HTTP call the library makes behind one singleton. These are a MAC-vendor lookup, a
 * plain page fetch, and thin wrappers that pass straight on to TpLinkClient and XfinityClient. All
 * of them share one OkHttpClient, so its connection pool and its 10-second connect and read
 * timeouts apply to every request. Each method only builds a call; nothing is sent until the
 * caller executes or enqueues it.
 */
package com.allefen.tap.taplib.scan;

import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.tplink.TpLinkClient;
import com.allefen.tap.taplib.xfinity.XfinityClient;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * The routers' web APIs in one place (TP-Link and Xfinity admin pages, any router's front page)
 * and the MAC-vendor lookup.
 */
public class ManufacturerLookup {

    /**
     * Shared by the static lookup and both router clients, so changing a timeout here changes it
     * for every request.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private static final ManufacturerLookup service = new ManufacturerLookup();

    private final TpLinkClient tpLink = new TpLinkClient(client);

    private final XfinityClient xfinity = new XfinityClient(client);

    public static ManufacturerLookup getService() {
        return service;
    }

    /** The vendor of a MAC given as "aa-bb-cc-dd-ee-ff", as plain text. */
    public static okhttp3.Call fetchManufacturer(String macAddress) {
        String url = SettingsStore.getOrDefault(PreferenceKeys.MANUFACTURER_LOOKUP_URL, "https://api.macvendors.com/");
        // The MAC is appended as it stands, so the base URL must end with "/" as the default does;
        // the MAC then becomes the last path segment.
        return client.newCall(new Request.Builder().url(url + macAddress).build());
    }

    /** The page at the URL, whatever its status. */
    public Call<String> getPage(String url) {
        // A new Retrofit is built on every call with the page URL as its base. Retrofit refuses a
        // base whose path does not end in "/". The @Url argument then replaces the base for the
        // actual request.
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(StringConverterFactory.INSTANCE)
                .build()
                .create(PageService.class)
                .get(url);
    }

    /**
     * The TP-Link calls below take the token that login produced and pass it on unchanged.
     */
    public Call<String> login(String userName, String password) {
        return tpLink.login(userName, password);
    }

    public Call<String> getConnectedDevices(String token) {
        return tpLink.getArpBindings(token);
    }

    public Call<String> getRuleList(String token) {
        return tpLink.getAccessRules(token);
    }

    public Call<String> enableBlocking(String token) {
        return tpLink.enableAccessControl(token);
    }

    public Call<String> addHost(String token, String macAddress) {
        return tpLink.addHostToList(token, macAddress);
    }

    /** A rule named after the MAC, for the host at hostIndex in the host list. */
    public Call<String> addRule(String token, String macAddress, String hostIndex) {
        return tpLink.addAccessRule(token, macAddress, hostIndex);
    }

    public Call<String> setBlockRule(String token, String macAddress, String ruleNumber) {
        return tpLink.enableAccessRule(token, macAddress, ruleNumber);
    }

    public Call<String> setAllowRule(String token, String macAddress, String ruleNumber) {
        return tpLink.disableAccessRule(token, macAddress, ruleNumber);
    }

    public Call<String> logout(String token) {
        return tpLink.logout(token);
    }

    /**
     * The Xfinity calls log in as the user "admin" every time; only the password varies.
     */
    public Call<String> authenticateAdmin(String password) {
        return xfinity.service().authenticateAdmin("admin", password);
    }

    public Call<Void> getXCsrfToken(String phpSession) {
        // A cookie value such as "PHPSESSID=abc; path=/" is cut at the first ";" to
        // "PHPSESSID=abc", and null is passed on as null.
        return xfinity.service().getXCsrfToken(phpSession == null ? null : phpSession.split(";")[0]);
    }

    public Call<String> getBlockedDevices() {
        return xfinity.service().getBlockedDevices();
    }

    public Call<String> enableBlocking() {
        return xfinity.service().enableBlocking("enable");
    }

    public Call<String> blockDevice(DeviceDetail deviceDetail) {
        // The block entry is made from the device's name and its deviceId, the MAC id.
        return xfinity.service().blockDevice("block", deviceDetail.getName(), deviceDetail.getDeviceId());
    }

    /** managedId is the gateway's number for the block entry. */
    public Call<String> allowDevice(String managedId) {
        return xfinity.service().allowDevice("allow", managedId);
    }

    /** Any page by its full URL. */
    interface PageService {
        @GET
        Call<String> get(@Url String url);
    }
}
