/*
 * Adapts the programmable-remote device for a Chromecast entry that offers no modes or codesets.
 * The plain sendCommand and sendCommandUri return false, while connect and disconnect do nothing
 * and isConnected is always true. Inherited entry points such as sendCommandRepeat or
 * sendCommandUriWithMode still reach the parent's private send path, since they do not call these
 * overrides.
 */
package com.allefen.control.device;

import com.allefen.data.DeviceRecord;
import com.allefen.util.Logger2;

import java.net.URI;

public class ChromecastControl extends ProgrammableRemoteControl {
    private static final String logTag = ChromecastControl.class.getName();

    public ChromecastControl(int catId, String brand, boolean clearTextBrand, String model, int deviceTypeId, String saveDeviceModel, String saveDeviceBrand) {
        super(catId, brand, clearTextBrand, model, deviceTypeId, saveDeviceModel, saveDeviceBrand);
    }

    public ChromecastControl(DeviceRecord data) {
        super(data);
    }

    @Override
    public String toString() {
        return "Chromecast " + getIpAddress() + ":" + getPort();
    }

    /**
     * Get the available input modes
     */
    @Override
    public String[] getModes() {
        return new String[] {};
    }

    @Override
    public boolean hasCodeset(String name) {
        return false;
    }

    @Override
    public boolean sendCommand(String command) {
        return false;
    }

    @Override
    public boolean sendCommandUri(URI uri) {
        Logger2.debug(logTag, "unrecognized command: " + uri);
        // The URI is not forwarded, so a caller learns of the refusal only from this event and the
        // false result.
        events.fireEvent(25, this, "unrecognized command: " + uri);
        return false;
    }

    @Override
    public void connect() {
    }

    @Override
    public void doDisconnect() {
    }

    @Override
    public boolean isConnected() {
        return true;
    }
}
