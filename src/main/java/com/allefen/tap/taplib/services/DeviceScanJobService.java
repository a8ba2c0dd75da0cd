/*
 * Runs the background device scan as a JobDispatcher job. onStartJob exits at once when background
 * scanning is switched off in settings. Otherwise it may post a security notification, registers a
 * receiver for the "action_background_scan_complete" broadcast, and asks
 * TapDeviceListRefreshReceiver to start the scan. The job stays open until that completion
 * broadcast arrives; the receiver then calls jobFinished with the saved JobParameters and
 * unregisters itself. onStopJob and onDestroy also unregister the receiver, and a second
 * unregister is caught and logged.
 */
package com.allefen.tap.taplib.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.receiver.TapDeviceListRefreshReceiver;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.notification.TapNotifications;

public class DeviceScanJobService extends JobService {
    private static final String logTag = DeviceScanJobService.class.getName();

    /**
     * Set in onStartJob before the receiver is registered, so it holds the current job's
     * parameters when the completion broadcast arrives.
     */
    private JobParameters jobParameters;

    // Finishes the job once the background scan reports completion
    private BroadcastReceiver scanCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DeviceScanJobService.this != null) {
                Logger2.debug(logTag,"**** Scan -- > mDeviceScanServiceListener");

                // Passing false tells the dispatcher the job is done and need not be rescheduled.
                jobFinished(jobParameters, false);

                unregisterScanReceiver();
            }
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger2.debug(logTag,"**** Scan -- > onStartJob");

       if (SettingsStore.getOrDefault(PreferenceKeys.SKIP_BACKGROUND_SCAN, false))
            // background scan is disabled
        {
            // Returning false reports no pending work, so no receiver is registered and
            // jobParameters is left unchanged.
            return false;
        }

        jobParameters = params;

        triggerSecurityNotification();

        registerReceiver(scanCompleteReceiver,new IntentFilter("action_background_scan_complete"));
        sendBroadcast(new Intent(this,  TapDeviceListRefreshReceiver.class));

        // True keeps the job running until the completion receiver calls jobFinished.
        return true;
    }

    private void triggerSecurityNotification() {
        Logger2.debug(logTag,"**** triggerSecurityNotification()");

        long currentTimeMillis = System.currentTimeMillis();
        if (isSecurityNotificationDue(currentTimeMillis)) {
            Logger2.debug(logTag,"**** Security Notification triggered");

            TapNotifications.postSecurityNotification(SettingsStore.get(PreferenceKeys.CONTEXT));
        }
    }

    // Due when enabled and never shown, or last shown more than a day ago
    private boolean isSecurityNotificationDue(long currentTimeMillis)
    {
        long securityNotificationDisplayTime = PreferenceStore.getLong("tap_lite_preference", "securityNotificationDisplayTime", -1L);
        boolean securityNotificationsEnabled = PreferenceStore.getBoolean("tap_lite_preference", "securityNotificationEnabled", true);
        // The -1 default marks "never shown". For example, if it was last shown at 1,000,000 ms,
        // it becomes due only once the current time passes 87,400,000 ms. A false enabled flag
        // suppresses it whatever the time.
        return securityNotificationsEnabled && (securityNotificationDisplayTime == -1 || (securityNotificationDisplayTime + 86400000L) < currentTimeMillis);
    }

    private void unregisterScanReceiver() {
        // Reached from the receiver, onStopJob and onDestroy, so the receiver may already be
        // unregistered; the exception Android throws then is caught and only logged.
        try{
            unregisterReceiver(scanCompleteReceiver);
        }catch (Exception e)
        {
            Logger2.error(DeviceScanJobService.logTag,"**** unregisterLocalReceiver -- > " + e.getCause());
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger2.debug(logTag,"**** Scan -- > onStopJob");

        unregisterScanReceiver();

        // False asks the dispatcher not to retry the interrupted scan.
        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        unregisterScanReceiver();
    }
}
