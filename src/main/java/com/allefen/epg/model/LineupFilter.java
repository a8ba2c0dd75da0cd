/*
 * The constructor sets only the channel list. The id stays null here and has no setter, and the
 * channel list has no getter.
 */
package com.allefen.epg.model;

import java.util.List;

/**
 * A stored choice of channels (by station id) that a lineup is cut down to; the service gives it its id.
 */
public class LineupFilter {

    private String id;
    private List<String> channels;

    public LineupFilter(List<String> channels) {
        this.channels = channels;
    }

    public String getId() {
        return id;
    }
}
