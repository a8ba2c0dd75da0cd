/*
 * Carries only the tab's id, read through a single getter.
 */
package com.allefen.epg.model;

/**
 * A tab of the catalogue.
 */
public class RibbonTabMetadata {

    private String id;

    public String getId() {
        return id;
    }
}
