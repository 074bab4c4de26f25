/*
 * Creates the app's three notification channels and holds the channel and notification ids shared
 * by its notifiers. Callers such as NewBooksChecker.show call channels before building each
 * notification with builder.
 */
package com.symelio.chitatel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Каналы уведомлений и константы id. Единое место, чтобы id не пересеклись. */
public final class Notif {

    public static final String CH_FG = "reader_fg";      // идёт работа (foreground)
    public static final String CH_DONE = "reader_done";  // событие завершения
    public static final String CH_NEWS = "reader_news";  // новинки каталога

    /**
     * Each id names one notification slot. Posting again with the same id replaces what is already
     * shown.
     */
    public static final int ID_PLAYBACK = 1001;
    public static final int ID_EXPORT = 1002;
    public static final int ID_DONE = 1003;
    public static final int ID_NEWS = 2001;

    private Notif() {}

    /**
     * This is safe to call before every post, because creating a channel with an existing id does
     * not add a duplicate. Importance set here only takes effect when the channel is first
     * created.
     */
    public static void channels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel fg = new NotificationChannel(CH_FG,
                L.t(ctx, "Чтение и экспорт"), NotificationManager.IMPORTANCE_DEFAULT);
        fg.setDescription(L.t(ctx, "Идёт озвучка книги или сохранение в MP3"));
        nm.createNotificationChannel(fg);

        NotificationChannel done = new NotificationChannel(CH_DONE,
                L.t(ctx, "Готово"), NotificationManager.IMPORTANCE_HIGH);
        done.setDescription(L.t(ctx, "Сообщения о завершении экспорта"));
        nm.createNotificationChannel(done);

        // HIGH importance lets new-book notices appear as heads-up alerts, while the foreground
        // work channel stays at DEFAULT.
        NotificationChannel news = new NotificationChannel(CH_NEWS,
                L.t(ctx, "Новинки каталога"), NotificationManager.IMPORTANCE_HIGH);
        news.setDescription(L.t(ctx, "Уведомления о новых книгах по подпискам"));
        nm.createNotificationChannel(news);
    }

    /** Builder под нужный канал; вызывать после channels(). */
    public static Notification.Builder builder(Context ctx, String channel) {
        // This constructor takes a channel id and exists only from Android 8.0, where a
        // notification posted to a channel that was never created is not shown.
        return new Notification.Builder(ctx, channel);
    }
}
