package com.allefen.epg.model.client;

import java.util.List;

/**
 * A row of live TV airings in the catalogue.
 */
public class LiveTvProgramGroup {

    private String id;
    private String title;
    private List<Airing> airings;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Airing> getAirings() {
        return airings;
    }
}
