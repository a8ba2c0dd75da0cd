/*
 * Read-only pair of a show title and a channel number, both strings exposed through getters only.
 */
package com.allefen.epg.model;

/**
 * Where to tune in to a show: the show and the channel it airs on with the user's provider.
 */
public class PeelInDetails {

    private String title;
    private String channelNumber;

    public String getTitle() {
        return title;
    }

    public String getChannelNumber() {
        return channelNumber;
    }
}
