/*
 * Read-only lineup channel: call sign, number, mode, image, language, name, program-service id,
 * resolution and source id. Every field is a string except the resolution, and nothing in the
 * class assigns them.
 */
package com.allefen.epg.model;

/**
 * One channel of a provider's lineup.
 */
public class StationChannel {

    private String callSign;
    private String channelNumber;
    private String mode;
    private String stationImage;
    private String lang;
    private String name;
    private String prgsvcId;
    /**
     * Typed as the HD/SD enum rather than text, so it holds HD, SD or null.
     */
    private DisplayResolution resolution;
    private String sourceId;

    public String getCallSign() {
        return callSign;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public String getMode() {
        return mode;
    }

    public String getStationImage() {
        return stationImage;
    }

    public String getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }

    public String getPrgsvcId() {
        return prgsvcId;
    }

    public DisplayResolution getResolution() {
        return resolution;
    }

    public String getSourceId() {
        return sourceId;
    }
}
