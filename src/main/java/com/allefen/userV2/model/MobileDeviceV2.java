/*
 * Holds a phone's device id and model, both fixed when the object is constructed. Only the id can
 * be read back.
 */
package com.allefen.userV2.model;

/**
 * A phone of the user.
 */
public class MobileDeviceV2 {

    private String deviceId;
    private String model;

    public MobileDeviceV2(String deviceId, String model) {
        this.deviceId = deviceId;
        this.model = model;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
