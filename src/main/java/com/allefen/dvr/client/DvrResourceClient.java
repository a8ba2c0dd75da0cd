/*
 * Wraps a Retrofit interface that is built once in the constructor. Every public method forwards
 * its arguments and returns a Call that has not run yet; the caller executes or enqueues it. The
 * interceptor fixed at build time edits each outgoing request, so one credential covers every
 * endpoint: capabilities, account creation, recordings, box list, provider linking, status,
 * deletion and account lookup.
 */
package com.allefen.dvr.client;

import com.allefen.common.client.ApiResources;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.dvr.model.DvrCallResponse;
import com.allefen.dvr.model.DvrCapabilities;
import com.allefen.dvr.model.DvrListResponse;
import com.allefen.dvr.model.DvrStatusResponse;
import com.allefen.dvr.model.LoginResponse;
import com.allefen.util.ApiEnvironment;

import java.io.IOException;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Client for the cloud DVR service. Every request carries the client name or the user's DVR token
 * given to the constructor, as "Authorization: Token ...".
 */
public class DvrResourceClient {

    private final DvrResource client;

    public DvrResourceClient(final String clientNameOrToken, ApiEnvironment environment, ClientConfig config) {
        // buildAdapter gets the config's OkHttp client and Gson, the DVR base URL for the chosen
        // environment and the interceptor below, so every request goes through the header step.
        client = ApiResources.buildAdapter(config.getOkHttpClient(), config.getGson(), DvrResource.class,
                environment.getUrl(PeelUrls.DVR), new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // OkHttp requests are immutable, so the header is added on a builder copy
                        // of the original request.
                        Request.Builder request = chain.request().newBuilder();
                        // With a null credential the request goes out unchanged, with no
                        // Authorization header at all.
                        if (clientNameOrToken != null) {
                            // header() replaces any Authorization value already present rather
                            // than adding a second one.
                            request.header("Authorization", "Token " + clientNameOrToken);
                        }
                        return chain.proceed(request.build());
                    }
                });
    }

    public Call<List<DvrCapabilities>> getCapabilities() {
        return client.getCapabilities();
    }

    /**
     * Form-posts the five fields to /dvr/users; the answer carries the account e-mail and token.
     */
    public Call<LoginResponse> login(String username, String password, String email, String name, String timeZone) {
        return client.login(username, password, email, name, timeZone);
    }

    /**
     * Records a programme on the given DVR box; type is "series" or "episode".
     */
    public Call<DvrCallResponse> scheduleRecording(String dvrId, String channelNumber, String programId, String startTime, String type,
                                                   String title, String description, String callSign, int durationMinutes) {
        // durationMinutes goes out as the form field "duration"; the other fields keep their
        // parameter names.
        return client.scheduleRecording(dvrId, channelNumber, programId, startTime, type, title, description, callSign, durationMinutes);
    }

    public Call<List<DvrListResponse>> getDvrList() {
        // GETs /dvr/boxes; each returned box shows its name through toString.
        return client.getDvrList();
    }

    /**
     * Links the user's DVR account to the provider's (capabilities id) account of the given login.
     */
    public Call<DvrListResponse> connectToDvr(String providerId, String username, String password) {
        // Form-posts providerId, username and password to /dvr/connect and returns the linked box.
        return client.connectToDvr(providerId, username, password);
    }

    public Call<DvrStatusResponse> checkDvrStatus() {
        return client.checkDvrStatus();
    }

    /**
     * Sends DELETE /dvr/users with no parameters, so only the intercepted header identifies the
     * user.
     */
    public Call<DvrCallResponse> deleteDvrUser() {
        return client.deleteDvrUser();
    }

    /**
     * An existing account is answered with status 409 and its credentials as the body.
     */
    public Call<ResponseBody> getAuth(String email, String username) {
        // Retrofit puts a non-2xx body in errorBody() rather than body(), so the credentials in a
        // 409 answer must be read from errorBody().
        return client.getAuth(email, username);
    }

    /**
     * Retrofit turns each annotated method into an HTTP call. The paths begin with a slash, so
     * they resolve against the host root of the base URL, and any path the base URL has is
     * replaced.
     */
    private interface DvrResource {
        @GET("/dvr/capabilities")
        Call<List<DvrCapabilities>> getCapabilities();

        @FormUrlEncoded
        @POST("/dvr/users")
        Call<LoginResponse> login(@Field("username") String username, @Field("password") String password, @Field("email") String email,
                                  @Field("name") String name, @Field("timeZone") String timeZone);

        @FormUrlEncoded
        @POST("/dvr/recordings")
        Call<DvrCallResponse> scheduleRecording(@Field("dvrId") String dvrId, @Field("channelNumber") String channelNumber,
                                                @Field("programId") String programId, @Field("startTime") String startTime,
                                                @Field("type") String type, @Field("title") String title,
                                                @Field("description") String description, @Field("callSign") String callSign,
                                                @Field("duration") int durationMinutes);

        @GET("/dvr/boxes")
        Call<List<DvrListResponse>> getDvrList();

        @FormUrlEncoded
        @POST("/dvr/connect")
        Call<DvrListResponse> connectToDvr(@Field("providerId") String providerId, @Field("username") String username,
                                           @Field("password") String password);

        @GET("/dvr/status")
        Call<DvrStatusResponse> checkDvrStatus();

        @DELETE("/dvr/users")
        Call<DvrCallResponse> deleteDvrUser();

        @GET("/dvr/auth")
        Call<ResponseBody> getAuth(@Query("email") String email, @Query("username") String username);
    }
}
