/*
 * Mutable bean for one row of the wifi_info table: WifiInfoStore.read fills it column by column,
 * and save writes each getter back. connectedCount decides which network getCurrentWifi returns,
 * and lastUpdated breaks ties.
 */
package com.allefen.tap.taplib.model;

/** A Wi-Fi network seen at night, and on how many nights: the most seen one is home. */
public class WifiInfo {

    private String wifiBssid;
    private String wifiSsid;
    private int connectedCount;
    private long lastUpdated;

    public String getWifiBssid() {
        return wifiBssid;
    }

    public void setWifiBssid(String wifiBssid) {
        this.wifiBssid = wifiBssid;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public int getConnectedCount() {
        return connectedCount;
    }

    public void setConnectedCount(int connectedCount) {
        this.connectedCount = connectedCount;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
