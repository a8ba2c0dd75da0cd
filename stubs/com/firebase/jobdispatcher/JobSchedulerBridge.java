package com.firebase.jobdispatcher;

import android.app.job.JobParameters;
import android.content.Intent;

/** Part of the JobDispatcher stand-in: a JobScheduler job that starts the dispatcher job's service. */
public class JobSchedulerBridge extends android.app.job.JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE)
                .setClassName(this, params.getExtras().getString("service"));
        startService(intent);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
