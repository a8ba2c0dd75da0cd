/*
 * Retrofit service interface for channel lineups, lineup filters, EPG providers, regions and
 * premium networks. Each method returns an unexecuted Call, so callers choose whether to run it
 * synchronously or enqueue it. Provider lookups narrow by path depth: country only, then country
 * and region, then country, region and subregion. Region codes returned by getRegions are the
 * regionCode values that getSubregions and the deeper getEpgProviders paths expect.
 */
package com.allefen.epg.client;

import com.allefen.common.CountryRegion;
import com.allefen.epg.model.EpgProvider;
import com.allefen.epg.model.EpgProviderRegion;
import com.allefen.epg.model.EpgProviderSubregion;
import com.allefen.epg.model.LineupFilter;
import com.allefen.epg.model.PremiumNetworks;
import com.allefen.epg.model.StationChannel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LineupResourceClient {
    /**
     * The filterId query selects a filter, such as one created through createLineupFilter.
     * CountryRegion values are turned into text by Retrofit's string conversion.
     */
    @GET("/lineups/{lineupId}")
    Call<List<StationChannel>> getLineup(@Path("lineupId") String lineupId,
                                         @Query("countryCode") CountryRegion countryCode,
                                         @Query("filterId") String filterId);

    /**
     * Sends the filter as a JSON body and returns the LineupFilter that the server sends back.
     */
    @POST("/lineups/filters")
    Call<LineupFilter> createLineupFilter(@Body LineupFilter filter);

    @GET("/providers/popular")
    Call<List<EpgProvider>> getPopularEpgProviders(@Query("countryCode") CountryRegion countryCode);

    @GET("/providers/{countryCode}")
    Call<List<EpgProvider>> getNationalEpgProviders(@Path("countryCode") CountryRegion countryCode);

    @GET("/providers/{countryCode}/{regionCode}")
    Call<List<EpgProvider>> getEpgProviders(@Path("countryCode") CountryRegion countryCode,
                                            @Path("regionCode") String regionCode);

    /**
     * Overloads the region lookup by adding a third path segment. Retrofit picks the URL from the
     * annotation of the overload that is called.
     */
    @GET("/providers/{countryCode}/{regionCode}/{subregionCode}")
    Call<List<EpgProvider>> getEpgProviders(@Path("countryCode") CountryRegion countryCode,
                                            @Path("regionCode") String regionCode,
                                            @Path("subregionCode") String subRegionCode);

    @GET("/regions/{countryCode}")
    Call<List<EpgProviderRegion>> getRegions(@Path("countryCode") CountryRegion countryCode);

    @GET("/regions/{countryCode}/{regionCode}")
    Call<List<EpgProviderSubregion>> getSubregions(@Path("countryCode") CountryRegion countryCode,
                                                   @Path("regionCode") String regionCode);

    /**
     * Looks up premium networks for one provider, with the provider id and country both sent as
     * query parameters.
     */
    @GET("/lineups/premiumNetworks")
    Call<PremiumNetworks> getPremiumChannels(@Query("providerId") String providerId, @Query("countryCode") CountryRegion countryCode);


}
