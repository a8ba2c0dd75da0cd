/*
 * Holds only the picture's aspect ratio, exposed through a single getter.
 */
package com.allefen.epg.model;

/**
 * A picture of a show in one aspect ratio.
 */
public class Image {

    private AspectRatio aspectRatio;

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }
}
