/*
 * Opens a password reset page in a WebView and returns the router admin password found on it.
 * After every page load, injected JavaScript sends the whole document back through the "HTMLOUT"
 * interface to processHTML. If the page has a "Router Admin Password" label, extractPassword reads
 * the next table cell. The result is returned as the "password" extra with RESULT_OK, which
 * AdminPasswordFragment resubmits.
 */
package com.allefen.tap.taplib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.analytics.AmplitudeTracker;
import com.allefen.tap.taplib.analytics.AnalyticsEvent;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.TaskRunner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PasswordResetWebActivity extends Activity {
    private WebView webView;
    /**
     * Filled only from intent extras with the same names. "webUrl" is required, and the other two
     * select POST over GET.
     */
    private String serialNumber, passwordResetId, webUrl;
    /**
     * Used only to report OVERLAY "YES" or "NO" with the analytics event.
     */
    private boolean overlayType;

    private static final String TAG = PasswordResetWebActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tap_activity_password_reset_web);
        webView = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // Exposes this activity under the name the injected script calls.
        webView.addJavascriptInterface(this, "HTMLOUT");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, final String url) {
                // Runs on every finished load, including redirects and intermediate pages, so each
                // page is checked for the label.
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

            }

        });


        if (getIntent() != null) {
            overlayType = getIntent().getBooleanExtra("overlayType", false);
            if (getIntent().hasExtra("serialNumber")) {
                serialNumber = getIntent().getStringExtra("serialNumber");
            }
            if (getIntent().hasExtra("passwordResetId")) {
                passwordResetId = getIntent().getStringExtra("passwordResetId");
            }
            if (getIntent().hasExtra("webUrl")) {
                webUrl = getIntent().getStringExtra("webUrl");
            }
            // A missing or blank URL finishes without setting a result, so the caller receives
            // RESULT_CANCELED.
            if (webUrl == null || TextUtils.isEmpty(webUrl.trim())) {
                finish();
                return;
            }
            // With both ids present, the page is POSTed. For example, id "a b" is appended as
            // "a+b", and the body is "serialNumber=" plus the encoded serial.
            if (!TextUtils.isEmpty(serialNumber) && !TextUtils.isEmpty(passwordResetId)) {
                try {
                    String postData = "serialNumber=" + URLEncoder.encode(serialNumber, "UTF-8");
                    webView.postUrl(webUrl + URLEncoder.encode(passwordResetId, "UTF-8"), postData.getBytes());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If encoding fails, the page is still loaded, as a plain GET without the
                    // reset data.
                    webView.loadUrl(webUrl);
                }
            } else {
                webView.loadUrl(webUrl);
            }
        } else {
            finish();
        }

    }

    @JavascriptInterface
    public void processHTML(String html) {
        if (!TextUtils.isEmpty(html) && html.contains("Router Admin Password")) {
            final String password = extractPassword(html);
            if (!TextUtils.isEmpty(password)) {
                TaskRunner.getInstance().post("web", new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsEvent event = new AnalyticsEvent(1583);
                        event.put("OVERLAY", overlayType ? "YES" : "NO");
                        AmplitudeTracker.getInstance().track(event);
                        Intent result = new Intent();
                        result.putExtra("password", password);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Trace for "Router Admin Password</td><td>abc</td>": cut at the label, skip to the first
     * "</td>", move 5 characters past it to "<td>abc</td>", then take the text from the next '>'
     * to the next "</td>", giving "abc". Any missing marker makes indexOf return -1, and the
     * resulting exception leaves "".
     */
    public String extractPassword(String response) {
        String password = "";
        if (TextUtils.isEmpty(response)) {
            return password;
        }
        try {
            int index01 = response.indexOf("Router Admin Password");
            String temp = response.substring(index01);
            temp = temp.substring(temp.indexOf("</td>"));
            temp = temp.substring(temp.indexOf("</td>") + 5);
            password = temp.substring(temp.indexOf(">") + 1, temp.indexOf("</td>"));
        } catch (Exception ex) {
            Logger2.debug(TAG, ex.getCause() + "");
        }
        return password;
    }


}
