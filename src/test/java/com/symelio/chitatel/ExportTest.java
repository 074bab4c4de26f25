/*
 * Tests MP3 export end to end. The export screen starts ExportService, which speaks the book to
 * files saved through DownloadsProvider under Download/Читатель/<title>/. Robolectric does not run
 * started services by itself, so each test takes the intent the app sent and feeds it to a
 * ServiceController with a rising start id. It then answers the speech engine through Engine.
 * Results come from the screen text, broadcasts and the provider's map of files.
 */
package com.symelio.chitatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private DownloadsProvider downloads;
    private ExportActivity screen;
    private ServiceController<ExportService> service;

    @Before
    public void setUp() {
        // Registered under "media", the MediaStore authority, so the app's inserts into Downloads
        // reach this provider.
        downloads = Robolectric.setupContentProvider(DownloadsProvider.class, "media");
    }

    /** From the book's screen: «Сохранить в MP3» → the export screen → «Начать экспорт». */
    private void export(byte[] fb2, String split) throws Exception {
        String id = Books.add(fb2);
        BookActivity book = Robolectric.buildActivity(BookActivity.class, new Intent().putExtra("id", id)).setup().get();
        // Waits for «Глав: » so the book's screen has loaded before its export button is tapped.
        Ui.waitFor("the book", () -> Ui.screen(book).contains("Глав: "));
        Ui.click(book, "Сохранить в MP3");
        screen = Ui.started(ExportActivity.class);
        Ui.click(screen, split);
        Ui.click(screen, "Начать экспорт");
        // «Готовлюсь…» shows the screen is waiting for the service, which the test creates next
        // from the intent the screen started.
        assertTrue(Ui.screen(screen).contains("Готовлюсь…"));
        service = Robolectric.buildService(ExportService.class, shadowOf(Ui.app()).getNextStartedService())
                .create().startCommand(0, 1);
        Engine.start(null, TextToSpeech.SUCCESS);
    }

    private static boolean isMp3(byte[] b) {
        // Checks the MP3 frame sync: first byte 0xFF and the top three bits of the second byte
        // set. The size check refuses near-empty output.
        return b.length > 400 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0;
    }

    @Test
    public void savesAFilePerChapter() throws Exception {
        export(Books.twoChapters("Тихая река"), "По главам");
        Ui.waitFor("the progress", () -> Ui.screen(screen).contains("Глава 1 из 2 · "));
        Ui.waitFor("the export", () -> Ui.screen(screen).contains("Экспорт готов"));
        assertTrue(Ui.screen(screen).contains("Сохранено файлов: 2"));
        // Files are numbered from 001 in chapter order and named after the chapter titles.
        assertEquals("[Download/Читатель/Тихая река/001_Начало.mp3, Download/Читатель/Тихая река/002_Конец.mp3]",
                downloads.files.keySet().toString());
        assertTrue(isMp3(downloads.read("Download/Читатель/Тихая река/001_Начало.mp3")));
        assertTrue(isMp3(downloads.read("Download/Читатель/Тихая река/002_Конец.mp3")));
    }

    @Test
    public void savesPartsByTime() throws Exception {
        export(Books.twoChapters("Тихая река"), "По времени");
        Ui.waitFor("the export", () -> Ui.screen(screen).contains("Экспорт готов"));
        // Split by time, this short book fits into one part, Часть_01.
        assertEquals("[Download/Читатель/Тихая река/Часть_01.mp3]", downloads.files.keySet().toString());
        assertTrue(isMp3(downloads.read("Download/Читатель/Тихая река/Часть_01.mp3")));
    }

    @Test
    public void progressCountsTheSpokenTitle() throws Exception {
        export(Books.fb2("UTF-8", "Миг", new String[]{"Один", "Короткий текст."}), "По главам");
        Ui.waitFor("the export", () -> Ui.screen(screen).contains("Экспорт готов"));
        Intent first = shadowOf(Ui.app()).getBroadcastIntents().stream()
                .filter(i -> ExportService.ACTION_PROGRESS.equals(i.getAction())).findFirst().get();
        // For one chapter of one paragraph, the first progress broadcast already reads 100,0%,
        // written with a decimal comma.
        assertEquals("Глава 1 из 1 · 100,0%", first.getStringExtra(ExportService.EXTRA_TEXT));
    }

    @Test
    public void aLastPartLeftEmptyIsRemoved() throws Exception {
        // Parts of 0 minutes: every paragraph ends one, so the last paragraph leaves the next part empty.
        Intent parts = new Intent().putExtra(ExportService.EXTRA_BOOK, Books.add(Books.twoChapters("Тихая река")))
                .putExtra(ExportService.EXTRA_SPLIT, 1).putExtra(ExportService.EXTRA_MINUTES, 0);
        service = Robolectric.buildService(ExportService.class, parts).create().startCommand(0, 1);
        Engine.start(null, TextToSpeech.SUCCESS);
        // Started from an intent without the export screen, so the end of the export is seen
        // through stopSelf.
        Ui.waitFor("the export", () -> shadowOf(service.get()).isStoppedBySelf());
        // Three paragraphs end parts 01 to 03. The empty part 04 they leave behind is removed, so
        // only three keys remain.
        assertEquals("[Download/Читатель/Тихая река/Часть_01.mp3, Download/Читатель/Тихая река/Часть_02.mp3, "
                + "Download/Читатель/Тихая река/Часть_03.mp3]", downloads.files.keySet().toString());
    }

    @Test
    public void aCancelBeforeTheStartIsNotKeptForTheExport() throws Exception {
        String id = Books.add(Books.twoChapters("Тихая река"));
        screen = Robolectric.buildActivity(ExportActivity.class, new Intent().putExtra("id", id)).setup().get();
        Ui.click(screen, "Отмена");
        // The cancel sent while idle is delivered first, with start id 1. The export started after
        // it, with id 2, must still run to the end.
        service = Robolectric.buildService(ExportService.class, shadowOf(Ui.app()).getNextStartedService())
                .create().startCommand(0, 1);
        Ui.click(screen, "Начать экспорт");
        service.withIntent(shadowOf(Ui.app()).getNextStartedService()).startCommand(0, 2);
        Engine.start(null, TextToSpeech.SUCCESS);
        Ui.waitFor("the export", () -> Ui.screen(screen).contains("Экспорт готов"));
    }

    private static byte[] longBook() {
        // A title and 39 paragraphs, so the export is still running when the test cancels.
        String[] long1 = new String[40];
        long1[0] = "Длинная";
        for (int i = 1; i < long1.length; i++) long1[i] = "Абзац номер " + i + ".";
        return Books.fb2("UTF-8", "Долгая", long1);
    }

    @Test
    public void cancelStopsAndLeavesNoUnfinishedFile() throws Exception {
        export(longBook(), "По главам");
        // An entry exists as soon as the first chapter's file is inserted, before that file is
        // finished.
        Ui.waitFor("the first file", () -> !downloads.files.isEmpty());
        Ui.click(screen, "Отмена");
        Intent cancel = shadowOf(Ui.app()).getNextStartedService();
        assertEquals(ExportService.ACTION_CANCEL, cancel.getAction());
        service.withIntent(cancel).startCommand(0, 2);
        Ui.waitFor("the stop", () -> Ui.screen(screen).contains("Экспорт остановлен"));
        // The cancelled chapter's unfinished file is deleted from the provider.
        assertFalse(downloads.files.containsKey("Download/Читатель/Долгая/001_Длинная.mp3"));
    }

    @Test
    public void aSecondExportWaitsForTheFirst() throws Exception {
        export(longBook(), "По главам");
        Ui.waitFor("the first file", () -> !downloads.files.isEmpty());
        ExportActivity other = Robolectric.buildActivity(ExportActivity.class,
                new Intent().putExtra("id", Books.add(Books.twoChapters("Тихая река")))).setup().get();
        Ui.click(other, "Начать экспорт");
        // The second export is delivered with start id 2 while the first runs. The cancel, with id
        // 3, stops only the running one.
        service.withIntent(shadowOf(Ui.app()).getNextStartedService()).startCommand(0, 2);
        Ui.click(screen, "Отмена");
        service.withIntent(shadowOf(Ui.app()).getNextStartedService()).startCommand(0, 3);
        Ui.waitFor("the stop", () -> Ui.screen(screen).contains("Экспорт остановлен"));
        // The service stays alive for the queued export.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // serve answers the new engine that the queued export creates.
        Engine.serve("the second export", () -> Ui.screen(other).contains("Экспорт готов"));
        // Only the second book's files remain; the cancelled export left none.
        assertEquals("[Download/Читатель/Тихая река/001_Начало.mp3, Download/Читатель/Тихая река/002_Конец.mp3]",
                downloads.files.keySet().toString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
