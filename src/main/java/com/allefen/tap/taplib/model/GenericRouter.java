/*
 * Router for routers with no supported admin page. Both logins succeed at once with an empty
 * message. Blocking, allowing and password reset fail at once with a not-supported result. The
 * device list comes from a HostScanner sweep of the phone's subnet. The callbacks that are made
 * run on the caller's thread before the method returns.
 */
package com.allefen.tap.taplib.model;

import android.os.Bundle;

import com.allefen.tap.taplib.DeviceListCallback;
import com.allefen.tap.taplib.RouterAuthCallback;
import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.scan.HostScanner;
import com.allefen.tap.taplib.util.AddressUtils;
import com.allefen.tap.taplib.util.TapUtils;

/**
 * A router without a known admin page: there is nothing to log in to, devices are found by
 * sweeping the phone's subnet, and blocking is not possible.
 */
public class GenericRouter extends Router {

    @Override
    public void authenticateAdmin(boolean sendAmplitude, String userName, String password, RouterAuthCallback callback) {
        callback.onSuccess(RouterAuthResult.ROUTER_AUTHENTICATION_SUCCESSFUL, "", null);
    }

    @Override
    public void authenticateRouter(boolean sendAmplitude, String userName, String password, RouterAuthCallback callback) {
        callback.onSuccess(RouterAuthResult.ROUTER_AUTHENTICATION_SUCCESSFUL, "", null);
    }

    /** Scans every host address of the phone's subnet, starting next to the phone's own. */
    @Override
    public void getDeviceList(boolean sendAmplitude, DeviceListCallback callback) {
        long ip = AddressUtils.ipToLong(TapUtils.getDeviceIp());
        long mask = AddressUtils.ipToLong(TapUtils.getNetmask());
        // A zero mask falls back to a /24 network, 255.255.255.0.
        if (mask == 0) {
            mask = 0xFFFFFF00L;
        }
        long network = ip & mask;
        long broadcast = network | (~mask & 0xFFFFFFFFL);
        new HostScanner(ip, network + 1, broadcast - 1).startScan(callback);
    }

    @Override
    public void blockDevice(boolean sendAmplitude, DeviceDetail deviceDetail, RouterAuthCallback callback) {
        callback.onFailure(RouterAuthResult.BLOCK_DEVICE_CONTROL_NOT_SUPPORTED, "", null);
    }

    @Override
    public void allowDevice(boolean sendAmplitude, DeviceDetail deviceDetail, RouterAuthCallback callback) {
        callback.onFailure(RouterAuthResult.BLOCK_DEVICE_CONTROL_NOT_SUPPORTED, "", null);
    }

    @Override
    public void resetPassword(boolean sendAmplitude, RouterAuthCallback callback) {
        // Unlike the block and allow failures, this passes an empty Bundle instead of null.
        callback.onFailure(RouterAuthResult.RETRIEVE_PASSWORD_API_NOT_SUPPORTED, "", new Bundle());
    }

    @Override
    public void logout(boolean sendAmplitude, RouterAuthCallback callback) {
    }

    @Override
    public String getRouterName() {
        return "Generic";
    }
}
