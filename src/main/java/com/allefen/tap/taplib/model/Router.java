/*
 * Common contract for each router type. Every operation returns void and reports its outcome
 * through the callback, so an implementation may answer at once or after network calls.
 * sendAmplitude is passed along on each call, and getRouterName() is the only method that returns
 * a value.
 */
package com.allefen.tap.taplib.model;

import com.allefen.tap.taplib.DeviceListCallback;
import com.allefen.tap.taplib.RouterAuthCallback;

/** A home router the library can log in to, list devices of, and block or allow devices on. */
public abstract class Router {

    public abstract void authenticateAdmin(boolean sendAmplitude, String userName, String password, RouterAuthCallback callback);

    public abstract void authenticateRouter(boolean sendAmplitude, String userName, String password, RouterAuthCallback callback);

    /**
     * Results arrive through the DeviceListCallback; GenericRouter fills it from a subnet scan.
     */
    public abstract void getDeviceList(boolean sendAmplitude, DeviceListCallback callback);

    public abstract void blockDevice(boolean sendAmplitude, DeviceDetail deviceDetail, RouterAuthCallback callback);

    public abstract void allowDevice(boolean sendAmplitude, DeviceDetail deviceDetail, RouterAuthCallback callback);

    /** Answers with a Bundle of webUrl, serialNumber and passwordResetId where the router has one. */
    public abstract void resetPassword(boolean sendAmplitude, RouterAuthCallback callback);

    public abstract void logout(boolean sendAmplitude, RouterAuthCallback callback);

    public abstract String getRouterName();
}
