/*
 * A singleton that writes each event's text form, its id followed by its properties, to the info
 * log under the class tag.
 */
package com.allefen.tap.taplib.analytics;

import com.allefen.tap.taplib.util.Logger2;

/** Sends the library's analytics events; no analytics service is linked in, so they go to the log. */
public final class AmplitudeTracker {

    private static final String TAG = AmplitudeTracker.class.getName();

    private static final AmplitudeTracker instance = new AmplitudeTracker();

    public static AmplitudeTracker getInstance() {
        return instance;
    }

    public void track(AnalyticsEvent event) {
        // Example: event 12 with screen set to home logs "event 12 {screen=home}".
        Logger2.info(TAG, "event " + event);
    }
}
