package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher (not served here): hands jobs to its driver, which schedules
 * them with Android's JobScheduler.
 */
public final class FirebaseJobDispatcher {

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        // Nothing here reports a failed schedule, unlike JobDispatcher, whose mustSchedule throws
        // when scheduling fails.
        driver.schedule(job);
    }

    public void cancel(String tag) {
        driver.cancel(tag);
    }
}
