/*
 * Read-only provider description: id, MSO, name, signal and service type, and image URLs for the
 * selected and unselected states. Nothing in the class sets the fields. findMatchingEpgProvider
 * reads the MSO first and uses the name only when the MSO is missing or empty.
 */
package com.allefen.epg.model;

/**
 * A TV provider (cable, satellite or antenna service) whose lineup the guide can show.
 */
public class EpgProvider {

    private String id;
    private String mso;
    private String name;
    private String signalType;
    private String serviceType;
    private String imageUrlSelected;
    private String imageUrlUnselected;

    public String getId() {
        return id;
    }

    public String getMso() {
        return mso;
    }

    public String getName() {
        return name;
    }

    public String getSignalType() {
        return signalType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getImageUrlSelected() {
        return imageUrlSelected;
    }

    public String getImageUrlUnselected() {
        return imageUrlUnselected;
    }
}
