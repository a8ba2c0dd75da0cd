package com.firebase.jobdispatcher;

import android.app.Service;

/** Stand-in for JobDispatcher's Job: which service runs, when, how often and on what network. */
public final class Job {

    private final Builder builder;

    private Job(Builder builder) {
        this.builder = builder;
    }

    public String getService() {
        return builder.service.getName();
    }

    public String getTag() {
        return builder.tag;
    }

    public boolean isRecurring() {
        return builder.recurring;
    }

    public boolean shouldReplaceCurrent() {
        return builder.replaceCurrent;
    }

    public int getLifetime() {
        return builder.lifetime;
    }

    public int[] getConstraints() {
        return builder.constraints;
    }

    public int getWindowStart() {
        return builder.trigger.windowStart;
    }

    public int getWindowEnd() {
        return builder.trigger.windowEnd;
    }

    /** Stand-in for Job.Builder. */
    public static final class Builder {

        private Class<? extends Service> service;
        private String tag;
        private boolean recurring;
        private boolean replaceCurrent;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        /**
         * The default window is 0 to 30 seconds in this stub, while JobDispatcher's default
         * trigger is Trigger.NOW.
         */
        private JobTrigger trigger = Trigger.executionWindow(0, 30);
        private int[] constraints = new int[0];

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        /** Jobs here are never retried, so the strategy is not kept. */
        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Job build() {
            // Nothing is validated here, so a job without a tag or service builds, unlike
            // JobDispatcher, which throws a ValidationException.
            return new Job(this);
        }
    }
}
