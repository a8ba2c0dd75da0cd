/*
 * Works in two steps. getIspInfo returns a Call for the remote lookup, and once its IspInfo
 * arrives, findMatchingEpgProvider scans a provider list locally without any network use. The
 * explicit constructor takes the HTTP client, Gson and base URL directly; the config constructor
 * reads all three from the shared config.
 */
package com.allefen.epg.client;

import com.google.gson.Gson;
import com.allefen.common.client.ApiResources;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.epg.model.EpgProvider;
import com.allefen.epg.model.IspInfo;

import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Finds the user's TV provider from the network's internet provider: asks the EPGSVC ISP lookup
 * who serves this network, and matches that against a list of TV providers.
 */
public class EpgProviderDetectionClient {

    private final IspResource client;

    public EpgProviderDetectionClient(ClientConfig config) {
        this(config.getOkHttpClient(), config.getGson(), config.getUrl(PeelUrls.EPGSVC));
    }

    public EpgProviderDetectionClient(OkHttpClient httpClient, Gson gson, String baseUrl) {
        this.client = ApiResources.buildAdapter(httpClient, gson, IspResource.class, baseUrl);
    }

    /** The internet provider of the network the request comes from. */
    public Call<IspInfo> getIspInfo() {
        return client.getIspInfo();
    }

    /**
     * The first provider whose MSO (else name) appears in the ISP's name or organisation, ignoring
     * case; null when none does.
     */
    public EpgProvider findMatchingEpgProvider(List<EpgProvider> providers, IspInfo ispInfo) {
        // A null isp or org becomes the text "null" here, and matching still runs. Locale.US keeps
        // lower-casing independent of the device locale. Example: isp "Comcast Cable", org
        // "Comcast" gives "comcast cable comcast".
        String isp = (ispInfo.getIsp() + " " + ispInfo.getOrg()).toLowerCase(Locale.US);
        if (providers != null) {
            for (EpgProvider provider : providers) {
                // A null or empty MSO falls back to the provider's name. Example: MSO "" and name
                // "Spectrum" makes the test look for "spectrum".
                String mso = provider.getMso() != null && !provider.getMso().isEmpty() ? provider.getMso() : provider.getName();
                // A provider with neither MSO nor name is skipped, because an empty string would
                // be found in every ISP text.
                if (mso != null && !mso.isEmpty() && isp.contains(mso.toLowerCase(Locale.US))) {
                    // List order decides: the first provider that matches wins, even if a later
                    // one matches more of the text.
                    return provider;
                }
            }
        }
        return null;
    }

    private interface IspResource {
        @GET("/isp")
        Call<IspInfo> getIspInfo();
    }
}
