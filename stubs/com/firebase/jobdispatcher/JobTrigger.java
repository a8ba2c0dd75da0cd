package com.firebase.jobdispatcher;

/** Stand-in for JobDispatcher's JobTrigger: the window, in seconds from now, in which a job runs. */
public class JobTrigger {

    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
