package com.allefen.apiv2.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allefen.ad.client.AdResourceClient;
import com.allefen.common.client.ApiResources;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.epg.client.LineupResourceClient;
import com.allefen.epg.client.RibbonResourceClient;
import com.allefen.epg.client.VodSeasonsResourceClient;

/** Hands out the cloud service clients, built from the ClientConfig that the app bound at start. */
public final class PeelCloud
{
    private PeelCloud()
    {
    }

    public static AdResourceClient getAdResourceClient()
    {
        ClientConfig config = getClientConfig();
        return ApiResources.buildAdapter( config.getOkHttpClient(), config.getGson(), AdResourceClient.class, config.getUrl( PeelUrls.ADS ) );
    }

    public static LineupResourceClient getLineupResourceClient()
    {
        ClientConfig config = getClientConfig();
        return ApiResources.buildAdapter( config.getOkHttpClient(), config.getGson(), LineupResourceClient.class, config.getUrl( PeelUrls.EPGSVC ) );
    }

    public static RibbonResourceClient getRibbonResourceClient()
    {
        return new RibbonResourceClient( getClientConfig() );
    }

    public static VodSeasonsResourceClient getVodSeasonsResourceClient()
    {
        return new VodSeasonsResourceClient( getClientConfig() );
    }

    /** True while the active network is Wi-Fi. */
    public static boolean isWifiConnected()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        NetworkInfo info = ( ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static ClientConfig getClientConfig()
    {
        return ConfigStore.get( AppKeys.CLIENT_CONFIG ).get();
    }
}
