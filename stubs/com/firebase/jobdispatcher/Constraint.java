package com.firebase.jobdispatcher;

/** Stand-in for JobDispatcher's Constraint constants. */
public final class Constraint {

    public static final int ON_UNMETERED_NETWORK = 1;

    private Constraint() {
    }
}
