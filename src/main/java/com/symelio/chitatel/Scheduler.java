/*
 * Registers two recurring background tasks: a JobScheduler job that runs SubscriptionCheckService,
 * and a daily alarm that fires SummaryAlarmReceiver. Each schedule and cancel pair uses a fixed id
 * (job 1001, request code 2001), so scheduling again replaces the earlier registration and
 * cancelling matches it. Errors while scheduling are swallowed.
 */
package com.symelio.chitatel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/** Регистрация фоновых задач: периодическая проверка новинок и ежевечерняя сводка. */
public final class Scheduler {

    /** Идентификатор задачи периодической проверки подписок. */
    private static final int JOB_CHECK = 1001;

    private Scheduler() {}

    /** Запланировать периодическую проверку подписок раз в 6 часов при наличии сети. */
    public static void scheduleCheck(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            ComponentName cn = new ComponentName(c, SubscriptionCheckService.class);
            // Six hours is 6 × 60 × 60 × 1000 = 21,600,000 ms, and the job runs only while some
            // network is connected.
            long ms = 6L * 60 * 60 * 1000; // раз в 6 часов
            js.schedule(new JobInfo.Builder(JOB_CHECK, cn)
                    .setPeriodic(ms)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        } catch (Exception e) {
        }
    }

    public static void cancelCheck(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        js.cancel(JOB_CHECK);
    }

    /** Отмена будильника ежевечерней сводки. */
    public static void cancelSummary(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // This must be the same request code 2001 and receiver as in scheduleSummary, or the
        // PendingIntent would not match the alarm and nothing would be cancelled.
        am.cancel(PendingIntent.getBroadcast(c, 2001, new Intent(c, SummaryAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /** Ежевечерняя сводка — каждый день в 21:00. */
    public static void scheduleSummary(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = PendingIntent.getBroadcast(c, 2001,
                    new Intent(c, SummaryAlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 21);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long trigger = cal.getTimeInMillis();
            // Example: at 22:30 today's 21:00 has already passed, so the first trigger moves to
            // 21:00 tomorrow; at 20:00 it stays today.
            if (trigger <= System.currentTimeMillis()) trigger += 24L * 3600 * 1000; // уже прошло — завтра
            // Inexact repeating lets the system shift each delivery, so the summary arrives near
            // 21:00 rather than exactly then.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, trigger, 24L * 3600 * 1000, pi); // раз в сутки
        } catch (Exception e) {
        }
    }
}
