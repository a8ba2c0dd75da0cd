/*
 * Declares the ad server's three GET calls as a Retrofit interface, which
 * PeelCloud.getAdResourceClient binds to the ADS base URL. Each method returns a Call that sends
 * nothing until it is executed or enqueued, and the reply body is parsed into AdWaterfall,
 * AutoTuneIn or PremiumTile.
 */
package com.allefen.ad.client;

import com.allefen.ad.AdDisplayType;
import com.allefen.ad.AdProviderType;
import com.allefen.ad.AdUnitType;
import com.allefen.ad.AdWaterfall;
import com.allefen.ad.AutoTuneIn;
import com.allefen.ad.PremiumTile;
import com.allefen.common.CountryRegion;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoints of the ad server: the waterfall of a slot, the premium tile of a display and
 * provider type, and the auto tune-in campaign. Null query values are left out.
 */
public interface AdResourceClient {

    /**
     * The unit type fills the path by its enum name, so BANNER gives /ads/waterfall/BANNER, and
     * irSupport takes the true or false text from AdHelper.getWaterfallParam.
     */
    @GET("/ads/waterfall/{adUnitType}")
    Call<AdWaterfall> getAdWaterfall(@Path("adUnitType") AdUnitType adUnitType,
                                     @Query("country") CountryRegion country,
                                     @Query("tabId") String tabId,
                                     @Query("irSupport") String irSupport,
                                     @Query("guid") String guid,
                                     @Query("locale") String locale,
                                     @Query("screen") String screen);

    @GET("/ads/autotunein")
    Call<AutoTuneIn> getAutoTuneIn(@Query("roomId") String roomId, @Query("country") CountryRegion country);

    @GET("/ads/premiumtile")
    Call<PremiumTile> getPremiumTile(@Query("roomId") String roomId,
                                     @Query("displayType") AdDisplayType displayType,
                                     @Query("providerType") AdProviderType providerType,
                                     @Query("country") CountryRegion country);
}
