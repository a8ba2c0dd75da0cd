/*
 * Static factory for service clients. Each getter reads the current ClientConfig from ConfigStore
 * and builds a fresh client: either a Retrofit adapter against one base URL, or a client class
 * that takes the config. Nothing is cached, so a newly bound config reaches the next call. The
 * class also answers network-type questions from ConnectivityManager and builds UPnP
 * RenderingControl SOAP calls to devices on the LAN.
 */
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
import com.allefen.epg.client.EpgProviderDetectionClient;
import com.allefen.epg.client.LineupResourceClient;
import com.allefen.epg.client.ProgramInfoResourceClient;
import com.allefen.epg.client.RibbonResourceClient;
import com.allefen.epg.client.ScheduleClient;
import com.allefen.epg.client.VodClient;
import com.allefen.epg.client.VodSeasonsResourceClient;
import com.allefen.util.support.SupportClient;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/** Hands out the cloud service clients, built from the ClientConfig that the app bound at start, and the app's LAN clients. */
public final class PeelCloud
{
    /**
     * The service type goes both into the envelope's namespace and into the SOAPACTION header.
     */
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    private PeelCloud()
    {
    }

    public static AdResourceClient getAdResourceClient()
    {
        ClientConfig config = getClientConfig();
        // Built on every call with the config's OkHttpClient and Gson, against the ADS base URL.
        return ApiResources.buildAdapter( config.getOkHttpClient(), config.getGson(), AdResourceClient.class, config.getUrl( PeelUrls.ADS ) );
    }

    public static EpgProviderDetectionClient getEpgProviderDetectionClient()
    {
        return new EpgProviderDetectionClient( getClientConfig() );
    }

    public static LineupResourceClient getLineupResourceClient()
    {
        ClientConfig config = getClientConfig();
        return ApiResources.buildAdapter( config.getOkHttpClient(), config.getGson(), LineupResourceClient.class, config.getUrl( PeelUrls.EPGSVC ) );
    }

    public static ProgramInfoResourceClient getProgramInfoResourceClient()
    {
        return new ProgramInfoResourceClient( getClientConfig() );
    }

    public static RibbonResourceClient getRibbonResourceClient()
    {
        return new RibbonResourceClient( getClientConfig() );
    }

    public static ScheduleClient getScheduleClient()
    {
        return new ScheduleClient( getClientConfig() );
    }

    /** The support service that takes feedback tickets. */
    public static SupportClient getSupportClient()
    {
        ClientConfig config = getClientConfig();
        // Support requests go to the USER base URL.
        return ApiResources.buildAdapter( config.getOkHttpClient(), config.getGson(), SupportClient.class, config.getUrl( PeelUrls.USER ) );
    }

    public static VodClient getVodClient()
    {
        return new VodClient( getClientConfig() );
    }

    public static VodSeasonsResourceClient getVodSeasonsResourceClient()
    {
        return new VodSeasonsResourceClient( getClientConfig() );
    }

    /** Whether the network type is one of the mobile (cellular) ones. */
    public static boolean isNetworkTypeMobile( int type )
    {
        // TYPE_WIFI is not among these, so it gives false.
        return type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN || type == ConnectivityManager.TYPE_MOBILE_HIPRI
                || type == ConnectivityManager.TYPE_MOBILE_MMS || type == ConnectivityManager.TYPE_MOBILE_SUPL;
    }

    /** True while the active network is Wi-Fi. */
    public static boolean isWifiConnected()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        // With no active network this is null, which the next line turns into false.
        NetworkInfo info = ( ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();
        // A connected network of any other type, such as mobile, also gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static ClientConfig getClientConfig()
    {
        // Reads the config bound under CLIENT_CONFIG on each call, so every client reflects the
        // current binding.
        return ConfigStore.get( AppKeys.CLIENT_CONFIG ).get();
    }

    /** A UPnP GetVolume (RenderingControl, master channel) to the device at baseUrl. */
    public static Call<String> authenticateGetAction( String baseUrl, String serviceId )
    {
        // InstanceID 0 and the Master channel address the device's main output.
        return soap( baseUrl, "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>" );
    }

    /** A UPnP SetVolume (RenderingControl, master channel) to the device at baseUrl. */
    public static Call<String> authenticateSetAction( String baseUrl, int volume, String serviceId )
    {
        // A volume of 30 adds <DesiredVolume>30</DesiredVolume> after the channel.
        return soap( baseUrl, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>" );
    }

    private static Call<String> soap( String baseUrl, String action, String arguments )
    {
        // The action name is used both as the element and as its closing tag, in the
        // RenderingControl namespace, for example u:GetVolume.
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + RENDERING_CONTROL + "\">"
                + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        // Uses a new plain OkHttpClient for each call rather than the config's, and returns the
        // reply body as text; the header value is the quoted service type, a hash and the action,
        // such as RenderingControl:1#SetVolume.
        return ApiResources.buildPlainTextAdapter( new OkHttpClient(), UpnpControl.class, baseUrl )
                .action( "\"" + RENDERING_CONTROL + "#" + action + "\"", body );
    }

    /** A SOAP action posted to a UPnP device. */
    interface UpnpControl
    {
        /**
         * Posts to ".", which resolves against the base URL given to the adapter.
         */
        @POST( "." )
        @Headers( "Content-Type: text/xml; charset=\"utf-8\"" )
        Call<String> action( @Header( "SOAPACTION" ) String soapAction, @Body String body );
    }
}
