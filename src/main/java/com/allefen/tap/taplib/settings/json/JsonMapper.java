/*
 * One shared Gson turns the library's settings to and from JSON.
 */
package com.allefen.tap.taplib.settings.json;

import com.google.gson.Gson;

/** JSON for the tap library's persisted settings; null JSON reads as null. */
public final class JsonMapper {

    private static final JsonMapper instance = new JsonMapper();

    private final Gson gson = new Gson();

    public static JsonMapper getInstance() {
        return instance;
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    /**
     * A null string returns null without Gson being called.
     */
    public <T> T fromJson(String json, Class<T> type) {
        return json == null ? null : gson.fromJson(json, type);
    }
}
