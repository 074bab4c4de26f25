/*
 * Tests audiobook playback end to end. A BookActivity button starts PlayerActivity and sends an
 * intent to PlayerService. The test builds the service from that intent itself and then hands it
 * every further intent the app sends, because Robolectric only records started-service intents.
 * The text-to-speech engine is brought up through Engine with a chosen init status. Each test then
 * checks what is spoken, the player's screen text, the saved zero-based chapter/paragraph/sentence
 * position and the service's notification. open() sets player, service and tts, and startId rises
 * with each delivered command.
 */
package com.symelio.chitatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;
import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private PlayerActivity player;
    private ServiceController<PlayerService> service;
    private TextToSpeech tts;
    private int startId = 1;

    private BookActivity bookScreen(String id) {
        // The book id travels in the "id" extra, which BookActivity reads to load the book.
        BookActivity book = Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("id", id)).setup().get();
        // The book loads asynchronously, so the screen is polled until its chapter count appears.
        Ui.waitFor("the book", () -> Ui.screen(book).contains("Глав: "));
        return book;
    }

    /** A button of the book's screen → the player → the service built from the intent it sent. */
    private void open(String bookId, String button, int engineStatus) {
        Ui.click(bookScreen(bookId), button);
        player = Ui.started(PlayerActivity.class);
        // Building the service from the intent the book screen sent keeps its action and extras
        // exactly as the app made them.
        service = Robolectric.buildService(PlayerService.class, shadowOf(Ui.app()).getNextStartedService())
                .create().startCommand(0, startId);
        // The chosen status decides whether playback can begin: errorPaths passes ERROR and gets
        // the engine-unavailable message.
        tts = Engine.start(null, engineStatus);
    }

    /** Hands the service what the app has sent it since, as Android would. */
    private void deliver() {
        Intent i;
        while ((i = shadowOf(Ui.app()).getNextStartedService()) != null) service.withIntent(i).startCommand(0, ++startId);
        Ui.idle();
    }

    private void tap(String button) {
        Ui.find(player, button).performClick();
        deliver();
    }

    private void finish(String text) {
        Ui.waitFor(text, () -> status().contains(text));
    }

    private static Notification notification() {
        // The service posts its notification under id 1001, and the tests below fire its actions.
        return shadowOf((NotificationManager) Ui.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
    }

    private List<String> spoken() {
        return shadowOf(tts).getSpokenTextList();
    }

    private String status() {
        return Ui.screen(player);
    }

    /**
     * Builds a book whose chapter N has the title «Часть N» and paragraphs of two numbered
     * sentences. Numbering starts at 10 and runs on through the whole book, so sentences stay
     * distinct and, with two-digit numbers, equally long. For sentences(2, 6), chapter 1 holds
     * numbers 10 to 21 and chapter 2 starts at «Фраза номер 22.».
     */
    private static String sentences(int chapters, int paragraphs) throws Exception {
        String[][] book = new String[chapters][];
        int n = 10;
        for (int c = 0; c < chapters; c++) {
            book[c] = new String[paragraphs + 1];
            book[c][0] = "Часть " + (c + 1);
            for (int p = 1; p <= paragraphs; p++) book[c][p] = "Фраза номер " + n++ + ". Фраза номер " + n++ + ".";
        }
        return Books.add(Books.fb2("UTF-8", "Счёт", book));
    }

    private String position(String id) {
        // Formats the saved position as chapter/paragraph/sentence; 0/0/1 is the second sentence
        // of the first paragraph.
        return Prefs.positionChapter(Ui.app(), id) + "/" + Prefs.positionParagraph(Ui.app(), id) + "/"
                + Prefs.positionSentence(Ui.app(), id);
    }

    @Test
    public void listensFromTheStartToTheEndOfTheBook() throws Exception {
        String id = Books.add(Books.twoChapters("Река"));
        open(id, "Слушать с начала", TextToSpeech.SUCCESS);
        Ui.stepUntil("the first sentences", () -> spoken().size() == 3 && status().contains("абзац 1 из 2"));
        assertTrue(status().contains("Глава 1 из 2\n«Начало» · абзац 1 из 2"));
        Ui.stepUntil("the second paragraph", () -> status().contains("абзац 2 из 2"));
        Ui.idle();
        // A chapter's title is spoken joined to its first sentence, and every later sentence is
        // its own utterance.
        assertEquals(Arrays.asList("Начало. Первая фраза.", "Вторая фраза!", "Третья фраза?", "Конец. Последняя фраза."), spoken());
        assertTrue(status().contains("Книга прочитана"));
        // At the end of the book the saved position is the start of its last chapter.
        assertEquals("1/0/0", position(id));
    }

    @Test
    public void aChapterButtonAndTitlesOff() throws Exception {
        Prefs.setSpeakTitles(Ui.app(), false);
        open(Books.add(Books.twoChapters("Река")), "2. Конец", TextToSpeech.SUCCESS);
        finish("Книга прочитана");
        // With titles off, the chapter-2 button speaks only that chapter's sentence, without
        // «Конец».
        assertEquals(Arrays.asList("Последняя фраза."), spoken());
    }

    @Test
    public void voiceOneChapterOnly() throws Exception {
        open(Books.add(Books.twoChapters("Река")), "Озвучить", TextToSpeech.SUCCESS);
        finish("Глава прочитана");
        // «Озвучить» reads only the first chapter and stops with the chapter-finished status.
        assertEquals(Arrays.asList("Начало. Первая фраза.", "Вторая фраза!", "Третья фраза?"), spoken());
    }

    @Test
    public void pauseSavesThePositionAndResumeSpeaksTheCutSentenceAgain() throws Exception {
        String id = Books.add(Books.twoChapters("Река"));
        open(id, "Слушать с начала", TextToSpeech.SUCCESS);
        // The wait ends with the saved position on the second sentence and the pause button
        // showing, so playback is running.
        Ui.stepUntil("the second sentence", () -> Prefs.positionSentence(Ui.app(), id) == 1 && status().contains("Пауза"));
        tap("Пауза");
        assertTrue(status().contains("Пауза"));
        // The pause keeps the sentence that was being spoken, not the next one.
        assertEquals("0/0/1", position(id));
        int before = spoken().size();
        tap("Слушать");
        // Resuming speaks that cut sentence again first.
        assertEquals("Вторая фраза!", spoken().get(before));
        finish("Книга прочитана");

        // «Продолжить прослушивание» from a saved position, on a new book screen.
        Prefs.setPosition(Ui.app(), id, 0, 1, 0);
        BookActivity book = bookScreen(id);
        // The button names chapter 1 from the saved chapter 0, and its play intent carries
        // paragraph 1.
        Ui.click(book, "Продолжить — глава 1");
        PlayerActivity resumed = Ui.started(PlayerActivity.class);
        Intent play = shadowOf(Ui.app()).getNextStartedService();
        assertEquals(1, play.getIntExtra("paragraph", -1));
        // The running service gets the new play intent, as Android would deliver it.
        service.withIntent(play).startCommand(0, ++startId);
        Ui.waitFor("the end", () -> Ui.screen(resumed).contains("Книга прочитана"));
        // The first run added three utterances after the resume, so before + 3 is the new run's
        // first: paragraph 2 starts at «Третья фраза?», with no title spoken mid-chapter.
        assertEquals("Третья фраза?", spoken().get(before + 3));
    }

    @Test
    public void seeksChaptersAndSpeed() throws Exception {
        String id = sentences(2, 6);
        open(id, "Слушать с начала", TextToSpeech.SUCCESS);
        Ui.stepUntil("playing", () -> status().contains("абзац 1 из 6") && spoken().size() == 3);
        tap("Пауза");
        // «Фраза номер NN.» is 15 characters: 15 s at 1× are 225 characters, 15 sentences,
        // across paragraphs of two sentences and chapters of six paragraphs, held at both ends.
        tap("Вперёд 15 с");
        // With 12 sentences per chapter, landing on 1/1/1 means sentence 12 + 2 + 1 = 15 of the
        // book, so the pause held 0/0/0.
        assertEquals("1/1/1", position(id));
        tap("Вперёд 15 с");
        // 15 + 15 = 30 is past the last sentence, 23, so the position stops at 1/5/1.
        assertEquals("1/5/1", position(id));
        tap("Назад 15 с");
        // 23 − 15 = 8, which is paragraph 4, sentence 0 of chapter 0.
        assertEquals("0/4/0", position(id));
        tap("Назад 15 с");
        // 8 − 15 falls below zero, so the position stops at the start.
        assertEquals("0/0/0", position(id));

        tap("Следующая глава");
        assertTrue(status().contains("Глава 2 из 2"));
        tap("Следующая глава");
        // On the last chapter, «Следующая глава» stays there, at its start.
        assertEquals("1/0/0", position(id));
        tap("Предыдущая глава");
        tap("Предыдущая глава");
        assertTrue(status().contains("Глава 1 из 2"));
        // Going back stops at chapter 1, at its start.
        assertEquals("0/0/0", position(id));

        tap("+");
        // Each «+» raises the speed by 0.05.
        assertEquals(1.05f, Prefs.speed(Ui.app()), 0.0001f);
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        // The new speed reaches the engine: its private params bundle holds the rate as the speed
        // times 100, cast to int.
        assertEquals((int) (1.05f * 100), params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertTrue(status().contains("Скорость: 1.05×"));
        Prefs.setSpeed(Ui.app(), 3.0f);
        tap("+");
        // 3.0 is the top and 0.5 the bottom, so «+» and «−» change nothing there.
        assertEquals(3.0f, Prefs.speed(Ui.app()), 0);
        Prefs.setSpeed(Ui.app(), 0.5f);
        tap("−");
        assertEquals(0.5f, Prefs.speed(Ui.app()), 0);
    }

    @Test
    public void choosesTheVoiceAndPlaysASample() throws Exception {
        Engine.install();
        open(Books.add(Books.twoChapters("Река")), "Слушать с начала", TextToSpeech.SUCCESS);
        Ui.idle();
        Ui.click(player, "Выбор голоса");
        // The voice list needs more engine work before it shows, which this call lets run until
        // the dialog exists.
        Engine.serve("the voice list", () -> ShadowDialog.getLatestDialog() != null);
        List<String> rows = Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(rows.toString(), rows.contains("Ирина (Пример TTS · Russian)"));
        assertTrue(rows.contains("Ирина (Google TTS · Russian)"));
        assertFalse(rows.toString().contains("Online") || rows.toString().contains("Anna"));

        String sampleFile = new File(player.getCacheDir(), "voice_sample.wav").getAbsolutePath();
        // The sample is synthesized into voice_sample.wav in the cache dir; registering a 500 ms
        // length for that path lets ShadowMediaPlayer play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sampleFile), new ShadowMediaPlayer.MediaInfo(500, 0));
        ((Button) Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Пример")).performClick();
        TextToSpeech sample = Engine.serve("the sample played", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Done once the sample text has been synthesized and the wav has been removed again.
            return shadowOf(t).getLastSynthesizeToFileText() != null && !new File(sampleFile).exists();
        });
        assertEquals("Привет! Это пример моего голоса.", shadowOf(sample).getLastSynthesizeToFileText());
        // String.valueOf turns a missing toast into "null", so the check also passes when no toast
        // was shown.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Не удалось"));

        Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ирина (Пример TTS").performClick();
        Ui.idle();
        assertEquals("Ирина", Prefs.playerVoice(Ui.app()));
        // Picking a row stores both the voice name and the package of its engine.
        assertEquals("org.example.tts", Prefs.playerEngine(Ui.app()));
        assertEquals("Голос: Ирина", ShadowToast.getTextOfLatestToast());
        TextToSpeech old = tts;
        // The choice reaches the service as an intent; the service then shuts down the old engine
        // and uses a new one with the chosen voice.
        deliver();
        tts = Engine.start(old, TextToSpeech.SUCCESS);
        assertTrue(shadowOf(old).isShutdown());
        assertEquals("Ирина", shadowOf(tts).getCurrentVoice().getName());
    }

    @Test
    public void notificationHeadsetSleepAndHiddenNotification() throws Exception {
        String id = sentences(3, 2);
        open(id, "Слушать с начала", TextToSpeech.SUCCESS);
        Ui.stepUntil("playing", () -> status().contains("абзац 1 из 2") && spoken().size() == 3);
        Notification n = notification();
        assertEquals("Идёт чтение", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's title shows the state and its text shows the book title.
        assertEquals("Счёт", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The notification's «Пауза», then «Следующая глава» of the notification it shows then.
        service.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, ++startId);
        Ui.idle();
        assertTrue(status().contains("Пауза"));
        // The notification is rebuilt after the pause, so it is read again before its next action
        // fires.
        n = notification();
        assertEquals("Пауза", n.extras.getString(Notification.EXTRA_TITLE));
        service.withIntent(shadowOf(n.actions[2].actionIntent).getSavedIntent()).startCommand(0, ++startId);
        Ui.idle();
        assertTrue(status().contains("Глава 2 из 3"));
        assertEquals("1/0/0", position(id));
        // A second «Следующая глава» moves on to chapter index 2, the third chapter.
        service.withIntent(shadowOf(notification().actions[2].actionIntent).getSavedIntent()).startCommand(0, ++startId);
        Ui.idle();
        assertEquals("2/0/0", position(id));

        // A headset's play/pause key plays again; a stand-in for a long sentence holds the engine.
        MediaSession session = ReflectionHelpers.getField(service.get(), "session");
        // The session wraps the app's callback, so the MediaSession.Callback is taken out of two
        // nested mCallback fields.
        MediaSession.Callback keys = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        tts.setOnUtteranceProgressListener(null);
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // onMediaButtonEvent returns true when it handles the key, and the paused playback resumes
        // in chapter 3.
        assertTrue(keys.onMediaButtonEvent(key));
        Ui.idle();
        assertTrue(status().contains("«Часть 3» · абзац 1 из 2"));

        // Leaving the app hides the notification when the setting asks for it.
        Prefs.setHidePlayerNotif(Ui.app(), true);
        service.withIntent(new Intent(PlayerService.ACTION_APP_BACKGROUND)).startCommand(0, ++startId);
        // isForegroundStopped shows the service has left the foreground; coming back to the
        // foreground reverses it.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        service.withIntent(new Intent(PlayerService.ACTION_APP_FOREGROUND)).startCommand(0, ++startId);
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // The sleep timer ends playback, also the playback resumed after a pause it ran out in.
        service.withIntent(new Intent(PlayerService.ACTION_SET_SLEEP).putExtra("minutes", 1)).startCommand(0, ++startId);
        service.withIntent(new Intent(PlayerService.ACTION_TOGGLE)).startCommand(0, ++startId);
        // The 61 seconds pass the one-minute timer while playback is paused.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        service.withIntent(new Intent(PlayerService.ACTION_TOGGLE)).startCommand(0, ++startId);
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(status().contains("Остановлено таймером сна"));
        // After the resumed playback runs past the timer, playback ends and the service stops
        // itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void chaptersWithNoTextAreSkippedOnceAndTheBookEnds() throws Exception {
        String id = BookStore.addTxt(Ui.app(), "Глава 1\nОдин.\nГлава 2\nГлава 3\nДва.\n\nТри.\n\nЧетыре.\nГлава 4"
                .getBytes(StandardCharsets.UTF_8), "Пропуски").id;
        open(id, "Слушать с начала", TextToSpeech.SUCCESS);
        finish("Книга прочитана");
        // Chapters 2 and 4 have no text: their titles are never spoken and the book ends after
        // «Четыре.».
        assertEquals(Arrays.asList("Глава 1. Один.", "Глава 3. Два.", "Три.", "Четыре."), spoken());
    }

    @Test
    public void aSecondPlayRequestForTheSameBook() throws Exception {
        String id = sentences(2, 6);
        Ui.click(bookScreen(id), "Слушать с начала");
        player = Ui.started(PlayerActivity.class);
        Intent play = shadowOf(Ui.app()).getNextStartedService();
        service = Robolectric.buildService(PlayerService.class, play).create().startCommand(0, startId);
        // Keeps the engine the first command created, to compare with after the repeated request.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Before the engine has started: no second engine.
        service.withIntent(play).startCommand(0, ++startId);
        assertSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts = Engine.start(null, TextToSpeech.SUCCESS);
        Ui.stepUntil("playing", () -> spoken().size() == 3);
        // While playing, a chapter from the book's screen replaces what the engine holds.
        tts.setOnUtteranceProgressListener(null);
        int before = spoken().size();
        Ui.click(bookScreen(id), "2. Часть 2");
        player = Ui.started(PlayerActivity.class);
        deliver();
        // Chapter 2 starts at number 22, as sentences() numbers it, and is spoken with its title.
        assertEquals("Часть 2. Фраза номер 22.", spoken().get(before));
    }

    @Test
    public void anUtteranceEndedOnTheEnginesThreadMovesThePositionOnTheMainThread() throws Exception {
        String id = Books.add(Books.twoChapters("Река"));
        open(id, "Слушать с начала", TextToSpeech.SUCCESS);
        Ui.stepUntil("playing", () -> spoken().size() == 3);
        UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
        tts.setOnUtteranceProgressListener(null);
        // Engines report completion on their own threads, so onDone runs off the main thread here.
        Thread worker = new Thread(() -> engine.onDone("p1"));
        worker.start();
        worker.join();
        // The move is only posted to the main thread, so the position has not changed yet.
        assertEquals("0/0/0", position(id));
        Ui.idle();
        // Idling the main looper runs the posted step, which moves to sentence 1.
        assertEquals("0/0/1", position(id));
    }

    @Test
    public void errorPaths() throws Exception {
        open(Books.add(Books.twoChapters("Река")), "Слушать с начала", TextToSpeech.ERROR);
        finish("Ошибка: голосовой движок недоступен");

        open(Books.add(Books.fb2("UTF-8", "Пустая")), "Слушать с начала", TextToSpeech.SUCCESS);
        // A book with no chapters gives «Книга пуста».
        finish("Книга пуста");

        String id = Books.add(Books.twoChapters("Удалённая"));
        BookStore.remove(Ui.app(), id);
        // The play request names a book already removed from storage; the later toggle must not
        // start any speech.
        service = Robolectric.buildService(PlayerService.class, new Intent(PlayerService.ACTION_PLAY_BOOK)
                .putExtra("id", id)).create().startCommand(0, 1);
        tts = Engine.start(tts, TextToSpeech.SUCCESS);
        Ui.idle();
        service.withIntent(new Intent(PlayerService.ACTION_TOGGLE)).startCommand(0, 2);
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void aPauseBeforeTheBookLoadsEndsTheServiceCleanly() throws Exception {
        Ui.click(bookScreen(Books.add(Books.twoChapters("Река"))), "Слушать с начала");
        player = Ui.started(PlayerActivity.class);
        Intent play = shadowOf(Ui.app()).getNextStartedService();
        // Delivered with no idle between, so the loaded book stays queued until the service is gone.
        service = Robolectric.buildService(PlayerService.class, play).create();
        // Calling onStartCommand directly skips the controller, so no main-looper work runs
        // between the play request and the pause.
        service.get().onStartCommand(play, 0, 1);
        tts = Engine.start(null, TextToSpeech.SUCCESS);
        // The notification's pause action (index 1) arrives before the book has loaded and stops
        // the service.
        service.get().onStartCommand(shadowOf(notification().actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Handler handler = ReflectionHelpers.getField(service.get(), "handler");
        while (!handler.hasMessagesOrCallbacks()) Thread.sleep(10);
        service.destroy();
        // Nothing is spoken after destroy, even though the loaded book was still waiting.
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void sentenceSplitting() throws Exception {
        Prefs.setSpeakTitles(Ui.app(), false);
        open(Books.add(Books.fb2("UTF-8", "Речь", new String[]{"Глава",
                "«Привет!» — сказал он. Это т.е. сокращение. Вопрос? Да… Нет.",
                "Он сказал: «Стоп.» Потом ушёл (совсем.) А затем", "Без точки"})), "Слушать с начала", TextToSpeech.SUCCESS);
        finish("Книга прочитана");
        // Sentences split after ., !, ? and …, and closing quotes or brackets stay with their
        // sentence. «т.е.» does not split, a paragraph ending without a stop is still one
        // sentence, and each paragraph starts a new sentence.
        assertEquals(Arrays.asList("«Привет!» — сказал он.", "Это т.е. сокращение.", "Вопрос?", "Да…", "Нет.",
                "Он сказал: «Стоп.»", "Потом ушёл (совсем.)", "А затем", "Без точки"), new ArrayList<>(spoken()));
    }
}
