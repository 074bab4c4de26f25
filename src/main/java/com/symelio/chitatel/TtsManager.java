package com.symelio.chitatel;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Работа с системным голосовым движком: список голосов и синтез в файл. */
public final class TtsManager {

    private TtsManager() {}

    /** Описание голоса в списке: движок, имя голоса и язык. */
    public static class VoiceEntry {
        public String engineName;  // пакет движка (как в Prefs.engine)
        public String engineLabel; // человекочитаемое имя движка
        public String voiceName;   // идентификатор голоса (как в Prefs.voice)
        public String localeLabel; // язык голоса (например «Русский»)

        /**
         * An empty voiceName marks an engine's default entry rather than a real voice.
         */
        public String label(Context ctx) {
            if (voiceName == null || voiceName.isEmpty())
                return L.t(ctx, "Голос по умолчанию (") + engineLabel + ")";
            return voiceName + " (" + engineLabel + (localeLabel != null && !localeLabel.isEmpty()
                    ? " · " + localeLabel : "") + ")";
        }
    }

    /**
     * Оффлайн-голоса на русском у всех движков; для движка без таких голосов —
     * запись «по умолчанию». При ошибках возвращает то, что успел собрать.
     */
    public static List<VoiceEntry> allVoices(Context ctx) {
        // Each createRaw call blocks for up to 8 s. With N engines, a full listing can take up to
        // (N + 1) × 8 s, so call it off the UI thread.
        List<VoiceEntry> result = new ArrayList<VoiceEntry>();
        boolean hideGoogle = Prefs.hideGoogle(ctx);
        TextToSpeech probe = null;
        try {
            probe = createRaw(ctx, null);
            for (TextToSpeech.EngineInfo ei : probe.getEngines()) {
                // Hidden engines get no entries at all, not even the default one.
                if (hideGoogle && isGoogleEngine(ei)) continue; // голоса Google — по настройке
                TextToSpeech tts = null;
                try {
                    tts = createRaw(ctx, ei.name);
                    Set<Voice> voices = tts.getVoices();
                    boolean got = false;
                    if (voices != null) {
                        for (Voice v : voices) {
                            // Voices that need a network connection are skipped.
                            if (v.isNetworkConnectionRequired()) continue; // только оффлайн
                            Locale loc = v.getLocale();
                            // Only the language is compared, so a "ru" voice with any country
                            // qualifies.
                            if (loc != null && "ru".equalsIgnoreCase(loc.getLanguage())) {
                                VoiceEntry e = new VoiceEntry();
                                e.engineName = ei.name;
                                e.engineLabel = ei.label != null && !ei.label.isEmpty() ? ei.label : ei.name;
                                e.voiceName = v.getName();
                                e.localeLabel = loc.getDisplayLanguage();
                                result.add(e);
                                got = true;
                            }
                        }
                    }
                    // An engine with no qualifying voice still gets exactly one entry, with empty
                    // voiceName and localeLabel.
                    if (!got) {
                        // Русских оффлайн-голосов не нашлось:
                        // запись «по умолчанию» (синтез пойдёт на языке ru).
                        VoiceEntry e = new VoiceEntry();
                        e.engineName = ei.name;
                        e.engineLabel = ei.label != null && !ei.label.isEmpty() ? ei.label : ei.name;
                        e.voiceName = "";
                        e.localeLabel = "";
                        result.add(e);
                    }
                } catch (Exception ignored) {
                } finally {
                    // Each engine's instance is shut down even on error. A failing engine only
                    // drops its own entries.
                    if (tts != null) tts.shutdown();
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (probe != null) probe.shutdown();
        }
        return result;
    }

    private static boolean isGoogleEngine(TextToSpeech.EngineInfo ei) {
        // The match is case-insensitive on either the package or the label.
        String pkg = ei.name == null ? "" : ei.name.toLowerCase();
        String lbl = ei.label == null ? "" : ei.label.toLowerCase();
        return pkg.contains("google") || lbl.contains("google");
    }

    /** Готовит TTS к синтезу в файл: нужный движок, голос, скорость; при отсутствии
     *  выбранного голоса — русский язык со страховкой. */
    public static TextToSpeech init(Context ctx, String engine,
                                    String voice, float speed) throws Exception {
        // An empty engine becomes null, which selects the system default engine.
        TextToSpeech tts = createRaw(ctx, (engine == null || engine.isEmpty()) ? null : engine);
        boolean voiceSet = false;
        if (voice != null && !voice.isEmpty()) {
            Set<Voice> all = tts.getVoices();
            if (all != null) {
                for (Voice v : all) {
                    if (voice.equals(v.getName())) {
                        // The search stops at the first name match, even if setVoice fails. In
                        // that case the ru-RU fallback below applies.
                        if (tts.setVoice(v) == TextToSpeech.SUCCESS) voiceSet = true;
                        break;
                    }
                }
            }
            if (!voiceSet) tts.setLanguage(new Locale("ru", "RU")); // страховка
        } else {
            tts.setLanguage(new Locale("ru", "RU"));
        }
        // Speed goes straight to setSpeechRate, where 1.0 is normal rate.
        tts.setSpeechRate(speed);
        return tts;
    }

    /** Создаёт TextToSpeech и ждёт успешной инициализации (блокирующе). */
    private static TextToSpeech createRaw(Context ctx, String enginePkg) throws Exception {
        final Object lock = new Object();
        // TextToSpeech.ERROR is also -1, so a failed init looks the same as no reply. It is
        // reported only after the full 8 s wait.
        final int[] status = {-1}; // -1 = ещё нет ответа onInit
        TextToSpeech tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int s) {
                synchronized (lock) {
                    status[0] = s;
                    lock.notifyAll();
                }
            }
        }, enginePkg);
        synchronized (lock) {
            // Polling every 200 ms re-checks the 8000 ms deadline. Status is tested before each
            // wait, so an early onInit is not missed.
            long deadline = System.currentTimeMillis() + 8000;
            while (status[0] == -1
                    && System.currentTimeMillis() < deadline) {
                // An interrupt is swallowed and the wait continues until the deadline.
                try { lock.wait(200); } catch (InterruptedException ignored) {}
            }
        }
        // Both a timeout and a failed init shut the instance down before throwing.
        if (status[0] != TextToSpeech.SUCCESS) {
            tts.shutdown();
            throw new Exception("Голосовой движок не запустился");
        }
        return tts;
    }

    /** Внешняя проверка «отменить сейчас?» (см. {@link #synthToFile(TextToSpeech,String,File,CancelCheck)}). */
    public interface CancelCheck { boolean cancelled(); }

    /** Этот кусок синтеза был отменён (движок остановлен) — не ошибка, а намеренно. */
    public static class CancelledException extends Exception {}

    /** Синтезирует текст в WAV-файл, блокируясь до завершения. */
    public static void synthToFile(TextToSpeech tts, String utterance, File out)
            throws Exception {
        synthToFile(tts, utterance, out, null);
    }

    /** Как {@link #synthToFile(TextToSpeech,String,File)}, но между ожиданиями проверяет отмену.
     *  @throws CancelledException если {@code cancel} велел остановиться посреди ожидания. */
    public static void synthToFile(TextToSpeech tts, String utterance, File out,
                                   CancelCheck cancel) throws Exception {
        final Object lock = new Object();
        final int[] result = {-1}; // -1 = в процессе, 0 = успех, 1 = ошибка
        final boolean[] done = {false};
        // The listener is replaced on the shared instance each call, so only one synthToFile per
        // instance may run at a time.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) {
                synchronized (lock) { done[0] = true; lock.notifyAll(); }
            }
            @Override public void onError(String id) {
                synchronized (lock) { result[0] = 1; lock.notifyAll(); }
            }
        });
        // A leftover file would look like progress to the size check below, so it is removed
        // first.
        if (out.exists()) out.delete();
        // nanoTime gives each call a fresh utterance id. The listener does not compare ids.
        int rc = tts.synthesizeToFile(utterance, null, out, "c" + System.nanoTime());
        if (rc != TextToSpeech.SUCCESS) {
            throw new Exception("синтез не начался: " + rc);
        }
        // Ждём по размеру файла, а не только по onDone/onError: готово = файл дорос
        // до ненулевого размера и перестал расти. На старт — до 60 с.
        long start = System.currentTimeMillis();
        // 60,000 ms is 60 s to begin writing. 1,800,000 ms is 30 min per chunk overall.
        long startDeadline = start + 60000;          // движок должен начать писать
        // Потолок ожидания на один кусок — 30 минут, даже пока файл растёт.
        long hardDeadline = start + 1800000;
        long lastSize = -1;
        long stableSince = 0;
        synchronized (lock) {
            // The loop ends only on onError, a stable file size, cancellation or a deadline.
            // onDone alone does not end it; it only shortens the quiet period.
            while (result[0] == -1) {
                if (cancel != null && cancel.cancelled()) {
                    tts.stop();                      // рвём текущий synthesizeToFile
                    throw new CancelledException();
                }
                // Example: the size grows 4096, then 8192, then stays at 8192. Success comes after
                // 1 s without change if onDone arrived, otherwise after 4 s.
                long size = out.exists() ? out.length() : 0;
                if (size > 0) {
                    if (size != lastSize) {
                        lastSize = size;
                        stableSince = 0;             // ещё пишет — сброс
                    } else {
                        if (stableSince == 0) stableSince = System.currentTimeMillis();
                        // onDone подтвердил «уже всё» — даём 1 с и берём как есть;
                        // нет подтверждения — чуть дольше (~4 с), движок мог ещё финишировать
                        long quiet = done[0] ? 1000 : 4000;
                        if (System.currentTimeMillis() - stableSince > quiet) { result[0] = 0; break; }
                    }
                } else if (System.currentTimeMillis() > startDeadline) {
                    throw new Exception("Движок не начал писать звук (завис на этом куске)");
                }
                if (System.currentTimeMillis() > hardDeadline) {
                    throw new Exception("Синтез этого куска идёт слишком долго");
                }
                // onError wakes the wait early. Otherwise the size is re-checked every 200 ms.
                try { lock.wait(200); } catch (InterruptedException ignored) {}
            }
        }
        if (result[0] == 1) {
            throw new Exception("Ошибка синтеза (движок не смог озвучить этот кусок)");
        }
    }

    /** Размер куска текста для одного вызова synthesizeToFile: лимит движка, но не
     *  больше 4000 символов; если лимит недоступен — 2000. */
    public static int chunkLimit(TextToSpeech tts) {
        try {
            int max = TextToSpeech.getMaxSpeechInputLength();
            // An engine limit of 3999 gives 3999. 10,000 is capped to 4000. A limit of 0, a
            // negative limit or an exception gives 2000.
            if (max > 0) return Math.min(max, 4000);
        } catch (Exception ignored) {}
        return 2000;
    }
}
