/*
 * Holds one room device's id, brand and type, all fixed when the object is constructed. Only the
 * device id can be read back.
 */
package com.allefen.userV2.model;

/**
 * A device in one of the user's rooms.
 */
public class RoomDeviceV2 {

    private String deviceId;
    private String brand;
    private String type;

    public RoomDeviceV2(String deviceId, String brand, String type) {
        this.deviceId = deviceId;
        this.brand = brand;
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
