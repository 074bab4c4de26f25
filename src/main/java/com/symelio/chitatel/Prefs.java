package com.symelio.chitatel;

import android.content.Context;
import android.content.SharedPreferences;

/** Simple settings storage: voice, bitrate, positions and last book. */
public final class Prefs {

    /**
     * Subscriptions opens the same file by this name, so renaming it drops every setting and the
     * subscription list together.
     */
    static final String NAME = "chitatel";
    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Bitrate is in kbps, matching the setter's parameter.
     */
    public static int bitrate(Context c) { return sp(c).getInt("bitrate", 128); }
    public static void setBitrate(Context c, int kbps) { sp(c).edit().putInt("bitrate", kbps).apply(); }

    public static String engine(Context c) { return sp(c).getString("engine", ""); }
    public static void setEngine(Context c, String pkg) { sp(c).edit().putString("engine", pkg).apply(); }

    public static String voice(Context c) { return sp(c).getString("voice", ""); }
    public static void setVoice(Context c, String name) { sp(c).edit().putString("voice", name).apply(); }

    // Voice chosen from the player menu. When empty, the main voice is used.
    public static String playerVoice(Context c) { return sp(c).getString("player_voice", ""); }
    /**
     * A null voice is stored as "", so readers only ever need an isEmpty() check.
     */
    public static void setPlayerVoice(Context c, String v) { sp(c).edit().putString("player_voice", v == null ? "" : v).apply(); }
    // Voice engine chosen from the player. When empty — the main one.
    public static String playerEngine(Context c) { return sp(c).getString("player_engine", ""); }
    public static void setPlayerEngine(Context c, String e) { sp(c).edit().putString("player_engine", e == null ? "" : e).apply(); }
    // Voice for playback. When "Hide voice settings in player" is on,
    // the player always uses the main voice and engine; otherwise
    // the player voice and engine override the main ones.
    public static String effectiveVoice(Context c) {
        // The player voice wins only when the hide flag is off and a player voice was actually
        // chosen.
        return (hideVoiceInPlayer(c) || playerVoice(c).isEmpty()) ? voice(c) : playerVoice(c);
    }
    /**
     * The engine follows the voice: a player engine with no player voice is ignored, so a main
     * voice is never paired with the player's engine.
     */
    public static String effectiveEngine(Context c) {
        return (hideVoiceInPlayer(c) || playerVoice(c).isEmpty() || playerEngine(c).isEmpty())
                ? engine(c) : playerEngine(c);
    }

    public static String lang(Context c) { return sp(c).getString("lang", "ru"); }
    /**
     * Null falls back to "ru", the same value a reader gets when nothing is stored.
     */
    public static void setLang(Context c, String code) { sp(c).edit().putString("lang", code == null ? "ru" : code).apply(); }

    public static float speed(Context c) { return sp(c).getFloat("speed", 1.0f); }
    public static void setSpeed(Context c, float s) { sp(c).edit().putFloat("speed", s).apply(); }

    public static int splitMode(Context c) { return sp(c).getInt("split_mode", 0); }
    public static void setSplitMode(Context c, int m) { sp(c).edit().putInt("split_mode", m).apply(); }
    public static int splitMinutes(Context c) { return sp(c).getInt("split_minutes", 20); }
    public static void setSplitMinutes(Context c, int m) { sp(c).edit().putInt("split_minutes", m).apply(); }

    // Read chapter/part titles aloud.
    public static boolean speakTitles(Context c) { return sp(c).getBoolean("speak_titles", true); }
    public static void setSpeakTitles(Context c, boolean v) { sp(c).edit().putBoolean("speak_titles", v).apply(); }

    // Sleep timer in minutes: 0 — off
    public static int sleepMinutes(Context c) { return sp(c).getInt("sleep_minutes", 0); }
    public static void setSleepMinutes(Context c, int m) { sp(c).edit().putInt("sleep_minutes", m).apply(); }

    // Seek step, seconds
    public static int seekStep(Context c) { return sp(c).getInt("seek_step", 15); }
    public static void setSeekStep(Context c, int s) { sp(c).edit().putInt("seek_step", s).apply(); }

    // Hide Google engines in the voice list
    public static boolean hideGoogle(Context c) { return sp(c).getBoolean("hide_google", false); }
    public static void setHideGoogle(Context c, boolean v) { sp(c).edit().putBoolean("hide_google", v).apply(); }

    // Hide voice settings in the book player. The player then always uses the
    // main voice and engine (see effectiveVoice/effectiveEngine).
    public static boolean hideVoiceInPlayer(Context c) { return sp(c).getBoolean("hide_voice_in_player", false); }
    public static void setHideVoiceInPlayer(Context c, boolean v) { sp(c).edit().putBoolean("hide_voice_in_player", v).apply(); }

    // Do not show the book player notification
    public static boolean hidePlayerNotif(Context c) { return sp(c).getBoolean("hide_player_notif", false); }
    public static void setHidePlayerNotif(Context c, boolean v) { sp(c).edit().putBoolean("hide_player_notif", v).apply(); }

    // OPDS catalog address.
    public static String catalogUrl(Context c) {
        return sp(c).getString("catalog_url", "https://flibusta.is/opds");
    }
    public static void setCatalogUrl(Context c, String u) {
        // Trailing slashes are stripped, so "…/opds//" is stored as "…/opds". Blank or null input
        // restores the default rather than storing an empty address.
        String v = (u == null ? "" : u).trim();
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1); // убираем хвостовые /
        if (v.isEmpty()) v = "https://flibusta.is/opds";
        sp(c).edit().putString("catalog_url", v).apply();
    }

    public static int notifyMode(Context c) { return sp(c).getInt("notify_mode", 1); }
    public static void setNotifyMode(Context c, int m) { sp(c).edit().putInt("notify_mode", m).apply(); }

    // Where to save downloaded books.
    public static String downloadFolder(Context c) {
        return sp(c).getString("download_folder", "");
    }
    public static void setDownloadFolder(Context c, String uri) {
        sp(c).edit().putString("download_folder", uri == null ? "" : uri).apply();
    }

    // Reading position stored per key.
    public static int positionChapter(Context c, String key) { return sp(c).getInt("pos_ch_" + key, 0); }
    public static int positionParagraph(Context c, String key) { return sp(c).getInt("pos_par_" + key, 0); }
    public static int positionSentence(Context c, String key) { return sp(c).getInt("pos_sen_" + key, 0); }
    /**
     * All three values go through one editor, so a single apply() commits them together.
     */
    public static void setPosition(Context c, String key, int ch, int par, int sen) {
        sp(c).edit()
                .putInt("pos_ch_" + key, ch)
                .putInt("pos_par_" + key, par)
                .putInt("pos_sen_" + key, sen)
                .apply();
    }
    /**
     * The -1 default is what tells "never saved" apart from a saved chapter 0. positionChapter
     * returns 0 in both cases. A stored negative chapter also reads as no position.
     */
    public static boolean hasPosition(Context c, String key) {
        return sp(c).getInt("pos_ch_" + key, -1) >= 0;
    }

    // Last opened book
    public static String lastBook(Context c) {
        return sp(c).getString("last_book", "");
    }
    public static void setLastBook(Context c, String key) {
        sp(c).edit().putString("last_book", key == null ? "" : key).apply();
    }

    // Open the last book automatically on app launch
    public static boolean autoOpenLast(Context c) { return sp(c).getBoolean("auto_open_last", false); }
    public static void setAutoOpenLast(Context c, boolean v) { sp(c).edit().putBoolean("auto_open_last", v).apply(); }

}
