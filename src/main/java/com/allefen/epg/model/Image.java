package com.allefen.epg.model;

/**
 * A picture of a show in one aspect ratio.
 */
public class Image {

    private AspectRatio aspectRatio;
    private String url;

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public String getUrl() {
        return url;
    }
}
