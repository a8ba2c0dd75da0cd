package com.allefen.epg.model;

/**
 * Where to tune in to a show: the show and the channel it airs on with the user's provider.
 */
public class PeelInDetails {

    private String id;
    private String showId;
    private String title;
    private String callSign;
    private String channelNumber;

    public String getId() {
        return id;
    }

    public String getShowId() {
        return showId;
    }

    public String getTitle() {
        return title;
    }

    public String getCallSign() {
        return callSign;
    }

    public String getChannelNumber() {
        return channelNumber;
    }
}
