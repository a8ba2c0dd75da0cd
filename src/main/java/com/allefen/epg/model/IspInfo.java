/*
 * Two strings that findMatchingEpgProvider joins with a space and lower-cases before searching
 * them for a provider's MSO or name.
 */
package com.allefen.epg.model;

/**
 * The internet provider of the phone's network, as the ISP lookup service finds it from the
 * network's public address: the provider's name and its organisation.
 */
public class IspInfo {

    private String isp;
    private String org;

    public String getIsp() {
        return isp;
    }

    public String getOrg() {
        return org;
    }
}
