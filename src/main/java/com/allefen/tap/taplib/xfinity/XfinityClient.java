/*
 * Builds the Retrofit service for the gateway's admin pages on top of a given OkHttpClient. Each
 * service() call derives a client whose interceptor adds the stored session cookie and CSRF token
 * to every request. Both values are read from SettingsStore when each request is sent, so values
 * saved after the service was built still apply. getXCsrfToken is the one call that passes its own
 * Cookie header, and the interceptor leaves that header alone.
 */
package com.allefen.tap.taplib.xfinity;

import android.text.TextUtils;

import com.allefen.tap.taplib.scan.StringConverterFactory;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The Xfinity gateway's admin pages. After the login every request carries the session cookie and
 * the CSRF token of that session.
 */
public class XfinityClient {

    private final OkHttpClient client;

    public XfinityClient(OkHttpClient client) {
        this.client = client;
    }

    /** Built per request, so a changed router address is followed. */
    public XfinityService service() {
        // newBuilder shares the given client's connection pool and settings and only adds the
        // longer timeouts, the redirect rule and the interceptor.
        OkHttpClient sessionClient = client.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .followRedirects(false)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        String cookie = SettingsStore.get(PreferenceKeys.SESSION_COOKIE);
                        if (chain.request().header("Cookie") == null && !TextUtils.isEmpty(cookie)) {
                            // Only the part before the first ';' is sent, so a stored "name=value;
                            // path=/" goes out as "name=value".
                            builder.addHeader("Cookie", cookie.split(";")[0]);
                        }
                        String csrf = SettingsStore.get(PreferenceKeys.CSRF_TOKEN);
                        if (!TextUtils.isEmpty(csrf)) {
                            // Once a token is stored it goes on every request, GETs included.
                            builder.addHeader("X-Csrf-Token", csrf);
                        }
                        return chain.proceed(builder.build());
                    }
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(XfinityBaseUrl.XFINITY_BASE_URL.getBaseUrl())
                .client(sessionClient)
                .addConverterFactory(StringConverterFactory.INSTANCE)
                .build()
                .create(XfinityService.class);
    }

    /** The gateway's pages: a right password answers the login with a redirect and a session cookie. */
    public interface XfinityService {

        @FormUrlEncoded
        @POST("check.php")
        Call<String> authenticateAdmin(@Field("username") String username, @Field("password") String password);

        @GET("managed_devices.php")
        Call<Void> getXCsrfToken(@Header("Cookie") String phpSession);

        @GET("managed_devices.php")
        Call<String> getBlockedDevices();

        /**
         * Enabling, blocking and allowing all post to the same handler, and the action field
         * selects the operation.
         */
        @FormUrlEncoded
        @POST("actionHandler/ajax_managed_devices.php")
        Call<String> enableBlocking(@Field("action") String action);

        @FormUrlEncoded
        @POST("actionHandler/ajax_managed_devices.php")
        Call<String> blockDevice(@Field("action") String action, @Field("name") String name, @Field("mac") String mac);

        @FormUrlEncoded
        @POST("actionHandler/ajax_managed_devices.php")
        Call<String> allowDevice(@Field("action") String action, @Field("id") String id);
    }
}
