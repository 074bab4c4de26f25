/*
 * Builds the about screen entirely in code: a vertical column of text lines and one button, padded
 * evenly and wrapped in a scroll view. Every shown string is passed through L.t first. Tapping the
 * button asks the system to open an external web link.
 */
package com.symelio.chitatel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Util.dp(this, 16);
        root.setPadding(p, p, p, p);

        TextView title = new TextView(this);
        title.setText(L.t(this, "О программе"));
        title.setTextSize(22);
        root.addView(title);

        TextView author = new TextView(this);
        author.setText(L.t(this, "Разработчик: Иван Петров"));
        author.setTextSize(18);
        root.addView(author);

        TextView version = new TextView(this);
        version.setText(L.t(this, "Версия 1.6"));
        version.setTextSize(16);
        root.addView(version);

        TextView desc = new TextView(this);
        desc.setText(L.t(this, "Читатель — прослушивание книг FB2, TXT и PDF голосами телефона, сохранение в MP3."));
        desc.setTextSize(16);
        root.addView(desc);

        Button tg = new Button(this);
        tg.setText(L.t(this, "Написать в Telegram"));
        tg.setTextSize(18);
        tg.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openTelegram();
            }
        });
        root.addView(tg);

        // A ScrollView may host only one direct child, so every row is added to root first and
        // root alone goes into the scroll view.
        sv.addView(root);
        setContentView(sv);
    }

    /**
     * Any app that handles the link may answer the view intent; when none does, startActivity
     * throws and the catch swallows it, so the tap simply does nothing.
     */
    private void openTelegram() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_author")));
        } catch (Exception ignored) {
        }
    }
}
