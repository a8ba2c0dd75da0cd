package com.allefen.epg.model;

import java.util.List;

/**
 * The premium networks that a TV provider offers.
 */
public class PremiumNetworks {

    private String providerId;
    private List<String> networks;

    public String getProviderId() {
        return providerId;
    }

    public List<String> getNetworks() {
        return networks;
    }
}
