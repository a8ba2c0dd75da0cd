/*
 * Exposes an episode label and a title, both strings, through getters; nothing in the class sets
 * them.
 */
package com.allefen.epg.model;

/**
 * An episode of a show on a streaming service.
 */
public class StreamingEpisode {

    private String episode;
    private String title;

    public String getEpisode() {
        return episode;
    }

    public String getTitle() {
        return title;
    }
}
