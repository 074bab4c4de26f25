/*
 * Runs one subscription job on a worker thread. A true "summary" extra, which SummaryAlarmReceiver
 * sets, calls showSummary; otherwise it calls check.
 */
package com.symelio.chitatel;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Фоновая задача JobScheduler: проверяет новинки подписок (или показывает
 *  ежевечернюю сводку). */
public class SubscriptionCheckService extends JobService {
    @Override public boolean onStartJob(final JobParameters params) {
        final boolean summary = params.getExtras().getBoolean("summary", false);
        new Thread(new Runnable() {
            @Override public void run() {
                if (summary) NewBooksChecker.showSummary(SubscriptionCheckService.this);
                else NewBooksChecker.check(SubscriptionCheckService.this);
                // False means no retry, and onStopJob also returns false, so a stopped job is
                // dropped.
                jobFinished(params, false);
            }
        }).start();
        return true; // работа продолжается в потоке
    }

    @Override public boolean onStopJob(JobParameters params) { return false; }
}
