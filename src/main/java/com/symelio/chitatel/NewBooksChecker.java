/*
 * Polls every saved subscription's OPDS feed, finds the downloadable entries above the stored
 * bookmark id, moves the bookmark and reports what is new. Each changed subscription gives one
 * summary line and writes its new entries to NewBooksLog. Depending on the notify mode, these
 * lines are shown at once or appended to a list in SharedPreferences that showSummary later shows
 * as one notification and clears. Both paths post through show, which creates the channels first
 * and reuses a single notification id.
 */
package com.symelio.chitatel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Проверяет поступления по сохранённым подпискам (помнит id последней книги каждой) и
 * уведомляет согласно режиму Настроек. Сетевой код — вызывать НЕ в UI-потоке.
 */
public final class NewBooksChecker {

    private NewBooksChecker() {}

    /** Опрашивает все подписки и сообщает о новинках сразу либо копит их для сводки. */
    public static void check(Context ctx) {
        // Mode 0 returns before any network access. Any mode other than 1 or 2 still moves
        // bookmarks and fills the log, but shows nothing.
        int mode = Prefs.notifyMode(ctx);
        if (mode == 0) return;
        List<Subscriptions.Sub> subs = Subscriptions.list(ctx);
        if (subs.isEmpty()) return;

        List<String> messages = new ArrayList<>();
        for (Subscriptions.Sub s : subs) {
            try {
                OpdsClient.Feed feed = OpdsClient.fetchFeed(s.url);
                List<OpdsClient.Entry> fresh = new ArrayList<>();
                String newLastId = null;
                String newLastTitle = null;
                // A subscription with no stored id is only bookmarked on its first check, so an
                // old catalog is not reported as new.
                boolean firstSeen = (s.lastId == null || s.lastId.isEmpty());
                boolean reached = firstSeen; // на первом запуске не помечаем «всё новое»
                for (OpdsClient.Entry en : feed.entries) {
                    if (en.downloadUrl == null) continue;
                    // The bookmark becomes the first downloadable entry with a non-null id, and
                    // its title goes into the message. Entries with a null id leave it unset, so
                    // the next entry can take it.
                    if (newLastId == null) { newLastId = en.id; newLastTitle = en.title; }
                    if (reached) continue;
                    // Collection stops at the stored id. If that id no longer appears in the feed,
                    // every downloadable entry counts as new.
                    if (en.id != null && en.id.equals(s.lastId)) {
                        reached = true;
                        continue;
                    }
                    fresh.add(en);
                }
                // The bookmark is left as it was, so the next check compares against the old id
                // again.
                if (newLastId == null) continue; // в ленте нет книг со ссылкой на скачивание
                boolean updatedBookmark = s.lastId == null || s.lastId.isEmpty()
                        || !newLastId.equals(s.lastId);
                // This is written even when the id is unchanged. If fetching or parsing throws, it
                // is never reached, and that subscription is simply retried on the next check.
                Subscriptions.setLastId(ctx, s.url, newLastId);
                if (updatedBookmark && !firstSeen) {
                    // For example, with 3 fresh entries the line reads "Title: NewestBook (+2)".
                    // With 1 or 0 it has no suffix.
                    int more = fresh.size() > 1 ? fresh.size() - 1 : 0;
                    String name = (s.title == null || s.title.isEmpty()) ? "Подписка" : s.title;
                    String book = newLastTitle == null ? "" : newLastTitle;
                    String extra = more > 0 ? (" (+" + more + ")") : "";
                    messages.add(name + ": " + book + extra);
                    // Заносим все эти новинки в журнал
                    for (OpdsClient.Entry e : fresh) {
                        // The raw title is passed here, which can be null, not the "Подписка"
                        // fallback.
                        NewBooksLog.add(ctx, e, s.title, s.url);
                    }
                }
            } catch (Exception ignored) {
                // один недоступный каталог не должен рушить остальные подписки
            }
        }

        // No changed subscriptions means no notification and no change to the pending list.
        if (messages.isEmpty()) return;
        if (mode == 1) {
            notifyNow(ctx, messages);
        } else if (mode == 2) {
            appendPending(ctx, messages);
        }
    }

    /** Сборное уведомление из накопленных новинок. */
    public static void showSummary(Context ctx) {
        List<String> pending = pending(ctx);
        if (pending.isEmpty()) return;
        StringBuilder body = new StringBuilder();
        for (String m : pending) body.append("• ").append(m).append("\n");
        show(ctx, "Сводка новинок", body.toString().trim());
        // The list is cleared only after posting, so an empty list shows nothing and keeps
        // nothing.
        clearPending(ctx);
    }

    private static void notifyNow(Context ctx, List<String> messages) {
        StringBuilder body = new StringBuilder();
        for (String m : messages) body.append("• ").append(m).append("\n");
        // The singular title is used only for exactly one subscription line, whatever the number
        // of books in it.
        String title = messages.size() == 1 ? "Новая книга в каталоге" : "Новые книги в каталоге";
        show(ctx, title, body.toString().trim());
    }

    private static void show(Context ctx, String title, String body) {
        Notif.channels(ctx);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. With a fixed
        // request code of 0, each post reuses the same intent.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, CatalogActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder n = Notif.builder(ctx, Notif.CH_NEWS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every post uses ID_NEWS, so a new notification replaces the one still showing.
        if (nm != null) nm.notify(Notif.ID_NEWS, n.build());
    }

    // ── накопитель новинок для сводки (хранится в SharedPreferences) ──

    private static void appendPending(Context ctx, List<String> messages) {
        List<String> cur = pending(ctx);
        // For example, with 199 stored and 3 added, the two oldest lines are dropped from the
        // front, leaving 200.
        cur.addAll(messages);
        // ограничим, чтобы не разрасталось бесконечно
        while (cur.size() > 200) cur.remove(0);
        StringBuilder sb = new StringBuilder();
        for (String m : cur) sb.append(m).append("\n");
        // The preferences file is shared with NewBooksLog under a different key. Because apply
        // writes asynchronously, a read right after it still sees the new value in memory.
        ctx.getSharedPreferences("chitatel", Context.MODE_PRIVATE).edit()
                .putString("pending_news", sb.toString()).apply();
    }

    private static List<String> pending(Context ctx) {
        List<String> out = new ArrayList<>();
        String s = ctx.getSharedPreferences("chitatel", Context.MODE_PRIVATE).getString("pending_news", "");
        // Lines are split on newline and empty lines dropped, so the stored string holds one
        // message per line.
        if (s != null && !s.isEmpty()) for (String line : s.split("\n")) if (!line.isEmpty()) out.add(line);
        return out;
    }

    private static void clearPending(Context ctx) {
        ctx.getSharedPreferences("chitatel", Context.MODE_PRIVATE).edit().remove("pending_news").apply();
    }
}
