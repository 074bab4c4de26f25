/*
 * Drives MainActivity under Robolectric through the library list, adding books through the system
 * document picker, opening a book, the menu buttons, and the foreground and background notices
 * sent to PlayerService. Each test stores books and preferences first, builds a fresh activity
 * with start(), and then reads screen text, toasts, dialogs and started intents through
 * Robolectric shadows. Adding a book goes from a click to the picker intent, then a faked picker
 * result, then parsing on a worker thread, and ends in a toast that addThroughPicker waits for.
 * Tests that add several books reset the toast between adds, so each wait sees the new toast.
 */
package com.symelio.chitatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // screen is drawn before a test reads it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** «Добавить книгу» → the picker's result → the book read on the worker thread. */
    private String addThroughPicker(MainActivity main, File file) {
        Ui.click(main, "Добавить книгу");
        // The click must have called startActivityForResult; taking the intent off Robolectric's
        // queue lets the result be routed back to the request.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Any earlier toast satisfies this wait at once, which is why callers reset toasts between
        // adds.
        Ui.waitFor("the book to be read", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private File file(String name, byte[] data) throws Exception {
        // The file name matters: the txt and pdf cases below take the book title from it, for
        // example «Дневник» from «Дневник.txt».
        File f = new File(Ui.app().getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void startShowsTheEmptyLibraryThenItsBooks() throws Exception {
        MainActivity main = start();
        assertTrue(Ui.screen(main).contains("Книг нет. Нажмите «Добавить книгу»."));
        String id = Books.add(Books.twoChapters("Тихая река"));
        // The chapter is stored as 1 and the row then reads «гл. 2», so the saved index is
        // zero-based and shown one-based.
        Prefs.setPosition(main, id, 1, 0, 0);
        // A second start() builds a new activity, which reads the library again and shows the
        // started book.
        main = start();
        Ui.find(main, "Анна Соколова. Тихая река — 2 глав начата (гл. 2)");
    }

    @Test
    public void addsFb2ZippedFb2Cp1251TxtAndPdf() throws Exception {
        MainActivity main = start();
        assertEquals("Файл обработан и загружен", addThroughPicker(main, file("a.fb2", Books.twoChapters("Река"))));
        ShadowToast.reset();
        addThroughPicker(main, file("b.zip", Books.zip("b.fb2", Books.twoChapters("Мост"))));
        ShadowToast.reset();
        addThroughPicker(main, file("Дневник.txt",
                "Глава 1\nЗапись первая.\n\nГлава 2\nЗапись вторая.".getBytes(Charset.forName("windows-1251"))));
        ShadowToast.reset();
        File pdf = new File(main.getCacheDir(), "Отчёт.pdf");
        try (PDDocument doc = new PDDocument()) {
            // The font comes from a system path, so DejaVu fonts must be installed where the test
            // runs; a Type 0 font is used so Cyrillic glyphs can be written.
            PDType0Font font = PDType0Font.load(doc, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
            for (String line : new String[]{"Глава 1", "Текст первой страницы."}) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, 14);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(line);
                    cs.endText();
                }
            }
            doc.save(pdf);
        }
        assertEquals("Файл обработан и загружен", addThroughPicker(main, pdf));
        // The import's progress dialog stays the latest dialog, and its last message shows that
        // all pages were processed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Читаю книгу…", shadowOf(progress).getTitle());
        assertEquals("Обработано 100 процентов", shadowOf(progress).getMessage());

        List<BookStore.Meta> books = BookStore.list(main);
        // The list is newest first: the PDF added last is at index 0 and the first fb2 is at index
        // 3.
        assertEquals(4, books.size());
        assertEquals("Отчёт", books.get(0).title);
        Book p = BookStore.load(main, books.get(0).id);
        assertEquals("Глава 1", p.chapters.get(0).title);
        assertEquals("Текст первой страницы.", p.chapters.get(0).paragraphs.get(0));
        assertEquals("Дневник", books.get(1).title);
        // The «Глава 1» and «Глава 2» lines of the txt file become two chapters.
        assertEquals(2, books.get(1).chapters);
        assertEquals("Запись первая.", BookStore.load(main, books.get(1).id).chapters.get(0).paragraphs.get(0));
        assertEquals("Мост", books.get(2).title);
        assertEquals("Река", books.get(3).title);
        // The row text joins the author, the title and the chapter count.
        Ui.find(main, "Анна Соколова. Река — 2 глав");
    }

    @Test
    public void emptyAndUnreadableFilesAreReported() throws Exception {
        MainActivity main = start();
        // A zero-byte file yields no text, and nothing is stored.
        assertEquals("В файле не найден текст", addThroughPicker(main, file("empty.txt", new byte[0])));
        assertTrue(BookStore.list(main).isEmpty());
        ShadowToast.reset();
        // A path that cannot be opened gives the open-failure toast, and the library stays empty.
        assertEquals("Не удалось открыть файл", addThroughPicker(main, new File("/nonexistent/book.fb2")));
        assertTrue(Ui.screen(main).contains("Книг нет."));
    }

    @Test
    public void tapOpensTheBookAndMarksItLast() throws Exception {
        String id = Books.add(Books.twoChapters("Тихая река"));
        MainActivity main = start();
        Ui.click(main, "Анна Соколова. Тихая река");
        // The tap both records the book as the last one opened and starts BookActivity.
        assertEquals(id, Prefs.lastBook(main));
        BookActivity book = Ui.started(BookActivity.class);
        // BookActivity loads the book asynchronously, so the test waits until the chapter count
        // appears.
        Ui.waitFor("the book", () -> Ui.screen(book).contains("Глав: 2"));
    }

    @Test
    public void autoOpenShowsTheLastBookAtStart() throws Exception {
        String id = Books.add(Books.twoChapters("Тихая река"));
        Prefs.setLastBook(Ui.app(), id);
        start();
        // A recorded last book alone opens nothing while auto-open is still off.
        assertNull(shadowOf(Ui.app()).getNextStartedActivity());
        Prefs.setAutoOpenLast(Ui.app(), true);
        start();
        // With auto-open on, BookActivity starts at once with the book's id in the "id" extra.
        assertEquals(id, Ui.started(BookActivity.class).getIntent().getStringExtra("id"));
        BookStore.remove(Ui.app(), id);
        start();
        // Once the book is removed, the stale last-book id no longer opens anything.
        assertNull(shadowOf(Ui.app()).getNextStartedActivity());
    }

    @Test
    public void buttonsReachTheirScreens() {
        MainActivity main = start();
        // Catalog, subscriptions and notifications all open CatalogActivity, told apart here only
        // by the text each shows.
        Ui.click(main, "Каталог книг");
        assertTrue(Ui.screen(Ui.started(CatalogActivity.class)).contains("Найти книгу"));
        Ui.click(main, "Подписки");
        assertTrue(Ui.screen(Ui.started(CatalogActivity.class)).contains("Подписок: 0"));
        Ui.click(main, "Уведомления");
        assertTrue(Ui.screen(Ui.started(CatalogActivity.class)).contains("Сегодня новых книг: 0"));
        Ui.click(main, "Настройки");
        assertTrue(Ui.screen(Ui.started(SettingsActivity.class)).contains("Скорость: 1×"));
        Ui.click(main, "О программе");
        assertTrue(Ui.screen(Ui.started(AboutActivity.class)).contains("Версия 1.6"));
    }

    @Test
    public void leavingAndComingBackTellThePlayer() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each lifecycle change reaches PlayerService as a startService intent, whose action is
        // checked in turn: foreground after setup, background after pause and stop, foreground
        // again after restart and resume.
        assertEquals(PlayerService.ACTION_APP_FOREGROUND, shadowOf(Ui.app()).getNextStartedService().getAction());
        main.pause().stop();
        assertEquals(PlayerService.ACTION_APP_BACKGROUND, shadowOf(Ui.app()).getNextStartedService().getAction());
        main.restart().resume();
        assertEquals(PlayerService.ACTION_APP_FOREGROUND, shadowOf(Ui.app()).getNextStartedService().getAction());
    }
}
