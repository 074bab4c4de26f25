package com.symelio.chitatel;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Мелкие утилиты: dp→px, форматирование времени/скорости, безопасное имя. */
public final class Util {

    /** Оценка скорости чтения: символов/сек при скорости 1.0×. */
    public static final int CHARS_PER_SEC = 15;

    private Util() {}

    /** Перевести dp в пиксели по плотности экрана. */
    public static int dp(Context ctx, int v) {
        // Rounded, not truncated: 16 dp at density 2.625 gives 42 px.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    /** Короткое всплывающее сообщение. */
    public static void toast(Context ctx, String s) {
        Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
    }

    /** Запуск foreground-сервиса. */
    public static void startFgService(Context ctx, Intent i) {
        ctx.startForegroundService(i);
    }

    /** Длительность в секундах → «37 сек» / «4 мин» / «1 ч 12 мин». */
    public static String duration(long sec) { return duration(null, sec); }

    public static String duration(Context ctx, long sec) {
        // Above a minute, seconds are dropped. 90 s gives 1 minute, and 3725 s gives h=1, m=2.
        if (sec < 60) return sec + L.t(ctx, " сек");
        long h = sec / 3600, m = (sec % 3600) / 60;
        if (h > 0) {
            return h + L.t(ctx, " ч ") + m
                    + L.t(ctx, " мин");
        }
        return m + L.t(ctx, " мин");
    }

    /** Скорость как «1.5», «2» — без лишней десятичной части. */
    public static String speedLabel(float s) {
        // The tolerance absorbs float error, so 1.0 and 0.9999 both print "1", while 1.5 prints
        // "1.5".
        return Math.abs(s - Math.round(s)) < 0.001f ? String.valueOf(Math.round(s)) : String.valueOf(s);
    }

    /**
     * Removes characters Windows forbids in file names, collapses whitespace and caps the result
     * at 60 chars. Null or empty input gives "Книга".
     */
    public static String sanitizeName(String s) {
        if (s == null) return "Книга";
        String out = s.replaceAll("[\\\\/:*?\"<>|]", "")
                .trim().replaceAll("\\s+", " ");
        if (out.isEmpty()) out = "Книга";
        return out.length() > 60 ? out.substring(0, 60) : out;
    }

    public static long estimateSeconds(int chars, float speed) {
        float s = speed <= 0 ? 1f : speed;
        // 3000 chars at 1.5× is 3000 / 22.5 = 133 s. A non-positive speed counts as 1×.
        return (long) (chars / (CHARS_PER_SEC * s));
    }
}
