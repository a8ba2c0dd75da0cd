/*
 * Two constants with a lookup by name that ignores case.
 */
package com.allefen.epg.model;

/**
 * Where a video can be played: in an Android app or on the web.
 */
public enum Platform {
    ANDROID, WEB;

    /**
     * Matches the name ignoring case; null or an unknown name gives null.
     */
    public static Platform from(String name) {
        for (Platform platform : values()) {
            // equalsIgnoreCase is false for null, so a null name ends at the final null; "web" or
            // "Web" gives WEB.
            if (platform.name().equalsIgnoreCase(name)) {
                return platform;
            }
        }
        return null;
    }
}
