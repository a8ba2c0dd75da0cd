/*
 * Client for the catalog service's ribbon endpoints: tab metadata, streaming ribbons, notification
 * and video ribbons, live-TV program groups and airings, and per-user preferences. Public methods
 * map their arguments onto the private Retrofit interface and return unexecuted Calls. Most
 * versioned requests add the shared version field. Methods that take a noCache flag use the
 * adapter cached at construction when the flag is false, or build a new adapter with the no-cache
 * interceptor when it is true. The small wrapper classes unwrap the JSON envelope that surrounds
 * each list.
 */
package com.allefen.epg.client;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.allefen.common.CountryRegion;
import com.allefen.common.client.ApiResources;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.epg.model.Ribbon;
import com.allefen.epg.model.RibbonTabMetadata;
import com.allefen.epg.model.client.Airing;
import com.allefen.epg.model.client.LiveTvProgramGroup;
import com.allefen.epg.model.client.NotificationRibbon;
import com.allefen.epg.model.client.UserPrefs;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class RibbonResourceClient {

    private final OkHttpClient okClient;

    /**
     * Adapter built once in the constructor and reused by every call that does not ask to bypass
     * the cache.
     */
    private final RibbonResource client;
    /**
     * The HTTP client, URL and Gson are kept so that getNoCacheClient can build extra adapters
     * with the same settings.
     */
    private final String url;
    private final Gson gson;
    /**
     * Sent as the "version" query by the tab, streaming, continue-watching, live group and airing
     * requests. The default is 5, and only setVersionForTest changes it. Later Calls carry the new
     * value, while Calls already built keep the version they were built with.
     */
    private int version = 5;

    public RibbonResourceClient(OkHttpClient client, Gson gson, String url) {
        this.okClient = client;
        this.gson = gson;
        this.url = url;

        // Builds the cached adapter once, because building an adapter on each request would repeat
        // setup work.
        this.client = ApiResources.buildAdapter(client, gson, RibbonResource.class, url);
    }

    public RibbonResourceClient(ClientConfig clientConfig) {
        // Resolves the base URL for the CATALOG entry.
        this(clientConfig.getOkHttpClient(), clientConfig.getGson(), clientConfig.getUrl(PeelUrls.CATALOG));
    }

    public void setVersionForTest(int version) {
        this.version = version;
    }

    /**
     * Several methods share a path and differ only in their query parameters. Retrofit leaves out
     * any query whose argument is null, and an int query is always sent.
     */
    private interface RibbonResource {
        @GET("/catalog")
        Call<WrapperRibbonTabMetadata> getRibbonTabsMetadata(@Query("country") CountryRegion countryCode, @Query("version") int version);

        @GET("/catalog/streaming")
        Call<WrapperRibbonsGroup> getStreamingRibbonsGroup(@Query("country") CountryRegion country, @Query("userId") String userId,
                @Query("version") int version);

        /**
         * Two overloads hit the same URL. The second adds a ribbonIds query to restrict the result
         * to the listed ribbons.
         */
        @GET("/catalog/programGroup/streaming")
        Call<WrapperStreamingRibbonGroup> getStreamingRibbonGroupsByIndex(@Query("userId") String userId, @Query("country") CountryRegion country,
                @Query("version") int version, @Query("ribbonIndex") int ribbonIndex);

        @GET("/catalog/programGroup/streaming")
        Call<WrapperStreamingRibbonGroup> getStreamingRibbonGroupsByIndex(@Query("userId") String userId, @Query("country") CountryRegion country,
                @Query("version") int version, @Query("ribbonIndex") int ribbonIndex, @Query("ribbonIds") String ribbonIds);

        @GET("/catalog/programGroup/streaming/{programGroupName}")
        Call<Ribbon> getStreamingRibbon(@Path("programGroupName") String programGroupName, @Query("userId") String userId,
                @Query("country") CountryRegion country, @Query("version") int version);

        /**
         * Same path as getStreamingRibbon, with an added tileIndex query for paging through tiles.
         */
        @GET("/catalog/programGroup/streaming/{programGroupName}")
        Call<Ribbon> getStreamingRibbonByIndex(@Path("programGroupName") String programGroupName, @Query("userId") String userId,
                @Query("country") CountryRegion country, @Query("version") int version, @Query("tileIndex") int tileIndex);

        /**
         * FormUrlEncoded means ribbonIds goes in the POST body as a form field, while the other
         * values stay in the query string.
         */
        @FormUrlEncoded
        @POST("/catalog/programGroup/ContinueWatching")
        Call<WrapperStreamingRibbonGroup> getStreamingProgramGroupsForContinueWatching(@Query("userId") String userId, @Query("country") CountryRegion country,
                @Query("version") int version, @Field("ribbonIds") String ribbonIds);

        // Notification ribbon
        @GET("/catalog/{ribbonId}")
        Call<NotificationRibbon> getNotificationRibbon(@Path("ribbonId") String ribbonId, @Query("userId") String userId,
                @Query("country") CountryRegion country);

        /**
         * Same path as the overload above, with a searchTerm query added.
         */
        @GET("/catalog/{ribbonId}")
        Call<NotificationRibbon> getNotificationRibbon(@Path("ribbonId") String ribbonId, @Query("userId") String userId,
                @Query("country") CountryRegion country, @Query("searchTerm") String searchTerm);

        /**
         * Also uses "/catalog/{ribbonId}", but sends a ribbonIds query instead of searchTerm.
         */
        @GET("/catalog/{ribbonId}")
        Call<NotificationRibbon> getLatestVideos(@Path("ribbonId") String ribbonId, @Query("userId") String userId,
                @Query("country") CountryRegion country, @Query("ribbonIds") String ribbonIds);

        // live tv
        @GET("/catalogGroup/{groupName}")
        Call<WrapperLiveTvCatalogGroup> getLiveProgramGroup(@Path("groupName") String groupName, @Query("userId") String userId,
                @Query("country") CountryRegion country, @Query("providerId") String providerId,
                @Query("filterId") String filterId, @Query("userCurrentTime") String userCurrentTime, @Query("version") int version);

        /**
         * Same path as getLiveProgramGroup, with a ribbonIndex query added for paging.
         */
        @GET("/catalogGroup/{groupName}")
        Call<WrapperLiveTvCatalogGroup> getLiveProgramGroupByIndex(@Path("groupName") String groupName, @Query("userId") String userId,
                @Query("country") CountryRegion country, @Query("providerId") String providerId,
                @Query("filterId") String filterId, @Query("userCurrentTime") String userCurrentTime, @Query("version") int version,
                @Query("ribbonIndex") int ribbonIndex);

        @GET("/catalog/programGroup/livetv/{programGroupName}")
        Call<WrapperProgramAiring> getLiveProgramAirings(@Path("programGroupName") String programGroupName, @Query("userId") String userId,
                @Query("country") CountryRegion country, @Query("providerId") String providerId,
                @Query("filterId") String filterId, @Query("currentDate") String currentDate, @Query("version") int version);

        /**
         * Same path as getLiveProgramAirings, with a tileIndex query added.
         */
        @GET("/catalog/programGroup/livetv/{programGroupName}")
        Call<WrapperProgramAiring> getLiveProgramAiringsByIndex(@Path("programGroupName") String programGroupName, @Query("userId") String userId,
                @Query("country") CountryRegion country, @Query("providerId") String providerId,
                @Query("filterId") String filterId, @Query("currentDate") String currentDate, @Query("version") int version,
                @Query("tileIndex") int tileIndex);

        //user preferences
        @GET("/catalog/user/{userId}/preferences")
        Call<UserPrefs> getPreferences(@Path("userId") String userId);

        /**
         * The body is a prebuilt RequestBody, so putPreferences must serialize the preferences
         * itself.
         */
        @PUT("/catalog/user/{userId}/preferences")
        Call<UserPrefs> putPreferences(@Path("userId") String userId, @Body RequestBody preferences);

        @DELETE("/catalog/user/{userId}/preferences")
        Call<UserPrefs> deletePreference(@Path("userId") String userId);

    }

    /**
     * Has no noCache option and always uses the cached adapter.
     */
    public Call<WrapperRibbonTabMetadata> getRibbonTabsMetadata(CountryRegion countryRegion) {
        return client.getRibbonTabsMetadata(countryRegion, version);
    }

    public Call<WrapperRibbonsGroup> getStreamingRibbons(CountryRegion countryRegion, String userId) {
        // Defaults noCache to false, which uses the cached adapter.
        return getStreamingRibbons(countryRegion, userId, false);
    }

    public Call<WrapperRibbonsGroup> getStreamingRibbons(CountryRegion countryRegion, String userId, boolean noCache) {
        // When noCache is true, a new adapter is built for this request only.
        RibbonResource ribbonResource = noCache ? getNoCacheClient() : client;
        return ribbonResource.getStreamingRibbonsGroup(countryRegion, userId, version);
    }

    public Call<WrapperStreamingRibbonGroup> getStreamingRibbonsByIndex(CountryRegion countryRegion, String userId, boolean noCache, int ribbonIndex) {
        RibbonResource ribbonResource = noCache ? getNoCacheClient() : client;
        // The interface takes userId before country, so the arguments are reordered here.
        return ribbonResource.getStreamingRibbonGroupsByIndex(userId, countryRegion, version, ribbonIndex);
    }

    public Call<WrapperStreamingRibbonGroup> getStreamingRibbonsByIndex(CountryRegion countryRegion, String userId, boolean noCache, int ribbonIndex, String ribbonIds) {
        RibbonResource ribbonResource = noCache ? getNoCacheClient() : client;
        return ribbonResource.getStreamingRibbonGroupsByIndex(userId, countryRegion, version, ribbonIndex, ribbonIds);
    }

    public Call<Ribbon> getStreamingRibbon(CountryRegion countryRegion, String programGroupName, String userId) {
        // Defaults noCache to false.
        return getStreamingRibbon(countryRegion, programGroupName, userId, false);
    }

    public Call<Ribbon> getStreamingRibbon(CountryRegion countryRegion, String programGroupName, String userId, boolean noCache) {
        RibbonResource ribbonResource = noCache ? getNoCacheClient() : client;
        return ribbonResource.getStreamingRibbon(programGroupName, userId, countryRegion, version);
    }

    public Call<Ribbon> getStreamingRibbonByIndex(CountryRegion countryRegion, String programGroupName, String userId, boolean noCache, int tileIndex) {
        RibbonResource ribbonResource = noCache ? getNoCacheClient() : client;
        return ribbonResource.getStreamingRibbonByIndex(programGroupName, userId, countryRegion, version, tileIndex);
    }

    public Call<WrapperStreamingRibbonGroup> getStreamingProgramGroupsForContinueWatching(CountryRegion countryRegion, String userId, String ribbonIds, boolean noCache) {
        RibbonResource ribbonResource = noCache ? getNoCacheClient() : client;
        // The ribbonIds string is sent as a form field, as declared on the interface method.
        return ribbonResource.getStreamingProgramGroupsForContinueWatching(userId, countryRegion, version, ribbonIds);
    }

    /**
     * The locale argument fills the userId query of the request. No version is sent.
     */
    public Call<NotificationRibbon> getNotificationRibbon(CountryRegion countryRegion, String locale, String ribbonId) {
        return client.getNotificationRibbon(ribbonId, locale, countryRegion);
    }

    public Call<NotificationRibbon> getShowCardVideosRibbon(String includeRibbonId, CountryRegion countryRegion,
                                                                     String locale, String searchTerm) {
        // The locale argument fills userId, and searchTerm is sent as its own query.
        return client.getNotificationRibbon(includeRibbonId, locale, countryRegion, searchTerm);
    }


    public Call<NotificationRibbon> getLatestVideosRibbon(String ribbonId, CountryRegion countryRegion, String locale, String searchTerm) {
        // The value given as searchTerm is sent as the "ribbonIds" query, and locale fills userId.
        return client.getLatestVideos(ribbonId, locale, countryRegion, searchTerm);
    }

    /**
     * Builds a new adapter on each call and never stores it. The no-cache interceptor is added to
     * the same client, Gson and URL.
     */
    private RibbonResource getNoCacheClient() {
        return ApiResources.buildAdapter(okClient, gson, RibbonResource.class, url, ApiResources.NO_CACHE_INTERCEPTOR);
    }

    /**
     * Unwraps the "groups" array of the tab metadata response. The getter returns null when the
     * field is absent from the JSON.
     */
    public static final class WrapperRibbonTabMetadata {
        @SerializedName("groups")
        private List<RibbonTabMetadata> groups;

        public List<RibbonTabMetadata> getGroups() {
            return groups;
        }
    }

    /**
     * Reads the "programGroups" array, unlike WrapperStreamingRibbonGroup, which reads "groups"
     * for the same element type.
     */
    public static final class WrapperRibbonsGroup {
        @SerializedName("programGroups")
        private List<Ribbon> ribbons;

        public List<Ribbon> getRibbons() {
            return ribbons;
        }
    }

    public static final class WrapperStreamingRibbonGroup {
        @SerializedName("groups")
        private List<Ribbon> ribbons;

        public List<Ribbon> getGroups() {
            return ribbons;
        }
    }

    /**
     * Unwraps the "groups" array of a live-TV catalog group response.
     */
    public static final class WrapperLiveTvCatalogGroup {
        @SerializedName("groups")
        private List<LiveTvProgramGroup> groups;

        public List<LiveTvProgramGroup> getProgramGroups() {
            return groups;
        }
    }

    /**
     * Unwraps the "airings" array of a live-TV airings response.
     */
    public static final class WrapperProgramAiring {
        @SerializedName("airings")
        private List<Airing> airings;

        public List<Airing> getProgramAirings() {
            return airings;
        }

    }


    public Call<WrapperLiveTvCatalogGroup> getLiveProgramGroup(CountryRegion countryRegion, String groupName,
                                                                        String locale, String providerId, String filterId, String userCurrentTime) {
        // Defaults noCache to false.
        return getLiveProgramGroup(countryRegion, groupName, locale, providerId, filterId, userCurrentTime, false);
    }

    public Call<WrapperLiveTvCatalogGroup> getLiveProgramGroup(CountryRegion countryRegion, String groupName,
                                                                        String locale, String providerId, String filterId, String userCurrentTime, boolean noCache) {

        RibbonResource ribbonResource = noCache ? getNoCacheClient() : client;
        // The locale argument fills the userId query, and userCurrentTime is passed through as the
        // caller formatted it.
        return ribbonResource.getLiveProgramGroup(groupName, locale, countryRegion, providerId, filterId, userCurrentTime, version);
    }

    public Call<WrapperLiveTvCatalogGroup> getLiveProgramGroupByIndex(CountryRegion countryRegion, String groupName,
                                                                              String locale, String providerId, String filterId, String userCurrentTime, boolean noCache,
                                                                              int ribbonIndex) {

        RibbonResource ribbonResource = noCache ? getNoCacheClient() : client;
        // Like getLiveProgramGroup, but also sends ribbonIndex for paging.
        return ribbonResource.getLiveProgramGroupByIndex(groupName, locale, countryRegion, providerId, filterId, userCurrentTime, version, ribbonIndex);
    }

    public Call<WrapperProgramAiring> getLiveProgramAiring(CountryRegion countryRegion, String programGroupName, String locale, String providerId, String filterId, String currentDate, boolean noCache) {
        RibbonResource ribbonResource = noCache ? getNoCacheClient() : client;
        // The locale argument fills userId, and currentDate is sent as the caller formatted it.
        return ribbonResource.getLiveProgramAirings(programGroupName, locale, countryRegion, providerId, filterId, currentDate, version);
    }

    public Call<WrapperProgramAiring> getLiveProgramAiringByIndex(CountryRegion countryRegion, String programGroupName, String locale, String providerId,
                                                                          String filterId, String currentDate, boolean noCache, int tileIndex) {
        RibbonResource ribbonResource = noCache ? getNoCacheClient() : client;
        return ribbonResource.getLiveProgramAiringsByIndex(programGroupName, locale, countryRegion, providerId, filterId, currentDate, version, tileIndex);
    }

    /**
     * The locale argument becomes the userId path segment.
     */
    public Call<UserPrefs> getPreferences(String locale) {
        return client.getPreferences(locale);
    }

    public Call<UserPrefs> putPreferences(String userId, UserPrefs preferences) {
        // Serializes with the same Gson instance that the adapter uses, so the request body and
        // the parsed response share field naming.
        String json = gson.toJson(preferences);
        // Wraps the JSON string as an application/json body, which the @Body RequestBody parameter
        // sends unchanged.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        return client.putPreferences(userId, requestBody);
    }

    public Call<UserPrefs> deletePreferences(String userId) {

        // Always uses the cached adapter. The Call still has to be executed for anything to be
        // deleted.
        return client.deletePreference(userId);
    }

}
