package com.symelio.chitatel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Foreground service that owns playback: one book at a time, play/pause toggle,
 *  sentence-queue playback via TextToSpeech, lock-screen / media-notification
 *  integration via MediaSession, and a sleep timer. The UI talks to it via
 *  explicit Intents and listens for ACTION_STATUS broadcasts. */
public class PlayerService extends Service {

    public static final String ACTION_PLAY_BOOK     = "com.symelio.chitatel.PLAY_BOOK";
    public static final String ACTION_TOGGLE        = "com.symelio.chitatel.TOGGLE_PLAYBACK";
    public static final String ACTION_STOP          = "com.symelio.chitatel.STOP_PLAYBACK";
    public static final String ACTION_SET_SPEED     = "com.symelio.chitatel.SET_SPEED";
    public static final String ACTION_SEEK          = "com.symelio.chitatel.SEEK";
    public static final String ACTION_JUMP_CHAPTER  = "com.symelio.chitatel.JUMP_CHAPTER";
    public static final String ACTION_CYCLE_SPEED   = "com.symelio.chitatel.CYCLE_SPEED";
    public static final String ACTION_SET_SLEEP     = "com.symelio.chitatel.SET_SLEEP";
    public static final String ACTION_APP_BACKGROUND = "com.symelio.chitatel.APP_BACKGROUND";
    public static final String ACTION_APP_FOREGROUND = "com.symelio.chitatel.APP_FOREGROUND";
    public static final String ACTION_RECONFIG       = "com.symelio.chitatel.RECONFIG";

    public static final String ACTION_STATUS        = "com.symelio.chitatel.STATUS";
    public static final String ACTION_QUERY_STATUS  = "com.symelio.chitatel.QUERY_STATUS";

    public static final String EXTRA_ID             = "id";
    public static final String EXTRA_CHAPTER        = "chapter";
    public static final String EXTRA_PARAGRAPH      = "paragraph";
    public static final String EXTRA_SENTENCE       = "sentence";
    public static final String EXTRA_SPEED          = "speed";
    public static final String EXTRA_SECONDS        = "seconds";
    public static final String EXTRA_SINGLE         = "single";
    public static final String EXTRA_MINUTES        = "minutes";

    // Status broadcast fields
    public static final String EXTRA_STATE = "state";            // "playing","paused","done","stopped","error","sleep","empty"
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CHAPTER_COUNT = "chapter_count";
    public static final String EXTRA_CHAPTER_TITLE = "chapter_title";
    public static final String EXTRA_PARAGRAPH_COUNT = "paragraph_count";

    // How many sentences to keep queued in the TTS engine.
    private static final int MAX_QUEUED = 3;

    private static final float SPEED_MIN = 0.5f, SPEED_MAX = 3.0f, SPEED_STEP = 0.05f;
    // Audible chars/sec at 1.0× speed — used only to turn a ±N-second seek
    // into an approximate number of sentences to skip.
    private static final int CHARS_PER_SEC = 15;

    private String bookId;
    private Book book;
    private boolean singleChapter = false;
    private int currentChapter, currentParagraph, currentSentence;

    private boolean playing = false;
    private boolean bookLoaded = false;
    private boolean ttsReady = false;

    private MediaSession session;

    private TextToSpeech tts;
    // Set while the service itself has stopped speaking, so TTS callbacks for
    // cut-off utterances are ignored instead of advancing the position.
    private volatile boolean manualStop = false;
    // Increasing id for every queued sentence; compared with stopAtSeq to tell
    // whether anything was queued since the last stop.
    private int utteranceSeq = 0;
    private int stopAtSeq = 0;
    private int queuedCount = 0;

    private boolean hasFocus = false;
    private String state = "stopped";
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Sleep timer: ends playback after the chosen number of minutes.
    private Runnable sleepRunnable;

    @Override public void onCreate() {
        super.onCreate();
        Notif.channels(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        createMediaSession();
    }

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    // Looping silent track played alongside the speech while playing.
    private MediaPlayer silentPlayer;

    /** Sets up MediaSession so the book appears in the notification "Now Playing" shade and lock-screen. */
    private void createMediaSession() {
        session = new MediaSession(this, "chitatel");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { if (book != null && !playing) togglePlay(); }
            @Override public void onPause() { if (book != null && playing) togglePlay(); }
            @Override public void onSkipToNext() { if (book != null) seek(Prefs.seekStep(PlayerService.this)); }
            @Override public void onSkipToPrevious() { if (book != null) seek(-Prefs.seekStep(PlayerService.this)); }
            @Override public void onRewind() { if (book != null) seek(-Prefs.seekStep(PlayerService.this)); }
            @Override public void onFastForward() { if (book != null) seek(Prefs.seekStep(PlayerService.this)); }
            @Override public void onStop() { if (book != null) stopPlayback(); }
            @Override public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                // Handle headset / Bluetooth media buttons directly.
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                    KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        handleMediaButtonKey(keyEvent);
                        // Consumed presses are not passed on, so the press is not handled a second
                        // time through the transport callbacks.
                        return true; // consumed — do NOT call super to avoid double-dispatch
                    }
                }
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });
        updateMediaSession();
    }

    /** Syncs MediaSession with playback state and metadata for lock-screen/notification display. */
    private void updateMediaSession() {
        if (session == null) return;

        // Keep the session active while playing or paused.
        boolean keepActive = playing || "paused".equals(state);
        session.setActive(keepActive);

        // Set playback state (play/pause/stopped)
        int pbState;
        if (playing) {
            pbState = PlaybackState.STATE_PLAYING;
        } else if ("paused".equals(state)) {
            pbState = PlaybackState.STATE_PAUSED;
        } else {
            pbState = PlaybackState.STATE_STOPPED;
        }
        PlaybackState.Builder psb = new PlaybackState.Builder()
                .setState(pbState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                // Bluetooth headphone controls
                .setActions(PlaybackState.ACTION_PLAY
                          | PlaybackState.ACTION_PAUSE
                          | PlaybackState.ACTION_PLAY_PAUSE
                          | PlaybackState.ACTION_SKIP_TO_NEXT
                          | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                          | PlaybackState.ACTION_STOP
                          | PlaybackState.ACTION_FAST_FORWARD
                          | PlaybackState.ACTION_REWIND);
        session.setPlaybackState(psb.build());

        // Set metadata (book title + current chapter)
        if (book != null) {
            String chapterTitle = "";
            if (currentChapter >= 0 && currentChapter < book.chapters.size()) {
                Chapter ch = book.chapters.get(currentChapter);
                chapterTitle = ch.title != null && !ch.title.isEmpty() ? ch.title : L.t(this, "Глава ") + (currentChapter + 1);
            }
            MediaMetadata meta = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, book.title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, book.author != null ? book.author : "")
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, chapterTitle)
                    .build();
            session.setMetadata(meta);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service. Nothing is playing then, so
        // the service stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        // An intent without an action is treated as a status query.
        if (action == null) action = ACTION_QUERY_STATUS;

        if (ACTION_PLAY_BOOK.equals(action)) {
            // Promote to foreground before doing anything else.
            startForeground(Notif.ID_PLAYBACK, buildNotification());
            handlePlay(intent);
            return START_NOT_STICKY;
        }
        if (ACTION_QUERY_STATUS.equals(action)) { broadcastStatus(); return START_NOT_STICKY; }

        // Everything below controls an existing player; nothing to do if none.
        if (book == null) { stopSelf(); return START_NOT_STICKY; }

        switch (action) {
            case ACTION_TOGGLE: togglePlay(); break;
            case ACTION_STOP: stopPlayback(); break;
            case ACTION_SET_SPEED:
                setSpeed(intent.getFloatExtra(EXTRA_SPEED, Prefs.speed(this)));
                break;
            case ACTION_SEEK:
                seek(intent.getIntExtra(EXTRA_SECONDS, 0));
                break;
            case ACTION_JUMP_CHAPTER:
                jumpChapter(intent.getIntExtra(EXTRA_CHAPTER, currentChapter));
                break;
            case ACTION_SET_SLEEP:
                setSleepTimer(intent.getIntExtra(EXTRA_MINUTES, 0));
                break;
            case ACTION_APP_BACKGROUND:
                handleAppBackground();
                break;
            case ACTION_APP_FOREGROUND:
                handleAppForeground();
                break;
            case ACTION_RECONFIG:
                reconfigureTts();
                break;
        }
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        String newId = intent.getStringExtra(EXTRA_ID);
        // A play intent without an id resumes the last book. With no last book either, the service
        // stops.
        if (newId == null) newId = bookId;
        if (newId == null) { stopSelf(); return; }
        // A play request for the same book keeps the current position unless the intent carries
        // chapter, paragraph or sentence extras. The engine's queue is dropped first, so speaking
        // starts again from that position; a new book also drops the old book.
        boolean changedBook = book == null || !newId.equals(bookId);
        bookId = newId;
        stopTts();
        if (changedBook) { book = null; bookLoaded = false; }
        singleChapter = intent.getBooleanExtra(EXTRA_SINGLE, false);
        if (intent.hasExtra(EXTRA_CHAPTER)) currentChapter = intent.getIntExtra(EXTRA_CHAPTER, 0);
        if (intent.hasExtra(EXTRA_PARAGRAPH)) currentParagraph = intent.getIntExtra(EXTRA_PARAGRAPH, 0);
        if (intent.hasExtra(EXTRA_SENTENCE)) currentSentence = intent.getIntExtra(EXTRA_SENTENCE, 0);

        // These flags must be set before initTts and loadBook, whose completions only start
        // speaking when playing is true.
        playing = true;
        manualStop = false;
        state = "playing";
        ensureSleepTimer();
        updateNotification();
        broadcastStatus();
        updateMediaSession();
        requestAudioFocus();
        startSilentAnchor();

        if (tts == null) initTts();
        if (changedBook) loadBook();
        // Speaking needs a playing state, a loaded book and a ready engine. The engine and the
        // book arrive asynchronously, so this call, onInit and loadBook's posted task each try
        // beginSpeaking, and whichever completes last actually starts it.
        if (bookLoaded && ttsReady) beginSpeaking();
    }

    private void initTts() {
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    applyVoice();
                    tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String utteranceId) {}
                        // Each finished utterance is the head of the queue, so the position moves
                        // one sentence forward to match the engine. Callbacks for utterances cut
                        // off by stopTts are dropped through manualStop, and a zero count is
                        // dropped so the position never advances past what was queued. The engine
                        // calls from its own thread, so the work is posted to the main looper, where
                        // pause, seek and chapter jumps change the same state.
                        @Override public void onDone(String utteranceId) {
                            handler.post(new Runnable() { @Override public void run() {
                            if (manualStop) return;
                            // One queued before the last stop reports too late to move the new queue.
                            if (Integer.parseInt(utteranceId.substring(1)) <= stopAtSeq) return;
                            if (queuedCount <= 0) return;
                            queuedCount--;
                            boolean advanced = advanceOne();
                            savePosition();
                            broadcastStatus();
                            if (!playing) return;
                            // A false advance means the book (or the single chapter) has no next
                            // sentence, so playback ends as "done". Otherwise one slot has freed
                            // and is refilled.
                            if (!advanced) finishPlayback(false); else fillQueue();
                            }});
                        }
                        @Override public void onError(String utteranceId) {
                            handler.post(new Runnable() { @Override public void run() {
                            if (manualStop) return;
                            // One queued before the last stop reports too late to move the new queue.
                            if (Integer.parseInt(utteranceId.substring(1)) <= stopAtSeq) return;
                            if (queuedCount <= 0) return;
                            queuedCount--;
                            boolean advanced = advanceOne();
                            savePosition();
                            broadcastStatus();
                            if (!playing) return;
                            if (!advanced) finishPlayback(false); else fillQueue();
                            }});
                        }
                        // A stop the service did not ask for: after a short delay, refill
                        // the queue if nothing has been queued since the last stop.
                        @Override public void onStop(String utteranceId, boolean interrupted) {
                            if (manualStop) return;
                            if (!playing) return;
                            final int seqAtStop = stopAtSeq;
                            handler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    if (!playing || manualStop) return;
                                    if (queuedCount != 0) return;
                                    if (utteranceSeq != seqAtStop) return;
                                    fillQueue();
                                }
                            }, 400);
                        }
                    });
                    ttsReady = true;
                    if (playing && bookLoaded) beginSpeaking();
                } else {
                    state = "error";
                    broadcastStatus();
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }
            }
        }, Prefs.effectiveEngine(this).isEmpty() ? null : Prefs.effectiveEngine(this));
    }

    /** Applies the user's chosen TTS voice (none chosen = Russian locale). */
    private void applyVoice() {
        String voiceName = Prefs.effectiveVoice(this);
        if (voiceName == null || voiceName.isEmpty()) {
            // No voice chosen yet — default to Russian.
            tts.setLanguage(new Locale("ru", "RU"));
        } else {
            Set<Voice> voices = tts.getVoices();
            if (voices != null) {
                for (Voice v : voices) {
                    // A saved voice name the engine no longer lists leaves the engine's default
                    // voice.
                    if (voiceName.equals(v.getName())) { tts.setVoice(v); break; }
                }
            }
        }
        tts.setSpeechRate(Prefs.speed(this));
    }

    /** Shuts the engine down and creates a new one, e.g. after a voice-engine change;
     *  speaking resumes from onInit when the book is loaded and playing. */
    private void reconfigureTts() {
        // manualStop is held during shutdown so callbacks from the old engine cannot move the
        // position or refill. The queue count restarts at zero for the new engine, and onInit
        // resumes speaking if playing.
        manualStop = true;
        queuedCount = 0;
        if (tts != null) {
            try { tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        ttsReady = false;
        manualStop = false;
        initTts();
    }

    /** App went to background — use pref to control notification visibility. */
    private void handleAppBackground() {
        // Only the notification is removed; the service and playback keep running.
        if (Prefs.hidePlayerNotif(this)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    /** App came to foreground — re-show notif if pref requires it. */
    private void handleAppForeground() {
        if (Prefs.hidePlayerNotif(this)) {
            startForeground(Notif.ID_PLAYBACK, buildNotification());
        }
    }

    private void loadBook() {
        new Thread(new Runnable() {
            @Override public void run() {
                // The load runs off the main thread, and the result is applied on the main looper
                // like all other state changes.
                final Book b = BookStore.load(PlayerService.this, bookId);
                handler.post(new Runnable() {
                    @Override public void run() {
                        book = b;
                        bookLoaded = true;
                        if (playing && ttsReady) beginSpeaking();
                    }
                });
            }
        }).start();
    }

    private void beginSpeaking() {
        if (!playing || book == null || !bookLoaded) return;
        if (!ttsReady) return; // tts-not-yet-initialized: initTts()'s onInit retries this
        // A book with no chapters ends the service with state "empty" instead of speaking.
        if (book.chapters.isEmpty()) {
            state = "empty"; broadcastStatus();
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return;
        }
        // Out-of-range chapter or paragraph indices reset to the start. A sentence index past the
        // end is left as is, and peekSentence then moves on to the next paragraph.
        if (currentChapter >= book.chapters.size()) currentChapter = 0;
        if (currentChapter < 0) currentChapter = 0;
        Chapter ch = book.chapters.get(currentChapter);
        if (currentParagraph < 0 || currentParagraph >= ch.paragraphs.size()) currentParagraph = 0;
        if (currentSentence < 0) currentSentence = 0;
        savePosition();
        broadcastStatus();
        updateMediaSession();
        updateNotification();
        fillQueue();
    }

    /** Handles a media-button key from onMediaButtonEvent. Play and pause keys
     *  only act when they change the state; key-hold repeats are ignored. */
    private void handleMediaButtonKey(KeyEvent keyEvent) {
        if (book == null) return;
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) return;
        // Holding a key would otherwise toggle or seek repeatedly.
        if (keyEvent.getRepeatCount() > 0) return; // ignore key-hold auto-repeats
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                togglePlay();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Play key — start only if not already playing.
                if (!playing) {
                    togglePlay();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Pause key — pause only if playing.
                if (playing) {
                    togglePlay();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seek(Prefs.seekStep(this));
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seek(-Prefs.seekStep(this));
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                stopPlayback();
                break;
        }
    }

    // --- Audio focus ------------------------------------------------------

    private void requestAudioFocus() {
        // hasFocus prevents a second request while focus is already held.
        if (audioManager == null || hasFocus) return;
        try {
            android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
                @Override public void onAudioFocusChange(int focusChange) {
                    // Permanent loss clears hasFocus so the next play request asks again.
                    // Transient loss only pauses and keeps hasFocus, so a later play does not
                    // re-request. Both pause through the handler so togglePlay runs on the main
                    // looper.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        hasFocus = false;
                        handler.post(new Runnable() { @Override public void run() {
                            if (playing) togglePlay();
                        }});
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        handler.post(new Runnable() { @Override public void run() {
                            if (playing) togglePlay();
                        }});
                    }
                }
            };
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(listener)
                    .build();
            int result = audioManager.requestAudioFocus(focusRequest);
            hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception e) {
            // Silently fail — audio focus is a quality-of-life feature, not critical.
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null && focusRequest != null) {
            try {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } catch (Exception ignored) {}
        }
        focusRequest = null;
        hasFocus = false;
    }

    /** Starts a looping, zero-volume MediaPlayer that runs alongside the speech
     *  while playing. Best effort: on failure playback goes on without it. */
    private void startSilentAnchor() {
        // Only one silent player exists at a time; a second start is a no-op.
        if (silentPlayer != null) return;
        try {
            MediaPlayer player = MediaPlayer.create(this, R.raw.silence);
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setLooping(true);
            player.setVolume(0f, 0f); // inaudible
            silentPlayer = player;
            player.start();
        } catch (Exception e) {
            silentPlayer = null;
        }
    }

    private void stopSilentAnchor() {
        if (silentPlayer != null) {
            try { silentPlayer.stop(); } catch (Exception ignored) {}
            try { silentPlayer.release(); } catch (Exception ignored) {}
            silentPlayer = null;
        }
    }

    private void togglePlay() {
        if (book == null) return;
        if (playing) {
            playing = false;
            // The engine is stopped before the position is saved. The saved sentence is the one
            // that was cut off.
            stopTts();
            stopSilentAnchor();
            savePosition();
            state = "paused";
            updateNotification();
            broadcastStatus();
        } else {
            playing = true;
            // Resuming refills from the stored position. The position only advances when an
            // utterance finishes, so a sentence cut off by the pause is spoken again from its
            // start.
            manualStop = false;
            state = "playing";
            ensureSleepTimer();
            updateNotification();
            broadcastStatus();
            fillQueue();
            requestAudioFocus();
            startSilentAnchor();
        }
        // Sync MediaSession state with playback (lock-screen play/pause button)
        updateMediaSession();
    }

    private void stopPlayback() {
        playing = false;
        // Stop and finish differ only in the final state, and both end the service.
        stopAudio();
        stopSilentAnchor();
        savePosition();
        state = "stopped";
        broadcastStatus();
        updateMediaSession(); // Sync MediaSession with stopped state
        // Deactivate MediaSession (no longer showing lock-screen controls)
        if (session != null) session.setActive(false);
        abandonAudioFocus();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void finishPlayback(boolean sleepElapsed) {
        playing = false;
        stopAudio();
        stopSilentAnchor();
        savePosition();
        state = sleepElapsed ? "sleep" : "done";
        broadcastStatus();
        updateMediaSession(); // Sync MediaSession with final state
        // Deactivate MediaSession (no longer showing lock-screen controls)
        if (session != null) session.setActive(false);
        abandonAudioFocus();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Sets manualStop *before* touching the engine, so the callbacks for the
     *  utterances cut off by this stop are ignored. */
    private void stopTts() {
        // The sequence mark lets a delayed onStop refill tell whether anything was queued after
        // this stop.
        manualStop = true;
        queuedCount = 0;
        stopAtSeq = utteranceSeq;
        if (tts != null) tts.stop();
    }

    private void stopAudio() {
        stopTts();
    }

    /**
     * Clearing manualStop after the stop lets the new utterances' callbacks advance the position
     * again.
     */
    private void restartSpeaking() {
        stopTts();
        manualStop = false;
        fillQueue();
    }

    /** Queues sentences until MAX_QUEUED are in the engine or the book runs out. */
    private void fillQueue() {
        if (!playing || book == null || !bookLoaded || !ttsReady) return;
        while (queuedCount < MAX_QUEUED) {
            String sentence = peekSentence(queuedCount);
            if (sentence == null) break;
            // The first sentence after an empty queue uses QUEUE_FLUSH so it replaces anything the
            // engine still holds; later ones append behind it.
            int queueMode = (queuedCount == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            int id = ++utteranceSeq;
            tts.speak(sentence, queueMode, null, "p" + id);
            queuedCount++;
        }
    }

    /** Returns the sentence {@code ahead} positions past the current playback
     *  position (0 = the current one), without moving anything. */
    private String peekSentence(int ahead) {
        if (book == null || book.chapters.isEmpty()) return null;
        int ci = currentChapter, pi = currentParagraph, si = currentSentence;
        while (ci < book.chapters.size()) {
            Chapter ch = book.chapters.get(ci);
            if (pi >= ch.paragraphs.size()) {
                // In single-chapter mode the queue runs dry at the chapter end, so playback
                // finishes instead of crossing into the next chapter.
                if (singleChapter) return null;
                ci++; pi = 0; si = 0;
                continue;
            }
            List<String> sentences = splitSentences(ch.paragraphs.get(pi));
            // Paragraphs that split into no sentences are skipped here without consuming any of
            // the offset.
            if (si >= sentences.size()) { pi++; si = 0; continue; }
            if (ahead == 0) {
                String sentence = sentences.get(si);
                // Prepend the chapter title once per chapter, on its first sentence,
                // so the listener knows where they are — but only if Prefs allows it.
                if (si == 0 && pi == 0 && Prefs.speakTitles(this) && ch.title != null && !ch.title.isEmpty()) {
                    sentence = ch.title + ". " + sentence;
                }
                return sentence;
            }
            ahead--; si++;
        }
        return null;
    }

    /** Splits a paragraph into sentences. A sentence ends at . ! ? or …, after
     *  any following spaces, line breaks, closing quotes or brackets, when the
     *  text ends there or the next character is an uppercase letter. */
    private static List<String> splitSentences(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '.' || c == '!' || c == '?' || c == '…') {
                // Absorb spaces and closing quotes/brackets right after the terminator
                int end = i + 1;
                while (end < text.length() &&
                       (text.charAt(end) == ' ' || text.charAt(end) == ' ' ||
                        text.charAt(end) == '\n' || text.charAt(end) == '»' ||
                        text.charAt(end) == '"' || text.charAt(end) == ')' ||
                        text.charAt(end) == ']')) {
                    end++;
                }

                // Break at the end of the text or before an uppercase letter
                if (end >= text.length() || Character.isUpperCase(text.charAt(end))) {
                    String sentence = text.substring(start, end).trim();
                    if (!sentence.isEmpty()) out.add(sentence);
                    // The loop's i++ then lands on the first character of the next sentence.
                    i = end - 1;
                    start = end;
                }
            }
        }
        // Text after the last break, including text with no terminator, becomes a final sentence.
        if (start < text.length()) {
            String tail = text.substring(start).trim();
            if (!tail.isEmpty()) out.add(tail);
        }
        return out;
    }

    // --- Navigation -------------------------------------------------------

    private void jumpChapter(int index) {
        if (book == null) return;
        if (index < 0) index = 0;
        if (index >= book.chapters.size()) index = book.chapters.size() - 1;
        currentChapter = index;
        currentParagraph = 0;
        currentSentence = 0;
        savePosition();
        broadcastStatus();
        updateMediaSession(); // Update MediaSession with new chapter title
        updateNotification(); // its chapter buttons name the chapters around the new one
        if (playing) restartSpeaking();
    }

    /** Approximate ±N-second seek: converts seconds to an estimated amount of
     *  text (based on chars/sec at the current playback speed) and walks
     *  sentence by sentence until that much text has been passed. */
    private void seek(int seconds) {
        if (book == null || book.chapters.isEmpty() || seconds == 0) return;
        int charsPerSec = Math.max(1, Math.round(Prefs.speed(this) * CHARS_PER_SEC));
        int targetChars = Math.abs(seconds) * charsPerSec;
        boolean forward = seconds > 0;
        int consumed = 0;
        while (consumed < targetChars) {
            String sentence = currentSentenceText();
            if (sentence == null) break;
            // The length of the sentence being left is counted before moving, so a seek can
            // overshoot the target by up to one sentence. It stops early at the first or last
            // sentence.
            consumed += sentence.length();
            boolean moved = forward ? advanceOne() : retreatOne();
            if (!moved) break;
        }
        savePosition();
        broadcastStatus();
        if (playing) restartSpeaking();
    }

    private String currentSentenceText() {
        if (book == null || currentChapter >= book.chapters.size()) return null;
        Chapter ch = book.chapters.get(currentChapter);
        if (currentParagraph >= ch.paragraphs.size()) return null;
        List<String> ss = splitSentences(ch.paragraphs.get(currentParagraph));
        if (currentSentence >= ss.size()) return null;
        return ss.get(currentSentence);
    }

    /** Advances the position by exactly one sentence, past paragraphs and chapters with none,
     *  as peekSentence does. Returns false if already at the very end of the book. */
    private boolean advanceOne() {
        if (book == null || book.chapters.isEmpty()) return false;
        if (currentChapter >= book.chapters.size()) return false;
        Chapter ch = book.chapters.get(currentChapter);
        int nSentences = currentParagraph < ch.paragraphs.size()
                ? splitSentences(ch.paragraphs.get(currentParagraph)).size() : 0;
        if (currentSentence + 1 < nSentences) { currentSentence++; return true; }
        if (currentParagraph + 1 < ch.paragraphs.size()) { currentParagraph++; currentSentence = 0; return sentencesCount(currentChapter, currentParagraph) > 0 || advanceOne(); }
        if (!singleChapter && currentChapter + 1 < book.chapters.size()) {
            currentChapter++; currentParagraph = 0; currentSentence = 0; return sentencesCount(currentChapter, 0) > 0 || advanceOne();
        }
        return false;
    }

    /** Retreats the position by exactly one sentence. Returns false if already at
     *  the very start of the book. */
    private boolean retreatOne() {
        if (book == null || book.chapters.isEmpty()) return false;
        if (currentSentence > 0) { currentSentence--; return true; }
        if (currentParagraph > 0) {
            currentParagraph--;
            // Moving back lands on the last sentence of the previous paragraph or chapter. The
            // max(0, …) keeps the index at 0 when that paragraph or chapter is empty.
            currentSentence = Math.max(0, sentencesCount(currentChapter, currentParagraph) - 1);
            return true;
        }
        if (currentChapter > 0) {
            currentChapter--;
            currentParagraph = Math.max(0, book.chapters.get(currentChapter).paragraphs.size() - 1);
            currentSentence = Math.max(0, sentencesCount(currentChapter, currentParagraph) - 1);
            return true;
        }
        return false;
    }

    /**
     * Callers only reach this with a non-null book.
     */
    private int sentencesCount(int chapterIndex, int paragraphIndex) {
        if (chapterIndex < 0 || chapterIndex >= book.chapters.size()) return 0;
        Chapter ch = book.chapters.get(chapterIndex);
        if (paragraphIndex < 0 || paragraphIndex >= ch.paragraphs.size()) return 0;
        return splitSentences(ch.paragraphs.get(paragraphIndex)).size();
    }

    /**
     * A no-op until a book id is known.
     */
    private void savePosition() {
        if (bookId != null) Prefs.setPosition(this, bookId, currentChapter, currentParagraph, currentSentence);
    }

    // --- Settings ---------------------------------------------------------

    private void setSpeed(float requested) {
        float speed = clampSpeed(requested);
        Prefs.setSpeed(this, speed);
        // The new rate is saved even before the engine is ready; applyVoice reads it on init.
        if (tts != null && ttsReady) tts.setSpeechRate(speed);
        broadcastStatus();
    }

    private static float clampSpeed(float v) {
        if (v < SPEED_MIN) v = SPEED_MIN;
        if (v > SPEED_MAX) v = SPEED_MAX;
        // Example: 1.2345 becomes 1.23. Values are first clamped to 0.5–3.0.
        return Math.round(v * 100f) / 100f; // normalise to 2 dp to avoid float drift
    }

    // --- Sleep timer ------------------------------------------------------

    private void setSleepTimer(int minutes) {
        Prefs.setSleepMinutes(this, minutes);
        if (sleepRunnable != null) { handler.removeCallbacks(sleepRunnable); sleepRunnable = null; }
        // The minutes are saved first, so ensureSleepTimer re-arms the same duration on the next
        // play. Zero or less only cancels.
        if (minutes <= 0) return;
        sleepRunnable = new Runnable() { @Override public void run() {
            // The timer only ends playback if it is playing when it fires. Either way it is spent,
            // so the next play arms it again.
            sleepRunnable = null;
            if (playing) finishPlayback(true);
        }};
        // Long arithmetic for the delay. Example: 90 minutes is 5,400,000 ms.
        handler.postDelayed(sleepRunnable, minutes * 60_000L);
    }

    /** Arms the sleep timer from the saved duration if none is running. */
    private void ensureSleepTimer() {
        if (sleepRunnable != null) return;
        int mins = Prefs.sleepMinutes(this);
        if (mins <= 0) return;
        sleepRunnable = new Runnable() { @Override public void run() {
            sleepRunnable = null;
            if (playing) finishPlayback(true);
        }};
        handler.postDelayed(sleepRunnable, mins * 60_000L);
    }

    // --- Status broadcast -------------------------------------------------

    private void broadcastStatus() {
        // The package restricts delivery to this app's own receivers.
        Intent i = new Intent(ACTION_STATUS).setPackage(getPackageName());
        i.putExtra(EXTRA_ID, bookId);
        i.putExtra(EXTRA_STATE, state);
        // Book-dependent fields fall back to empty or zero before the book has loaded.
        i.putExtra(EXTRA_TITLE, book != null ? book.title : "");
        i.putExtra(EXTRA_SINGLE, singleChapter);
        i.putExtra(EXTRA_SPEED, Prefs.speed(this));
        i.putExtra(EXTRA_CHAPTER_COUNT, book != null ? book.chapters.size() : 0);
        i.putExtra(EXTRA_CHAPTER, currentChapter);
        String chTitle = ""; int paraCount = 0;
        if (book != null && currentChapter >= 0 && currentChapter < book.chapters.size()) {
            Chapter c = book.chapters.get(currentChapter);
            chTitle = c.title != null && !c.title.isEmpty() ? c.title : L.t(this, "Глава ") + (currentChapter + 1);
            paraCount = c.paragraphs.size();
        }
        i.putExtra(EXTRA_CHAPTER_TITLE, chTitle);
        i.putExtra(EXTRA_PARAGRAPH, currentParagraph);
        i.putExtra(EXTRA_PARAGRAPH_COUNT, paraCount);
        i.putExtra(EXTRA_SENTENCE, currentSentence);
        sendBroadcast(i);
    }

    // --- Notification -----------------------------------------------------

    private void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(Notif.ID_PLAYBACK, buildNotification());
    }

    private android.app.Notification buildNotification() {
        Intent open = new Intent(this, PlayerActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Prev and next share an action and differ only in extras, which do not make
        // PendingIntents distinct. Separate request codes keep FLAG_UPDATE_CURRENT from
        // overwriting one with the other.
        PendingIntent prev = PendingIntent.getService(this, 3,
                new Intent(this, PlayerService.class).setAction(ACTION_JUMP_CHAPTER)
                        .putExtra(EXTRA_CHAPTER, currentChapter - 1),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent toggle = PendingIntent.getService(this, 1,
                new Intent(this, PlayerService.class).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent next = PendingIntent.getService(this, 4,
                new Intent(this, PlayerService.class).setAction(ACTION_JUMP_CHAPTER)
                        .putExtra(EXTRA_CHAPTER, currentChapter + 1),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, PlayerService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int prevIcon = android.R.drawable.ic_media_previous;
        int nextIcon = android.R.drawable.ic_media_next;
        android.app.Notification.Action actPrev = new android.app.Notification.Action.Builder(
                android.graphics.drawable.Icon.createWithResource(this, prevIcon),
                L.t(this, "Предыдущая глава"), prev).build();
        android.app.Notification.Action actToggle = new android.app.Notification.Action.Builder(
                android.graphics.drawable.Icon.createWithResource(this,
                        playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play),
                playing ? L.t(this, "Пауза") : L.t(this, "Слушать"), toggle).build();
        android.app.Notification.Action actNext = new android.app.Notification.Action.Builder(
                android.graphics.drawable.Icon.createWithResource(this, nextIcon),
                L.t(this, "Следующая глава"), next).build();
        android.app.Notification.Action actStop = new android.app.Notification.Action.Builder(
                android.graphics.drawable.Icon.createWithResource(this,
                        android.R.drawable.ic_menu_close_clear_cancel),
                L.t(this, "Стоп"), stop).build();

        android.app.Notification.MediaStyle style = new android.app.Notification.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2);
        if (session != null) style.setMediaSession(session.getSessionToken());

        return Notif.builder(this, Notif.CH_FG)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(playing ? L.t(this, "Идёт чтение") : L.t(this, "Пауза"))
                .setContentText(book != null ? book.title : L.t(this, "Книга"))
                .setContentIntent(openPi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setStyle(style)
                .addAction(actPrev)
                .addAction(actToggle)
                .addAction(actNext)
                .addAction(actStop)
                .build();
    }

    @Override public void onDestroy() {
        abandonAudioFocus();
        stopSilentAnchor();
        // Nothing of this service may run after it: the sleep timer, a queued load result, refills.
        handler.removeCallbacksAndMessages(null);
        if (tts != null) { try { tts.shutdown(); } catch (Exception ignored) {} tts = null; }
        // Deactivating before release removes the lock-screen controls.
        if (session != null) { try { session.setActive(false); session.release(); } catch (Exception ignored) {} session = null; }
        super.onDestroy();
    }

    /**
     * Start-only service; the UI uses intents and broadcasts, not binding.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
