package com.firebase.jobdispatcher;

/** Stand-in for JobDispatcher's RetryStrategy constants. */
public final class RetryStrategy {

    /**
     * Holds no policy or backoff here, unlike JobDispatcher's, which carries an exponential
     * backoff.
     */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
