/*
 * Holds what every service adapter is built from: one OkHttp client, the app's Gson, and the
 * environment that turns a PeelUrls service into its base URL.
 */
package com.allefen.common.client;

import com.allefen.util.ApiEnvironment;
import com.allefen.util.json.GsonProvider;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;

/**
 * What the service clients are built from: one HTTP client, the app's Gson, and the base URL of
 * each service in the given environment.
 */
public class ClientConfig {

    /**
     * Created once per ClientConfig, so adapters built from the same config share its connection
     * pool.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final ApiEnvironment environment;

    public ClientConfig(ApiEnvironment environment) {
        this.environment = environment;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Gson getGson() {
        // Asks GsonProvider each time; nothing is cached here.
        return GsonProvider.getGson();
    }

    public String getUrl(PeelUrls service) {
        // Delegates to the environment given at construction; that environment must not be null.
        return environment.getUrl(service);
    }
}
