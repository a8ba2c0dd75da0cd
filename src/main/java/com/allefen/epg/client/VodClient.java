/*
 * Builds one Retrofit interface at construction and returns a new Call, not yet run, for each show
 * id. The config constructor reads the client, Gson and EPGSVC URL from the shared config.
 */
package com.allefen.epg.client;

import com.google.gson.Gson;
import com.allefen.common.client.ApiResources;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.epg.model.VodOptions;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** Client of the EPGSVC video-on-demand endpoint: where a show can be streamed. */
public class VodClient {

    private final VodResource client;

    public VodClient(ClientConfig config) {
        this(config.getOkHttpClient(), config.getGson(), config.getUrl(PeelUrls.EPGSVC));
    }

    public VodClient(OkHttpClient httpClient, Gson gson, String baseUrl) {
        this.client = ApiResources.buildAdapter(httpClient, gson, VodResource.class, baseUrl);
    }

    /**
     * The show id fills the {showId} path segment; the Call yields a list of VodOptions entries
     * for that show.
     */
    public Call<List<VodOptions>> getVodOptions(String showId) {
        return client.getVodOptions(showId);
    }

    private interface VodResource {
        @GET("/vod/{showId}")
        Call<List<VodOptions>> getVodOptions(@Path("showId") String showId);
    }
}
