/*
 * Wraps a TP-Link router's web admin pages as Retrofit calls that return String bodies. Every
 * public method builds a fresh service through createService, which copies the injected
 * OkHttpClient, sets timeouts and adds an interceptor that sends the credentials as an
 * Authorization cookie, plus an optional Referer. Login takes credentials. The other calls take a
 * session id from the caller, which goes into the request path and the Referer. Nothing is stored
 * between calls, and nothing is sent until the caller executes or enqueues the returned Call.
 */
package com.allefen.tap.taplib.tplink;

import android.text.TextUtils;
import android.util.Base64;

import com.allefen.tap.taplib.scan.StringConverterFactory;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.TapUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class TpLinkClient {

    private static final String TAG = TpLinkClient.class.getName();

    /**
     * This is a template that is never changed here. newBuilder copies it, so each service gets
     * its own interceptor and the template stays free of them.
     */
    protected final OkHttpClient client;

    /**
     * Default constructor
     *
     * @param client - Default {@link OkHttpClient} that gets cloned based off of username and
     *               password
     */
    public TpLinkClient(OkHttpClient client) {

        this.client = client;
    }

    /**
     * creates the service based off the parameters that are passed into it
     *
     * @param username - String: falls back to the stored username, else admin
     * @param password - String: falls back to the stored password, else admin
     * @param referer  - String: the referer sent along with the cookie
     * @return TpLinkService
     */
    private TpLinkService createService(String username, String password, final String referer, String baseUrl) {

        OkHttpClient.Builder builder = client.newBuilder();

        // Redirects are disabled, so a 3xx response from the router is returned to the caller
        // instead of being followed.
        builder.readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .followRedirects(false);

        // A null or empty argument falls back to the stored value and then to "admin". Every
        // session-scoped method passes null, so those methods always use the stored credentials.
        final String finalUsername = TextUtils.isEmpty(username) ? SettingsStore.getOrDefault(PreferenceKeys.KEY_USERNAME, "admin") : username;
        // The password goes through TapUtils.decrypt in the interceptor whatever its source. A
        // caller-supplied password must therefore be in the same form as the stored one.
        final String finalPassword = TextUtils.isEmpty(password) ? SettingsStore.getOrDefault(PreferenceKeys.KEY_PASSWORD, "admin") : password;


        // The cookie is rebuilt for each request from the captured credentials, so every request
        // through this service carries the same identity.
        builder.addInterceptor(new Interceptor() { // Cookie interceptor

            @Override
            public Response intercept(Chain chain) throws IOException {

                // line breaks from the encoder show up as %0A and are stripped
                String base64UserPass = "Authorization=" + URLEncoder.encode("Basic " + Base64.encodeToString((finalUsername + ":" + TapUtils.decrypt(
                        finalPassword)).getBytes("UTF-8"), Base64.NO_CLOSE), "utf-8")
                        .replace("+", "%20")
                        .replace("%0A", "");

                Logger2.d(TAG, "Base 64 Authorization cookie added");

                Request.Builder builder = chain.request()
                        .newBuilder();

                // For user u the value is "Authorization=Basic%20" followed by the URL-encoded
                // Base64 of "u:password". URLEncoder turns the space after Basic into "+", which
                // is rewritten to %20, while any "+" inside the Base64 was already encoded as %2B.
                // addHeader appends, so an existing Cookie header is kept alongside this one.
                builder.addHeader("Cookie", base64UserPass);

                // Login passes null, so it sends no Referer. The other methods pass a router page
                // under the session id.
                if (!TextUtils.isEmpty(referer)) {
                    builder.addHeader("Referer", referer);
                    Logger2.d(TAG, "Referer " + referer);
                }

                return chain.proceed(builder.build());
            }
        });

        // Retrofit rejects a base URL without a trailing "/", so the stored router base URL must
        // keep one. StringConverterFactory supplies the conversion for the Call<String> return
        // types.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(new StringConverterFactory())
                .build()
                .create(TpLinkService.class);

    }

    /**
     * login to the router
     *
     * @param username - String:
     * @param password - String
     * @return Call<String>
     */
    public Call<String> login(String username, String password) {

        TpLinkService service = createService(username, password, null, TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl());

        // The request carries save=save as its only query parameter.
        return service.login("save");
    }

    /**
     * enables control on the router
     *
     * @param sessionId - String
     */
    public Call<String> enableAccessControl(String sessionId) {

        // Each session-scoped Referer is base URL + session id + page path. For example, session
        // ABC gives <base>ABC/userRpm/AccessCtrlAccessRulesRpm.htm.
        TpLinkService service = createService(null, null, TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl() + sessionId + "/userRpm/AccessCtrlAccessRulesRpm.htm", TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl());

        return service.enableAccessControl(sessionId);
    }

    public Call<String> getArpBindings(String sessionId) {

        // The Referer is the menu page, while the request itself goes to the ARP binding list
        // page.
        TpLinkService service = createService(null, null, TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl() + sessionId + "/userRpm/MenuRpm.htm", TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl());

        return service.getArpBindings(sessionId);
    }

    public Call<String> getAccessRules(String sessionId) {

        TpLinkService service = createService(null, null, TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl() + sessionId + "/userRpm/AccessCtrlAccessRulesRpm.htm", TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl());

        return service.getAccessRules(sessionId);
    }

    /**
     * Add the host to the list.
     *
     * @param sessionId - String
     * @param macAddr   - String
     */
    public Call<String> addHostToList(String sessionId, String macAddr) {

        TpLinkService service = createService(null, null, TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl() + sessionId + "/userRpm/AccessCtrlHostsListsRpm.htm", TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl());

        // The MAC address fills both mac_addr and hosts_lists_name, so the new host list is named
        // after that MAC.
        return service.addHostToList(sessionId, macAddr, macAddr);

    }

    public Call<String> addAccessRule(String sessionId, String ruleName, String hostsLists) {

        // This Referer carries the Add form's query string, Add=Add&Page=1.
        TpLinkService service = createService(null, null, TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl() + sessionId + "/userRpm/AccessCtrlAccessRulesRpm.htm?Add=Add&Page=1", TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl());

        return service.addAccessRule(sessionId, ruleName, hostsLists);
    }

    public Call<String> disableAccessRule(String sessionId, String ruleName, String enableId) {

        TpLinkService service = createService(null, null, TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl() + sessionId + "/userRpm/AccessCtrlAccessRulesRpm.htm", TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl());

        // ruleName is not sent. Only enableId together with the fixed enable=0 selects the rule
        // and sets its state.
        return service.disableAccessRule(sessionId, enableId);
    }

    public Call<String> enableAccessRule(String sessionId, String ruleName, String enableId) {

        // Only the Referer contains ruleName, inserted into its query string as given. The request
        // itself sends enableId with the fixed enable=1.
        TpLinkService service = createService(null, null, TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl() + sessionId + "/userRpm/AccessCtrlAccessRulesRpm.htm?rule_name="+ruleName+"&hosts_lists=0&targets_lists=255&scheds_lists=255&enable=0&Changed=0&SelIndex=0&Page=1&Save=Save", TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl());

        return service.enableAccessRule(sessionId, enableId);
    }

    public Call<String> logout(String sessionId) {

        TpLinkService service = createService(null, null, TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl() + sessionId + "/userRpm/MenuRpm.htm", TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl());

        return service.logout(sessionId);
    }

    /**
     * the interface for the retrofit functionality
     */
    interface TpLinkService {

        /**
         * A relative path, resolved under the base URL, including any path the base URL has.
         */
        @GET("userRpm/LoginRpm.htm")
        Call<String> login(@Query("save") String save);

        /**
         * The leading slash makes Retrofit resolve this path from the host root, dropping any path
         * in the base URL, unlike the other endpoints.
         */
        @GET("/{sessionId}/userRpm/AccessCtrlAccessRulesRpm.htm?enableCtrl=1&defRule=0&Page=1")
        Call<String> enableAccessControl(@Path("sessionId") String sessionId);

        @GET("{sessionId}/userRpm/AccessCtrlAccessRulesRpm.htm")
        Call<String> getAccessRules(@Path("sessionId") String sessionId);

        @GET("{sessionId}/userRpm/LanArpBindingListRpm.htm")
        Call<String> getArpBindings(@Path("sessionId") String sessionId);

        /**
         * The fixed query values make up a host-list Save submission. Retrofit appends mac_addr
         * and hosts_lists_name after them.
         */
        @GET("{sessionId}/userRpm/AccessCtrlHostsListsRpm.htm?addr_type=0&src_ip_start=&src_ip_end=&Changed=0&SelIndex=0&fromAdd=1&Page=1&Save=Save")
        Call<String> addHostToList(@Path("sessionId") String sessionId, @Query("mac_addr") String macAddr, @Query("hosts_lists_name") String hostsListsName);


        /**
         * The target and schedule lists are fixed at 255. Only rule_name and hosts_lists vary, and
         * Retrofit appends them after the fixed values.
         */
        @GET("{sessionId}/userRpm/AccessCtrlAccessRulesRpm.htm?targets_lists=255&scheds_lists=255&enable=0&Changed=0&SelIndex=0&Page=1&Save=Save")
        Call<String> addAccessRule(@Path("sessionId") String sessionId, @Query("rule_name") String ruleName, @Query("hosts_lists") String hostsLists);

        @GET("{sessionId}/userRpm/AccessCtrlAccessRulesRpm.htm?enable=0&Page=1")
        Call<String> disableAccessRule(@Path("sessionId") String sessionId, @Query("enableId") String enableId);

        @GET("{sessionId}/userRpm/AccessCtrlAccessRulesRpm.htm?enable=1&Page=1")
        Call<String> enableAccessRule(@Path("sessionId") String sessionId, @Query("enableId") String enableId);

        /**
         * The session id in the path selects which session the router ends.
         */
        @GET("{sessionId}/userRpm/LogoutRpm.htm")
        Call<String> logout(@Path("sessionId") String sessionId);
    }
}
