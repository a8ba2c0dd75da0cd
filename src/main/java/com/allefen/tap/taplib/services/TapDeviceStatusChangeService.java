/*
 * Blocks or unblocks one device on the home router in response to an intent that carries an
 * operation, a device id and names. onHandleIntent copies these extras into fields, then asks
 * RouterManager whether the router is supported. On success it builds a placeholder device detail
 * and calls the router's blockDevice or allowDevice. Each result comes back through a
 * RouterAuthCallback and is reported as a toast; a successful block also records the block and
 * posts a device-blocked notification. The error toasts read the name fields, so those fields must
 * be filled before the operation is dispatched.
 */
package com.allefen.tap.taplib.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.RouterAuthCallback;
import com.allefen.tap.taplib.RouterManager;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.TapUtils;
import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.model.NetgearDeviceDetail;
import com.allefen.tap.taplib.notification.TapNotifications;
import com.allefen.tap.taplib.receiver.TapDeviceListRefreshReceiver;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

public class TapDeviceStatusChangeService extends IntentService {
    private static final String logTag = TapDeviceListRefreshReceiver.class.getName();

    /**
     * These fields carry the current intent's extras into the asynchronous router callbacks, and
     * each handled intent overwrites them.
     */
    private String deviceName;
    private String operation;
    private String deviceId;
    private String deviceLocalName;

    public TapDeviceStatusChangeService() {
        super("DeviceStatusService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            operation = intent.getStringExtra("operation");
            deviceId = intent.getStringExtra("device_id");
            deviceName = intent.getStringExtra("deviceName");
            deviceLocalName = intent.getStringExtra("deviceLocalName");

            Logger2.debug(logTag, "**** onHandleIntent() >> " + operation);

            // Depends on the fields set just above, including the names the error toasts use
            // later.
            dispatchOperation();
        }
    }

    private void dispatchOperation() {
        RouterManager.getInstance().checkRouterSupport(true, new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult result, String routerVersion, Bundle bundle) {
                // Only the display name and the device id carry data; every other constructor
                // argument is an empty string or zero.
                NetgearDeviceDetail dummyDeviceDetail = new NetgearDeviceDetail("", "", deviceName, deviceId,
                        "", "", "", "", 0, 0, 0, "", 0);

                // Any operation other than "Block" (case-insensitive), including an unknown value,
                // leads to unblock. A null operation throws a NullPointerException here.
                if (operation.equalsIgnoreCase("Block")) {
                    blockDevice(dummyDeviceDetail);
                } else {
                    unblockDevice(dummyDeviceDetail);
                }
            }

            @Override
            public void onFailure(RouterAuthResult result, String errorMessage, Bundle bundle) {
                // When the support check fails, no block or unblock is attempted and the user only
                // sees the "connect to home router" message.
                Toast.makeText(TapDeviceStatusChangeService.this,
                        TapDeviceStatusChangeService.this.getString(R.string.tap_please_connect_to_home_router),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void unblockDevice(final DeviceDetail device) {
        RouterManager.getInstance().getRouter().allowDevice(true, device, new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult result, String routerVersion, Bundle bundle) {
                // The shared success string takes "on" for unblock and "off" for block, followed
                // by the device's display name.
                String msg = TapDeviceStatusChangeService.this.getString(R.string.tap_blocked_unblocked_successfully, "on",
                        device.getDeviceDisplayName());

                Toast.makeText(TapDeviceStatusChangeService.this, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(RouterAuthResult result, String errorMessage, Bundle bundle) {
                // true marks this as an unblock failure, so the error text uses "on".
                handleBlockError(result, true);
            }
        });

    }

    /**
     * Only ADMIN_AUTHENTICATION_FAILED gets the authentication message. ROUTER_NOT_SUPPORTED,
     * BLOCK_DEVICE_CONTROL_NOT_SUPPORTED and every other result get the generic block/unblock
     * error.
     */
    private void handleBlockError(RouterAuthCallback.RouterAuthResult result, boolean isUnblocked) {
        switch (result) {
            case ROUTER_NOT_SUPPORTED:
                showBlockError(isUnblocked);
                break;

            case ADMIN_AUTHENTICATION_FAILED:
                showAuthenticationError(isUnblocked);
                break;

            case BLOCK_DEVICE_CONTROL_NOT_SUPPORTED:
                showBlockError(isUnblocked);
                break;

            default:
                showBlockError(isUnblocked);
                break;
        }
    }

    private void showBlockError(boolean isUnblocked) {

        // Uses the local name and falls back to deviceName when the local name is null or empty.
        // For example, local name "" and deviceName "Phone" gives "Phone".
        String formattedString = getString(R.string.tap_error_on_block_unblock,
                isUnblocked ? "on" : "off",
                TextUtils.isEmpty(deviceLocalName) ? deviceName : deviceLocalName);

        Toast.makeText(TapDeviceStatusChangeService.this, formattedString,
                Toast.LENGTH_LONG).show();
    }

    private void showAuthenticationError(boolean isUnblocked) {
        String formattedString = getString(R.string.tap_authentication_error_on_block_unblock,
                isUnblocked ? "on" : "off",
                TextUtils.isEmpty(deviceLocalName) ? deviceName : deviceLocalName);

        Toast.makeText(TapDeviceStatusChangeService.this, formattedString,
                Toast.LENGTH_LONG).show();
    }

    private void blockDevice(final DeviceDetail device) {
        RouterManager.getInstance().getRouter().blockDevice(true, device, new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult result, String routerVersion, Bundle bundle) {
                // Notifies TapUtils of the block before the toast and notification are shown.
                TapUtils.onDeviceBlocked();

                String deviceDisplayName = device.getDeviceDisplayName();
                String msg = TapDeviceStatusChangeService.this.getString(R.string.tap_blocked_unblocked_successfully, "off",
                        deviceDisplayName);

                Toast.makeText(TapDeviceStatusChangeService.this, msg, Toast.LENGTH_LONG).show();

                // The notification uses the context held in SettingsStore, not the service, and
                // shows the same display name as the toast.
                TapNotifications.postDeviceBlockedNotification(SettingsStore.get(PreferenceKeys.CONTEXT), deviceDisplayName);
            }

            @Override
            public void onFailure(RouterAuthResult result, String errorMessage, Bundle bundle) {
                handleBlockError(result, false);
            }
        });

    }
}
