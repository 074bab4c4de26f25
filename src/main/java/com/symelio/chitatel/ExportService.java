/*
 * Turns a stored book into MP3 files under Download/Читатель/<title> using the device's
 * text-to-speech engine. onStartCommand puts the service in the foreground and queues doExport on
 * a single-thread executor. doExport loads the book, measures the engine's raw PCM rate, checks
 * that the engine produces sound, then splits each paragraph into chunks. Each chunk is
 * synthesized to a cache WAV and its PCM is fed to an Mp3Encoder, with a new file started per
 * chapter or once a part reaches a target duration. The cancel flag, skippedChunks and rawPcmRate
 * are shared between the main thread and the executor thread. Progress and results go out as
 * notifications and package-local broadcasts.
 */
package com.symelio.chitatel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ExportService extends Service {

    public static final String ACTION_PROGRESS = "com.symelio.chitatel.EXPORT_PROGRESS";
    public static final String ACTION_DONE = "com.symelio.chitatel.EXPORT_DONE";

    public static final String EXTRA_BOOK = "book";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_PERCENT = "percent";
    public static final String EXTRA_RESULT_TITLE = "result_title";
    public static final String EXTRA_RESULT_TEXT = "result_text";

    public static final String ACTION_CANCEL = "com.symelio.chitatel.CANCEL_EXPORT";

    public static final String EXTRA_BITRATE = "bitrate";
    public static final String EXTRA_SPLIT = "split";
    public static final String EXTRA_MINUTES = "minutes";

    /**
     * Written by the main thread when a cancel intent arrives. Read on the executor thread between
     * chunks and from inside synthesis through the CancelCheck callbacks.
     */
    private volatile boolean cancel = false;
    // Exports run one after another, so a new one shares no flag, temporary WAV or counter with
    // one still running or winding down after a cancel.
    private static final ExecutorService EXPORTS = Executors.newSingleThreadExecutor();
    // Exports asked for and not yet finished; the service stops with the last of them.
    private final AtomicInteger exports = new AtomicInteger();

    /**
     * Counts chunks whose synthesis or decoding threw. It is reset when each export starts and
     * reported in the result text.
     */
    private int skippedChunks = 0;
    /**
     * Passed to WavReader.read for every file. It is not reset between exports, so when
     * calibration fails a later export reuses the rate measured by the previous one, or 22050 at
     * first.
     */
    private int rawPcmRate = 22050;

    @Override public void onCreate() {
        super.onCreate();
        Notif.channels(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Only raises the flag and leaves the exports counter alone. The running export notices
        // the flag at its next check and reports through finish, which does the counting.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel = true;
            updateProgress("Останавливаю…");
            return START_NOT_STICKY;
        }
        if (intent != null && intent.hasExtra(EXTRA_BOOK)) {
            final String bookId = intent.getStringExtra(EXTRA_BOOK);
            // A splitMode of 0 means one file per chapter. Any other value means parts of
            // splitMinutes each.
            final int bitrate = intent.getIntExtra(EXTRA_BITRATE, Prefs.bitrate(this));
            final int splitMode = intent.getIntExtra(EXTRA_SPLIT, 0);
            final int splitMinutes = intent.getIntExtra(EXTRA_MINUTES, 20);
            // Uses ID_EXPORT, as updateProgress does, so progress updates replace the foreground
            // notification.
            startForeground(Notif.ID_EXPORT, progressNotification("Готовлюсь…"));
            // Incremented before queuing so that, if an export is still running, its finish sees
            // this one pending and keeps the service alive.
            exports.incrementAndGet();
            EXPORTS.execute(new Runnable() {
                // The flag is reset only when this export actually starts. A cancel therefore
                // stops the export running at that moment, not one still waiting in the queue.
                @Override public void run() { cancel = false; skippedChunks = 0; doExport(bookId, bitrate, splitMode, splitMinutes); }
            });
            return START_NOT_STICKY;
        }
        // Any other intent, including the null a restart may deliver, just calls stopSelf.
        stopSelf();
        return START_NOT_STICKY;
    }

    private void doExport(String bookId, int bitrate, int splitMode, int splitMinutes) {
        TextToSpeech tts = null;
        File wav = new File(getCacheDir(), "tts_out.wav");
        // curName always names the file currently open. It is set before openMp3 and cleared once
        // the file is finished, so the catch blocks delete exactly the incomplete file, even when
        // opening it failed.
        int savedFiles = 0;          // сколько MP3-файлов успели сохраниться
        String curName = null;       // текущий (незавершённый) MP3-файл для отмены
        String curFolder = null;
        // May be null. The export then runs without a wake lock, and releaseWakeLock accepts null.
        PowerManager.WakeLock wl = acquireWakeLock();
        try {
            Book book = BookStore.load(this, bookId);
            if (book == null) throw new Exception("Книга не найдена");

            // The floor of 1 keeps publishProgress and percent1 from dividing by zero for a book
            // with no text.
            int totalChars = Math.max(1, book.totalChars());
            String engine = Prefs.effectiveEngine(this);
            String voice = Prefs.effectiveVoice(this);
            tts = TtsManager.init(this, engine, voice, Prefs.speed(this));

            // Определяем реальную частоту сырого PCM движка.
            rawPcmRate = detectRawPcmRate(tts);
            // Проверяем сразу, что движок умеет писать файлы.
            checkEngineWritesWav(tts, wav);

            // Per-engine chunk size. A non-positive value makes chunkText fall back to 2000.
            int limit = TtsManager.chunkLimit(tts);
            String safeTitle = Util.sanitizeName(book.title);
            String folder = "Читатель/" + safeTitle;
            // Set only after the book has loaded, so failures before this point delete nothing.
            curFolder = folder;
            boolean speakTitles = Prefs.speakTitles(this);
            // done counts a spoken title ("title. " before a chapter's first paragraph), so the total does too.
            if (speakTitles) for (Chapter c : book.chapters)
                if (!c.paragraphs.isEmpty() && c.title != null && !c.title.isEmpty()) totalChars += c.title.length() + 2;
            int done = 0;
            long lastProgress = 0;

            if (splitMode == 0) {
                // ===== one file per chapter =====
                for (int ci = 0; ci < book.chapters.size(); ci++) {
                    if (cancel) throw new Cancelled();
                    Chapter ch = book.chapters.get(ci);
                    int global = ci + 1;
                    String title = (ch.title != null && !ch.title.isEmpty()) ? ch.title : ("Глава " + global);
                    // %03d zero-pads the chapter number: chapter 7 becomes 007_…, which keeps
                    // files sorted by name up to 999 chapters.
                    String fileName = String.format("%03d", global) + "_" + Util.sanitizeName(title) + ".mp3";
                    updateProgress("Глава " + global + " из " + book.chapters.size() + " · " + percent1(done, totalChars));
                    curName = fileName;
                    // openMp3 first deletes any same-named file in the folder, so a repeat export
                    // replaces the old chapter file.
                    OutputStream out = openMp3(folder, fileName);
                    try {
                        Mp3Encoder enc = new Mp3Encoder(bitrate, out);
                        String chapterLabel = "Глава " + global + " из " + book.chapters.size();
                        for (int pi = 0; pi < ch.paragraphs.size(); pi++) {
                            if (cancel) throw new Cancelled();
                            String text = ch.paragraphs.get(pi);
                            // The title is spoken only before a chapter's first paragraph. A
                            // chapter with no paragraphs still gets a file, which is finished with
                            // no audio fed.
                            if (pi == 0 && speakTitles && ch.title != null && !ch.title.isEmpty()) text = ch.title + ". " + text;
                            for (String piece : chunkText(text, limit)) {
                                if (cancel) throw new Cancelled();
                                synthAndFeed(tts, piece, wav, enc);
                                done += piece.length();
                                // Throttles notification and broadcast updates to at most about
                                // one per second.
                                if (now() - lastProgress > 1000) { lastProgress = now(); publishProgress(done, totalChars, chapterLabel); }
                            }
                        }
                        enc.finish();
                    } finally { closeQuietly(out); }
                    // Cleared after the stream is closed, so a cancel on the next chapter cannot
                    // delete this finished file.
                    curName = null;
                    savedFiles++;
                }
            } else {
                // ===== one file per N minutes =====
                int partIdx = 1;
                String fileName = String.format("Часть_%02d.mp3", partIdx);
                curName = fileName;
                OutputStream out = openMp3(folder, fileName);
                Mp3Encoder enc = new Mp3Encoder(bitrate, out);
                // Long arithmetic: 20 minutes gives 1200 seconds.
                long targetSec = splitMinutes * 60L;
                try {
                    for (int ci = 0; ci < book.chapters.size(); ci++) {
                        if (cancel) throw new Cancelled();
                        Chapter ch = book.chapters.get(ci);
                        for (int pi = 0; pi < ch.paragraphs.size(); pi++) {
                            if (cancel) throw new Cancelled();
                            String text = ch.paragraphs.get(pi);
                            if (pi == 0 && speakTitles && ch.title != null && !ch.title.isEmpty()) text = ch.title + ". " + text;
                            for (String piece : chunkText(text, limit)) {
                                if (cancel) throw new Cancelled();
                                synthAndFeed(tts, piece, wav, enc);
                                done += piece.length();
                                if (now() - lastProgress > 1000) { lastProgress = now(); publishProgress(done, totalChars, "Часть " + partIdx); }
                            }
                            // Checked only after a whole paragraph, so a part never splits
                            // mid-paragraph and may run past the target by up to one paragraph.
                            if (enc.durationSeconds() >= targetSec) {
                                enc.finish(); closeQuietly(out); savedFiles++; curName = null;
                                // curName is assigned before openMp3 runs. If opening fails, the
                                // catch therefore deletes the new part by name.
                                out = openMp3(folder, curName = String.format("Часть_%02d.mp3", ++partIdx));
                                enc = new Mp3Encoder(bitrate, out);
                            }
                        }
                    }
                    // Пустую последнюю часть не завершаем, не считаем и удаляем.
                    if (enc.durationSeconds() > 0 || enc.bytesSoFar() > 0) {
                        enc.finish(); savedFiles++; curName = null;
                    } else deleteMp3(folder, curName);
                } finally {
                    closeQuietly(out);
                }
            }

            // A cancel that lands after the last chunk still reports the export as stopped, even
            // though every file was saved.
            if (cancel) throw new Cancelled();

            String extra = skippedChunks > 0 ? (" · пропущено кусков: " + skippedChunks) : "";
            finish("Экспорт готов", "Сохранено файлов: " + savedFiles + extra
                    + " · Download/Читатель/" + Util.sanitizeName(book.title));
        } catch (Cancelled c) {
            // The folder is the one stored before any file was opened. savedFiles counts only
            // files completed before the cancel.
            if (curName != null && curFolder != null) deleteMp3(curFolder, curName);
            String extra = skippedChunks > 0 ? (" · пропущено кусков: " + skippedChunks) : "";
            finish("Экспорт остановлен", "Сохранено файлов: " + savedFiles + extra);
        } catch (Exception e) {
            // При ошибке текущий файл неполный/битый — удаляем.
            if (curName != null && curFolder != null) deleteMp3(curFolder, curName);
            // Some exceptions carry no message, so a fixed text stands in rather than showing
            // "null".
            finish("Ошибка экспорта",
                    e.getMessage() == null ? "неизвестная ошибка" : e.getMessage());
        } finally {
            // Runs after success, cancel and error alike. It releases the CPU, frees the engine
            // and removes the temporary WAV.
            releaseWakeLock(wl);
            if (tts != null) tts.shutdown();
            wav.delete();
        }
    }

    /**
     * A checked exception used to unwind the nested chapter, paragraph and chunk loops in one step
     * to the handler in doExport.
     */
    private static class Cancelled extends Exception {}

    // Удерживаем CPU, чтобы долгий синтез не оборвался при выключении экрана.
    private PowerManager.WakeLock acquireWakeLock() {
        // Acquired without a timeout and held until releaseWakeLock in doExport's finally. Any
        // failure yields null instead of aborting the export.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return null;
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chitatel:export");
            wl.acquire();
            return wl;
        } catch (Exception e) { return null; }
    }

    private void releaseWakeLock(PowerManager.WakeLock wl) {
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Exception ignored) {}
    }

    /** Синтез куска + кодирование. Сбой отдельного куска — пропускаем (не срываем всё). */
    private void synthAndFeed(TextToSpeech tts, final String text, File wav, Mp3Encoder enc) throws Exception {
        // The Cancelled thrown from the first catch is not caught by the second, because sibling
        // catch clauses do not cover each other. Only a cancel aborts the export; every other
        // failure just skips the chunk.
        try {
            TtsManager.synthToFile(tts, text, wav, new TtsManager.CancelCheck() {
                @Override public boolean cancelled() { return cancel; }
            });
            byte[] bytes = readFile(wav);
            // The same cache file is overwritten by each chunk, so it has to be read fully before
            // the next synthesis.
            WavReader.WavData wd = WavReader.read(bytes, rawPcmRate);
            enc.writePcm(wd.pcm, wd.channels, wd.sampleRate);
        } catch (TtsManager.CancelledException ce) {
            throw new Cancelled();
        } catch (Exception e) {
            skippedChunks++; // сбойный кусок пропускаем, экспорт продолжается
        }
    }

    /** Калибровка: проговариваем тестовую фразу с нулевой громкостью и меряем её длительность,
     *  затем пишем ту же фразу в файл и по числу сэмплов восстанавливаем настоящую частоту PCM. */
    private int detectRawPcmRate(TextToSpeech tts) {
        // Worked case: if silent speech lasts 4.0 s and the file holds 176,400 bytes, that is
        // 88,200 samples, which gives a rate of 22,050.
        final String phrase = "Раз два три четыре пять шесть семь восемь девять десять";
        File probe = new File(getCacheDir(), "calib.raw");
        try {
            final Object lock = new Object();
            final boolean[] done = { false };
            final long[] ts = { 0, 0 };
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String u) { ts[0] = System.currentTimeMillis(); }
                // onError also records an end time and wakes the waiter, so a failed utterance
                // still ends the wait. It is then judged by the time checks below.
                @Override public void onDone(String u) { ts[1] = System.currentTimeMillis(); synchronized (lock) { done[0] = true; lock.notifyAll(); } }
                @Override public void onError(String u) { ts[1] = System.currentTimeMillis(); synchronized (lock) { done[0] = true; lock.notifyAll(); } }
            });
            Bundle p = new Bundle();
            p.putString(TextToSpeech.Engine.KEY_PARAM_VOLUME, "0");
            tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, p, "calib");
            synchronized (lock) {
                long t0 = System.currentTimeMillis();
                // Polls every 50 ms for up to 8 seconds. An interrupt is ignored and the loop
                // keeps waiting.
                while (!done[0] && System.currentTimeMillis() - t0 < 8000) {
                    try { lock.wait(50); } catch (InterruptedException ignored) {}
                }
            }
            // If no start was seen or the end is not after the start, the previous rate is kept.
            if (ts[0] <= 0 || ts[1] <= ts[0]) return rawPcmRate;
            double audioSec = (ts[1] - ts[0]) / 1000.0;
            if (audioSec < 0.3 || audioSec > 60) return rawPcmRate; // подозрительно — не доверяем

            // Пишем фразу в файл: по размеру и длительности считаем частоту (16 бит на сэмпл).
            TtsManager.synthToFile(tts, phrase, probe);
            // The whole file length is counted as 16-bit samples.
            long samples = probe.length() / 2;
            if (samples <= 0) return rawPcmRate;
            int measured = (int) Math.round(samples / audioSec);
            int snapped = snapRate(measured);
            return snapped > 0 ? snapped : rawPcmRate;
        } catch (Exception e) {
            return rawPcmRate;
        } finally {
            probe.delete();
        }
    }

    /** К ближайшей стандартной частоте дискретизации. */
    private static int snapRate(int measured) {
        // Example: a measured 23,100 is 1050 from 22,050 and 900 from 24,000, so the result is
        // 24,000. On a tie the strict comparison keeps the lower rate listed first.
        int[] std = { 8000, 11025, 16000, 22050, 24000, 32000, 44100, 48000 };
        int best = 22050, bestDiff = Integer.MAX_VALUE;
        for (int s : std) { int d = Math.abs(measured - s); if (d < bestDiff) { bestDiff = d; best = s; } }
        return best;
    }

    private void checkEngineWritesWav(TextToSpeech tts, File wav) throws Exception {
        // Unlike synthAndFeed, any failure here propagates, so an engine that cannot write audio
        // ends the export with an error before any MP3 is created.
        TtsManager.synthToFile(tts, "Проверка голоса. Раз, два, три, четыре, пять.", wav, new TtsManager.CancelCheck() {
            @Override public boolean cancelled() { return cancel; }
        });
        byte[] bytes = readFile(wav);
        WavReader.WavData wd = WavReader.read(bytes, rawPcmRate);
        if (wd.pcm == null || wd.pcm.length == 0) throw new Exception("Движок не выдал звук");
    }

    private static long now() { return System.currentTimeMillis(); }

    // ---------- notification / broadcasts ----------

    private Notification progressNotification(String text) {
        // Кнопка «Отмена» — прервать экспорт.
        Intent ci = new Intent(this, ExportService.class).setAction(ACTION_CANCEL);
        // Request code 3 with FLAG_UPDATE_CURRENT, so every progress update refers to the same
        // cancel PendingIntent.
        PendingIntent cancelPi = PendingIntent.getService(this, 3, ci, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This local name shadows the cancel field only inside this method.
        Notification.Action cancel = new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                "Отмена", cancelPi).build();
        // setOnlyAlertOnce keeps the frequent re-posts under ID_EXPORT silent.
        return Notif.builder(this, Notif.CH_FG)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Сохранение в MP3").setContentText(text)
                .setOngoing(true).setOnlyAlertOnce(true).addAction(cancel).build();
    }

    private void updateProgress(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(Notif.ID_EXPORT, progressNotification(text));
    }

    private void publishProgress(int done, int total, String chapter) {
        // done * 100L is computed in long because done * 100 in int overflows once done passes
        // about 21.4 million.
        int p = (int) (done * 100L / total);
        String text = chapter + " · " + percent1(done, total);
        updateProgress(text);
        // setPackage limits delivery to receivers in this app.
        Intent i = new Intent(ACTION_PROGRESS).setPackage(getPackageName());
        i.putExtra(EXTRA_PERCENT, p);
        i.putExtra(EXTRA_TEXT, text);
        sendBroadcast(i);
    }

    /**
     * Runs exactly once per export, on success, cancel or error, which keeps the exports counter
     * balanced with onStartCommand.
     */
    private void finish(String title, String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // An export waiting behind this one keeps the service and its progress notification.
        boolean last = exports.decrementAndGet() == 0;
        if (last) stopForeground(STOP_FOREGROUND_REMOVE);
        // A separate id, ID_DONE, keeps the result visible after stopForeground removes the
        // progress notification.
        if (nm != null) nm.notify(Notif.ID_DONE, Notif.builder(this, Notif.CH_DONE)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title)
                .setContentText(text).setAutoCancel(true).build());
        // The broadcast goes out for every export, including ones that end while another is
        // queued.
        Intent i = new Intent(ACTION_DONE).setPackage(getPackageName());
        i.putExtra(EXTRA_RESULT_TITLE, title);
        i.putExtra(EXTRA_RESULT_TEXT, text);
        sendBroadcast(i);
        // Called after the broadcast so that the receivers are notified before the service stops.
        if (last) stopSelf();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private static String percent1(int done, int total) {
        double pct = done * 100.0 / total;
        // Locale.US fixes the decimal point before it is swapped for a comma. For example, 1234 of
        // 10000 gives 12.34, which formats as "12,3%".
        return String.format(Locale.US, "%.1f", pct).replace('.', ',') + "%";
    }

    /**
     * Example with limit 10 on "aaa bbb ccccccccccccc": the result is "aaa bbb", then
     * "cccccccccc", then "ccc". Text splits only on single spaces, and each chunk is trimmed.
     */
    private static List<String> chunkText(String text, int limit) {
        List<String> out = new ArrayList<String>();
        if (text == null || text.isEmpty()) return out;
        // Any text up to the limit, including exactly limit characters, is returned as one chunk
        // unchanged.
        if (limit <= 0) limit = 2000;
        if (text.length() <= limit) { out.add(text); return out; }
        String[] words = text.split(" ");
        StringBuilder cur = new StringBuilder();
        for (String w : words) {
            // Слово длиннее лимита режем на под-куски.
            while (w.length() > limit) {
                if (cur.length() > 0) { out.add(cur.toString().trim()); cur = new StringBuilder(); }
                out.add(w.substring(0, limit));
                w = w.substring(limit);
            }
            // The +1 counts the space appended after w, so a trimmed chunk never exceeds the
            // limit.
            if (cur.length() + w.length() + 1 > limit && cur.length() > 0) {
                out.add(cur.toString().trim()); cur = new StringBuilder();
            }
            cur.append(w).append(' ');
        }
        if (cur.length() > 0) out.add(cur.toString().trim());
        return out;
    }

    // ---------- MediaStore MP3 (Download/<folder>) ----------

    private OutputStream openMp3(String folder, String fileName) throws Exception {
        // The trailing slash matches the form used in both the delete query and the insert, so the
        // two refer to the same folder.
        String relPath = Environment.DIRECTORY_DOWNLOADS + "/" + folder + "/";
        ContentResolver cr = getContentResolver();
        // Удаляем старый файл с тем же именем.
        cr.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=?",
                new String[] { fileName, relPath });
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
        cv.put(MediaStore.Downloads.MIME_TYPE, "audio/mpeg");
        cv.put(MediaStore.Downloads.RELATIVE_PATH, relPath);
        // insert returns null when the provider refuses the row, so that case becomes an exception
        // and the export ends with an error.
        Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        if (uri == null) throw new Exception("Не удалось создать файл");
        OutputStream os = cr.openOutputStream(uri);
        if (os == null) throw new Exception("Не удалось открыть файл");
        return os;
    }

    /** Удаляет незавершённый/битый MP3 в Download (при отмене/ошибке), чтоб не остался мусор. */
    private void deleteMp3(String folder, String fileName) {
        // Called from cancel and error paths, so any failure is swallowed to avoid masking the
        // original outcome.
        try {
            String relPath = Environment.DIRECTORY_DOWNLOADS + "/" + folder + "/";
            getContentResolver().delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    MediaStore.Downloads.DISPLAY_NAME + "=? AND " + MediaStore.Downloads.RELATIVE_PATH + "=?",
                    new String[] { fileName, relPath });
        } catch (Exception ignored) {}
    }

    private static void closeQuietly(OutputStream os) {
        if (os != null) try { os.close(); } catch (Exception ignored) {}
    }

    /**
     * The buffer is sized from the file length cast to int. If the stream ends early, the loop
     * stops and the remaining bytes stay zero.
     */
    private static byte[] readFile(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        byte[] buf = new byte[(int) f.length()];
        int off = 0;
        while (off < buf.length) {
            int n = fis.read(buf, off, buf.length - off);
            if (n < 0) break;
            off += n;
        }
        fis.close();
        return buf;
    }
}
