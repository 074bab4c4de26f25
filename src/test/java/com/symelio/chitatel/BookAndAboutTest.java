/*
 * Tests the library, book and about screens under Robolectric: what a book's screen shows, how it
 * offers to resume, how it deletes, and where the about screen's buttons lead. Each test first
 * puts a book in the library through Books.add. It stores any speed or position in Prefs before
 * opening a screen, so the screen picks them up when it loads. open() goes the user's way: it
 * starts the main screen, taps the book's label, takes the BookActivity that tap started and waits
 * until the book has loaded.
 */
package com.symelio.chitatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookAndAboutTest {

    /** The book's screen as the library opens it. */
    private BookActivity open(String title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(main, "Анна Соколова. " + title);
        BookActivity book = Ui.started(BookActivity.class);
        // Until the book has loaded, the screen text begins with the bare heading and a blank
        // line. Waiting for that to change keeps the asserts from reading a half-built screen.
        Ui.waitFor("the book", () -> !Ui.screen(book).startsWith("Читатель\n\n"));
        return book;
    }

    @Test
    public void detailsChaptersAndResume() throws Exception {
        // The first chapter has a title and one paragraph. The second has an empty title, which
        // the screen lists as «Глава 2».
        String id = Books.add(Books.fb2("UTF-8", "Река", new String[]{"Начало", "Сорок пять символов текста, и ещё немного тут."},
                new String[]{"", "Вторая."}));
        // At speed 1.5 the estimate for this short text comes to about 2 seconds, and the screen
        // names the speed it assumed.
        Prefs.setSpeed(Ui.app(), 1.5f);
        BookActivity book = open("Река");
        String screen = Ui.screen(book);
        assertTrue(screen, screen.contains("Анна Соколова. Река\nГлав: 2\nВремя звучания: ~ 2 сек (на скорости 1.5×) (приблизительно)"));
        assertTrue(screen.contains("Главы:\n1. Начало\nОзвучить\nГлава 2\nОзвучить"));
        // No position has been saved yet, so there is no resume button.
        assertFalse(screen.contains("Продолжить"));

        // Chapter index 1 is the second chapter, because the resume label counts from 1:
        // setPosition(…, 1, 0, 0) shows «Продолжить — глава 2».
        Prefs.setPosition(Ui.app(), id, 1, 0, 0);
        assertTrue(Ui.screen(open("Река")).contains("Продолжить — глава 2"));
        // An id that is not in the library still opens the screen, which then reports that the
        // book was not found.
        Ui.waitFor("missing", () -> Ui.screen(Robolectric.buildActivity(BookActivity.class,
                new Intent().putExtra("id", "нет-такой")).setup().get()).contains("Книга не найдена"));
    }

    @Test
    public void deletesAfterConfirming() throws Exception {
        String id = Books.add(Books.twoChapters("Река"));
        BookActivity book = open("Река");
        Ui.click(book, "Удалить книгу");
        // The negative button keeps the book, so the library still holds its one entry.
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        assertEquals(1, BookStore.list(Ui.app()).size());
        Ui.click(book, "Удалить книгу");
        assertEquals("Удалить книгу?", shadowOf(Ui.dialog()).getTitle());
        // Confirming closes the screen, empties the library and drops the book's saved position.
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(book.isFinishing());
        assertTrue(BookStore.list(Ui.app()).isEmpty());
        assertFalse(Prefs.hasPosition(Ui.app(), id));
    }

    @Test
    public void aboutAndTelegram() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(main, "О программе");
        AboutActivity about = Ui.started(AboutActivity.class);
        assertTrue(Ui.screen(about).contains("О программе\nРазработчик: Иван Петров\nВерсия 1.6\n"
                + "Читатель — прослушивание книг FB2, TXT и PDF голосами телефона, сохранение в MP3."));
        // The Telegram button starts an ACTION_VIEW intent for the author's link rather than
        // opening anything inside the app.
        Ui.click(about, "Написать в Telegram");
        Intent tg = shadowOf(Ui.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tg.getAction());
        assertEquals("https://t.me/example_author", tg.getDataString());
    }
}
