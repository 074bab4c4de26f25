/*
 * Robolectric test of the new-book subscription check in all three notification modes. It serves a
 * catalog from a temporary folder, subscribes to the "Новинки" feed through the catalog screen,
 * then runs the scheduled job by hand and drops new FB2 files into the folder between runs. After
 * each step it checks the news notification, the day's new-book log, the pending job and the
 * alarm, switching modes through the settings screen. The books path and the drop counter carry
 * state between the helpers.
 */
package com.symelio.chitatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The catalog is served from this folder, and drop writes new books into it.
     */
    private Path books;
    /**
     * Gives each dropped book a unique title and file name and a later modification time.
     */
    private int dropped;

    private JobScheduler jobs() {
        return (JobScheduler) Ui.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) Ui.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs a scheduled job in its service, as the system would. */
    private void run(int id) {
        // The job must already be pending; if it is missing, the next line fails on null.
        JobInfo job = jobs().getPendingJob(id);
        assertEquals(SubscriptionCheckService.class.getName(), job.getService().getClassName());
        SubscriptionCheckService service = Robolectric.buildService(SubscriptionCheckService.class).create().get();
        // The parameters are built directly from the pending job's id and extras. A true result
        // means the work continues asynchronously, so the test then waits for jobFinished.
        assertTrue(service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        Ui.waitFor("the job", () -> shadowOf(service).getIsJobFinished());
    }

    /** A new book in the catalog's folder, the newest there. */
    private String drop() throws Exception {
        // The first call gives "Новинка 1", the second "Новинка 2".
        String title = "Новинка " + (++dropped);
        Path f = books.resolve("new-" + dropped + ".fb2");
        Files.write(f, new String(Books.fb2("UTF-8", title, new String[]{"Глава", "Текст."}), StandardCharsets.UTF_8)
                .getBytes(StandardCharsets.UTF_8));
        // Each dropped file is dated dropped minutes ahead, for example now + 60000 ms for the
        // first, so the latest drop is always the newest file in the folder.
        Files.setLastModifiedTime(f, FileTime.fromMillis(System.currentTimeMillis() + dropped * 60000L));
        return title;
    }

    private void mode(SettingsActivity settings, String choice) {
        // The mode is changed as a user would change it: the settings entry is clicked by its
        // label, then the option is picked by its text.
        Ui.click(settings, "Уведомления о новинках: ");
        Ui.choose(choice);
    }

    @Test
    public void periodicCheckNotifiesQueuesForTheSummaryOrDoesNothing() throws Exception {
        books = Ui.books();
        String catalog = Ui.startCatalog(books, 20);
        Prefs.setCatalogUrl(Ui.app(), catalog);
        CatalogActivity screen = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        Ui.click(screen, "Новинки");
        Ui.waitFor("the feed", () -> Ui.screen(screen).contains("Подписаться на новинки"));
        // Subscribing to the feed is what puts the periodic job 1001 in place for the runs below.
        Ui.click(screen, "Подписаться на новинки");

        // The first check only remembers the newest book.
        run(1001);
        // The subscription now remembers the id of the catalog's newest entry, and no notification
        // has been sent yet.
        assertEquals("tag:book:belova-sad", Subscriptions.list(Ui.app()).get(0).lastId);
        assertNull(shadowOf(notifications()).getNotification(Notif.ID_NEWS));

        String first = drop();
        // With one book newer than the remembered entry, immediate mode notifies at once and
        // records the book in today's log.
        run(1001);
        Notification n = shadowOf(notifications()).getNotification(Notif.ID_NEWS);
        assertEquals("Новая книга в каталоге", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("• Новинки: " + first, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(first, NewBooksLog.today(Ui.app()).get(0).title);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        mode(settings, "Сводка в конце дня");
        assertTrue(Ui.screen(settings).contains("Уведомления о новинках: сводка в конце дня"));
        // Earlier notifications are cleared so that the null check below sees only what this run
        // produces.
        notifications().cancelAll();
        String second = drop();
        run(1001);
        // In summary mode the check posts nothing and instead schedules an alarm for 21:00 local
        // time.
        assertNull(shadowOf(notifications()).getNotification(Notif.ID_NEWS));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Ui.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm at21 = alarms.peekNextScheduledAlarm();
        java.util.Calendar when = java.util.Calendar.getInstance();
        when.setTimeInMillis(at21.triggerAtTime);
        assertEquals(21, when.get(java.util.Calendar.HOUR_OF_DAY));
        // Firing the alarm and idling lets the app schedule job 2002, whose run posts a summary
        // listing only the second book.
        alarms.fireAlarm(at21);
        Ui.idle();
        run(2002);
        n = shadowOf(notifications()).getNotification(Notif.ID_NEWS);
        assertEquals("Сводка новинок", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("• Новинки: " + second, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        mode(settings, "Выключены");
        // Turning notifications off removes both the periodic job and the pending summary alarm.
        assertNull(jobs().getPendingJob(1001));
        assertNull(alarms.peekNextScheduledAlarm());
        notifications().cancelAll();
        drop();
        // A direct check while notifications are off posts no notification, and today's log holds
        // two entries.
        NewBooksChecker.check(Ui.app());
        assertNull(shadowOf(notifications()).getNotification(Notif.ID_NEWS));
        assertEquals(2, NewBooksLog.today(Ui.app()).size());
        mode(settings, "Сразу при появлении");
        // Immediate mode schedules the periodic job again every 6 hours (21,600,000 ms) and leaves
        // no summary alarm.
        assertEquals(6 * 3600 * 1000L, jobs().getPendingJob(1001).getIntervalMillis());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
