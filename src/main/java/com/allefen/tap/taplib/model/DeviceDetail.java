/*
 * Parcelable base of the device record that holds the fields every router's device shares.
 * writeToParcel writes them in a fixed order, and the Parcel constructor reads them back in that
 * same order. A subclass calls super first in both directions, then appends its own fields and
 * supplies the CREATOR. getDeviceDisplayName() chooses which name to show.
 */
package com.allefen.tap.taplib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** A device on the home network: MAC id, name, IP and its Allow/Block status. */
public abstract class DeviceDetail implements Parcelable {

    private String deviceId;
    private String name;
    private String networkId;
    private String status;
    private String localName;
    private long lastControlled;
    private long deviceLastUpdated;
    private long lastDeviceListFetchCount;

    protected DeviceDetail(String networkId, String name, String deviceId, String status, long deviceLastUpdated,
                           long lastControlled, long lastDeviceListFetchCount) {
        this.networkId = networkId;
        this.name = name;
        this.deviceId = deviceId;
        this.status = status;
        this.deviceLastUpdated = deviceLastUpdated;
        this.lastControlled = lastControlled;
        this.lastDeviceListFetchCount = lastDeviceListFetchCount;
    }

    /**
     * Reads in exactly the order that writeToParcel writes; changing one without the other shifts
     * every later field.
     */
    protected DeviceDetail(Parcel in) {
        deviceId = in.readString();
        name = in.readString();
        networkId = in.readString();
        status = in.readString();
        // localName is set only here, from a parcel; the other constructor leaves it null.
        localName = in.readString();
        lastControlled = in.readLong();
        deviceLastUpdated = in.readLong();
        lastDeviceListFetchCount = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(deviceId);
        out.writeString(name);
        out.writeString(networkId);
        out.writeString(status);
        out.writeString(localName);
        out.writeLong(lastControlled);
        out.writeLong(deviceLastUpdated);
        out.writeLong(lastDeviceListFetchCount);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The device's IP address. */
    public String getNetworkId() {
        return networkId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLocalName() {
        return localName;
    }

    public long getLastControlled() {
        return lastControlled;
    }

    public void setLastControlled(long lastControlled) {
        this.lastControlled = lastControlled;
    }

    public long getDeviceLastUpdated() {
        return deviceLastUpdated;
    }

    public void setDeviceLastUpdated(long deviceLastUpdated) {
        this.deviceLastUpdated = deviceLastUpdated;
    }

    public void setLastDeviceListFetchCount(long lastDeviceListFetchCount) {
        this.lastDeviceListFetchCount = lastDeviceListFetchCount;
    }

    /** The name the user gave the device, else the router's name for it. */
    public String getDeviceDisplayName() {
        // TextUtils.isEmpty treats null and "" alike, so both fall back to name.
        return TextUtils.isEmpty(localName) ? name : localName;
    }
}
