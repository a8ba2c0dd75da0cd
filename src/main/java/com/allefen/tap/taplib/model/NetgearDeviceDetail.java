/*
 * Concrete, parcelable device record. It adds a serial number, connection type and status, two
 * number fields and a first-seen time to DeviceDetail. The long constructor takes every field, and
 * the short one fills the extra strings with "" and the times with 0. Parceling writes the base
 * fields first and these after them, and CREATOR rebuilds the object in that same order.
 */
package com.allefen.tap.taplib.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The stored form of a device, with the router's extra fields; every saved device is one. */
public class NetgearDeviceDetail extends DeviceDetail {

    private final String serialNumber;
    private final String connectionType;
    private final String number1;
    private final String number2;
    private final String connectionStatus;
    private final long firstSeen;

    public NetgearDeviceDetail(String serialNumber, String networkId, String name, String deviceId, String connectionType,
                               String number1, String number2, String status, long lastUpdated, long firstSeen,
                               long lastControlled, String connectionStatus, long syncPosition) {
        // lastUpdated becomes the base's deviceLastUpdated and syncPosition becomes its
        // lastDeviceListFetchCount; the base takes its arguments in a different order from this
        // constructor.
        super(networkId, name, deviceId, status, lastUpdated, lastControlled, syncPosition);
        this.serialNumber = serialNumber;
        this.connectionType = connectionType;
        this.number1 = number1;
        this.number2 = number2;
        this.firstSeen = firstSeen;
        this.connectionStatus = connectionStatus;
    }

    public NetgearDeviceDetail(String networkId, String name, String deviceId, String status, String connectionStatus,
                               long lastUpdated) {
        // serialNumber, connectionType, number1 and number2 become "", and firstSeen,
        // lastControlled and syncPosition become 0.
        this("", networkId, name, deviceId, "", "", "", status, lastUpdated, 0L, 0L, connectionStatus, 0L);
    }

    private NetgearDeviceDetail(Parcel in) {
        // super(in) must run first because writeToParcel writes the base fields before these.
        super(in);
        serialNumber = in.readString();
        connectionType = in.readString();
        number1 = in.readString();
        number2 = in.readString();
        connectionStatus = in.readString();
        firstSeen = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(serialNumber);
        out.writeString(connectionType);
        out.writeString(number1);
        out.writeString(number2);
        out.writeString(connectionStatus);
        out.writeLong(firstSeen);
    }

    /**
     * Android needs this static CREATOR to rebuild the object from a Parcel; newArray only makes
     * an empty typed array.
     */
    public static final Parcelable.Creator<NetgearDeviceDetail> CREATOR = new Parcelable.Creator<NetgearDeviceDetail>() {
        @Override
        public NetgearDeviceDetail createFromParcel(Parcel in) {
            return new NetgearDeviceDetail(in);
        }

        @Override
        public NetgearDeviceDetail[] newArray(int size) {
            return new NetgearDeviceDetail[size];
        }
    };

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getNumber1() {
        return number1;
    }

    public String getNumber2() {
        return number2;
    }

    /** "connected" or "disconnected". */
    public String getConnectionStatus() {
        return connectionStatus;
    }
}
