/*
 * Holds one list of network names, which the getter returns as stored.
 */
package com.allefen.epg.model;

import java.util.List;

/**
 * The premium networks that a TV provider offers.
 */
public class PremiumNetworks {

    private List<String> networks;

    public List<String> getNetworks() {
        return networks;
    }
}
