package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Stand-in for JobDispatcher's Play-services driver: schedules each job with Android's
 * JobScheduler, whose run starts the job's service through JobSchedulerBridge.
 */
public class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public void schedule(Job job) {
        int id = job.getTag().hashCode();
        if (!job.shouldReplaceCurrent() && scheduler().getPendingJob(id) != null) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString("service", job.getService());
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, JobSchedulerBridge.class))
                .setExtras(extras)
                .setPersisted(job.getLifetime() == Lifetime.FOREVER);
        if (job.isRecurring()) {
            // windowStart is ignored for a recurring job here; JobDispatcher uses windowEnd as the
            // period and windowEnd minus windowStart as its flex.
            builder.setPeriodic(job.getWindowEnd() * 1000L);
        } else {
            builder.setMinimumLatency(job.getWindowStart() * 1000L).setOverrideDeadline(job.getWindowEnd() * 1000L);
        }
        for (int constraint : job.getConstraints()) {
            // Only this constraint is mapped; JobDispatcher's others, such as DEVICE_CHARGING, are
            // not defined in this stub.
            if (constraint == Constraint.ON_UNMETERED_NETWORK) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            }
        }
        scheduler().schedule(builder.build());
    }

    @Override
    public void cancel(String tag) {
        scheduler().cancel(tag.hashCode());
    }
}
