/*
 * Callback for router requests. Each answer carries a RouterAuthResult code, a message and an
 * optional Bundle, and the same set of codes is used for both success and failure.
 */
package com.allefen.tap.taplib;

import android.os.Bundle;

/** Answer of a router check, login or block/allow request. */
public interface RouterAuthCallback {

    /** Outcome codes of the router requests. */
    enum RouterAuthResult {
        /**
         * NONE is used on both paths: RouterManager sends it on success when no brand was found,
         * and on failure when overlay texts are asked for.
         */
        NONE,
        ROUTER_AUTHENTICATION_SUCCESSFUL,
        DEVICE_LIST_FETCHED,
        FAILED_TO_PERFORM_OPERATION,
        ADMIN_AUTHENTICATION_FAILED,
        CONNECTION_TIME_OUT,
        RETRIEVE_PASSWORD_API_NOT_SUPPORTED,
        RETRIEVE_PASSWORD_API_401,
        ROUTER_NOT_SUPPORTED,
        BLOCK_DEVICE_CONTROL_NOT_SUPPORTED
    }

    void onSuccess(RouterAuthResult result, String message, Bundle data);

    void onFailure(RouterAuthResult result, String message, Bundle data);
}
