/*
 * Keeps one shared router model, starting as a GenericRouter, which probe replaces after fetching
 * admin pages. Each page's text is lowercased and searched for a brand name; a miss or a failed
 * request moves on to the second address once before falling back. Callers use the singleton and
 * read getRouter once the callback has run. The other calls report straight to their callback: the
 * overlay text load fails at once, and the gateway page fetch passes the page text through.
 */
package com.allefen.tap.taplib;

import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.model.GenericRouter;
import com.allefen.tap.taplib.model.Router;
import com.allefen.tap.taplib.model.TPLinkRouter;
import com.allefen.tap.taplib.model.XfinityRouter;
import com.allefen.tap.taplib.scan.ManufacturerLookup;
import com.allefen.tap.taplib.tplink.TpLinkBaseUrl;
import com.allefen.tap.taplib.xfinity.XfinityBaseUrl;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Works out which router answers at the gateway: TP-Link or Xfinity by its admin page, else a
 * generic router whose devices are found by a LAN scan.
 */
public class RouterManager {

    private static final RouterManager instance = new RouterManager();

    /**
     * Volatile, so a read through getRouter sees the last router that a probe callback wrote.
     */
    private volatile Router router = new GenericRouter();

    public static RouterManager getInstance() {
        return instance;
    }

    public Router getRouter() {
        return router;
    }

    /**
     * Asks the TP-Link address, then the Xfinity one when it differs. A page that names neither
     * leaves the generic router and still succeeds; no answer at all fails with
     * CONNECTION_TIME_OUT.
     */
    public void checkRouterSupport(boolean sendAmplitude, RouterAuthCallback callback) {
        // The Xfinity address goes in as next; probe skips it when the two addresses are equal, so
        // the same page is not fetched twice.
        probe(TpLinkBaseUrl.TP_LINK_BASE_URL.getBaseUrl(), XfinityBaseUrl.XFINITY_BASE_URL.getBaseUrl(), callback);
    }

    private void probe(final String url, final String next, final RouterAuthCallback callback) {
        ManufacturerLookup.getService().getPage(url).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Lowercasing lets "TP-Link" or "XFINITY" match; an error page's text is searched
                // too, since pageText reads the error body.
                String page = pageText(response).toLowerCase();
                // TP-Link is tested first, so a page naming both brands becomes a TPLinkRouter.
                Router found = page.contains("tp-link") ? new TPLinkRouter() : page.contains("xfinity") ? new XfinityRouter() : null;
                if (found == null && next != null && !next.equals(url)) {
                    // The retry gets null as next, so a second miss falls through to the generic
                    // router instead of probing again.
                    probe(next, null, callback);
                    return;
                }
                router = found != null ? found : new GenericRouter();
                // The message is the router's name; the result code tells a found brand apart from
                // NONE.
                callback.onSuccess(found != null ? RouterAuthResult.ROUTER_AUTHENTICATION_SUCCESSFUL : RouterAuthResult.NONE,
                        router.getRouterName(), null);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A failed first request also tries the second address before anything is
                // reported.
                if (next != null && !next.equals(url)) {
                    probe(next, null, callback);
                    return;
                }
                // The router is reset to generic before the timeout is reported, even if an
                // earlier probe had found a brand.
                router = new GenericRouter();
                // String.valueOf turns a null throwable message into the text "null" rather than
                // passing null.
                callback.onFailure(RouterAuthResult.CONNECTION_TIME_OUT, String.valueOf(t.getMessage()), null);
            }
        });
    }

    /**
     * The overlay and admin-screen titles have no source in this library, so this always fails and
     * the callers show their built-in or stored text.
     */
    public void loadOverlayMessages(boolean sendAmplitude, RouterAuthCallback callback) {
        callback.onFailure(RouterAuthResult.NONE, null, null);
    }

    /**
     * Fetches the Xfinity gateway's home page; its HTML, which lists the connected devices, is the
     * success message.
     */
    public static void checkTpLinkRouter(boolean sendAmplitude, final RouterAuthCallback callback) {
        ManufacturerLookup.getService().getPage(XfinityBaseUrl.XFINITY_BASE_URL.getBaseUrl()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    // Any successful status passes the body as the message, even when that body is
                    // null.
                    callback.onSuccess(RouterAuthResult.NONE, response.body(), null);
                } else {
                    callback.onFailure(RouterAuthResult.FAILED_TO_PERFORM_OPERATION, pageText(response), null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callback.onFailure(RouterAuthResult.CONNECTION_TIME_OUT, String.valueOf(t.getMessage()), null);
            }
        });
    }

    private static String pageText(Response<String> response) {
        try {
            // A failed status reads the error body. An unreadable or null text gives empty text,
            // so callers can lowercase the result without a null check.
            String text = response.isSuccessful() ? response.body() : response.errorBody().string();
            return text == null ? "" : text;
        } catch (IOException e) {
            return "";
        }
    }
}
