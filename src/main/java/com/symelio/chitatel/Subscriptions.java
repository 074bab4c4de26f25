/*
 * Keeps author subscriptions as a JSON array of objects with url, title and lastId, stored under
 * "subscriptions" in the same preferences file as Prefs. Every change reads and parses the whole
 * list, changes it in memory and writes the whole array back, so url acts as the key that matches
 * entries. raw and setRaw pass the stored text through as a whole.
 */
package com.symelio.chitatel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Сохранённые «подписки на автора»: ссылка на фильтр + последняя виденная новинка. */
public final class Subscriptions {

    private Subscriptions() {}

    public static class Sub {
        public String url;      // ссылка фильтра (откуда брать книги автора)
        public String title;    // заголовок (имя автора)
        public String lastId;   // id самой свежей новинки, которую уже видели
    }

    /**
     * An element that is not an object is skipped; text that is unreadable from the start gives
     * an empty list.
     */
    public static List<Sub> list(Context c) {
        SharedPreferences sp = sp(c);
        List<Sub> out = new ArrayList<Sub>();
        String raw = "";
        try {
            raw = sp.getString("subscriptions", "[]");
            // The JSONArray constructor parses all the text before the loop, so a syntax error
            // gives an empty list rather than a partial one.
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                Sub s = new Sub();
                // A missing url or title becomes the empty string, so callers never get null here.
                s.url = o.optString("url");
                s.title = o.optString("title");
                s.lastId = o.optString("lastId", "");
                out.add(s);
            }
        } catch (Exception ignored) { }
        return out;
    }

    public static boolean isSubscribed(Context c, String url) {
        // The url argument must be non-null, because equals is called on it.
        for (Sub s : list(c)) if (url.equals(s.url)) return true;
        return false;
    }

    public static void add(Context c, String url, String title) {
        List<Sub> subs = list(c);
        // A duplicate url returns before save, so the stored list is left untouched.
        for (Sub s : subs) if (url.equals(s.url)) return; // уже есть
        Sub s = new Sub();
        s.url = url; s.title = title == null ? "" : title; s.lastId = "";
        subs.add(s);
        save(c, subs);
    }

    public static void remove(Context c, String url) {
        List<Sub> subs = list(c);
        // Walking backwards means a removal never shifts an entry that is still unvisited, so
        // every entry with this url is removed.
        for (int i = subs.size() - 1; i >= 0; i--)
            if (url.equals(subs.get(i).url)) subs.remove(i);
        save(c, subs);
    }

    public static void setLastId(Context c, String url, String lastId) {
        List<Sub> subs = list(c);
        // Every matching entry is updated, and a null lastId is stored as an empty string.
        for (Sub s : subs) if (url.equals(s.url)) s.lastId = lastId == null ? "" : lastId;
        save(c, subs);
    }

    // --- сырой JSON списка подписок ---------------------
    public static String raw(Context c) {
        return sp(c).getString("subscriptions", "[]");
    }
    public static void setRaw(Context c, String json) {
        try {
            // Text that does not parse as a JSON array is ignored, and the stored list keeps its
            // old value. Elements that are not objects pass through here, but list skips them
            // later.
            JSONArray a = new JSONArray(json);
            sp(c).edit().putString("subscriptions", a.toString()).apply();
        } catch (Exception ignored) { }
    }

    private static void save(Context c, List<Sub> subs) {
        JSONArray a = new JSONArray();
        for (Sub s : subs) {
            JSONObject o = new JSONObject();
            try {
                o.put("url", s.url);
                o.put("title", s.title);
                o.put("lastId", s.lastId == null ? "" : s.lastId);
            } catch (Exception ignored) { }
            a.put(o);
        }
        sp(c).edit().putString("subscriptions", a.toString()).apply();
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
    }
}
