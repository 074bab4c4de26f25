/*
 * Builds a catalog browser entirely in code, with a home screen of search and section buttons,
 * feed screens fetched through OpdsClient on worker threads, a subscriptions list and a list of
 * today's new books from NewBooksLog. The field shownUrl ties these together: it holds the feed on
 * screen, is null on the home, subscriptions and notifications screens, and every background
 * result is applied on the UI thread only while it still matches. Feed history lives in backStack,
 * and the pages of the current feed live in pageFeeds with pageIndex. A book entry can be added to
 * the collection through BookStore or saved as a file into a folder picked once through the system
 * folder picker. A save that has to wait for that folder is parked in pendingBk and pendingFeedUrl
 * and resumed in onActivityResult.
 */
package com.symelio.chitatel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CatalogActivity extends Activity {
    private EditText searchEdit;
    private TextView statusText, hintText;
    private Button backBtn;
    private LinearLayout listContainer, root, topBar;
    private Button subscribeBtn;
    /**
     * URL of the feed on screen, or null when no feed is shown. onBackPressed, toggleSubscribe and
     * updateSubscribeBtn treat null as "not a feed", and worker threads compare their own URL with
     * it to drop results for a screen already left.
     */
    private String shownUrl = null;
    /**
     * Last non-empty title seen in a feed page, kept across pages of the same feed. It is cleared
     * on the home, subscriptions and notifications screens, appears in the status line and is the
     * fallback name for a new subscription.
     */
    private String currentFeedTitle = "";
    /**
     * Name of the section button that opened the current feed. It is set just before openUrl from
     * a section button and cleared for searches, Genres, New, author and series links and goBack,
     * so a subscription is named after the section only when one was actually tapped.
     */
    private String sectionTitle = "";

    /**
     * URLs of earlier feeds, pushed by navigate when it is asked to, popped by goBack and cleared
     * by showHome. Screens with shownUrl null are never pushed.
     */
    private final List<String> backStack = new ArrayList<String>();
    private boolean showingSubs = false;
    private boolean showingNotifs = false;
    /**
     * How many notification entries are drawn. showNotifications resets it to 20, and each "load
     * more" tap raises it by 20 before redrawing.
     */
    private int notifLimit = 20;
    /**
     * Request codes that let onActivityResult tell a speech result from a folder-pick result.
     */
    private static final int REQ_VOICE = 2, REQ_FOLDER = 3;
    private String launchShow = null; // null / "subs" / "notifs" -> от чего открыли без ссылки

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The same 16 dp padding on all four sides, converted to pixels for this screen's density.
        int pad = Util.dp(this, 16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(L.t(this, "Каталог книг"));
        title.setTextSize(22);
        root.addView(title);

        backBtn = new Button(this);
        backBtn.setText(L.t(this,"Назад"));
        backBtn.setTextSize(18);
        backBtn.setVisibility(View.GONE);
        // Hidden on the home screen; navigate and the subscriptions and notifications screens make
        // it visible.
        backBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { goBack(); } });
        root.addView(backBtn);

        // Шапка (поиск и разделы) — пока показана главная / лента. Скрываем при входе.
        topBar = new LinearLayout(this);
        // Search field and section buttons share one container so they can be hidden together on
        // every non-home screen and shown again by showHome.
        topBar.setOrientation(LinearLayout.VERTICAL);
        searchEdit = new EditText(this);
        searchEdit.setHint(L.t(this,"Название книги или автор"));
        searchEdit.setTextSize(18);
        searchEdit.setSingleLine(true);
        topBar.addView(searchEdit);

        Button bBooks = new Button(this);
        bBooks.setText(L.t(this,"Найти книгу"));
        bBooks.setTextSize(18);
        bBooks.setOnClickListener(new View.OnClickListener() {
            // The query is trimmed here, and doSearch refuses an empty result with a status
            // message instead of sending a request.
            public void onClick(View v) { doSearch(searchEdit.getText().toString().trim(), "books"); }
        });
        topBar.addView(bBooks);

        Button bAuth = new Button(this);
        bAuth.setText(L.t(this,"Найти автора"));
        bAuth.setTextSize(18);
        bAuth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doSearch(searchEdit.getText().toString().trim(), "authors"); }
        });
        topBar.addView(bAuth);

        Button bVoice = new Button(this);
        bVoice.setText(L.t(this,"Голосовой поиск"));
        bVoice.setTextSize(18);
        bVoice.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { voiceSearch(); } });
        topBar.addView(bVoice);

        Button bGenres = new Button(this);
        bGenres.setText(L.t(this,"Жанры"));
        bGenres.setTextSize(20);
        bGenres.setOnClickListener(new View.OnClickListener() {
            // Clearing sectionTitle means a subscription made on the genres list is named after
            // the feed's own title.
            public void onClick(View v) { sectionTitle = ""; openUrl(Prefs.catalogUrl(CatalogActivity.this) + "/genres"); }
        });
        topBar.addView(bGenres);

        Button bNew = new Button(this);
        bNew.setText(L.t(this,"Новинки"));
        bNew.setTextSize(20);
        bNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sectionTitle = ""; openUrl(Prefs.catalogUrl(CatalogActivity.this) + "/new"); }
        });
        topBar.addView(bNew);

        root.addView(topBar);

        // Starts hidden; updateSubscribeBtn shows it and sets its label only while a feed is on
        // screen.
        subscribeBtn = new Button(this);
        subscribeBtn.setTextSize(18);
        subscribeBtn.setVisibility(View.GONE);
        subscribeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleSubscribe(); } });
        root.addView(subscribeBtn);

        hintText = new TextView(this);
        hintText.setText(L.t(this,
            "Двойной тап — добавить в коллекцию. Долгое нажатие — меню."));
        hintText.setTextSize(15);
        hintText.setVisibility(View.GONE);
        root.addView(hintText);

        statusText = new TextView(this);
        statusText.setTextSize(16);
        root.addView(statusText);

        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(listContainer);

        sv.addView(root);
        // The whole column sits in one ScrollView, so the header buttons scroll away together with
        // long lists.
        setContentView(sv);

        // Если в интенте передан параметр show — сразу показываем подписки/уведомления.
        // Иначе — обычная домашняя страница.
        launchShow = getIntent().getStringExtra("show");
        // The flag makes onResume read the status text aloud once the screen is up, because the
        // announcements made during onCreate come before the window is shown.
        if ("subs".equals(launchShow)) { showSubscriptions(); pendingAnnounce = true; }
        else if ("notifs".equals(launchShow)) { showNotifications(); pendingAnnounce = true; }
    }

    @Override
    public void onBackPressed() {
        // With no feed shown, the system handles back and normally closes the screen; inside a
        // feed, back walks the in-app history first.
        if (shownUrl == null) super.onBackPressed();
        else goBack();
    }
    /**
     * Set only in onCreate for a launch straight into subscriptions or notifications, and consumed
     * by the first onResume.
     */
    private boolean pendingAnnounce = false;
    @Override
    protected void onResume() {
        super.onResume();
        if (pendingAnnounce) {
            pendingAnnounce = false;
            // The 600 ms delay gives the new window time to settle before the announcement, and an
            // empty status is not read out.
            statusText.postDelayed(new Runnable() { public void run() {
                if (statusText != null && statusText.getText() != null) {
                    String s = statusText.getText().toString();
                    if (!s.isEmpty()) statusText.announceForAccessibility(s);
                }
            }}, 600);
        }
    }

    /**
     * Read from Prefs on each call, so a changed catalog address takes effect on the next request
     * without restarting the screen.
     */
    private String opdsRoot() { return Prefs.catalogUrl(this); }

    private void doSearch(String q, String type) {
        if (q.isEmpty()) { statusText.setText(L.t(this,"Введите название или автора")); return; }
        // For example, q "war and peace" with type "books" gives root +
        // "/search?searchTerm=war+and+peace&searchType=books", since URLEncoder turns spaces into
        // plus signs.
        String url = opdsRoot() + "/search?searchTerm=" + urlEncode(q) + "&searchType=" + type;
        sectionTitle = "";
        openUrl(url);
    }

    /** Спросить тип поиска по названию/автору. */
    private void askSearchType(final String q) {
        // Item 0 maps to a book search and item 1 to an author search. The recognized text is also
        // placed into the search field before the search starts.
        new AlertDialog.Builder(this)
            .setTitle(L.t(this,"Что искать"))
            .setItems(new String[]{L.t(this,"Книгу"),L.t(this,"Автора")},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        searchEdit.setText(q);
                        doSearch(q, which==0 ? "books" : "authors");
                    }
                }).setNegativeButton(L.t(this,"Отмена"), null).show();
    }

    /**
     * Encodes as UTF-8 for a query parameter; if encoding throws, the raw string is returned
     * unchanged.
     */
    private static String urlEncode(String s) { try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; } }

    private void voiceSearch() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition language is fixed to Russian. If no activity can handle the request, the
        // exception is caught and only a toast is shown.
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, L.t(this,"Название книги или автор"));
        try { startActivityForResult(i, REQ_VOICE); }
        catch (Exception e) { Util.toast(this, L.t(this,"Распознавание речи недоступно")); }
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req == REQ_VOICE && result == RESULT_OK && data != null) {
            ArrayList<String> res = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first of the returned hypotheses is used, and the user still chooses
            // between a book and an author search.
            if (res != null && !res.isEmpty()) askSearchType(res.get(0));
        } else if (req == REQ_FOLDER && result == RESULT_OK && data != null && data.getData() != null) {
            android.net.Uri tree = data.getData();
            try {
                // Only the read and write grant bits from the returned intent are kept, because
                // takePersistableUriPermission accepts just those flags.
                int flags = data.getFlags() &
                    (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Persisting the grant keeps the stored tree URI usable after the app restarts,
                // which writeToFolder relies on later.
                getContentResolver().takePersistableUriPermission(tree, flags);
                Prefs.setDownloadFolder(this, tree.toString());
                Util.toast(this, L.t(this,"Папка выбрана"));
                // A save that was waiting for a folder is resumed here. The pending fields are
                // cleared before the call, so the same book is not saved again on a later folder
                // pick.
                if (pendingBk != null && pendingFeedUrl != null) {
                    OpdsClient.Entry bk = pendingBk; String feedUrl = pendingFeedUrl;
                    pendingBk = null; pendingFeedUrl = null;
                    doSaveBookFile(bk, feedUrl);
                }
            } catch (Exception e) { Util.toast(this, L.t(this,"Не удалось сохранить доступ к папке")); }
        }
    }

    /**
     * Opening from a button always records the current feed in the history.
     */
    private void openUrl(String url) { navigate(url, true); }

    /**
     * Moves to a feed and loads it in the background. shownUrl is updated before the fetch starts,
     * so an older request that finishes later fails the url.equals(shownUrl) check and is
     * discarded. The header is hidden, the back button shown and the keyboard closed before the
     * "loading" status appears.
     */
    private void navigate(final String url, boolean addToStack) {
        // Going back passes addToStack false, so the popped URL is not pushed again; from a screen
        // with shownUrl null nothing is pushed.
        if (addToStack && shownUrl != null) backStack.add(shownUrl);
        shownUrl = url;
        showingSubs = false; showingNotifs = false;
        backBtn.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.GONE);
        hideKeyboard();
        statusText.setText(L.t(this,"Загружаю…"));
        // The fetch runs off the UI thread. Both the result and the error are handed back with
        // runOnUiThread before any view is touched, and dropped if another screen is shown by then.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final OpdsClient.Feed feed = OpdsClient.fetchFeed(url);
                    runOnUiThread(new Runnable() { public void run() { if (url.equals(shownUrl)) render(url, feed); } });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() { public void run() {
                        if (!url.equals(shownUrl)) return;
                        String err = L.t(CatalogActivity.this, "Ошибка: ") + (e.getMessage()!=null?e.getMessage():"?");
                        statusText.setText(err);
                        statusText.announceForAccessibility(err);
                    }});
                }
            }
        }).start();
    }
    /** Скрыть экранную клавиатуру и убрать фокус с поиска. */
    private void hideKeyboard() {
        // A failure to reach the input method service is ignored, and the field loses focus either
        // way.
        try {
            android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        } catch (Exception e) {}
        searchEdit.clearFocus();
    }


    private void goBack() {
        // Открыли прямо в подписках/уведомлениях и ещё не выходили в каталог — назад закрывает экран
        if (shownUrl == null && launchShow != null) { finish(); return; }
        // The section name belongs to the feed being left, so the earlier feed goes by its own title.
        sectionTitle = "";
        // Example: home, then Genres (A), then a section (B), then C leaves the stack holding [A,
        // B]; back from C reloads B and leaves [A], and back from A, with the stack empty, goes to
        // showHome.
        if (!backStack.isEmpty()) navigate(backStack.remove(backStack.size()-1), false);
        else showHome();
    }

    /** Возврат на домашнюю страницу каталога (как при первом запуске). */
    private void showHome() {
        // Открыли сразу в подписках/уведомлениях — возвращаем на ту же страницу
        if ("subs".equals(launchShow)) { showSubscriptions(); return; }
        // A screen launched for subscriptions or notifications treats that list as its home, so it
        // never falls through to the search page.
        if ("notifs".equals(launchShow)) { showNotifications(); return; }
        // Resets every piece of navigation state so the next openUrl starts a fresh history.
        shownUrl = null; currentFeedTitle = ""; sectionTitle = "";
        showingSubs = false; showingNotifs = false;
        backStack.clear();
        backBtn.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        subscribeBtn.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        searchEdit.setText("");
        statusText.setText("");
        listContainer.removeAllViews();
        searchEdit.announceForAccessibility(L.t(this,"Главная страница каталога"));
    }

    /**
     * Does nothing without a feed on screen. After either adding or removing,
     * Scheduler.scheduleCheck runs and the button label is refreshed to match the new state.
     */
    private void toggleSubscribe() {
        if (shownUrl == null) return;
        if (Subscriptions.isSubscribed(this, shownUrl)) {
            Subscriptions.remove(this, shownUrl);
            Util.toast(this, L.t(this,"Подписка отменена"));
        } else {
            // Example: a feed opened from a section button labelled "Fantasy" is saved as
            // "Fantasy"; a feed opened through search or Genres uses the feed's own title instead.
            String t = !sectionTitle.isEmpty() ? sectionTitle : currentFeedTitle;
            Subscriptions.add(this, shownUrl, t);
            Util.toast(this, L.t(this,"Вы подписаны на новинки"));
        }
        Scheduler.scheduleCheck(this);
        updateSubscribeBtn();
    }

    /** Показать экран со списком подписок. */
    private void showSubscriptions() {
        // shownUrl is set to null so back presses here bypass the feed history, and the list is
        // rebuilt from Subscriptions.list on every call.
        showingSubs = true; shownUrl = null; currentFeedTitle = "";
        backBtn.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.GONE);
        subscribeBtn.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        listContainer.removeAllViews();
        List<Subscriptions.Sub> subs = Subscriptions.list(this);
        statusText.setText(L.t(this,"Подписок: ") + subs.size());
        statusText.announceForAccessibility(L.t(this,"Подписок: ") + subs.size());
        if (subs.isEmpty()) {
            TextView t = new TextView(this);
            t.setTextSize(16);
            t.setText(L.t(this,"Подписок нет. Откройте жанр, автора или серию и нажмите «Подписаться на новинки»."));
            listContainer.addView(t);
            return;
        }
        // One button per subscription, in the order the list comes back; each opens its own menu.
        for (final Subscriptions.Sub s : subs) listContainer.addView(subButton(s));
    }

    private Button subButton(final Subscriptions.Sub s) {
        Button b = new Button(this);
        b.setTextSize(18); b.setMinHeight(Util.dp(this, 60));
        // A subscription without a title is labelled with its URL.
        b.setText(s.title != null && !s.title.isEmpty() ? s.title : s.url);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showSubMenu(s); }
        });
        return b;
    }

    /** Показать экран «Уведомления» — новые книги за сегодня, постранично. */
    private void showNotifications() {
        // Entering the screen always starts again at the first 20 entries.
        showingNotifs = true; showingSubs = false; shownUrl = null; currentFeedTitle = "";
        notifLimit = 20;
        backBtn.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.GONE);
        subscribeBtn.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        renderNotifications();
    }

    private void renderNotifications() {
        listContainer.removeAllViews();
        // The log is reread on every render, so "load more" and "clear all" always reflect the
        // stored data.
        List<NewBooksLog.Item> items = NewBooksLog.today(this);
        statusText.setText(L.t(this,"Сегодня новых книг: ") + items.size());
        statusText.announceForAccessibility(L.t(this,"Сегодня новых книг: ") + items.size());
        if (items.isEmpty()) {
            TextView t = new TextView(this);
            t.setTextSize(16);
            t.setText(L.t(this,"Сегодня новых книг не появилось."));
            listContainer.addView(t);
            return;
        }
        // Example: with 45 entries, limit 20 shows 20 plus a "load more" button; after one tap 40
        // are shown; after the second the limit is 60, min gives 45 and the button is gone.
        int shown = Math.min(notifLimit, items.size());
        for (int i = 0; i < shown; i++) {
            listContainer.addView(notifButton(items.get(i)));
        }
        if (shown < items.size()) {
            Button more = new Button(this);
            more.setText(L.t(this,"Загрузить ещё")); more.setTextSize(18);
            more.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { notifLimit += 20; renderNotifications(); }
            });
            listContainer.addView(more);
        }
        Button clear = new Button(this);
        clear.setText(L.t(this,"Очистить все")); clear.setTextSize(18);
        clear.setOnClickListener(new View.OnClickListener() {
            // After clearing, showNotifications redraws the empty state with the limit reset.
            public void onClick(View v) { NewBooksLog.clear(CatalogActivity.this); showNotifications(); }
        });
        listContainer.addView(clear);
        TextView hint = new TextView(this);
        hint.setTextSize(15);
        hint.setText(L.t(this,"Нажатие на книгу добавляет её в коллекцию. Долгое нажатие открывает контекстное меню."));
        listContainer.addView(hint);
    }

    private Button notifButton(final NewBooksLog.Item item) {
        Button b = new Button(this);
        b.setTextSize(18); b.setMinHeight(Util.dp(this, 60));
        StringBuilder s = new StringBuilder();
        // Label reads "subscription title: book title", or just the book title when the
        // subscription has none.
        if (item.subTitle != null && !item.subTitle.isEmpty()) s.append(item.subTitle).append(": ");
        s.append(item.title != null ? item.title : "");
        b.setText(s.toString());
        b.setOnClickListener(new View.OnClickListener() {
            // The subscription URL serves as the base for resolving the book's relative download
            // link.
            public void onClick(View v) { downloadBook(entryFromLog(item), item.subUrl); }
        });
        b.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) { showBookMenu(entryFromLog(item), item.subUrl); return true; }
        });
        return b;
    }

    /** Минимальный Entry из записи лога, чтобы переиспользовать downloadBook/showBookMenu. */
    private static OpdsClient.Entry entryFromLog(NewBooksLog.Item item) {
        // Builds just enough of an Entry for downloadBook and showBookMenu. downloadType is null,
        // so the EPUB check never rejects a logged book, and no annotation is copied.
        OpdsClient.Entry e = new OpdsClient.Entry();
        e.title = item.title;
        e.downloadUrl = item.downloadUrl;
        e.downloadType = null;
        e.authorUrl = item.authorUrl;
        e.sequenceUrl = item.sequenceUrl;
        return e;
    }

    /**
     * Item 0 opens the subscribed feed and item 1 removes the subscription and redraws the list.
     */
    private void showSubMenu(final Subscriptions.Sub s) {
        String[] items = {
            L.t(this,"Открыть"),
            L.t(this,"Отписаться")
        };
        new AlertDialog.Builder(this)
            .setTitle(s.title != null && !s.title.isEmpty() ? s.title : s.url)
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    if (which == 0) openUrl(s.url);
                    else {
                        Subscriptions.remove(CatalogActivity.this, s.url);
                        Util.toast(CatalogActivity.this, L.t(CatalogActivity.this,"Подписка удалена"));
                        showSubscriptions();
                    }
                }
            }).show();
    }

    /** Обновить надпись кнопки подписки в зависимости от того, подписаны ли мы уже. */
    private void updateSubscribeBtn() {
        // Hidden whenever no feed is shown; otherwise the label follows the current subscription
        // state of shownUrl.
        if (shownUrl == null) { subscribeBtn.setVisibility(View.GONE); return; }
        boolean subbed = Subscriptions.isSubscribed(this, shownUrl);
        subscribeBtn.setText(L.t(this,subbed ? "Отписаться от новинок" : "Подписаться на новинки"));
        subscribeBtn.setVisibility(View.VISIBLE);
    }

    // Пагинация: накопленные страницы и индекс текущей. Если у ленты ещё есть
    // следующая страница — внизу кнопка «Следующие 20», грузим по запросу.
    private final List<OpdsClient.Feed> pageFeeds = new ArrayList<OpdsClient.Feed>();
    /**
     * Index into pageFeeds of the page on screen. Pages are appended in order, so the nextUrl of
     * page n leads to page n+1.
     */
    private int pageIndex = 0;

    /**
     * A freshly fetched feed always replaces any pages kept from the previous feed.
     */
    private void render(String url, OpdsClient.Feed feed) {
        pageFeeds.clear();
        pageFeeds.add(feed);
        pageIndex = 0;
        renderPage(url);
    }

    private void renderPage(String url) {
        listContainer.removeAllViews();
        // The url argument is the feed's own address and serves as the base for every relative
        // link on the page.
        OpdsClient.Feed feed = pageFeeds.get(pageIndex);
        // A page without a title keeps the title of an earlier page of the same feed.
        if (feed.title != null && !feed.title.isEmpty()) currentFeedTitle = feed.title;

        // Разделы (без ссылки на книгу) и книги (с прямой ссылкой на скачивание)
        List<OpdsClient.Entry> sections = new ArrayList<OpdsClient.Entry>();
        List<OpdsClient.Entry> books = new ArrayList<OpdsClient.Entry>();
        for (OpdsClient.Entry e : feed.entries) {
            // An entry with a download link counts as a book even if it also has a sub-link; an
            // entry with neither is not shown.
            if (e.downloadUrl != null) books.add(e); else if (e.subUrl != null) sections.add(e);
        }

        // Сортировка внутри страницы: книги — по дате (свежие вверху),
        // разделы — в порядке канала.
        Collections.sort(books, new Comparator<OpdsClient.Entry>() {
            public int compare(OpdsClient.Entry a, OpdsClient.Entry b) {
                // Newer dates come first: a key of 20230101 sorts above 20220101, and a missing
                // date gives 0 and sinks to the bottom. Sections keep their feed order.
                return dateKey(b.updated) - dateKey(a.updated);
            }
        });

        // Кнопка «Предыдущие» — и в разделах, и в списке книг, если мы не на первой странице
        if (pageIndex > 0) {
            // Shown on any page after the first, and it steps back to the stored page without
            // fetching.
            Button prev = new Button(this);
            prev.setTextSize(18); prev.setMinHeight(Util.dp(this, 60));
            prev.setText(L.t(this,"Предыдущие 20"));
            prev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { goPage(pageIndex - 1); }
            });
            listContainer.addView(prev);
        }

        for (final OpdsClient.Entry e : sections) {
            Button b = new Button(this);
            b.setTextSize(18);
            b.setMinHeight(Util.dp(this, 60));
            String label = e.title == null ? "" : e.title;
            if (e.annotation != null && !e.annotation.isEmpty() && !e.annotation.equals(e.title))
                label += " — " + e.annotation;
            b.setText(label);
            // Resolved against the current feed's address so relative section links work.
            final String sub = OpdsClient.absolute(url, e.subUrl);
            final String sectionName = (e.title != null ? e.title : "");
            b.setOnClickListener(new View.OnClickListener() {
                // The section's name is recorded before opening, so a subscription on the opened
                // feed carries this name.
                public void onClick(View v) { sectionTitle = sectionName; openUrl(sub); }
            });
            listContainer.addView(b);
        }
        // Books always follow the sections on a page.
        for (OpdsClient.Entry e : books) listContainer.addView(bookButton(url, e));

        // Есть следующая страница — кнопка внизу списка
        if (feed.nextUrl != null) {
            Button next = new Button(this);
            next.setTextSize(18); next.setMinHeight(Util.dp(this, 60));
            next.setText(L.t(this,"Следующие 20"));
            next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { goPage(pageIndex + 1); }
            });
            listContainer.addView(next);
        }

        // An empty page only gets "nothing found". Otherwise the status line shows the one-based
        // page number (pageIndex 1 shows as page 2) plus the feed title, and the spoken text gives
        // the book count, or the section count when there are no books.
        if (sections.isEmpty() && books.isEmpty()) {
            statusText.setText(L.t(this,"Ничего не найдено"));
            statusText.announceForAccessibility(L.t(this,"Ничего не найдено"));
        } else {
            String page = L.t(this,"Страница ") + (pageIndex + 1);
            String info = page + (currentFeedTitle.isEmpty() ? "" : ". " + currentFeedTitle);
            statusText.setText(info);
            String c = books.isEmpty()
                ? L.t(this,"разделов: ") + sections.size()
                : L.t(this,"книг: ") + books.size();
            statusText.announceForAccessibility(page + ". " + c);
        }
        // Подсказка про двойной тап — только в списке книг, не в меню разделов
        hintText.setVisibility(books.isEmpty() ? View.GONE : View.VISIBLE);
        updateSubscribeBtn();
    }

    /** Перейти на страницу page; при необходимости — загрузить её ссылку с сервера. */
    private void goPage(final int page) {
        // Negative pages and the current page are ignored.
        if (page < 0 || page == pageIndex) return;
        // A page already fetched is redrawn from memory without a network request.
        if (page < pageFeeds.size()) {
            pageIndex = page;
            renderPage(shownUrl);
            return;
        }
        // страница ещё не загружена — берём nextUrl текущей страницы
        OpdsClient.Feed last = pageFeeds.get(pageIndex);
        if (last.nextUrl == null) return;
        // The feed URL is captured to check on return that the same feed is still on screen.
        final String url = shownUrl;
        final String next = OpdsClient.absolute(shownUrl, last.nextUrl);
        statusText.setText(L.t(this,"Загружаю…"));
        new Thread(new Runnable() {
            public void run() {
                try {
                    final OpdsClient.Feed f = OpdsClient.fetchFeed(next);
                    runOnUiThread(new Runnable() { public void run() {
                        // A page for a feed no longer shown, or one that is already stored, is dropped.
                        if (!url.equals(shownUrl) || pageFeeds.size() != page || pageFeeds.get(page - 1) != last) return;
                        // An empty next page is not stored; the user stays on the current page and
                        // only hears that there are no more books.
                        if (f.entries.isEmpty()) {
                            statusText.announceForAccessibility(L.t(CatalogActivity.this,"Больше книг нет"));
                            return;
                        }
                        // The new page is appended at index page, which equals the list size here,
                        // keeping pages contiguous.
                        pageFeeds.add(f); pageIndex = page; renderPage(shownUrl);
                    }});
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() { public void run() {
                        if (!url.equals(shownUrl)) return;
                        String err = L.t(CatalogActivity.this, "Ошибка: ") + (e.getMessage()!=null?e.getMessage():"?");
                        statusText.setText(err);
                        statusText.announceForAccessibility(err);
                    }});
                }
            }
        }).start();
    }

    /** Кнопка книги: одиночный тап — добавить в коллекцию, долгое нажатие — меню. */
    private Button bookButton(final String feedUrl, final OpdsClient.Entry bk) {
        Button b = new Button(this);
        b.setTextSize(18);
        b.setMinHeight(Util.dp(this, 60));
        // Label is "Author. Title", with an optional second line carrying the issued value after a
        // "Год: " prefix.
        String label = (bk.author != null && !bk.author.isEmpty() ? bk.author + ". " : "")
                + (bk.title != null ? bk.title : "");
        if (bk.issued != null && !bk.issued.isEmpty())
            label += "\n" + L.t(this,"Год: ") + bk.issued;
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { downloadBook(bk, feedUrl); }
        });
        b.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) { showBookMenu(bk, feedUrl); return true; }
        });
        return b;
    }

    /**
     * Items 0 and 1 are always present. Description, author and series follow only when available,
     * so later indices are found by skipping the absent ones. Example: no description but both
     * links gives [add, save, author, series]; which 3 makes i 1, author is skipped with i
     * becoming 0, and the series feed opens.
     */
    private void showBookMenu(final OpdsClient.Entry bk, final String feedUrl) {
        List<String> items = new ArrayList<String>();
        items.add(L.t(this,"Добавить в коллекцию")); // 0
        items.add(L.t(this,"Скачать файл"));                     // 1
        // Description text is derived from the annotation, and an empty result hides the menu
        // item.
        final String desc = OpdsClient.description(bk.annotation);
        final boolean hasDesc = !desc.isEmpty();
        if (hasDesc) items.add(L.t(this,"Описание"));
        final boolean hasAuthor = bk.authorUrl != null;
        if (hasAuthor) items.add(L.t(this,"Все книги автора"));
        final boolean hasSeq = bk.sequenceUrl != null;
        if (hasSeq) items.add(L.t(this,"Все книги серии"));
        String[] arr = items.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle(bk.title).setItems(arr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                if (which == 0) downloadBook(bk, feedUrl);
                else if (which == 1) saveBookFile(bk, feedUrl);
                else {
                    int i = which - 2;
                    if (hasDesc) {
                        if (i == 0) { showDescription(bk.title, desc); return; }
                        i--;
                    }
                    if (hasAuthor) {
                        if (i == 0) { sectionTitle = ""; openUrl(OpdsClient.absolute(feedUrl, bk.authorUrl)); return; }
                        i--;
                    }
                    if (hasSeq && i == 0) { sectionTitle = ""; openUrl(OpdsClient.absolute(feedUrl, bk.sequenceUrl)); return; }
                }
            }
        }).show();
    }

    /** Показать описание книги в прокручиваемом диалоге (каждый абзац озвучивается). */
    private void showDescription(String title, String text) {
        // Each non-blank line becomes its own focusable text view so a screen reader moves through
        // the description paragraph by paragraph.
        ScrollView sv = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dp(this, 20);
        box.setPadding(pad, pad, pad, pad);
        // по строке на каждый абзац — TalkBack читает их по отдельности
        String[] paras = text.split("\n");
        for (String p : paras) {
            String t = p.trim();
            // Blank and whitespace-only lines are skipped, so an empty paragraph gets no view.
            if (t.isEmpty()) continue;
            TextView tv = new TextView(this);
            tv.setText(t);
            tv.setTextSize(18);
            tv.setFocusable(true);
            box.addView(tv);
        }
        sv.addView(box);
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setView(sv)
            .setPositiveButton(L.t(this,"Закрыть"), null)
            .show();
    }

    private void downloadBook(final OpdsClient.Entry bk, final String feedUrl) {
        // Entries whose type mentions EPUB are refused before any download is attempted.
        if (bk.downloadType != null && bk.downloadType.contains("epub")) {
            Util.toast(this, L.t(this,"Формат EPUB не поддерживается — ищите FB2"));
            return;
        }
        statusText.setText(L.t(this,"Скачиваю: ") + bk.title);
        // The download link is resolved against the feed it came from.
        final String dl = OpdsClient.absolute(feedUrl, bk.downloadUrl);
        new Thread(new Runnable() { public void run() {
            try {
                byte[] data = OpdsClient.get(dl);
                Book book;
                // Data that looks like FB2 is stored as is, a ZIP archive is unpacked to its FB2
                // first, and anything else becomes an error shown in the status line.
                if (Fb2Parser.looksLikeFb2(data)) book = BookStore.add(CatalogActivity.this, data);
                else if (isZip(data)) book = BookStore.add(CatalogActivity.this, Fb2Parser.unzipFb2(data));
                else throw new Exception(L.t(CatalogActivity.this,"Формат книги не поддерживается"));
                // A parsed book with no chapters or no characters is reported as an error instead
                // of a success.
                if (book.chapters.isEmpty() || book.totalChars() == 0)
                    throw new Exception(L.t(CatalogActivity.this,"В файле не найден текст"));
                final String t = book.title;
                runOnUiThread(new Runnable() { public void run() {
                    statusText.setText("");
                    statusText.announceForAccessibility(L.t(CatalogActivity.this,"Книга добавлена: ") + t);
                    Util.toast(CatalogActivity.this, L.t(CatalogActivity.this,"Добавлено: ") + t);
                }});
            } catch (final Exception e) {
                // Any failure, including the format checks above, ends up as the message in the
                // status line.
                runOnUiThread(new Runnable() { public void run() { statusText.setText(L.t(CatalogActivity.this,"Ошибка: ") + (e.getMessage()!=null?e.getMessage():"?")); }});
            }
        }}).start();
    }

    /**
     * Book and feed URL of a file save waiting for a folder choice. Set by saveBookFile when no
     * folder is stored, consumed in onActivityResult, and simply overwritten by the next waiting
     * save.
     */
    private OpdsClient.Entry pendingBk; private String pendingFeedUrl;

    private void saveBookFile(final OpdsClient.Entry bk, final String feedUrl) {
        if (bk.downloadType != null && bk.downloadType.contains("epub")) {
            Util.toast(this, L.t(this,"Формат EPUB не поддерживается — ищите FB2"));
            return;
        }
        // Without a stored folder the request is parked and the user is asked to pick one; the
        // save continues after the picker returns.
        if (Prefs.downloadFolder(this).isEmpty()) {
            pendingBk = bk; pendingFeedUrl = feedUrl;
            new AlertDialog.Builder(this)
                .setTitle(L.t(this,"Выберите папку"))
                .setMessage(L.t(this,"Для сохранения файлов нужна папка. Выберите её один раз."))
                .setPositiveButton(L.t(this,"Выбрать"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { pickFolderForDownload(); }
                })
                .setNegativeButton(L.t(this,"Отмена"), null).show();
            return;
        }
        doSaveBookFile(bk, feedUrl);
    }

    private void pickFolderForDownload() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try { startActivityForResult(i, REQ_FOLDER); }
        catch (Exception e) { Util.toast(this, L.t(this,"Выбор папки недоступен")); }
    }

    /**
     * Downloads and writes on a worker thread and reports the outcome back on the UI thread.
     */
    private void doSaveBookFile(final OpdsClient.Entry bk, final String feedUrl) {
        statusText.setText(L.t(this,"Скачиваю файл: ") + bk.title);
        final String dl = OpdsClient.absolute(feedUrl, bk.downloadUrl);
        new Thread(new Runnable() { public void run() {
            try {
                byte[] data = OpdsClient.get(dl);
                // A ZIP download is unpacked so the saved file always holds FB2 text, matching the
                // .fb2 extension given below.
                if (!Fb2Parser.looksLikeFb2(data)) {
                    if (isZip(data)) data = Fb2Parser.unzipFb2(data);
                    else throw new Exception(L.t(CatalogActivity.this,"Формат книги не поддерживается"));
                }
                // Example: title "A/B: C?" has its forbidden characters turned to spaces, runs of
                // spaces collapsed and the ends trimmed, giving "A B C.fb2".
                final String fname = sanitize(bk.title) + ".fb2";
                writeToFolder(fname, data);
                runOnUiThread(new Runnable() { public void run() {
                    statusText.setText("");
                    statusText.announceForAccessibility(L.t(CatalogActivity.this,"Файл сохранён: ") + fname);
                    Util.toast(CatalogActivity.this, L.t(CatalogActivity.this,"Файл сохранён"));
                }});
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { public void run() { statusText.setText(L.t(CatalogActivity.this,"Ошибка: ") + (e.getMessage()!=null?e.getMessage():"?")); }});
            }
        }}).start();
    }

    /** Записать файл прямо в выбранную пользователем папку через SAF. */
    private void writeToFolder(String fname, byte[] data) throws Exception {
        // Called from the worker thread in doSaveBookFile; the stored tree URI needs the persisted
        // permission taken in onActivityResult.
        String treeStr = Prefs.downloadFolder(this);
        if (treeStr == null || treeStr.isEmpty())
            throw new Exception(L.t(this,"Сначала выберите папку для загрузки в настройках"));
        android.net.Uri tree = android.net.Uri.parse(treeStr);
        // The new file goes directly into the root document of the chosen tree.
        android.net.Uri parent = android.provider.DocumentsContract.buildDocumentUriUsingTree(
            tree, android.provider.DocumentsContract.getTreeDocumentId(tree));
        android.net.Uri doc = android.provider.DocumentsContract.createDocument(
            getContentResolver(), parent, "application/octet-stream", fname);
        java.io.OutputStream os = getContentResolver().openOutputStream(doc);
        if (os == null) throw new Exception(L.t(this,"Не удалось записать файл"));
        // The stream is closed even when the write throws, and the exception still reaches the
        // caller.
        try { os.write(data); } finally { os.close(); }
    }

    private static String sanitize(String name) {
        // A null title, or one that is blank after cleaning, becomes "book".
        if (name == null) return "book";
        String s = name.replaceAll("[\\\\/:*?\"<>|]", " ").replaceAll("\\s+", " ").trim();
        return s.isEmpty() ? "book" : s;
    }

    static boolean isZip(byte[] d) {
        // ZIP archives start with the bytes "PK"; at least four bytes are required before the
        // first two are compared.
        return d.length >= 4 && (d[0] & 0xff) == 'P' && (d[1] & 0xff) == 'K';
    }

    /** Число для сортировки OPDS-даты: первые 8 цифр из строки даты. */
    private static int dateKey(String s) {
        // Strips every non-digit and parses at most the first eight digits. Example:
        // "12-34-5678-9" gives "123456789", cut to 12345678; "7.5" gives 75; null, no digits or a
        // parse failure give 0.
        if (s == null) return 0;
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return 0;
        try { return Integer.parseInt(digits.substring(0, Math.min(8, digits.length()))); }
        catch (Exception e) { return 0; }
    }
}
