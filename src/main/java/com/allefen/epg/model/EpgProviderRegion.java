/*
 * Exposes an id and a name through getters; EpgProviderSubregion inherits both unchanged.
 */
package com.allefen.epg.model;

/**
 * A region of a country that TV providers are looked up by.
 */
public class EpgProviderRegion {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
