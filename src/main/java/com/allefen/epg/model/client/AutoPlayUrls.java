/*
 * Holds a medium-quality and a high-quality stream URL; either may be null, since nothing in the
 * class sets them.
 */
package com.allefen.epg.model.client;

/**
 * The video streams of a programme that play by themselves, by quality.
 */
public class AutoPlayUrls {

    private String medium;
    private String high;

    public String getMedium() {
        return medium;
    }

    public String getHigh() {
        return high;
    }
}
