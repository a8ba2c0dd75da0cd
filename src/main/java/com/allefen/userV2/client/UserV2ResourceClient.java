/*
 * Wraps a Retrofit interface for the user service's REST endpoints (users, auth tokens, mobile
 * devices, rooms, room devices, reminders, membership) and exposes methods that reshape their
 * arguments into those calls. Each public method returns an unexecuted Retrofit Call, so the
 * caller decides whether to execute or enqueue it. Two adapters are built from the same HTTP
 * client and base URL: one uses the supplied Gson, and the other uses a default Gson that only
 * getReminders uses. Most calls put the userId in the path and the authToken in the query string.
 */
package com.allefen.userV2.client;

import com.google.gson.Gson;
import com.allefen.common.client.ApiResources;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.userV2.model.AmplitudeMembership;
import com.allefen.userV2.model.MobileDeviceV2;
import com.allefen.userV2.model.ReminderV2;
import com.allefen.userV2.model.RoomDeviceV2;
import com.allefen.userV2.model.RoomV2;
import com.allefen.userV2.model.UserV2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class UserV2ResourceClient {

    /**
     * Adapter that uses the caller's Gson; every public method except getReminders goes through
     * it.
     */
    private final UserResource client;
    /**
     * Adapter with a plain new Gson(), so the reminders map is parsed without any type adapters or
     * naming policies registered on the configured Gson.
     */
    private final UserResource client2;

    /**
     * Takes the HTTP client, Gson and the base URL of the user service from the shared config and
     * delegates to the main constructor.
     */
    public UserV2ResourceClient(ClientConfig clientV2) {
        this(clientV2.getOkHttpClient(),
             clientV2.getGson(),
             clientV2.getUrl(PeelUrls.USER));
    }

    public UserV2ResourceClient(OkHttpClient httpClient, Gson gson, String url) {
        // Both adapters share the HTTP client, URL and interceptor and differ only in the Gson
        // used for conversion.
        client = ApiResources.buildAdapter(httpClient, gson, UserResource.class, url, ApiResources.NO_CACHE_INTERCEPTOR);
        client2 = ApiResources.buildAdapter(httpClient, new Gson(), UserResource.class, url, ApiResources.NO_CACHE_INTERCEPTOR);
    }

    /**
     * Create a new user
     */
    public Call<UserV2> createUser(MobileDeviceV2 mobileDeviceV2) {
        // The create request carries a wrapper whose mobileDevices field is a list, so the single
        // device is sent as a one-element list inside that wrapper.
        List<MobileDeviceV2> mobileDevices = new ArrayList<>();
        mobileDevices.add(mobileDeviceV2);

        UserWrapper user = new UserWrapper();
        user.mobileDevices = mobileDevices;

        return client.createUser(user);
    }

    /**
     * Create a new token for the user
     */
    public Call<UserV2> createToken(String userId, String authToken) {
        // Gson serializes a bare Object as an empty JSON object, so this POST sends {} as its
        // body; the token travels in the query string.
        return client.createToken(userId, authToken, new Object());
    }

    /**
     * Get the User Profile
     */
    public Call<UserV2> getUserProfile(String userId, String authToken) {
        return client.getUserProfile(userId, authToken);
    }

    /**
     * Update the User with the id and authToken provided in the Object
     */
    public Call<UserV2> updateUserProfile(UserV2 user) {
        // The token is read before it is cleared so that it still goes into the query string but
        // is left out of the serialized body. As a side effect, the caller's UserV2 loses its
        // token after this call, so callers that need it again must keep it elsewhere.
        String authToken = user.getAuthToken();
        user.setAuthToken(null);
        return client.updateUserProfile(user.getUserId(), authToken, user);
    }

    /**
     * Get the User Mobile Device List
     */
    public Call<List<MobileDeviceV2>> getMobileDevices(String userId, String authToken) {
        return client.getMobileDevices(userId, authToken);
    }

    /**
     * Update the User Mobile Device List
     */
    public Call<List<MobileDeviceV2>> updateMobileDeviceList(String userId, String authToken, List<MobileDeviceV2> mobileDeviceListV2) {
        return client.updateMobileDeviceList(userId, authToken, mobileDeviceListV2);
    }

    // Region User Room
    /**
     * Get the User's Room List
     */
    public Call<List<RoomV2>> getRooms(String userId, String authToken) {
        return client.getRooms(userId, authToken);
    }

    /**
     * Update one of the User's Rooms
     */
    public Call<RoomV2> updateRoom(String userId, String authToken, RoomV2 room) {
        // The room id for the path comes from the room object itself, so the room passed in must
        // already have its id set.
        return client.updateRoom(userId, room.getRoomId(), authToken, room);
    }

    /**
     * Get A Specific Room based on the Room Id
     */
    public Call<RoomV2> getRoom(String userId, String authToken, String roomId) {
        return client.getRoom(userId, roomId, authToken);
    }

    /**
     * Delete A Specific Room based on the Room Id
     */
    public Call<Void> deleteRoom(String userId, String authToken, String roomId) {
        return client.deleteRoom(userId, roomId, authToken);
    }

    /**
     * Get the Room Devices for a specific room based on room id
     */
    public Call<List<RoomDeviceV2>> getRoomDevices(String userId, String authToken, String roomId) {
        return client.getRoomDevices(userId, roomId, authToken);
    }

    /**
     * Update the Room Devices for a specific room based on room id
     */
    public Call<List<RoomDeviceV2>> updateRoomDeviceList(String userId, String roomId, String authToken, List<RoomDeviceV2> roomDeviceV2List) {
        // The parameter order here (roomId before authToken) differs from getRoomDevices, so a
        // swapped argument still compiles but sends the wrong values.
        return client.updateRoomDevice(userId, roomId, authToken, roomDeviceV2List);
    }
    // End Region User Room

    // Reminder resources
    /**
     * Add Reminder
     */
    public Call<ReminderV2> addReminder(String userId,  String authToken, ReminderV2 reminder, String reminderId) {
        List<ReminderV2> reminders = new ArrayList<>();
        reminders.add(reminder);
        // The reminderId goes into the path, and the single reminder is the request body.
        return client.addReminder(userId, reminderId, authToken, reminder);
    }

    /**
     * Delete Reminder
     */
    public Call<Void> deleteReminder(String userId, String authToken, String reminderId) {
        return client.deleteReminder(userId, reminderId, authToken);
    }

    /**
     * Get All Reminders
     */
    public Call<Map<String, List<ReminderV2>>> getReminders(String userId, String authToken, boolean legacyMigrate) {
        // The boolean is boxed to the Boolean legacyMigrate query parameter. The response is a map
        // from string keys to reminder lists, decoded with the default-Gson adapter.
        return client2.getReminders(userId, authToken, legacyMigrate);
    }

    /**
     * Delete Reminders
     */
    public Call<Void> deleteReminders(String userId, String authToken) {
        return client.deleteReminders(userId, authToken);
    }

    /**
     * Unlike the other calls, this one sends no user id or auth token: the device id fills the
     * path and the MAC address goes in the mac_address query parameter.
     */
    public Call<AmplitudeMembership> handleAmplitudeMembership(String deviceId, String macAddress, AmplitudeMembership membership){
        return client.handleAmplitudeMembership(deviceId, macAddress, membership);
    }

    // Begin User Retrofit Interface
    private interface UserResource {
        // Setup User
        @POST("/users")
        Call<UserV2> createUser(@Body UserWrapper userV2);

        /**
         * Like every path in this interface, this one starts with a slash, so Retrofit resolves it
         * against the host of the base URL and drops any path segment that the base URL carries.
         */
        @POST("/users/{userId}/authToken")
        Call<UserV2> createToken(@Path("userId") String userId, @Query("authToken") String authToken, @Body Object body);

        // User Profile
        @GET("/users/{userId}")
        Call<UserV2> getUserProfile(@Path("userId") String userId, @Query("authToken") String authToken);

        /**
         * PUT sends the whole UserV2 as the body; when it comes through updateUserProfile, its
         * authToken field has already been set to null.
         */
        @PUT("/users/{userId}")
        Call<UserV2> updateUserProfile(@Path("userId") String userId, @Query("authToken") String authToken, @Body UserV2 userV2);

        // User Mobile Device
        @GET("/users/{userId}/mobileDevices")
        Call<List<MobileDeviceV2>> getMobileDevices(@Path("userId") String userId, @Query("authToken") String authToken);

        /**
         * PUT with the full list as the body, so the list sent is the complete set of mobile
         * devices, not a delta.
         */
        @PUT("/users/{userId}/mobileDevices")
        Call<List<MobileDeviceV2>> updateMobileDeviceList(@Path("userId") String userId, @Query("authToken") String authToken, @Body List<MobileDeviceV2> mobileDeviceV2List);

        // Room
        @GET("/users/{userId}/rooms")
        Call<List<RoomV2>> getRooms(@Path("userId") String userId, @Query("authToken") String authToken);

        @PUT("/users/{userId}/rooms/{roomId}")
        Call<RoomV2> updateRoom(@Path("userId") String userId, @Path("roomId") String roomId, @Query("authToken") String authToken, @Body RoomV2 roomV2List);

        @GET("/users/{userId}/rooms/{roomId}")
        Call<RoomV2> getRoom(@Path("userId") String userId, @Path("roomId") String roomId, @Query("authToken") String authToken);

        @DELETE("/users/{userId}/rooms/{roomId}")
        Call<Void> deleteRoom(@Path("userId") String userId, @Path("roomId") String roomId, @Query("authToken") String authToken);

        // Room Device
        @GET("/users/{userId}/rooms/{roomId}/devices")
        Call<List<RoomDeviceV2>> getRoomDevices(@Path("userId") String userId, @Path("roomId") String roomId, @Query("authToken") String authToken);

        /**
         * Sends the room's full device list as one PUT body, the same pattern as the mobile device
         * list.
         */
        @PUT("/users/{userId}/rooms/{roomId}/devices")
        Call<List<RoomDeviceV2>> updateRoomDevice(@Path("userId") String userId, @Path("roomId") String roomId, @Query("authToken") String authToken, @Body List<RoomDeviceV2> roomDeviceV2List);

        // Reminders
        @POST("/users/{userId}/reminders/{reminderId}")
        Call<ReminderV2> addReminder(@Path("userId") String userId, @Path("reminderId") String reminderId, @Query("authToken") String authToken, @Body ReminderV2 reminder);

        @DELETE("/users/{userId}/reminders/{reminderId}")
        Call<Void> deleteReminder(@Path("userId") String userId, @Path("reminderId") String reminderId, @Query("authToken") String authToken);

        // Reminder GET
        @GET("/users/{userId}/reminders")
        Call<Map<String, List<ReminderV2>>> getReminders(@Path("userId") String userId, @Query("authToken") String authToken, @Query("legacyMigrate") Boolean legacyMigrate);
        /**
         * Removes every reminder of the user in one call, while deleteReminder targets a single
         * reminder id.
         */
        @DELETE("/users/{userId}/reminders")
        Call<Void> deleteReminders(@Path("userId") String userId, @Query("authToken") String authToken);

        /*
         *  Amplitude membership
         */
        @POST("/users/amplitude/membership/{deviceId}")
        Call<AmplitudeMembership> handleAmplitudeMembership(
                @Path("deviceId") String deviceId,
                @Query("mac_address") String macAddress,
                @Body AmplitudeMembership membership
        );
    }


    /**
     * Exists only to give the createUser request body its shape; the field is package-private and
     * set directly in createUser.
     */
    static final class UserWrapper {
        List<MobileDeviceV2> mobileDevices;
    }

}
