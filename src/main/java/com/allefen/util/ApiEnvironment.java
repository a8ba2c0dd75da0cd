/*
 * Builds service URLs from the API_URL setting. getCurrent reads the setting each time it is
 * called, so a changed setting only affects environments created after the change. An instance
 * keeps the base it was given, and getUrl returns that same base for every PeelUrls value.
 */
package com.allefen.util;

import com.allefen.common.client.PeelUrls;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/**
 * The cloud services the app talks to. Every service answers from the root of the base URL that
 * the API_URL setting holds, so pointing that setting at a host points every service at it.
 */
public final class ApiEnvironment
{
    private final String baseUrl;

    public ApiEnvironment( String baseUrl )
    {
        this.baseUrl = baseUrl;
    }

    /** The environment that the setting names now. */
    public static ApiEnvironment getCurrent()
    {
        // A new instance is created on each call. If API_URL is unset, getUrl gives whatever
        // ConfigStore returned for it.
        return new ApiEnvironment( ConfigStore.get( AppKeys.API_URL ) );
    }

    public String getUrl( PeelUrls service )
    {
        // The result is the base exactly as stored, with no path for the service added.
        return baseUrl;
    }
}
