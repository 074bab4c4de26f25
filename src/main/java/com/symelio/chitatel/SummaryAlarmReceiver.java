/*
 * Turns the daily alarm broadcast into a one-off JobScheduler job. The job runs
 * SubscriptionCheckService with a true "summary" extra, so the service shows the summary instead
 * of checking for new books.
 */
package com.symelio.chitatel;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

/** Срабатывает в 21:00: ставит разовую задачу в JobScheduler, которая
 *  показывает сводку по новинкам. */
public class SummaryAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        ComponentName cn = new ComponentName(context, SubscriptionCheckService.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("summary", true);
        // Id 2002 differs from the periodic check's 1001, so this job does not replace it. A
        // latency of zero lets it run as soon as a network is connected.
        js.schedule(new JobInfo.Builder(2002, cn)
                .setMinimumLatency(0)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(extras)
                .build());
    }
}
