package com.firebase.jobdispatcher;

/** Stand-in for JobDispatcher's scheduling back end. */
public interface Driver {

    void schedule(Job job);

    void cancel(String tag);
}
