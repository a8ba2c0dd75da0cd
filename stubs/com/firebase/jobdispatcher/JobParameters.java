package com.firebase.jobdispatcher;

/** Stand-in for JobDispatcher's JobParameters: the running job, handed back when it finishes. */
public class JobParameters {
}
