package com.firebase.jobdispatcher;

/** Stand-in for JobDispatcher's JobParameters: the running job's tag. */
public class JobParameters {

    private final String tag;

    public JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
