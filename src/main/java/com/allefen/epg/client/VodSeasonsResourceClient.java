/*
 * Fetches streaming season and episode data for a show from the EPG service through a Retrofit
 * interface, and every request is tagged with the Android platform. Both constructors end in the
 * second one, which builds the private VodSeasonsResource adapter from an HTTP client, Gson and a
 * base URL. The config constructor takes these from ClientConfig, using the EPGSVC URL. Calls are
 * returned unexecuted, so the caller decides when and how to run them. A seasons response can then
 * be reduced with convertToStreamingSeasons.
 */
package com.allefen.epg.client;

import com.google.gson.Gson;
import com.allefen.common.client.ApiResources;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.epg.model.StreamingEpisode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class VodSeasonsResourceClient {

  /**
   * Sent as the platform query parameter on both endpoints; callers cannot pick another platform.
   */
  static final String PLATFORM_ANDROID = "Android";

  private final VodSeasonsResource client;

  public VodSeasonsResourceClient(ClientConfig config) {
    this(config.getOkHttpClient(), config.getGson(), config.getUrl(PeelUrls.EPGSVC));
  }

  public VodSeasonsResourceClient(OkHttpClient httpClient, Gson gson, String baseUrl) {
    this.client = ApiResources.buildAdapter(httpClient, gson, VodSeasonsResource.class, baseUrl);
  }

  public Call<Map<String, WrapperAppPackages>> getStreamingSeasons(String showId, String countryCodeNumeric) {
    return client.getStreamingSeasons(showId, countryCodeNumeric, PLATFORM_ANDROID);
  }

  /**
   * Builds a new map from season key to package list, dropping the "0" key and any season whose
   * list is null or empty; e.g. {"0":[a], "1":[b,c], "2":[]} yields {"1":[b,c]}. The lists are put
   * in as they are, not copied.
   */
  public static Map<String, List<String>> convertToStreamingSeasons(Map<String, WrapperAppPackages> response) {
    Map<String, List<String>> seasons = new HashMap<>();
    for (String season : response.keySet()) {
      if (!"0".equals(season)) {
        List<String> packages = response.get(season).packages;
        if (packages != null && !packages.isEmpty()) {
          seasons.put(season, packages);
        }
      }
    }
    return seasons;
  }

  public Call<List<StreamingEpisode>> getEpisodes(String showId, String season, String countryCodeNumeric) {
    return client.getEpisodes(showId, season, countryCodeNumeric, PLATFORM_ANDROID);
  }

  /**
   * Paths start with a slash, so Retrofit resolves them from the host root of the base URL rather
   * than appending them to its path.
   */
  private interface VodSeasonsResource {

    @GET("/streaming/{showId}/seasons")
    Call<Map<String, WrapperAppPackages>> getStreamingSeasons(@Path("showId") String showId,
                                                              @Query("countryCode") String countryCodeNumeric,
                                                              @Query("platform") String platform);

    @GET("/streaming/{showId}/seasons/{season}")
    Call<List<StreamingEpisode>> getEpisodes(@Path("showId") String showId,
                                             @Path("season") String season,
                                             @Query("countryCode") String countryCodeNumeric,
                                             @Query("platform") String platform);
  }

  public static final class WrapperAppPackages {
    public final List<String> packages;

    public WrapperAppPackages(List<String> packages) {
      this.packages = packages;
    }

    public List<String> getPackages() {
      return packages;
    }
  }
}
