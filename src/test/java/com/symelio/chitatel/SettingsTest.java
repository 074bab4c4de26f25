/*
 * Robolectric tests that drive the settings screen as a user would. open() reaches it through the
 * main screen's button, and each setting is changed by tapping its label and choosing from the
 * dialog it shows. Each check looks at three results: the stored Prefs value, the label text on
 * screen, and the service intents the screen starts. System pickers are answered through picked(),
 * which replies to the last activity started for a result. The tests also cover switching to Uzbek
 * and exporting and importing subscriptions through the FolderProvider document provider.
 */
package com.symelio.chitatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The screen under test. open() sets it, and the first test replaces it with a fresh instance
     * to check what was saved.
     */
    private SettingsActivity settings;

    private SettingsActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's button label depends on the stored language, so a second open() after
        // switching to Uzbek still finds it.
        Ui.click(main, Prefs.lang(Ui.app()).equals("uz") ? "Sozlamalar" : "Настройки");
        settings = Ui.started(SettingsActivity.class);
        // Services started while launching are cleared, so getNextStartedService later sees only
        // those the settings screen started.
        shadowOf(Ui.app()).clearStartedServices();
        return settings;
    }

    private void pick(String button, String item) {
        Ui.click(settings, button);
        Ui.choose(item);
    }

    private boolean shows(String text) {
        // All visible texts joined by newlines, so one check can also require two labels to sit
        // next to each other in order.
        return Ui.screen(settings).contains(text);
    }

    /** The picker's result for the request the screen made last. */
    private void picked(String action, Uri uri) {
        // The intent is returned with the RESULT_OK reply so the screen matches the result to its
        // own request. The grant flags are set the way a document picker sets them.
        Intent req = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(action, req.getAction());
        shadowOf(settings).receiveResult(req, Activity.RESULT_OK, new Intent().setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    @Test
    public void everySettingSavesAndShowsItsValue() {
        open();
        Engine.install();
        // Google engines are hidden before the voice list is opened, and the list below then holds
        // a single voice.
        Ui.click(settings, "Скрыть синтезаторы Google");
        assertTrue(Prefs.hideGoogle(Ui.app()));
        // A stale player voice is stored so the test can check that choosing a general voice
        // clears it.
        Prefs.setPlayerVoice(Ui.app(), "Старый");
        Ui.click(settings, "Голос: по умолчанию");
        // Waits until the voice dialog has appeared.
        Engine.serve("the voice list", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, Ui.dialog().getListView().getCount());
        Ui.choose("Ирина (Пример TTS · Russian)");
        assertEquals("Ирина", Prefs.voice(Ui.app()));
        assertEquals("org.example.tts", Prefs.engine(Ui.app()));
        assertEquals("", Prefs.playerVoice(Ui.app()));
        assertTrue(shows("Голос: Ирина"));
        // Changing the voice asks PlayerService to reconfigure.
        assertEquals(PlayerService.ACTION_RECONFIG, shadowOf(Ui.app()).getNextStartedService().getAction());

        Ui.click(settings, "Скорость: 1×");
        Ui.find(Ui.dialog().getWindow().getDecorView(), "+").performClick();
        Ui.find(Ui.dialog().getWindow().getDecorView(), "+").performClick();
        Ui.find(Ui.dialog().getWindow().getDecorView(), "−").performClick();
        // Two "+" taps and one "−" tap from 1× give 1.05, so each tap steps by 0.05.
        assertEquals(1.05f, Prefs.speed(Ui.app()), 0);
        assertTrue(shows("Скорость: 1.05×"));

        pick("Таймер сна: выключен", "30 минут");
        assertTrue(shows("Таймер сна: 30 мин"));
        Intent sleep = shadowOf(Ui.app()).getNextStartedService();
        assertEquals(PlayerService.ACTION_SET_SLEEP, sleep.getAction());
        // The sleep timer goes to the service as ACTION_SET_SLEEP with the minutes as an extra.
        assertEquals(30, sleep.getIntExtra("minutes", 0));
        pick("Шаг перемотки: 15 с", "30 секунд");
        assertEquals(30, Prefs.seekStep(Ui.app()));
        pick("Битрейт: 128 кбит/с", "320 кбит/с");
        assertTrue(shows("Битрейт: 320 кбит/с"));
        // The chunk-length row is hidden while splitting by chapters. It appears once splitting by
        // time is chosen.
        assertFalse(shows("Длительность куска"));
        pick("Разбивка: по главам", "По времени");
        pick("Длительность куска: 20 мин", "30 минут");
        // Split mode 1 is splitting by time.
        assertEquals(1, Prefs.splitMode(Ui.app()));
        assertTrue(shows("Разбивка: по времени\nДлительность куска: 30 мин"));

        Ui.click(settings, "Произносить названия глав");
        Ui.click(settings, "Открывать последнюю книгу при запуске");
        Ui.click(settings, "Скрыть выбор голоса в плеере");
        Ui.click(settings, "Скрыть плеер из уведомлений");
        // Titles are spoken by default, so one tap turns them off. The other three toggles start
        // off and end on.
        assertFalse(Prefs.speakTitles(Ui.app()));
        assertTrue(Prefs.autoOpenLast(Ui.app()) && Prefs.hideVoiceInPlayer(Ui.app()) && Prefs.hidePlayerNotif(Ui.app()));

        for (String typed : new String[]{" http://127.0.0.1:9/opds// ", ""}) {
            Ui.click(settings, "Адрес каталога: ");
            Ui.view(Ui.dialog().getWindow().getDecorView(), EditText.class).setText(typed);
            Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Ui.idle();
            assertTrue(shows("Адрес каталога: " + (typed.isEmpty() ? "https://flibusta.is/opds" : "http://127.0.0.1:9/opds")));
        }

        Ui.click(settings, "Папка для скачанных книг: не выбрана");
        // The folder comes from a tree picker and is answered with the provider's tree URI.
        picked(Intent.ACTION_OPEN_DOCUMENT_TREE, FolderProvider.TREE);
        assertTrue(shows("Папка для скачанных книг: выбрана"));
        assertEquals("Папка выбрана", ShadowToast.getTextOfLatestToast());

        // A new screen shows what was saved.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(shows("Голос: Ирина"));
        assertTrue(shows("Шаг перемотки: 30 с"));
    }

    @Test
    public void uzbekInterface() {
        open();
        // Switching language only shows a toast, already in Uzbek, saying the change takes effect
        // after a restart.
        pick("Язык интерфейса: Русский", "Узбекский");
        assertEquals("Til ilova qayta ishga tushgach o'zgaradi", ShadowToast.getTextOfLatestToast());
        // A newly created main screen shows the Uzbek texts.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Ui.screen(main).contains("Kitobxon\nKitob qo'shish (FB2, TXT yoki PDF)\nKitoblar katalogi (Flibusta)"));
        open();
        assertTrue(shows("Sozlamalar"));
        assertTrue(shows("Interfeys tili: O'zbekcha"));
        assertTrue(shows("Bitrate: 128 kbit/s"));
        // Uzbek labels still write the same preference.
        pick("Orqaga o'tish qadami: 15 s", "30 soniya");
        assertEquals(30, Prefs.seekStep(Ui.app()));
    }

    @Test
    public void savesAndRestoresSubscriptions() throws Exception {
        // The provider is registered under the "folders" authority and stores documents in
        // folder.dir.
        FolderProvider folder = Robolectric.setupContentProvider(FolderProvider.class, "folders");
        Subscriptions.add(Ui.app(), "http://127.0.0.1:9/opds/new", "Новинки");
        Subscriptions.add(Ui.app(), "http://127.0.0.1:9/opds/genre/sf", "sf");
        open();
        Ui.click(settings, "Сохранить подписки в файл");
        // The export is written to the document the create-document picker returns.
        picked(Intent.ACTION_CREATE_DOCUMENT, FolderProvider.document("podpiski.json"));
        assertEquals("Подписки сохранены", ShadowToast.getTextOfLatestToast());
        File saved = new File(folder.dir, "podpiski.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);

        Subscriptions.remove(Ui.app(), "http://127.0.0.1:9/opds/new");
        Ui.click(settings, "Восстановить подписки из файла");
        picked(Intent.ACTION_OPEN_DOCUMENT, FolderProvider.document("podpiski.json"));
        assertEquals("Подписок восстановлено: 2", ShadowToast.getTextOfLatestToast());
        // After one subscription is removed, the restore brings back the saved JSON exactly. The
        // toast counts both entries.
        assertEquals(json, Subscriptions.raw(Ui.app()));
        // The restore keeps the saved order.
        assertEquals("sf", Subscriptions.list(Ui.app()).get(1).title);

        // JSON that is not a list is refused, and the stored subscriptions stay as they were.
        Files.write(saved.toPath(), "{\"not\": \"a list\"}".getBytes(StandardCharsets.UTF_8));
        Ui.click(settings, "Восстановить подписки из файла");
        picked(Intent.ACTION_OPEN_DOCUMENT, FolderProvider.document("podpiski.json"));
        assertEquals(json, Subscriptions.raw(Ui.app()));
    }
}
