/*
 * Receives the outcome of a device-list request: the result code with the devices on success, or
 * with a message on failure.
 */
package com.allefen.tap.taplib;

import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.model.DeviceDetail;

import java.util.List;

/** Answer of a device-list request. */
public interface DeviceListCallback {

    void onSuccess(RouterAuthResult result, List<? extends DeviceDetail> devices);

    void onFailure(RouterAuthResult result, String message);
}
