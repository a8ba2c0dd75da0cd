/*
 * Creates the Retrofit service interfaces from a shared OkHttp client and a base URL, either with
 * Gson conversion and extra interceptors or with plain-text conversion only. The class cannot be
 * instantiated.
 */
package com.allefen.common.client;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit adapters of the service clients: JSON through the given Gson, or plain text.
 */
public final class ApiResources {

    /**
     * Makes each request go to the network instead of an HTTP cache.
     */
    public static final Interceptor NO_CACHE_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Only the outgoing request gets the FORCE_NETWORK cache control; the response is
            // passed back unchanged.
            return chain.proceed(chain.request().newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build());
        }
    };

    private ApiResources() {
    }

    /**
     * The url is Retrofit's base URL, which must end in "/" or Retrofit.Builder.baseUrl throws
     * IllegalArgumentException.
     */
    public static <T> T buildAdapter(OkHttpClient client, Gson gson, Class<T> type, String url, Interceptor... interceptors) {
        // newBuilder derives a client that shares the given client's connection pool and
        // dispatcher, so adding interceptors here leaves the shared client unchanged.
        OkHttpClient.Builder builder = client.newBuilder();
        // Interceptors run in the order given, as application interceptors, before any the base
        // client already has.
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        return new Retrofit.Builder().baseUrl(url).client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(gson)).build().create(type);
    }

    /**
     * The plain-text converter claims every type, so it is the only converter of these adapters.
     */
    public static <T> T buildPlainTextAdapter(OkHttpClient client, Class<T> type, String url) {
        // Unlike buildAdapter, this uses the given client as is and takes no extra interceptors.
        return new Retrofit.Builder().baseUrl(url).client(client)
                .addConverterFactory(PlainTextRetrofit2ConverterFactory.INSTANCE).build().create(type);
    }
}
