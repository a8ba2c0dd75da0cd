/*
 * Plain holder of one device's MAC, IP address, friendly name and manufacturer, with no checks on
 * any field. UpnpDiscoverer fills it from a description document and passes it to
 * DeviceInfoStore.updateDevice. A stored instance's MAC also serves as the fallback when the ARP
 * table has no entry for an address.
 */
package com.allefen.tap.taplib.upnp;

/** What is known of one device beyond the router's list: its UPnP name and its maker. */
public class DeviceDescription {

    private String macAddress;
    private String ipAddress;
    private String friendlyName;
    private String manufacturer;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }
}
