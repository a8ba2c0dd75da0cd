package com.firebase.jobdispatcher;

/** Stand-in for JobDispatcher's Trigger factory. */
public final class Trigger {

    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        // No check on the window here; JobDispatcher rejects a negative start or an end before the
        // start.
        return new JobTrigger(windowStart, windowEnd);
    }
}
