/*
 * Tests the catalog screen against a catalog that Ui.startCatalog serves from a folder of book
 * files. Covered are searching, genres, paging, late answers, adding and saving books, voice
 * search, subscriptions and the log of new books. The folder and the catalog address are static,
 * so the catalog starts once and later tests reuse it. setUp points Prefs at that address before
 * each test. Every test opens a fresh CatalogActivity through open() and reads the whole screen as
 * one string. Feeds arrive asynchronously, so shows() and toast() poll until the expected text
 * appears.
 */
package com.symelio.chitatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * catalog also serves as the flag for first use: setUp starts the catalog only while it is
     * still null.
     */
    private static Path books;
    private static String catalog;
    private CatalogActivity screen;

    @Before
    public void setUp() throws Exception {
        if (catalog == null) {
            books = Ui.books();
            catalog = Ui.startCatalog(books, 2);
        }
        // Set before every test because genresNewBooksPagesAndErrors points the preference at a
        // missing path, and each test expects the working catalog.
        Prefs.setCatalogUrl(Ui.app(), catalog);
    }

    private CatalogActivity open(String show) {
        Intent i = new Intent(Ui.app(), CatalogActivity.class);
        // When given, the "show" extra opens a section directly; "subs" opens the subscriptions
        // list.
        if (show != null) i.putExtra("show", show);
        screen = Robolectric.buildActivity(CatalogActivity.class, i).setup().get();
        return screen;
    }

    private void shows(String text) {
        Ui.waitFor(text, () -> Ui.screen(screen).contains(text));
    }

    private void tap(String text) {
        Ui.click(screen, text);
    }

    private void search(String q, String button) {
        // Fills the EditText that Ui.view finds on the screen, then taps the button that decides
        // whether books or authors are searched.
        Ui.view(screen.getWindow().getDecorView(), EditText.class).setText(q);
        tap(button);
    }

    private String toast(String prefix) {
        // A toast from an earlier step may still be the latest one, so the wait matches on the
        // prefix. The null checks cover the time before any toast has been shown.
        Ui.waitFor(prefix, () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void searchesBooksAndAuthorsAndGoesBack() {
        open(null);
        // With an empty field, the search button asks for a query instead of searching.
        tap("Найти книгу");
        shows("Введите название или автора");
        search("река", "Найти книгу");
        shows("Анна Соколова. Тихая река\nГод: 2021");
        // Only titles matching «река» are listed, so the other book must not appear.
        assertFalse(Ui.screen(screen).contains("Старый мост"));
        tap("Назад");
        assertTrue(Ui.screen(screen).contains("Найти автора"));
        search("орлов", "Найти автора");
        shows("Михаил Орлов");
        tap("Михаил Орлов");
        shows("Михаил Орлов. Звёздный путь домой");
        // Назад retraces the screens in order: from the author's books to the page of author
        // results, then to the catalog root.
        tap("Назад");
        shows("Страница 1. Поиск авторов");
        tap("Назад");
        assertTrue(Ui.screen(screen).contains("Найти автора"));
    }

    @Test
    public void genresNewBooksPagesAndErrors() {
        open(null);
        tap("Жанры");
        // Genres are listed under their codes, and tapping one opens its books.
        shows("prose_contemporary");
        tap("prose_contemporary");
        shows("Анна Соколова. Старый мост");
        assertTrue(Ui.screen(screen).contains("Анна Соколова. Тихая река"));
        tap("Назад");
        shows("Страница 1. Жанры");
        tap("Подписаться на новинки");
        // The subscription is stored under the title of the feed it was made from.
        assertEquals("Жанры", Subscriptions.list(Ui.app()).get(0).title);
        tap("Назад");
        tap("Новинки");
        shows("Следующие 20");
        String first = Ui.screen(screen);
        tap("Следующие 20");
        shows("Страница 2");
        // Page 2 has no further link. Going back must restore exactly the text of page 1 saved in
        // first.
        assertFalse(Ui.screen(screen).contains("Следующие 20"));
        tap("Предыдущие 20");
        assertEquals(first, Ui.screen(screen));

        // Only the path changes, so the server answers 404 and the screen shows the error text.
        Prefs.setCatalogUrl(Ui.app(), catalog.replace("/opds", "/missing"));
        open(null);
        tap("Жанры");
        shows("Ошибка: Сервер ответил: 404");
    }

    /** Waits for the answer the catalog still owes, then lets the screen take it. */
    private static void lateAnswer() throws InterruptedException {
        Ui.idle();
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        Ui.idle();
    }

    @Test
    public void aFeedArrivingAfterTheUserMovedOnIsNotShown() throws Exception {
        open(null);
        // performClick without waiting: the genre feed is still loading when Назад is tapped.
        Ui.find(screen, "Жанры").performClick();
        Ui.find(screen, "Назад").performClick();
        lateAnswer();
        // The late genre feed must not replace the root screen the user went back to.
        assertFalse(Ui.screen(screen).contains("prose_contemporary"));
        tap("Новинки");
        shows("Следующие 20");
        // The same holds for paging: page 2 arrives after going back and must be dropped.
        Ui.find(screen, "Следующие 20").performClick();
        Ui.find(screen, "Назад").performClick();
        lateAnswer();
        assertFalse(Ui.screen(screen).contains("Страница 2"));
        assertTrue(Ui.screen(screen).contains("Найти автора"));
    }

    @Test
    public void addsABookAndRefusesEpub() throws Exception {
        // A minimal EPUB holding only an OPF with title and creator, written into the served
        // folder so the catalog lists it.
        ByteArrayOutputStream epub = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(epub)) {
            z.putNextEntry(new ZipEntry("OEBPS/content.opf"));
            z.write(("<package><metadata><dc:title>Ночной поезд</dc:title><dc:creator>Михаил Орлов</dc:creator>"
                    + "</metadata></package>").getBytes(StandardCharsets.UTF_8));
        }
        Files.write(books.resolve("orlov-poezd.epub"), epub.toByteArray());
        open(null);
        search("поезд", "Найти книгу");
        shows("Михаил Орлов. Ночной поезд");
        tap("Михаил Орлов. Ночной поезд");
        // An EPUB entry is refused with a toast instead of being added.
        assertEquals("Формат EPUB не поддерживается — ищите FB2", toast("Формат"));
        // Deleted so that later tests, sharing the same folder, do not list the extra book.
        Files.delete(books.resolve("orlov-poezd.epub"));

        tap("Назад");
        search("мост", "Найти книгу");
        shows("Анна Соколова. Старый мост");
        tap("Анна Соколова. Старый мост");
        assertEquals("Добавлено: Старый мост", toast("Добавлено"));
        BookStore.Meta m = BookStore.list(Ui.app()).get(0);
        // The added book is the library's first entry, and its label joins author, title and
        // chapter count.
        assertEquals("Анна Соколова. Старый мост — 2 глав", m.label());
    }

    @Test
    public void savesTheBookFileToAFolderChosenOnce() throws Exception {
        // The provider registered under "folders" answers for the document tree that the picker
        // result names.
        FolderProvider folder = Robolectric.setupContentProvider(FolderProvider.class, "folders");
        open(null);
        search("река", "Найти книгу");
        shows("Анна Соколова. Тихая река");
        Ui.find(screen, "Анна Соколова. Тихая река").performLongClick();
        Ui.choose("Скачать файл");
        // With no folder saved yet, a dialog explains the choice, and its positive button opens
        // the system's tree picker.
        assertEquals("Выберите папку", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        Ui.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The result grants both read and write on the tree.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FolderProvider.TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals("Файл сохранён", toast("Файл"));
        File saved = new File(folder.dir, "Тихая река.fb2");
        assertTrue(Fb2Parser.looksLikeFb2(Files.readAllBytes(saved.toPath())));
        // The chosen tree URI is remembered as the download folder.
        assertEquals(FolderProvider.TREE.toString(), Prefs.downloadFolder(Ui.app()));

        ShadowToast.reset();
        saved.delete();
        // The second download uses the remembered folder: the file is written again without
        // another picker result.
        Ui.find(screen, "Анна Соколова. Тихая река").performLongClick();
        Ui.choose("Скачать файл");
        assertEquals("Файл сохранён", toast("Файл"));
        assertTrue(saved.exists());
    }

    @Test
    public void aBooksMenuDescriptionAuthorAndSeries() {
        open(null);
        search("река", "Найти книгу");
        shows("Анна Соколова. Тихая река");
        Ui.find(screen, "Анна Соколова. Тихая река").performLongClick();
        Ui.choose("Описание");
        assertEquals(Arrays.asList("Лето в деревне на берегу тихой реки.",
                "Девочка Варя находит старую лодку и узнаёт тайну своей семьи."),
                Ui.texts(Ui.dialog().getWindow().getDecorView()).subList(1, 3));
        Ui.dialog().dismiss();
        Ui.find(screen, "Анна Соколова. Тихая река").performLongClick();
        Ui.choose("Все книги автора");
        shows("Страница 1. Книги автора");
        assertTrue(Ui.screen(screen).contains("Анна Соколова. Старый мост"));
        Ui.find(screen, "Анна Соколова. Старый мост").performLongClick();
        Ui.choose("Все книги серии");
        shows("Страница 1. Книги серии");
        // The series list holds only that series, so the other author's books are absent.
        assertFalse(Ui.screen(screen).contains("Михаил Орлов"));
    }

    @Test
    public void voiceSearchAsksWhatToSearch() {
        open(null);
        tap("Голосовой поиск");
        Intent rec = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.getAction());
        // With two recognised phrases, the screen asks whether to search books or authors, and
        // «Автора» runs an author search.
        shadowOf(screen).receiveResult(rec, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Белова", "белый"))));
        assertEquals("Что искать", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        Ui.choose("Автора");
        shows("Ольга Белова");
    }

    @Test
    public void subscribesAndTheSubscriptionsScreen() {
        open(null);
        tap("Новинки");
        shows("Подписаться на новинки");
        tap("Подписаться на новинки");
        assertEquals("Вы подписаны на новинки", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.screen(screen).contains("Отписаться от новинок"));
        JobScheduler js = (JobScheduler) Ui.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Subscribing also schedules a job with JobScheduler, checked by its id.
        assertEquals(1001, js.getAllPendingJobs().get(0).getId());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(main, "Подписки");
        // Подписки on the main screen opens the catalog screen on the subscriptions list.
        screen = Ui.started(CatalogActivity.class);
        assertTrue(Ui.screen(screen).contains("Подписок: 1"));
        tap("Новинки");
        // Tapping a subscription offers a menu, and «Открыть» opens its feed, where unsubscribing
        // is possible.
        Ui.choose("Открыть");
        shows("Отписаться от новинок");
        tap("Отписаться от новинок");
        assertEquals("Подписка отменена", ShadowToast.getTextOfLatestToast());
        tap("Назад");
        assertTrue(Ui.screen(screen).contains("Подписок: 0"));

        // Added directly, then opened straight into the list. Unsubscribing the only entry leaves
        // the empty-list hint.
        Subscriptions.add(Ui.app(), catalog + "/genres", "Жанры");
        open("subs");
        tap("Жанры");
        Ui.choose("Отписаться");
        assertTrue(Ui.screen(screen).contains("Подписок нет. Откройте жанр"));
    }

    @Test
    public void theNotificationsScreen() throws Exception {
        // Fetched directly through OpdsClient without the screen. Its first entry is the book the
        // log will hold.
        OpdsClient.Entry e = OpdsClient.fetchFeed(catalog + "/search?searchTerm=%D1%81%D0%B0%D0%B4&searchType=books").entries.get(0);
        // 21 entries are one more than the 20 shown at first, so the last appears only after
        // «Загрузить ещё».
        for (int i = 0; i < 21; i++) NewBooksLog.add(Ui.app(), e, "Новинки", catalog + "/new");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(main, "Уведомления");
        screen = Ui.started(CatalogActivity.class);
        assertTrue(Ui.screen(screen).contains("Сегодня новых книг: 21"));
        assertEquals(20, Ui.texts(screen.getWindow().getDecorView()).stream().filter("Новинки: Сад на Марсе"::equals).count());
        tap("Загрузить ещё");
        assertEquals(21, Ui.texts(screen.getWindow().getDecorView()).stream().filter("Новинки: Сад на Марсе"::equals).count());
        // A logged book with no series: add, save and the author's books, no «Все книги серии».
        Ui.find(screen, "Новинки: Сад на Марсе").performLongClick();
        assertEquals(3, Ui.dialog().getListView().getCount());
        Ui.dialog().dismiss();
        tap("Новинки: Сад на Марсе");
        // Tapping a logged book adds it to the library, like a catalog entry.
        assertEquals("Добавлено: Сад на Марсе", toast("Добавлено"));
        tap("Очистить все");
        assertTrue(Ui.screen(screen).contains("Сегодня новых книг не появилось."));
    }
}
