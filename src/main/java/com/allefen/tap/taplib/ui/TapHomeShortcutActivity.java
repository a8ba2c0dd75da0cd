/*
 * Splash trampoline for the device home-screen shortcut. It shows the full-screen splash layout
 * and, after 2000 ms, launches KidsModeActivity with the shortcut's extras. The target is the
 * "tap.wifi" package when USE_TAP_WIFI_APP is set, and this app otherwise. The activity finishes
 * afterward even if the launch fails. Unlike KidsModeHomeShortcutActivity, it adds no
 * "screenContext", and it tracks CONTEXT "DEVICE_HOME_SCREEN".
 */
package com.allefen.tap.taplib.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.allefen.tap.taplib.R;
import com.allefen.tap.taplib.analytics.AmplitudeTracker;
import com.allefen.tap.taplib.analytics.AnalyticsEvent;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.TaskRunner;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

/**
 * This activity will used from devices home screen shortcut and it will launch Kids Mode Activity.
 */

public class TapHomeShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tap_activity_splash);

        // Posted under this class's name, the same tag KidsModeHomeShortcutActivity uses for its
        // delayed launch.
        TaskRunner.getInstance().postDelayed(TapHomeShortcutActivity.class.getName(), new Runnable() {
            @Override
            public void run() {
                Intent goTokidsModeActivity;
                // Only the cross-package launch gets an explicit component and
                // FLAG_ACTIVITY_NEW_TASK.
                if(SettingsStore.getOrDefault(PreferenceKeys.USE_TAP_WIFI_APP,Boolean.valueOf(false))){
                    goTokidsModeActivity = new Intent();
                    goTokidsModeActivity.setComponent(new ComponentName("tap.wifi", "com.allefen.tap.taplib.ui.KidsModeActivity"));
                    goTokidsModeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }else {
                    goTokidsModeActivity = new Intent(TapHomeShortcutActivity.this, KidsModeActivity.class);
                }
                // All incoming extras are forwarded unchanged, since no extra of its own is added.
                if (getIntent().getExtras() != null) {
                    goTokidsModeActivity.putExtras(getIntent().getExtras());
                }
                try {
                    startActivity(goTokidsModeActivity);
                } catch (ActivityNotFoundException e) {
                    Logger2.log("KidsModeHomeShortcutActivity ", e.getMessage() + "");
                }
                // Runs after both a successful launch and a logged ActivityNotFoundException, so
                // the splash never stays open.
                finish();
            }
        }, 2000);

        trackShortcutEvent();
    }


    /**
     * Uses the same event code as the kids shortcut; only the CONTEXT value tells the two entry
     * points apart.
     */
    private void trackShortcutEvent() {
        AnalyticsEvent event = new AnalyticsEvent(1504);
        event.put("CONTEXT", "DEVICE_HOME_SCREEN");
        AmplitudeTracker.getInstance().track(event);
    }

}
