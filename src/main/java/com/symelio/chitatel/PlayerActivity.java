/*
 * Builds a player screen entirely in code and controls a background PlayerService only through
 * intents: each button sends an action string with extras, and the screen never plays the book
 * itself. State comes back as STATUS broadcasts, which applyStatus copies into the position fields
 * and labels, so later chapter jumps and restarts are based on the last broadcast. Speed, seek
 * step and voice are read from or saved to Prefs, and changes are announced for accessibility. The
 * voice dialog and the voice sample do their slow work on plain threads and return to the UI
 * thread for toasts and dialogs. The status receiver is registered in onCreate and unregistered in
 * onDestroy, so status arrives only while the activity exists.
 */
package com.symelio.chitatel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Экран проигрывателя: крупные кнопки, перемотка, скорость — кнопками +/−
 * с голосовой подсказкой.
 */
public class PlayerActivity extends Activity {

    private TextView chapterText;
    private TextView statusText;
    private Button powerBtn;
    private Button speedBtn;
    private BroadcastReceiver receiver;

    private String bookId;
    /**
     * Holds only the last broadcast state and is true only when that state was exactly "playing",
     * so paused, stopped and done all make the power button send a new PLAY_BOOK instead of
     * toggling.
     */
    private boolean playing = false;
    private boolean hasStatus = false;
    /**
     * Taken from the launching intent, then overwritten by every status broadcast, where a missing
     * extra counts as false.
     */
    private boolean singleChapter = false;   // режим «только текущая глава»

    // текущая позиция (обновляется из статуса сервиса)
    private int currentChapter = 0;
    /**
     * All three position fields start at 0 and are set only by applyStatus. Until the first
     * broadcast, the power button and the chapter jumps work from chapter 0, paragraph 0, sentence
     * 0, not from the intent's start values.
     */
    private int currentParagraph = 0;
    private int currentSentence = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start position extras default to 0 and are used only for the first PLAY_BOOK sent
        // below; they are never copied into the current position fields.
        bookId = getIntent().getStringExtra("id");
        singleChapter = getIntent().getBooleanExtra("single", false);
        int startChapter = getIntent().getIntExtra("chapter", 0);
        int startParagraph = getIntent().getIntExtra("paragraph", 0);
        int startSentence = getIntent().getIntExtra("sentence", 0);

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int d16 = Util.dp(this, 16);
        root.setPadding(d16, d16, d16, d16);

        chapterText = new TextView(this);
        chapterText.setTextSize(20f);
        root.addView(chapterText);

        statusText = new TextView(this);
        statusText.setTextSize(16f);
        statusText.setText(L.t(this, "Готовлю…"));
        root.addView(statusText);

        // старт / пауза
        powerBtn = new Button(this);
        powerBtn.setText(L.t(this, "Слушать"));
        powerBtn.setTextSize(22f);
        powerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Paused counts as not playing, so resuming after a pause goes through PLAY_BOOK
                // with the last reported chapter, paragraph and sentence rather than through
                // TOGGLE_PLAYBACK.
                if (playing) {
                    send("com.symelio.chitatel.TOGGLE_PLAYBACK", null);
                } else {
                    Intent i = new Intent(PlayerActivity.this, PlayerService.class);
                    i.setAction("com.symelio.chitatel.PLAY_BOOK");
                    i.putExtra("id", bookId);
                    i.putExtra("chapter", currentChapter);
                    i.putExtra("paragraph", currentParagraph);
                    i.putExtra("sentence", currentSentence);
                    i.putExtra("single", singleChapter);
                    // Starting playback uses Util.startFgService, while every other action in this
                    // class uses plain startService.
                    Util.startFgService(PlayerActivity.this, i);
                }
            }
        });
        root.addView(powerBtn);

        // перемотка назад
        Button back = new Button(this);
        // The step is read from Prefs once for the label but again on every click, so a changed
        // step takes effect at once while the label keeps the old number until the activity is
        // recreated.
        back.setText(L.t(this, "Назад ") + Prefs.seekStep(this)
                + L.t(this, " с"));
        back.setTextSize(18f);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(PlayerActivity.this, PlayerService.class);
                i.setAction("com.symelio.chitatel.SEEK");
                // Backward seeking sends the same step negated, so a step of 10 reaches the
                // service as seconds = -10.
                i.putExtra("seconds", -Prefs.seekStep(PlayerActivity.this));
                send("com.symelio.chitatel.SEEK", i);
            }
        });
        root.addView(back);

        Button fwd = new Button(this);
        fwd.setText(L.t(this, "Вперёд ") + Prefs.seekStep(this)
                + L.t(this, " с"));
        fwd.setTextSize(18f);
        fwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(PlayerActivity.this, PlayerService.class);
                i.setAction("com.symelio.chitatel.SEEK");
                i.putExtra("seconds", Prefs.seekStep(PlayerActivity.this));
                send("com.symelio.chitatel.SEEK", i);
            }
        });
        root.addView(fwd);

        // навигация по главам: следующая / предыдущая
        Button prevChap = new Button(this);
        prevChap.setText(L.t(this, "Предыдущая глава"));
        prevChap.setTextSize(18f);
        prevChap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(PlayerActivity.this, PlayerService.class);
                i.setAction("com.symelio.chitatel.JUMP_CHAPTER");
                // No lower bound is applied here, so at the first chapter (currentChapter 0) the
                // extra is -1.
                i.putExtra("chapter", currentChapter - 1);
                send("com.symelio.chitatel.JUMP_CHAPTER", i);
            }
        });
        root.addView(prevChap);

        Button nextChap = new Button(this);
        nextChap.setText(L.t(this, "Следующая глава"));
        nextChap.setTextSize(18f);
        nextChap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(PlayerActivity.this, PlayerService.class);
                i.setAction("com.symelio.chitatel.JUMP_CHAPTER");
                // No upper bound either, and the chapter_count from the status is not checked.
                i.putExtra("chapter", currentChapter + 1);
                send("com.symelio.chitatel.JUMP_CHAPTER", i);
            }
        });
        root.addView(nextChap);

        // скорость: − текущая + — голосовая подсказка при изменении
        LinearLayout speedRow = new LinearLayout(this);
        speedRow.setOrientation(LinearLayout.HORIZONTAL);
        Button down = new Button(this);
        down.setText("−");
        down.setTextSize(24f);
        down.setOnClickListener(new View.OnClickListener() {
            // The new speed is computed from the stored preference, not from the speed shown by
            // the last status broadcast; sendSetSpeed then clamps and rounds it.
            public void onClick(View v) { sendSetSpeed(Prefs.speed(PlayerActivity.this) - 0.05f); }
        });
        speedRow.addView(down);

        speedBtn = new Button(this);
        speedBtn.setTextSize(18f);
        speedBtn.setText(L.t(this, "Скорость: ")
                + Util.speedLabel(Prefs.speed(this)) + "×");
        // Zero width with weight 1 makes the centre button fill all the space left between the −
        // and + buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        speedBtn.setLayoutParams(lp);
        speedBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // касание на центральную — голосом прочитать текущую скорость
                speedBtn.announceForAccessibility(L.t(PlayerActivity.this, "Скорость ")
                        + Util.speedLabel(Prefs.speed(PlayerActivity.this)) + "×");
            }
        });
        speedRow.addView(speedBtn);

        Button up = new Button(this);
        up.setText("+");
        up.setTextSize(24f);
        up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sendSetSpeed(Prefs.speed(PlayerActivity.this) + 0.05f); }
        });
        speedRow.addView(up);
        root.addView(speedRow);

        // выбор / проверка голоса в плеере (скрывается настройкой hideVoiceInPlayer)
        if (!Prefs.hideVoiceInPlayer(this)) {
            // The preference is checked only here at creation, so the button appears or disappears
            // only after the activity is recreated.
            Button voice = new Button(this);
            voice.setText(L.t(this, "Выбор голоса"));
            voice.setTextSize(18f);
            voice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { showVoiceDialog(); }
            });
            root.addView(voice);
        }

        scroll.addView(root);
        setContentView(scroll);
        // Registered before the PLAY_BOOK or QUERY_STATUS intent below is sent, so the first
        // status broadcast that answers it is not missed.
        registerReceiver();

        // Если передана книга — запускаем проигрывание сразу.
        // При пересоздании (savedInstanceState != null) не перезапускаем —
        // просто запрашиваем статус.
        if (savedInstanceState == null && bookId != null) {
            Intent i = new Intent(this, PlayerService.class);
            i.setAction("com.symelio.chitatel.PLAY_BOOK");
            i.putExtra("id", bookId);
            i.putExtra("chapter", startChapter);
            i.putExtra("paragraph", startParagraph);
            i.putExtra("sentence", startSentence);
            i.putExtra("single", singleChapter);
            Util.startFgService(this, i);
        } else {
            // просто показать актуальный статус
            Intent i = new Intent(this, PlayerService.class);
            // Also reached on a first launch without an id; the answer comes back as a STATUS
            // broadcast handled by applyStatus.
            i.setAction("com.symelio.chitatel.QUERY_STATUS");
            startService(i);
        }
    }

    /**
     * When the caller passes an intent, it is reused so its extras are kept, and its action is set
     * again. With null, a bare intent carrying only the action is sent, as for TOGGLE_PLAYBACK.
     */
    private void send(String action, Intent intent) {
        Intent i = (intent != null) ? intent : new Intent(this, PlayerService.class);
        i.setAction(action);
        startService(i);
    }

    /**
     * Clamps to 0.5–3.0, then rounds to two decimals to remove float drift from repeated ±0.05
     * steps: 0.95f + 0.05f can give 1.0000001, which becomes round(100.00001) / 100f = 1.0, and
     * 3.0 + 0.05 = 3.05 is clamped back to 3.0. Nothing is saved here, and the speed label changes
     * only when a status broadcast reports the new speed.
     */
    private void sendSetSpeed(float s) {
        if (s < 0.5f) s = 0.5f;
        if (s > 3.0f) s = 3.0f;
        // округляем до 2-х знаков
        s = Math.round(s * 100f) / 100f;
        Intent i = new Intent(this, PlayerService.class);
        i.setAction("com.symelio.chitatel.SET_SPEED");
        i.putExtra("speed", s);
        startService(i);
        if (speedBtn != null) {
            speedBtn.announceForAccessibility(L.t(this, "Скорость ")
                    + Util.speedLabel(s) + "×");
        }
    }

    private void registerReceiver() {
        IntentFilter f = new IntentFilter("com.symelio.chitatel.STATUS");
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                applyStatus(intent);
            }
        };
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED so broadcasts
        // from other apps are not delivered to it; older versions take no flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, f);
        }
    }

    /**
     * Runs on the main thread for each STATUS broadcast and overwrites position, mode and play
     * state every time: a missing extra resets its field to the default (0, false, speed 1.0)
     * instead of keeping the old value. Only the book id is kept when the broadcast has none.
     */
    private void applyStatus(Intent intent) {
        hasStatus = true;
        if (intent.hasExtra("id") && intent.getStringExtra("id") != null) {
            bookId = intent.getStringExtra("id");
        }
        String state = intent.getStringExtra("state");
        String chTitle = intent.getStringExtra("chapter_title");
        int chCount = intent.getIntExtra("chapter_count", 0);
        int parCount = intent.getIntExtra("paragraph_count", 0);
        float speed = intent.getFloatExtra("speed", 1.0f);

        singleChapter = intent.getBooleanExtra("single", false);
        currentChapter = intent.getIntExtra("chapter", 0);
        currentParagraph = intent.getIntExtra("paragraph", 0);
        currentSentence = intent.getIntExtra("sentence", 0);

        playing = "playing".equals(state);
        // Chapter and paragraph indices are zero-based, so chapter 2 with chapter_count 10 is
        // shown as "Глава 3 из 10".
        chapterText.setText(L.t(this, "Глава ") + (currentChapter + 1) + L.t(this, " из ") + chCount);
        speedBtn.setText(L.t(this, "Скорость: ") + Util.speedLabel(speed) + "×");
        powerBtn.setText(playing ? L.t(this, "Пауза") : L.t(this, "Слушать"));

        // A null state is treated as stopped, and unknown states fall to the default branch, which
        // shows the same text.
        switch (state == null ? "stopped" : state) {
            case "playing":
                statusText.setText("«" + (chTitle == null ? "" : chTitle) + "»"
                        + L.t(this, " · абзац ") + (currentParagraph + 1)
                        + L.t(this, " из ") + parCount);
                break;
            case "paused": statusText.setText(L.t(this, "Пауза")); break;
            case "done":
                // The finished message depends on singleChapter as reported in this same
                // broadcast.
                statusText.setText(L.t(this,
                        singleChapter ? "Глава прочитана" : "Книга прочитана"));
                break;
            case "sleep": statusText.setText(L.t(this, "Остановлено таймером сна")); break;
            case "empty": statusText.setText(L.t(this, "Книга пуста")); break;
            case "error": statusText.setText(L.t(this, "Ошибка: голосовой движок недоступен")); break;
            case "stopped": statusText.setText(L.t(this, "Остановлено")); break;
            default: statusText.setText(L.t(this, "Остановлено"));
        }

    }

    /** Диалог выбора голоса: список голосов с кнопкой примера. */
    private void showVoiceDialog() {
        // The toast is shown first because voices are gathered on a new thread; the dialog is then
        // built back on the UI thread.
        Util.toast(this, L.t(this, "Загружаю голоса…"));
        new Thread(new Runnable() {
            public void run() {
                final List<TtsManager.VoiceEntry> voices = TtsManager.allVoices(PlayerActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (voices.isEmpty()) {
                            Util.toast(PlayerActivity.this, L.t(PlayerActivity.this, "Голосов не найдено"));
                            return;
                        }
                        // A one-element array lets the row listeners, which are created before the
                        // dialog exists, reach the dialog later and dismiss it after a voice is
                        // chosen.
                        final AlertDialog[] dlgRef = new AlertDialog[1];
                        LinearLayout list = new LinearLayout(PlayerActivity.this);
                        list.setOrientation(LinearLayout.VERTICAL);
                        for (final TtsManager.VoiceEntry e : voices) {
                            LinearLayout row = new LinearLayout(PlayerActivity.this);
                            row.setOrientation(LinearLayout.HORIZONTAL);

                            Button b = new Button(PlayerActivity.this);
                            b.setText(e.label(PlayerActivity.this));
                            b.setTextSize(16f);
                            b.setMinHeight(Util.dp(PlayerActivity.this, 56));
                            LinearLayout.LayoutParams lp =
                                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                            b.setLayoutParams(lp);
                            b.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    applyVoice(e);
                                    if (dlgRef[0] != null) dlgRef[0].dismiss();
                                }
                            });
                            row.addView(b);

                            Button play = new Button(PlayerActivity.this);
                            play.setText(L.t(PlayerActivity.this, "Пример"));
                            play.setTextSize(16f);
                            play.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) { playSample(e); }
                            });
                            row.addView(play);
                            list.addView(row);
                        }
                        ScrollView sv = new ScrollView(PlayerActivity.this);
                        sv.addView(list);
                        // The negative button has no listener, so Cancel just closes the dialog
                        // and leaves the voice unchanged.
                        dlgRef[0] = new AlertDialog.Builder(PlayerActivity.this)
                                .setTitle(L.t(PlayerActivity.this, "Выбор голоса"))
                                .setView(sv)
                                .setNegativeButton(L.t(PlayerActivity.this, "Отмена"), null)
                                .create();
                        dlgRef[0].show();
                    }
                });
            }
        }).start();
    }

    /** Применяет выбранный голос: сохраняет настройку и перенастраивает воспроизведение. */
    private void applyVoice(TtsManager.VoiceEntry e) {
        // Engine and voice are saved before RECONFIG is sent. A null or empty voice name is shown
        // as the default voice in the toast.
        Prefs.setPlayerEngine(this, e.engineName);
        Prefs.setPlayerVoice(this, e.voiceName);
        Util.toast(this, L.t(this, "Голос: ")
                + ((e.voiceName == null || e.voiceName.isEmpty())
                ? L.t(this, "по умолчанию") : e.voiceName));
        statusText.announceForAccessibility(L.t(this, "Голос выбран: ") + e.label(this));
        // перенастроить текущее воспроизведение
        Intent i = new Intent(this, PlayerService.class);
        i.setAction("com.symelio.chitatel.RECONFIG");
        startService(i);
    }

    /** Синтезирует «Привет! Это пример моего голоса.» и проигрывает. */
    private void playSample(final TtsManager.VoiceEntry e) {
        Util.toast(this, L.t(this, "Синтезирую пример…"));
        new Thread(new Runnable() {
            public void run() {
                // Every sample writes to the same cache file, which is deleted when playback
                // completes or fails.
                final File wav = new File(getCacheDir(), "voice_sample.wav");
                TextToSpeech ttsEngine = null;
                try {
                    // A separate engine is created at rate 1.0 for the sample, independent of the
                    // player speed. It is shut down on both the failure path and the success path
                    // before playback starts.
                    ttsEngine = TtsManager.init(PlayerActivity.this, e.engineName, e.voiceName, 1.0f);
                    TtsManager.synthToFile(ttsEngine,
                            "Привет! Это пример моего голоса.", wav);
                } catch (Exception ex) {
                    if (ttsEngine != null) ttsEngine.shutdown();
                    runOnUiThread(new Runnable() { public void run() {
                        Util.toast(PlayerActivity.this, L.t(PlayerActivity.this, "Не удалось озвучить пример"));
                    }});
                    return;
                }
                if (ttsEngine != null) ttsEngine.shutdown();
                final MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(wav.getAbsolutePath());
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer p) { p.release(); wav.delete(); }
                    });
                    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer p, int what, int extra) {
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener and the player is not released
                            // twice.
                            p.release(); wav.delete(); return true;
                        }
                    });
                    // prepare() blocks until ready, which is acceptable because this runs on the
                    // worker thread.
                    mp.prepare();
                    mp.start();
                } catch (Exception ex) {
                    mp.release(); wav.delete();
                    runOnUiThread(new Runnable() { public void run() {
                        Util.toast(PlayerActivity.this, L.t(PlayerActivity.this, "Не удалось проиграть пример"));
                    }});
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ничего не останавливаем: чтение идёт в сервисе
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // Exceptions from unregistering are ignored, and the field is cleared so this block
            // runs at most once.
            try { unregisterReceiver(receiver); } catch (Exception e) {}
            receiver = null;
        }
    }
}
