package com.symelio.chitatel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Журнал новинок, найденных при проверке подписок: каждая замеченная книга
 * (не более 500 записей, самые свежие в начале).
 */
public final class NewBooksLog {

    private NewBooksLog() {}

    /**
     * Same preferences file as the summary queue in NewBooksChecker, under a different key.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("chitatel", Context.MODE_PRIVATE);
    }

    /** Одна запись журнала. */
    public static class Item {
        public String title;
        public String subTitle;
        public String subUrl;
        public String downloadUrl;
        public String authorUrl;
        public String sequenceUrl;
        public long ts;     // когда мы её заметили (System.currentTimeMillis)
    }

    /** Весь журнал — самые свежие в начале списка. */
    public static List<Item> list(Context c) {
        List<Item> out = new ArrayList<>();
        try {
            // A missing key reads as an empty array. On malformed JSON the items parsed before the
            // error are returned and the rest are dropped.
            String raw = sp(c).getString("new_books_log", "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Item it = new Item();
                // optString returns "" for missing keys, so fields are never null after a load, except
                // the links: add() keeps "" for a missing link, and it reads back as null.
                it.title = o.optString("title");
                it.subTitle = o.optString("subTitle");
                it.subUrl = o.optString("subUrl");
                it.downloadUrl = o.optString("downloadUrl");
                it.authorUrl = o.optString("authorUrl").isEmpty() ? null : o.optString("authorUrl");
                it.sequenceUrl = o.optString("sequenceUrl").isEmpty() ? null : o.optString("sequenceUrl");
                // A missing ts gives 0, which today() never matches.
                it.ts = o.optLong("ts", 0L);
                out.add(it);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Дописать одну новинку в начало журнала (потолок — 500 записей, старые срезаем). */
    public static void add(Context c, OpdsClient.Entry e, String subTitle, String subUrl) {
        // Every call reads, prepends to and rewrites the whole list.
        List<Item> cur = list(c);
        Item it = new Item();
        it.title = e.title == null ? "" : e.title;
        it.subTitle = subTitle == null ? "" : subTitle;
        it.subUrl = subUrl == null ? "" : subUrl;
        it.downloadUrl = e.downloadUrl == null ? "" : e.downloadUrl;
        it.authorUrl = e.authorUrl == null ? "" : e.authorUrl;
        it.sequenceUrl = e.sequenceUrl == null ? "" : e.sequenceUrl;
        it.ts = System.currentTimeMillis();
        // The list is newest first, so trimming from the end drops the oldest.
        cur.add(0, it);
        while (cur.size() > 500) cur.remove(cur.size() - 1);
        save(c, cur);
    }

    /** Только то, что попало в наш журнал сегодня (тот же год и тот же день года). */
    public static List<Item> today(Context c) {
        List<Item> out = new ArrayList<>();
        // Day boundaries follow the default time zone. Comparing year as well as day of year keeps
        // the same date in another year from matching.
        Calendar now = Calendar.getInstance();
        Calendar t = Calendar.getInstance();
        for (Item it : list(c)) {
            t.setTimeInMillis(it.ts);
            if (t.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && t.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                out.add(it);
            }
        }
        return out;
    }

    public static void clear(Context c) {
        // Writes "[]" rather than removing the key; list() reads both as empty.
        sp(c).edit().putString("new_books_log", "[]").apply();
    }

    private static void save(Context c, List<Item> items) {
        JSONArray arr = new JSONArray();
        for (Item it : items) {
            JSONObject o = new JSONObject();
            try {
                o.put("title", it.title);
                o.put("subTitle", it.subTitle);
                o.put("subUrl", it.subUrl);
                o.put("downloadUrl", it.downloadUrl);
                o.put("authorUrl", it.authorUrl);
                o.put("sequenceUrl", it.sequenceUrl);
                o.put("ts", it.ts);
            } catch (Exception ignored) {}
            arr.put(o);
        }
        sp(c).edit().putString("new_books_log", arr.toString()).apply();
    }
}
