package com.allefen.epg.model;

/**
 * A tab of the catalogue.
 */
public class RibbonTabMetadata {

    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
