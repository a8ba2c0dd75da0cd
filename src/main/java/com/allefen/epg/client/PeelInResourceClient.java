/*
 * Client for the PEEL_IN service that fetches tune-in details as JSON and a show link as plain
 * text. The constructors only store the HTTP client, Gson instance and base URL. Each public
 * method builds a Retrofit adapter for the private interface at call time and returns the Call
 * without running it.
 */
package com.allefen.epg.client;

import com.google.gson.Gson;
import com.allefen.common.CountryRegion;
import com.allefen.common.client.ApiResources;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.epg.model.PeelInDetails;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class PeelInResourceClient {
    private final OkHttpClient okClient;
    private final Gson gson;
    private final String url;

    public PeelInResourceClient(ClientConfig clientConfig) {
        // Resolves the base URL for the PEEL_IN entry from the shared configuration.
        this(clientConfig.getOkHttpClient(), clientConfig.getGson(), clientConfig.getUrl(PeelUrls.PEEL_IN));
    }

    public PeelInResourceClient(OkHttpClient client, Gson gson, String url) {
        this.okClient = client;
        this.gson = gson;
        this.url = url;
    }

    /**
     * Shared by both public methods. Each method binds it with a different converter.
     */
    private interface PeelInResource {

        @GET("/info/{tuneInId}")
        Call<PeelInDetails> getPeelInDetails(@Path("tuneInId") String tuneInId, @Query("country") CountryRegion country, @Query("provider") String provider,
                                             @Query("userId") String userId, @Query("roomId") String roomId);

        @GET("/link/{showId}")
        Call<String> getPeelInLink(@Path("showId") String showId, @Query("country") CountryRegion country);
    }


    public Call<PeelInDetails> getPeelInDetails(String tuneInId, CountryRegion countryRegion, String epgProviderId, String userId, String roomId) {
        // Builds a fresh adapter on every call, using Gson to parse the JSON response into
        // PeelInDetails. The epgProviderId is sent as the "provider" query.
        final PeelInResource peelInResource = ApiResources.buildAdapter(okClient, gson, PeelInResource.class, url);
        return peelInResource.getPeelInDetails(tuneInId, countryRegion, epgProviderId, userId, roomId);
    }

    public Call<String> getPeelInLink(final String showId, CountryRegion region) {
        // Uses a plain-text adapter without Gson, so the response body comes back as a raw String
        // rather than being parsed as JSON.
        final PeelInResource peelInResource = ApiResources.buildPlainTextAdapter(okClient, PeelInResource.class, url);
        return peelInResource.getPeelInLink(showId, region);
    }

}
