/*
 * Shows one book chosen by the "id" extra: onCreate builds a scrolling column of title, info,
 * action buttons and an empty chapter list, then loads the book on a worker thread, and render
 * fills the views on the UI thread. Every listening action goes through openPlayer, which hands
 * the id, a start chapter, paragraph and sentence, and a single flag to PlayerActivity; export
 * passes only the id to ExportActivity. The saved position in Prefs decides whether the resume
 * button shows. Deletion goes through a confirmation dialog to BookStore.remove before the screen
 * closes.
 */
package com.symelio.chitatel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class BookActivity extends Activity {
    /**
     * Comes from the intent and keys the book file, the saved position and every launched screen.
     */
    private String bookId;
    /**
     * Stays null until loading finishes, and also when the book can't be loaded; render and
     * confirmDelete both check it.
     */
    private Book book;
    private TextView titleText;
    private TextView infoText;
    private LinearLayout chaptersContainer;
    private Button resumeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookId = getIntent().getStringExtra("id");

        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Util.dp(this, 16);
        root.setPadding(p, p, p, p);

        titleText = new TextView(this);
        titleText.setTextSize(22);
        root.addView(titleText);

        infoText = new TextView(this);
        infoText.setTextSize(16);
        root.addView(infoText);

        Button del = new Button(this);
        del.setText(L.t(this, "Удалить книгу"));
        del.setTextSize(18);
        del.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmDelete();
            }
        });
        root.addView(del);

        Button listen = new Button(this);
        listen.setText(L.t(this, "Слушать с начала"));
        listen.setTextSize(20);
        listen.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openPlayer(0, 0, 0, false);
            }
        });
        root.addView(listen);

        resumeBtn = new Button(this);
        resumeBtn.setText(L.t(this, "Продолжить прослушивание"));
        resumeBtn.setTextSize(20);
        resumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A chapter below 0 is the cleared mark that BookStore.remove stores as -1, so
                // resume then starts at chapter 0 with the stored paragraph and sentence.
                int ch = Prefs.positionChapter(BookActivity.this, bookId);
                int pa = Prefs.positionParagraph(BookActivity.this, bookId);
                int se = Prefs.positionSentence(BookActivity.this, bookId);
                if (ch < 0) {
                    ch = 0;
                }
                openPlayer(ch, pa, se, false);
            }
        });
        root.addView(resumeBtn);

        Button export = new Button(this);
        export.setText(L.t(this, "Сохранить в MP3"));
        export.setTextSize(20);
        export.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent it = new Intent(BookActivity.this, ExportActivity.class);
                it.putExtra("id", bookId);
                startActivity(it);
            }
        });
        root.addView(export);

        TextView chTitle = new TextView(this);
        chTitle.setText(L.t(this, "Главы:"));
        chTitle.setTextSize(16);
        root.addView(chTitle);

        chaptersContainer = new LinearLayout(this);
        chaptersContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(chaptersContainer);

        sv.addView(root);
        setContentView(sv);

        // Called last because render writes into titleText, infoText, resumeBtn and
        // chaptersContainer, which must already exist.
        loadBook();
    }

    private void loadBook() {
        // Reading and parsing the book file runs off the main thread; the result is posted back
        // with runOnUiThread because views may only be changed there.
        new Thread(new Runnable() {
            @Override public void run() {
                final Book b = BookStore.load(BookActivity.this, bookId);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        book = b;
                        render();
                    }
                });
            }
        }).start();
    }

    private void render() {
        // A missing or unreadable book leaves only the not-found title; the info text and chapter
        // list stay empty.
        if (book == null) {
            titleText.setText(L.t(this, "Книга не найдена"));
            return;
        }
        String head = "";
        if (book.author != null && !book.author.isEmpty()) {
            head = book.author + ". ";
        }
        titleText.setText(head + book.title);

        // Duration is an estimate from the book's character total and the saved speed; the speed
        // note appears only when speed is not exactly 1.0, e.g. 1.5 adds " (на скорости 1.5×)".
        long sec = Util.estimateSeconds(book.totalChars(), Prefs.speed(this));
        String spNote = "";
        if (Prefs.speed(this) != 1.0f) {
            spNote = L.t(this, " (на скорости ") + Prefs.speed(this) + "×)";
        }
        infoText.setText(L.t(this, "Глав: ") + book.chapters.size() + "\n" +
                L.t(this, "Время звучания: ~ ") + Util.duration(this, sec) + spNote +
                L.t(this, " (приблизительно)"));

        // Without a saved position the resume button is removed from the layout; with one, its
        // label names the chapter only when the stored index is in range, e.g. stored 2 in a
        // five-chapter book shows "глава 3", otherwise the generic label stays.
        boolean hasPos = Prefs.hasPosition(this, bookId);
        resumeBtn.setVisibility(hasPos ? View.VISIBLE : View.GONE);
        if (hasPos) {
            int ch = Prefs.positionChapter(this, bookId);
            if (ch >= 0 && ch < book.chapters.size()) {
                resumeBtn.setText(L.t(this, "Продолжить — глава ") + (ch + 1));
            }
        }

        // Clears old rows first so a repeated render does not stack duplicates.
        chaptersContainer.removeAllViews();
        for (int i = 0; i < book.chapters.size(); i++) {
            // The loop counter changes on each pass, so the click listeners capture this final
            // copy instead.
            final int index = i;
            Chapter ch = book.chapters.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            Button btn = new Button(this);
            btn.setMinHeight(Util.dp(this, 56));
            btn.setTextSize(18);
            String name;
            // Titled chapters show as "3. Title", untitled ones as "Глава 3"; the shown number is
            // 1-based while index stays 0-based.
            if (ch.title != null && !ch.title.isEmpty()) {
                name = (index + 1) + ". " + ch.title;
            } else {
                name = L.t(this, "Глава ") + (index + 1);
            }
            btn.setText(name);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    openPlayer(index, 0, 0, false);
                }
            });
            // Zero width with weight 1 lets the chapter button take all the width left after the
            // voice button.
            btn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            row.addView(btn);

            Button voice = new Button(this);
            voice.setMinHeight(Util.dp(this, 56));
            voice.setTextSize(18);
            voice.setText(L.t(this, "Озвучить"));
            voice.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Same start as the chapter button, but with single set to true.
                    openPlayer(index, 0, 0, true);
                }
            });
            row.addView(voice);

            chaptersContainer.addView(row);
        }
    }

    private void openPlayer(int chapter, int paragraph, int sentence, boolean single) {
        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("id", bookId);
        it.putExtra("chapter", chapter);
        it.putExtra("paragraph", paragraph);
        it.putExtra("sentence", sentence);
        it.putExtra("single", single);
        startActivity(it);
    }

    /**
     * The message is empty if the book never loaded; confirming deletes through BookStore.remove,
     * which also resets the saved position, then finish closes this screen, while cancel only
     * dismisses the dialog.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(L.t(this, "Удалить книгу?"))
                .setMessage(book == null ? "" : book.title)
                .setPositiveButton(L.t(this, "Удалить"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        BookStore.remove(BookActivity.this, bookId);
                        finish();
                    }
                })
                .setNegativeButton(L.t(this, "Отмена"), null)
                .show();
    }
}
