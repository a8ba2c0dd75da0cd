/*
 * Wraps calls to a remote DVR service as static helpers, each building a fresh DvrResourceClient
 * from the current ApiEnvironment and client config and delivering the outcome asynchronously to a
 * TaskRunner.ResultCallback as a success flag, a value and a message. Three static structures hold
 * state shared across calls: a capabilities cache keyed by provider name, a cached DVR list, and a
 * table of supported time zones used when registering. Per-user credentials are persisted in the
 * "private_prefs" SharedPreferences under userKey + "_username" and userKey + "_token";
 * registerUser and authenticateDvr write or clear them, and deleteStoredUsers removes them after
 * the server confirms deletion. hasCapabilities and getCapabilities only read the cache, so they
 * return a result only after checkCapabilities has fetched that provider.
 */
package com.allefen.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.data.ContentRoom;
import com.allefen.dvr.client.DvrResourceClient;
import com.allefen.dvr.model.DvrCallResponse;
import com.allefen.dvr.model.DvrCapabilities;
import com.allefen.dvr.model.DvrListResponse;
import com.allefen.dvr.model.DvrStatusResponse;
import com.allefen.dvr.model.LoginResponse;
import com.allefen.util.json.GsonProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DvrManager {

    private static final String LOG_TAG = DvrManager.class.getName();

    /**
     * Filled only by checkCapabilities; an entry is never removed, and clearCache does not touch
     * it.
     */
    private static HashMap<String, DvrCapabilities> capabilitiesByName = new HashMap<>(); // provider name -> capabilities

    /**
     * Maps a Java time zone ID to the display name the service expects at login; registerUser
     * refuses any device zone that is not a key here.
     */
    private static HashMap<String, String> timezoneNames = new HashMap<>();
    /**
     * Holds the last non-null list from fetchDvrList; while it is non-empty, fetchDvrList answers
     * from it without a network call.
     */
    private static List<DvrListResponse> cachedDvrList = new ArrayList<>();
    /**
     * Used only by checkCapabilities; the other request methods take their own clientName
     * argument, and clearCache resets this field to its initial value.
     */
    private static String clientName = "Acme";

    static {
        timezoneNames.put("America/Los_Angeles", "Pacific Time (US & Canada)");
        timezoneNames.put("America/New_York", "Eastern Time (US & Canada)");
        timezoneNames.put("Pacific/Honolulu", "Hawaii");
        timezoneNames.put("America/Juneau", "Alaska");
        timezoneNames.put("America/Phoenix", "Arizona");
        timezoneNames.put("America/Denver", "Mountain Time (US & Canada)");
        timezoneNames.put("America/Chicago", "Central Time (US & Canada)");
        timezoneNames.put("America/Indiana/Indianapolis", "Indiana (East)");
    }

    /**
     * A cache hit calls back synchronously on the caller's thread, while a miss calls back later
     * from the Retrofit response. Two calls made before the first response arrives both go to the
     * network.
     */
    public static void checkCapabilities(final String providerName, final TaskRunner.ResultCallback<DvrCapabilities> callback) {
        // check the cache first
        if (capabilitiesByName.containsKey(providerName)) {
            if (callback != null)
                callback.execute(true, capabilitiesByName.get(providerName), "found");
        } else {
            new DvrResourceClient(clientName, ApiEnvironment.getCurrent(), ConfigStore.getValue(AppKeys.CLIENT_CONFIG).get())
                    .getCapabilities()
                    .enqueue(new Callback<List<DvrCapabilities>>(){
                        @Override
                        public void onResponse(Call<List<DvrCapabilities>> call, Response<List<DvrCapabilities>> response) {
                            List<DvrCapabilities> dvrCapabilities = response.body();


                            // A null or empty body caches nothing and reports "not found", so the
                            // next call for any provider queries the service again.
                            if(dvrCapabilities == null || dvrCapabilities.size() <= 0){
                                if (callback != null)
                                    callback.execute(false, null, "not found");
                            } else{
                                // Every returned entry is cached, not only the requested one, and
                                // a later entry with the same name overwrites an earlier one. A
                                // later checkCapabilities for another listed provider is then
                                // answered from the cache.
                                for(int i =0; i< dvrCapabilities.size(); i++){
                                    capabilitiesByName.put(dvrCapabilities.get(i).getName(), dvrCapabilities.get(i));
                                    Logger2.error(" I am here", dvrCapabilities.get(i).getName() + "----" + providerName);
                                }

                                // If the requested name is not among the returned entries, the
                                // callback reports failure.
                                if (callback != null)
                                {
                                    // Example: asking for "X" when the service returns only "Y"
                                    // caches "Y" and reports failure for "X".
                                    if(capabilitiesByName.containsKey(providerName))
                                        callback.execute(true, capabilitiesByName.get(providerName), "found");
                                    else
                                        callback.execute(false, null, "not found");
                                }
                            }

                        }

                        @Override
                        public void onFailure(Call<List<DvrCapabilities>> call, Throwable t) {
                            Logger2.error(LOG_TAG, "DVR capability check failed: ", t);
                            if (callback != null)
                                callback.execute(false, null, t.getMessage());
                        }
                    });

        }
    }

    public static  boolean hasCapabilities(final String providerName) {
        return getCapabilities(providerName) != null;
    }

    public static DvrCapabilities  getCapabilities(final String providerName){
        return  capabilitiesByName.get(providerName);
    }

    /**
     * Skips the login when credentials for userKey are already stored, refuses when the device
     * time zone is not in the table, and otherwise logs in and stores the returned email and
     * token.
     */
    public static void registerUser(
            final Context context,
            final String clientName,
            final String userKey,
            String username,
            String password,
            int expiry_days,
            final TaskRunner.ResultCallback<String> callback
    ){
        final SharedPreferences preferences = context.getSharedPreferences("private_prefs", Context.MODE_PRIVATE);
        final DvrResourceClient client = new DvrResourceClient(clientName, ApiEnvironment.getCurrent(), ConfigStore.getValue(AppKeys.CLIENT_CONFIG).get());

        // Both keys must be present; a lone username or token falls through to a fresh login.
        // Example: userKey "r1" needs "r1_username" and "r1_token".
        if(preferences.contains(userKey + "_username") && preferences.contains(userKey + "_token")){
            if (callback != null)
                callback.execute(true, "Success", "Success");
        } else if (timezoneNames.get(TimeZone.getDefault().getID()) == null) {
            if (callback != null)
                callback.execute(false, "Invalid_Timezone", "Invalid User");
        } else {
            // The third and fourth login arguments are derived from the username and expiry days
            // joined by an underscore. For example, username "bob" with 30 days gives "bob_30",
            // and the third argument adds a fixed domain suffix to that.
            client.login(
                    username,
                    password,
                    username + "_" + expiry_days + "@acme.example",
                    username + "_" + expiry_days,
                    timezoneNames.get(TimeZone.getDefault().getID())
            ).enqueue(new Callback<LoginResponse>(){
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    if(response.body() != null){
                        LoginResponse loginResponse = response.body();
                        String token = loginResponse.getToken();
                        // A body without a token clears any stored credentials for userKey instead
                        // of keeping stale ones. The callback still reports success with a null
                        // token.
                        if(token != null){
                            preferences.edit()
                                    .putString(userKey + "_username", loginResponse.getEmail())
                                    .putString(userKey + "_token", token)
                                    .apply();
                        } else{
                            preferences.edit()
                                    .remove(userKey + "_username")
                                    .remove(userKey + "_token")
                                    .apply();
                        }

                        if (callback != null) callback.execute(true, token, "User Created Successfully");
                    } else {
                        // With no body, the error body text is passed as the value; an exception
                        // while reading it is only logged, and the callback is not called.
                        try {
                            callback.execute(false, response.errorBody().string(), "User already exists");

                        } catch (Exception ex) {
                            Logger2.error(LOG_TAG, ex.getMessage());
                        }
                    }


                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    Logger2.error(
                            LOG_TAG,
                            "DVR Login failed: " + username + "\n" + "provider: "+userKey + " -- username: " + username + " -- password: " + userKey + "\n"
                    );

                    if (callback != null) callback.execute(false,null, t.getMessage());
                }
            });
        }
    }

    /**
     * Success means HTTP 200 or 201, reported with a null value; for any other status the error
     * body text becomes the value.
     */
    public static void scheduleRecording(String clientName, String channelNumber, String programId, String startTime, String endTime, String title, String description, String rating, String recordingMode, int durationMinutes, final TaskRunner.ResultCallback<String> callback){

        DvrResourceClient client = new DvrResourceClient(clientName, ApiEnvironment.getCurrent(), ConfigStore.getValue(AppKeys.CLIENT_CONFIG).get());
        client.scheduleRecording(
                channelNumber,
                programId,
                startTime,
                endTime,
                title,
                description,
                rating,
                recordingMode,
                durationMinutes
        ).enqueue(new Callback<DvrCallResponse>(){
            @Override
            public void onResponse(Call<DvrCallResponse> call, Response<DvrCallResponse> response) {
               if(response.code() == 200 || response.code() == 201){
                   if (callback != null) callback.execute(true, null, "created successfully");

               }else{
                   try {
                       // the error body can only be read once
                       String errorBody = response.errorBody().string();
                       if (errorBody != null) {
                           if (callback != null) callback.execute(false, errorBody, "failed");
                       }
                       else
                       {
                           callback.execute(false, null, "failed");
                       }
                   } catch (IOException e) {
                       e.printStackTrace();
                   }
               }
            }

            @Override
            public void onFailure(Call<DvrCallResponse> call, Throwable t) {
                // The throwable's message is passed both as the value and as the message.
                if (callback != null) callback.execute(false, t.getMessage(), t.getMessage());
            }
        });
    }


    /**
     * A cache hit hands back the static cached list itself, so a caller that modifies it changes
     * the cache. Only a network fetch refreshes it.
     */
    public static void fetchDvrList(String clientName, final TaskRunner.ResultCallback<List<DvrListResponse>> callback){
        if(cachedDvrList != null && cachedDvrList.size() > 0){
            if(callback != null) callback.execute(true, cachedDvrList, null);
        }else{
            DvrResourceClient client = new DvrResourceClient(clientName, ApiEnvironment.getCurrent(), ConfigStore.getValue(AppKeys.CLIENT_CONFIG).get());
            client.getDvrList().enqueue(new Callback<List<DvrListResponse>>(){
                @Override
                public void onResponse(Call<List<DvrListResponse>> call, Response<List<DvrListResponse>> response) {
                    if(response.body() != null){
                        // The cache is cleared before the copy, so after a successful fetch it
                        // holds exactly the latest response. An empty response leaves it empty,
                        // and the next call fetches again.
                        cachedDvrList.clear();
                        List<DvrListResponse> dvrListResponse = response.body();
                        cachedDvrList.addAll(dvrListResponse);
                        if(callback != null) callback.execute(true, dvrListResponse, null);
                    } else{
                        callback.execute(false, null, null);
                    }
                }

                @Override
                public void onFailure(Call<List<DvrListResponse>> call, Throwable t) {
                    if(callback != null) callback.execute(false, null, t.getMessage());
                }
            });
        }
    }

    /**
     * Sends the token, app name and device ID and passes the returned DVR entry through as-is;
     * nothing is cached.
     */
    public static void connectToDvr(String clientName, String token, String appName, String deviceId, final TaskRunner.ResultCallback<DvrListResponse> callback){

        DvrResourceClient client = new DvrResourceClient(clientName, ApiEnvironment.getCurrent(), ConfigStore.getValue(AppKeys.CLIENT_CONFIG).get());
        client.connectToDvr(token, appName, deviceId).enqueue(new Callback<DvrListResponse>(){
            @Override
            public void onResponse(Call<DvrListResponse> call, Response<DvrListResponse> response) {
                if(response.body() != null){
                    DvrListResponse dvrListResponse = response.body();
                    if(callback != null) callback.execute(true, dvrListResponse, null);
                }  else{
                    callback.execute(false, null, null);
                }
            }

            @Override
            public void onFailure(Call<DvrListResponse> call, Throwable t) {
                if(callback != null) callback.execute(false, null, t.getMessage());
            }
        });
    }

    /**
     * Only HTTP 200 with a body counts as a reply; success additionally needs the result field to
     * equal "succeeded", ignoring case.
     */
    public static void checkDvrStatus(String clientName, final TaskRunner.ResultCallback<DvrStatusResponse> callback){
        DvrResourceClient client = new DvrResourceClient(clientName, ApiEnvironment.getCurrent(), ConfigStore.getValue(AppKeys.CLIENT_CONFIG).get());

        client.checkDvrStatus().enqueue(new Callback<DvrStatusResponse>(){
            @Override
            public void onResponse(Call<DvrStatusResponse> call, Response<DvrStatusResponse> response) {
                if(response.code() == 200 &&  response.body() != null){
                    DvrStatusResponse dvrStatusResponse = response.body();
                    if(callback != null){
                        // Any other result value is still passed to the callback, with a false
                        // flag, so the caller can inspect it.
                        if(dvrStatusResponse.getResult().equalsIgnoreCase("succeeded"))
                            callback.execute(true, dvrStatusResponse, null);
                        else
                            callback.execute(false, dvrStatusResponse, null);
                    }
                } else{
                    callback.execute(false, null, null);
                }
            }

            @Override
            public void onFailure(Call<DvrStatusResponse> call, Throwable t) {
                if(callback != null) callback.execute(false, null, t.getMessage());
            }
        });
    }

    /**
     * HTTP 200 or 204 counts as deleted; every other status reports false with the message "Try
     * again".
     */
    public static void deleteDvrUser(String clientName, final TaskRunner.ResultCallback<Boolean> callback){
        DvrResourceClient client = new DvrResourceClient(clientName, ApiEnvironment.getCurrent(), ConfigStore.getValue(AppKeys.CLIENT_CONFIG).get());

        client.deleteDvrUser().enqueue(new Callback<DvrCallResponse>(){
            @Override
            public void onResponse(Call<DvrCallResponse> call, Response<DvrCallResponse> response) {
                if(response.code() == 200 || response.code() == 204){
                    if(callback != null) callback.execute(true, true, "User deleted");
                } else{
                    if(callback != null) callback.execute(false, false, "Try again");
                }
            }

            @Override
            public void onFailure(Call<DvrCallResponse> call, Throwable t) {
                if(callback != null) callback.execute(false, false, t.getMessage());
            }
        });
    }

    /**
     * The token is passed in the constructor position where the other methods pass a client name,
     * and the login data is read from the error body rather than the body.
     */
    public static void authenticateDvr(
            final Context context,
            final String userKey,
            final String token,
            final String email,
            final String username,
            final TaskRunner.ResultCallback<LoginResponse> callback
    ){
        final SharedPreferences preferences = context.getSharedPreferences("private_prefs", Context.MODE_PRIVATE);

        DvrResourceClient client = new DvrResourceClient(token, ApiEnvironment.getCurrent(), ConfigStore.getValue(AppKeys.CLIENT_CONFIG).get());

        client.getAuth(email, username).enqueue(new Callback<ResponseBody>() {

            // Starts null for each request and is set only when the error body parses as a
            // LoginResponse.
            public LoginResponse loginResponse;

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.errorBody() != null){
                    ResponseBody responseBody  = response.errorBody();
                    try {
                        // A parse or read failure is swallowed, leaving loginResponse null. The
                        // branch below then clears the stored credentials.
                        loginResponse = GsonProvider.getGson().fromJson(responseBody.string(), LoginResponse.class);
                    } catch (Exception e){

                    }

                    if(loginResponse != null){
                        preferences.edit()
                                .putString(userKey + "_username", loginResponse.getEmail())
                                .putString(userKey + "_token", loginResponse.getToken())
                                .apply();
                    } else{
                        preferences.edit()
                                .remove(userKey + "_username")
                                .remove(userKey + "_token")
                                .apply();
                    }

                    // Success is reported whenever an error body was present, even when parsing
                    // failed and the value is null.
                    if (callback != null) callback.execute(true, loginResponse, "User Created Successfully");
                } else {
                    // A response without an error body reports failure.
                    callback.execute(false, null, "Please try again");
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callback != null) callback.execute(false, null, t.getMessage());
            }
        });
    }

    /**
     * The capabilities cache is left untouched, so capability lookups keep answering from earlier
     * fetches.
     */
    public static void clearCache(){
        cachedDvrList.clear();
        clientName = "Acme";
    }

    /**
     * For each room of the current user that has both stored keys, asks the service to delete the
     * user and removes the keys only after a successful reply. Rooms whose deletion fails keep
     * their credentials.
     */
    public static void deleteStoredUsers(Context context){

        final SharedPreferences preferences = context.getSharedPreferences("private_prefs", Context.MODE_PRIVATE);

        if(RoomManager.getUser() != null && RoomManager.getUser().hasRooms()) {
            for (final ContentRoom room : RoomManager.getUser().getRooms()) {
                if (preferences.contains(room.getId() + "_username") && preferences.contains(room.getId() + "_token")) {
                    // The stored token is passed as deleteDvrUser's clientName argument. Tokens
                    // equal to the getString fallback value, ignoring case, are skipped.
                    String token = preferences.getString(room.getId() + "_token", "ACME");
                    if (token != null && !token.equalsIgnoreCase("ACME")) {
                        deleteDvrUser(token, new TaskRunner.ResultCallback<Boolean>() {
                            @Override
                            public void run() {
                                // Reads the success flag that the ResultCallback holds when run is
                                // invoked.
                                if (success) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.remove(room.getId() + "_username");
                                    editor.remove(room.getId() + "_token");
                                    editor.apply();
                                }
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * Example: "America/Phoenix" returns true, while "UTC" returns false because it is not a key
     * in the table.
     */
    public static boolean isSupportedTimezone(String ID){
        return timezoneNames != null && timezoneNames.get(ID) != null;
    }
}
