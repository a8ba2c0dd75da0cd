/*
 * Full-screen overlay driven by a "notificationAction" extra naming a NotificationEvent. The
 * window appears over the lock screen and wakes the display. The enable-TapLite action shows the
 * network name and device count and hosts TapLiteActivationFragment in R.id.content, until
 * onTapLiteActivated records activation and finishes. The four security and device actions slide
 * in NotificationOverlayFragment with all intent extras. Any other action, or no action, finishes
 * at once. Back is ignored, and request code 1 results are forwarded to the fragment in
 * R.id.content.
 */
package com.allefen.tap.taplib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.util.FragmentLauncher;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.util.TapUtils;
import com.allefen.tap.taplib.notification.NotificationEvent;

import java.util.ArrayList;

/**
 * This activity is used for showing tap lite admin notification.
 */

public class TapLiteOverlayActivity extends FragmentActivity implements TapLiteActivationFragment.OnActivationListener{

    private static final String TAG = TapLiteOverlayActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyguard dialog type together with these flags lets the overlay show above the lock
        // screen, dismiss it, and keep the screen on.
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        if (getIntent() != null && getIntent().hasExtra("notificationAction")) {
            // valueOf throws for a name that is not a NotificationEvent constant. Only a missing
            // extra is handled by finishing.
            NotificationEvent notificationAction = NotificationEvent.valueOf(getIntent().getStringExtra("notificationAction"));
            switch (notificationAction) {
                case DISPALY_ENABLE_TAPLITE_NOTIFICATION_OVERLAY:
                    // Records the display time in milliseconds. The message counter is set to 0
                    // only when absent (read as -1), so an existing count is kept.
                    PreferenceStore.putLong("tap_preference", "adminScreenDisplayedTimeStamp", System.currentTimeMillis());
                    if (PreferenceStore.getInt("tap_preference", "AdminAuthenicationNotificationmesssage", -1) == -1) {
                        PreferenceStore.put("tap_preference", "AdminAuthenicationNotificationmesssage", 0);
                    }
                    showLiteNotification();
                    break;
                case SHOW_SECURITY_NOTIFICATION:
                case SHOW_DEVICE_BLOCKED_NOTIFICATION:
                case SHOW_DEVICE_CAME_ONLINE_NOTIFICATION:
                case SHOW_NEW_DEVICE_JOINED_NOTIFICATION:
                    Logger2.debug(TAG, "**** Overlay " + NotificationEvent.valueOf(getIntent().getStringExtra("notificationAction")));
                    setContentView(R.layout.tap_overlay_container);
                    // Loading Animation
                    Animation animSlideIn = AnimationUtils.loadAnimation(this, R.anim.tap_slide_in_animation);
                    // Overrides the resource's duration with 700 ms.
                    animSlideIn.setDuration(1000 - 300);
                    findViewById(R.id.fragment_container).startAnimation(animSlideIn);
                    FragmentLauncher.launch(this, NotificationOverlayFragment.class.getName(), getIntent().getExtras(), R.id.fragment_container, false);
                    break;
                default:
                    finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Empty, so the back key does nothing. The overlay closes only through its own finish() calls.
     */
    @Override
    public void onBackPressed() {
        // do not allow the user to exit without completing the action.
    }

    private void showLiteNotification() {
        setContentView(R.layout.tap_lite_notification_overlay);
        TextView textView = (TextView) findViewById(R.id.title_wifi_name);
        textView.setText(TapUtils.getCurrentSsid());

        // The subtitle shows the list's size; a three-name list formats tap_found_devices with 3.
        if (getIntent().hasExtra("deviceList") && getIntent().getStringArrayListExtra("deviceList") != null) {
            ArrayList<String> deviceList = getIntent().getStringArrayListExtra("deviceList");
            TextView subTitleTextView = (TextView) findViewById(R.id.sub_title_wifi_name);
            subTitleTextView.setText(getString(R.string.tap_found_devices, deviceList.size()));
        }

        if (getIntent().hasExtra("adminAuthenticated")) {
            boolean adminAuthenticated = getIntent().getBooleanExtra("adminAuthenticated", false);
        }

        Bundle args = new Bundle();
        args.putAll(getIntent().getExtras());
        // Once "tapLiteActivated" is stored, later enable overlays finish here without showing the
        // activation fragment.
        if (!PreferenceStore.getBoolean("tap_lite_preference", "tapLiteActivated", false)) {
            FragmentLauncher.launch(this, TapLiteActivationFragment.class.getName(), args, R.id.content, false);
        } else {
            // if tap lite already activated finish activity.
            finish();
        }
    }

    @Override
    public void onTapLiteActivated(boolean activated) {
        // The stored flag is what makes later showLiteNotification calls finish immediately.
        PreferenceStore.putBoolean("tap_lite_preference", "tapLiteActivated", true);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach this activity instead of the fragment that started the request, so request
        // 1 is passed on by hand. This assumes a fragment is in R.id.content, and results arriving
        // while finishing are dropped.
        if (requestCode == 1 && !isFinishing()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
