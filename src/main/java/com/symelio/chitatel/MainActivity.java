/*
 * Builds the library screen in code, registers an app-visibility tracker once per Application, and
 * on a fresh start can open the last book straight away. onResume rebuilds the book list from
 * BookStore and the reading positions in Prefs. Adding a book runs from the system document picker
 * through onActivityResult to addBook, which reads the file, picks a format from its content and
 * stores it on a worker thread; progress reaches a ProgressDialog through runOnUiThread, and the
 * result ends in a toast and a list rebuild. AppVisibility counts started activities across the
 * app and tells PlayerService when the first one starts and when the last one stops.
 */
package com.symelio.chitatel;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Главный экран: библиотека книг, добавление книги из файла и переходы к каталогу,
 * подпискам, уведомлениям, настройкам и «О программе».
 */
public class MainActivity extends Activity {
    /**
     * The same code is matched in onActivityResult to recognise the picker's answer.
     */
    private static final int REQ_OPEN = 1;
    /** Приложение, за видимостью экранов которого уже следим. */
    private static Application watched;

    /**
     * All its children are removed and added again by showBooks.
     */
    private LinearLayout booksContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any PDF import can happen, because PDFBox-Android needs its resource loader
        // initialised.
        PDFBoxResourceLoader.init(getApplicationContext());
        // The static field makes sure the callbacks are registered once per Application even when
        // this activity is recreated. Registration happens in onCreate, before this activity's
        // onStart, so the counter also counts the first screen.
        if (watched != getApplication()) {
            watched = getApplication();
            watched.registerActivityLifecycleCallbacks(new AppVisibility());
        }

        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Util.dp(this, 16);
        root.setPadding(p, p, p, p);

        TextView title = new TextView(this);
        title.setText(L.t(this, "Читатель"));
        title.setTextSize(22);
        root.addView(title);

        root.addView(button("Добавить книгу (FB2, TXT или PDF)", new View.OnClickListener() {
            @Override public void onClick(View v) { pickFile(); }
        }));
        root.addView(button("Каталог книг (Флибуста)", open(CatalogActivity.class, null)));
        // The "show" extra tells CatalogActivity which view to open; null adds no extra.
        root.addView(button("Подписки", open(CatalogActivity.class, "subs")));
        root.addView(button("Уведомления", open(CatalogActivity.class, "notifs")));
        root.addView(button("Настройки", open(SettingsActivity.class, null)));
        root.addView(button("О программе", open(AboutActivity.class, null)));

        booksContainer = new LinearLayout(this);
        booksContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(booksContainer);

        sv.addView(root);
        setContentView(sv);

        String last = Prefs.lastBook(this);
        // Auto-open happens only on a fresh launch, not on recreation, and only when a last book
        // is set and still exists in BookStore.
        if (savedInstanceState == null && Prefs.autoOpenLast(this) && !last.isEmpty()
                && BookStore.meta(this, last) != null) {
            openBook(last);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume shows deletions and reading progress made in other screens.
        showBooks();
    }

    private Button button(String ru, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(L.t(this, ru));
        b.setTextSize(18);
        b.setOnClickListener(l);
        return b;
    }

    private View.OnClickListener open(final Class<? extends Activity> screen, final String show) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, screen);
                if (show != null) i.putExtra("show", show);
                startActivity(i);
            }
        };
    }

    /** Список строится заново при каждом возврате: удалённой книги нет, начатая это показывает. */
    private void showBooks() {
        booksContainer.removeAllViews();
        for (final BookStore.Meta m : BookStore.list(this)) {
            String label = m.label();
            if (Prefs.hasPosition(this, m.id)) {
                // The stored chapter is zero-based and shown plus one, so a stored 0 reads "гл.
                // 1".
                label += L.t(this, " начата (гл. ") + (Prefs.positionChapter(this, m.id) + 1) + ")";
            }
            booksContainer.addView(button(label, new View.OnClickListener() {
                @Override public void onClick(View v) { openBook(m.id); }
            }));
        }
        // No children after the loop means the library is empty.
        if (booksContainer.getChildCount() == 0) {
            TextView empty = new TextView(this);
            empty.setText(L.t(this, "Книг нет. Нажмите «Добавить книгу»."));
            empty.setTextSize(18);
            booksContainer.addView(empty);
        }
    }

    private void openBook(String id) {
        // Saving the id before the launch is what lets the next fresh start open this book
        // automatically.
        Prefs.setLastBook(this, id);
        startActivity(new Intent(this, BookActivity.class).putExtra("id", id));
    }

    private void pickFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is accepted because the format is chosen from the file's bytes, not from its
        // MIME type.
        i.setType("*/*");
        // When no app can handle the picker intent, the start throws, and a toast is shown
        // instead.
        try { startActivityForResult(i, REQ_OPEN); }
        catch (Exception e) { Util.toast(this, L.t(this, "Нет приложения для выбора файлов")); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick gives a result other than RESULT_OK or no URI, and nothing happens.
        if (requestCode == REQ_OPEN && resultCode == RESULT_OK && data != null && data.getData() != null) {
            addBook(data.getData());
        }
    }

    /** Чтение и разбор файла — в рабочем потоке, под окном прогресса. */
    private void addBook(final Uri uri) {
        // The dialog cannot be cancelled and is dismissed only by the final UI runnable, which
        // runs after both success and failure.
        final ProgressDialog dlg = new ProgressDialog(this);
        dlg.setTitle(L.t(this, "Читаю книгу…"));
        dlg.setMessage(L.t(this, "Обработка займёт какое-то время. Пожалуйста, подождите."));
        dlg.setCancelable(false);
        dlg.show();
        new Thread(new Runnable() {
            @Override public void run() {
                String msg;
                try {
                    // The whole file is read into memory before its format is checked.
                    byte[] bytes = read(uri);
                    say(dlg, L.t(MainActivity.this, "Анализирую файл…"));
                    String name = displayName(uri);
                    Book book;
                    // The format is decided in a fixed order: FB2 signature, ZIP, "%PDF" in the
                    // first four bytes, and otherwise plain text, so every other input is stored
                    // as TXT.
                    if (Fb2Parser.looksLikeFb2(bytes)) {
                        book = BookStore.add(MainActivity.this, bytes);
                    } else if (CatalogActivity.isZip(bytes)) {
                        // unzipFb2 throws when the archive has no .fb2 entry, which ends in the
                        // generic failure message.
                        book = BookStore.add(MainActivity.this, Fb2Parser.unzipFb2(bytes));
                    } else if (bytes.length >= 4 && new String(bytes, 0, 4, "ISO-8859-1").equals("%PDF")) {
                        book = BookStore.addPdf(MainActivity.this, bytes, name, new PdfParser.ProgressListener() {
                            @Override public void onProgress(int page, int total) {
                                // Percent is page * 100 / total; for example, page 5 of 20 shows
                                // 25.
                                say(dlg, L.t(MainActivity.this, "Обработано ") + (page * 100 / total)
                                        + L.t(MainActivity.this, " процентов"));
                            }
                        });
                    } else {
                        book = BookStore.addTxt(MainActivity.this, bytes, name);
                    }
                    // The book is stored first and removed again when it holds no text, so no
                    // empty entries remain in the library.
                    if (book.totalChars() == 0) {
                        BookStore.remove(MainActivity.this, book.id);
                        msg = L.t(MainActivity.this, "В файле не найден текст");
                    } else {
                        msg = L.t(MainActivity.this, "Файл обработан и загружен");
                    }
                } catch (Exception e) {
                    // Every exception ends with this one message; its details are discarded.
                    msg = L.t(MainActivity.this, "Не удалось открыть файл");
                }
                final String result = msg;
                // Dismissing the dialog, showing the toast and rebuilding the list must run on the
                // UI thread, so they are posted there from the worker.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        dlg.dismiss();
                        Util.toast(MainActivity.this, result);
                        showBooks();
                    }
                });
            }
        }).start();
    }

    /**
     * Called from the worker thread, so the message update is posted to the UI thread.
     */
    private void say(final ProgressDialog dlg, final String text) {
        runOnUiThread(new Runnable() {
            @Override public void run() { dlg.setMessage(text); }
        });
    }

    private byte[] read(Uri uri) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        // openInputStream can return null, which is treated as a failed read.
        if (in == null) throw new Exception("no stream");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Имя файла без расширения — запасное название для TXT и PDF. */
    private String displayName(Uri uri) {
        // The last path segment is the fallback when the display-name query gives nothing.
        String name = uri.getLastPathSegment();
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Query failures are ignored so that the fallback name is kept.
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        } catch (Exception ignored) {
        }
        // When both sources fail, null is passed on as the fallback title.
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        // Only the last extension is cut, and a leading dot is kept: "book.fb2.txt" gives
        // "book.fb2", and ".notes" stays as it is.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Следит, виден ли хоть один экран приложения: ушли все — плеер прячет уведомление. */
    private static final class AppVisibility implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts started activities of the whole app. A new activity starts before the previous
         * one stops, so moving between screens never takes the count through 0.
         */
        private int started;

        @Override public void onActivityStarted(Activity a) {
            // Sent only on the transition from 0 to 1.
            if (started++ == 0) tell(a, PlayerService.ACTION_APP_FOREGROUND);
        }

        @Override public void onActivityStopped(Activity a) {
            // Sent only on the transition from 1 to 0, when no screen is visible any more.
            if (--started == 0) tell(a, PlayerService.ACTION_APP_BACKGROUND);
        }

        private static void tell(Activity a, String action) {
            // Any exception from starting the service is ignored, so a lifecycle callback never
            // fails.
            try { a.startService(new Intent(a, PlayerService.class).setAction(action)); } catch (Exception ignored) {}
        }

        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityResumed(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}
    }
}
