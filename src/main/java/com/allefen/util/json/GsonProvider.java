/*
 * Gson instances are thread-safe, so one shared instance serves every caller.
 */
package com.allefen.util.json;

import com.google.gson.Gson;

/** The app's shared Gson. */
public final class GsonProvider
{
    private static final Gson gson = new Gson();

    private GsonProvider()
    {
    }

    public static Gson getGson()
    {
        return gson;
    }
}
