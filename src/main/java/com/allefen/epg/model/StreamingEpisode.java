package com.allefen.epg.model;

/**
 * An episode of a show on a streaming service.
 */
public class StreamingEpisode {

    private String id;
    private String season;
    private String episode;
    private String title;
    private String deepLink;

    public String getId() {
        return id;
    }

    public String getSeason() {
        return season;
    }

    public String getEpisode() {
        return episode;
    }

    public String getTitle() {
        return title;
    }

    public String getDeepLink() {
        return deepLink;
    }
}
