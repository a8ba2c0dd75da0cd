/*
 * Collects the router admin password for the current Wi-Fi network and checks it through the
 * shared RouterManager singleton. A submit first runs a router support check and then calls
 * authenticateAdmin with the fixed user "admin". On success the host's AdminPasswordListener is
 * told, if one is attached; on failure the code retries, marks the field or shows a snackbar. The
 * reset link asks the router for reset data and opens PasswordResetWebActivity, and a password
 * sent back from there goes through the same submit path. Progress is shown only when the host is
 * a TapLiteActivity.
 */
package com.allefen.tap.taplib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.RouterAuthCallback;
import com.allefen.tap.taplib.RouterAuthCallback.RouterAuthResult;
import com.allefen.tap.taplib.RouterManager;
import com.allefen.tap.taplib.TapLiteLauncher;
import com.allefen.tap.taplib.analytics.AmplitudeTracker;
import com.allefen.tap.taplib.analytics.AnalyticsEvent;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.util.TapUtils;
import com.allefen.tap.taplib.model.XfinityRouter;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

/**
 * A simple {@link Fragment} subclass that asks for the router admin password
 * and authenticates with it.
 */
public class AdminPasswordFragment extends Fragment {

    /**
     * The user's input, and also where wrong or empty password errors appear.
     */
    private EditText passwordField;
    private TextView messageView;
    /**
     * Read from the "fromSettings" argument in onCreateView, then passed to onPasswordAccepted and
     * used by onDestroy to decide whether to report dismissal.
     */
    private Boolean fromSettings;
    /**
     * Set in onAttach and cleared in onDetach, so a router callback that arrives after detach
     * skips the listener calls.
     */
    private AdminPasswordListener listener;
    private ScrollView scrollView;
    /**
     * Holds whichever snackbar was shown last, connect or timeout, so a later successful support
     * check can dismiss it.
     */
    private Snackbar connectSnackbar;


    /**
     * The attached context must implement this, otherwise onAttach throws.
     */
    public interface AdminPasswordListener {
        void onPasswordFragmentDismissed();

        void onPasswordAccepted(boolean fromSettings);
    }

    /**
     * Expects an arguments bundle; a missing "fromSettings" key reads as false.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tap_admin_password, container, false);
        fromSettings = getArguments().getBoolean("fromSettings", false);

        scrollView = (ScrollView) view.findViewById(R.id.parent);
        passwordField = (EditText) view.findViewById(R.id.edt_password);
        TextView resetPassword = (TextView) view.findViewById(R.id.tap_reset_password);
        TextView textView = (TextView) view.findViewById(R.id.title_wifi_name);
        textView.setText(TapUtils.getCurrentSsid());
        messageView = (TextView) view.findViewById(R.id.tap_message);
        // Starts an asynchronous load, so the message view fills in later, or stays empty if there
        // is no message and no cached one.
        loadAuthenticationTitle();

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                // Both outcomes open the reset page with whatever bundle the router returned, so
                // the user reaches the page even when the reset call fails.
                RouterManager.getInstance().getRouter().resetPassword(false, new RouterAuthCallback() {
                    @Override
                    public void onSuccess(RouterAuthResult result, String message, Bundle data) {
                        hideProgress();
                        launchPasswordResetWeb(data);
                    }

                    @Override
                    public void onFailure(RouterAuthResult result, String message, Bundle data) {
                        hideProgress();
                        launchPasswordResetWeb(data);
                    }
                });
                AnalyticsEvent event = new AnalyticsEvent(1581);
                AmplitudeTracker.getInstance().track(event);

            }
        });

        Button connect = (Button) view.findViewById(R.id.btn_connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getCurrentFocus can be null when nothing has focus, so the keyboard is hidden
                // only when a focused window token exists.
                if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                // Only the emptiness check uses the trimmed text; the raw text is submitted, so "
                // abc " is sent with its spaces.
                if (!TextUtils.isEmpty(passwordField.getText().toString().trim())) {
                    AmplitudeTracker.getInstance().track(new AnalyticsEvent(1537));
                    showProgress();
                    submitPassword(passwordField.getText().toString());
                } else {
                    passwordField.setError(getString(R.string.tap_enter_password));
                }
            }
        });
        // Tracked each time the view is created, which includes recreation after the fragment's
        // view is destroyed.
        AmplitudeTracker.getInstance().track(new AnalyticsEvent(404));
        return view;
    }

    /**
     * Runs in two stages: a router support check, then admin authentication inside its success
     * callback; both the connect and reset-result paths enter here.
     */
    private void submitPassword(final String password) {
        showProgress();
        RouterManager.getInstance().checkRouterSupport(true, new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult result, String message, Bundle data) {
                if (connectSnackbar != null) {
                    connectSnackbar.dismiss();
                }

                // Only ever stores true here; a router of another type leaves any earlier value as
                // it was.
                if (RouterManager.getInstance().getRouter() != null && RouterManager.getInstance().getRouter() instanceof XfinityRouter)
                    SettingsStore.bind(PreferenceKeys.IS_XFINITY_ROUTER, Boolean.valueOf(true));

                RouterManager.getInstance().getRouter().authenticateAdmin(true, "admin", password, new RouterAuthCallback() {
                    @Override
                    public void onSuccess(RouterAuthResult result, String message, Bundle data) {
                        hideProgress();
                        if (listener != null)
                            listener.onPasswordAccepted(fromSettings);

                        // Runs after the listener has been told; the password is saved only once
                        // authentication has succeeded.
                        TapLiteLauncher.refreshState(true, true);
                        TapUtils.onAdminAuthenticated();
                        SettingsStore.bind(PreferenceKeys.ADMIN_PASSWORD, password);

                    }

                    @Override
                    public void onFailure(RouterAuthResult result, String message, Bundle data) {
                        // For these two results the stored flag is set to false and the whole
                        // submit restarts from the support check with the same password, keeping
                        // progress visible during the retry.
                        if (result == RouterAuthResult.RETRIEVE_PASSWORD_API_NOT_SUPPORTED || result == RouterAuthResult.RETRIEVE_PASSWORD_API_401) {
                            PreferenceStore.putBoolean("tap_preference", "netgearAutoRetrievalAPISupport", false);
                            submitPassword(password);
                        } else if (result == RouterAuthResult.ADMIN_AUTHENTICATION_FAILED) {
                            hideProgress();
                            if (getActivity() != null)
                                passwordField.setError(getString(R.string.tap_enter_correct_password));
                        } else {
                            // Any other failure result is reported to the user as a connection
                            // timeout.
                            hideProgress();
                            showTimeoutSnackbar();
                        }
                    }
                });
            }

            @Override
            public void onFailure(RouterAuthResult result, String message, Bundle data) {
                // A failed support check still saves the typed password, then asks the user to
                // connect through Wi-Fi settings.
                hideProgress();
                SettingsStore.bind(PreferenceKeys.ADMIN_PASSWORD, password);
                showConnectSnackbar();
            }
        });

    }

    /**
     * Shows an indefinite snackbar whose action opens the system Wi-Fi settings; it is styled
     * after show by finding the design library's snackbar_text view.
     */
    private void showConnectSnackbar() {
        if (getActivity() == null)
            return;
        connectSnackbar = Snackbar.make(scrollView, getString(R.string.tap_your_phone_is), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.tap_connect), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(settingsIntent);
                        AnalyticsEvent event = new AnalyticsEvent(1546);
                        event.put("CONTEXT", "CONNECT");
                        AmplitudeTracker.getInstance().track(event);
                    }
                });
        connectSnackbar.show();
        View btContainer = connectSnackbar.getView();
        btContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tap_snack_bar_bg));
        TextView snackbarMsg = (TextView) btContainer.findViewById(android.support.design.R.id.snackbar_text);
        snackbarMsg.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));

        AnalyticsEvent event = new AnalyticsEvent(1545);
        event.put("CONTEXT", "CONNECT");
        AmplitudeTracker.getInstance().track(event);
    }

    /**
     * Shows the same style as the connect snackbar but without an action and for LENGTH_LONG; it
     * is stored in connectSnackbar so a later success dismisses it.
     */
    private void showTimeoutSnackbar() {
        if (getActivity() == null)
            return;
        connectSnackbar = Snackbar.make(scrollView, getString(R.string.tap_connection_time_out_error), Snackbar.LENGTH_LONG);
        connectSnackbar.show();
        View btContainer = connectSnackbar.getView();
        btContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tap_snack_bar_bg));
        TextView snackbarMsg = (TextView) btContainer.findViewById(android.support.design.R.id.snackbar_text);
        snackbarMsg.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
    }

    /**
     * On success a non-empty message is shown and cached under "authenticationScreenTitle"; on
     * failure that cached value is shown, so a title loaded earlier still appears.
     */
    private void loadAuthenticationTitle() {
        RouterManager.getInstance().loadOverlayMessages(false, new RouterAuthCallback() {
            @Override
            public void onSuccess(RouterAuthResult result, String message, Bundle data) {
                if (getActivity() != null && !getActivity().isFinishing() && !TextUtils.isEmpty(message)) {
                    messageView.setText(message);
                    PreferenceStore.putString("tap_lite_preference", "authenticationScreenTitle", message);
                }
            }

            @Override
            public void onFailure(RouterAuthResult result, String message, Bundle data) {
                if (!TextUtils.isEmpty(PreferenceStore.getString("tap_lite_preference", "authenticationScreenTitle"))) {
                    messageView.setText(PreferenceStore.getString("tap_lite_preference", "authenticationScreenTitle"));
                }
            }
        });

    }

    /**
     * Does nothing when the activity is missing, finishing or not a TapLiteActivity, so calling it
     * from late callbacks has no effect.
     */
    private void showProgress() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (getActivity() instanceof TapLiteActivity) {
                ((TapLiteActivity) getActivity()).showProgress();
            }
        }
    }

    private void hideProgress() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (getActivity() instanceof TapLiteActivity) {
                ((TapLiteActivity) getActivity()).hideProgress();
            }
        }
    }


    /**
     * Binds the listener to the host context; a context that does not implement
     * AdminPasswordListener makes attach throw a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AdminPasswordListener) {
            listener = (AdminPasswordListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reports dismissal only when the screen was opened from settings and a listener is still
     * attached.
     */
    @Override
    public void onDestroy() {
        if (listener != null) {
            if (fromSettings)
                listener.onPasswordFragmentDismissed();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Copies every extra from the router bundle and adds overlayType false; since the activity
     * starts it with request code 1, the result goes to the host activity first.
     */
    private void launchPasswordResetWeb(Bundle data) {
        if (getActivity() == null)
            return;
        Intent intent = new Intent(getActivity(), PasswordResetWebActivity.class);
        intent.putExtras(data);
        intent.putExtra("overlayType", false);
        getActivity().startActivityForResult(intent, 1);
    }

    /**
     * Resubmits only for request 1 with RESULT_OK and a "password" extra; any other result is
     * ignored and nothing is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (getActivity() != null && data != null && data.hasExtra("password")) {
                    final String password = data.getStringExtra("password");
                    showProgress();
                    submitPassword(password);
                }
            }
        }
    }
}
