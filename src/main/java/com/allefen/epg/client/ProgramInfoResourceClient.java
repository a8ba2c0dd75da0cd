/*
 * Builds its Retrofit interface once and hands out a fresh Call, not yet run, for each request;
 * the caller executes it. The config constructor reads the OkHttp client, Gson and EPGSVC URL from
 * the config and delegates to the explicit constructor.
 */
package com.allefen.epg.client;

import com.google.gson.Gson;
import com.allefen.common.client.ApiResources;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.epg.model.TeamDetails;
import com.allefen.epg.model.client.ProgramDetails;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/** Client of the EPGSVC program-info endpoints: a program's details and a sports team's. */
public class ProgramInfoResourceClient {

    private final ProgramInfoResource client;

    public ProgramInfoResourceClient(ClientConfig config) {
        this(config.getOkHttpClient(), config.getGson(), config.getUrl(PeelUrls.EPGSVC));
    }

    public ProgramInfoResourceClient(OkHttpClient httpClient, Gson gson, String baseUrl) {
        this.client = ApiResources.buildAdapter(httpClient, gson, ProgramInfoResource.class, baseUrl);
    }

    /**
     * The id fills the {programId} path segment, and Retrofit URL-encodes it there; Retrofit
     * rejects a null path value.
     */
    public Call<ProgramDetails> getProgramDetail(String programId) {
        return client.getProgramDetail(programId);
    }

    /**
     * The teamId fills {teamId} in the same way; the TeamDetails answer carries only a logo
     * string.
     */
    public Call<TeamDetails> getTeam(String teamId) {
        return client.getTeam(teamId);
    }

    private interface ProgramInfoResource {
        /**
         * The leading slash makes Retrofit resolve this path against the host root, ignoring any
         * path in the base URL.
         */
        @GET("/programs/{programId}")
        Call<ProgramDetails> getProgramDetail(@Path("programId") String programId);

        @GET("/teams/{teamId}")
        Call<TeamDetails> getTeam(@Path("teamId") String teamId);
    }
}
