/*
 * Builds the MP3 export screen in code for the book whose id comes in the "id" extra, with radio
 * groups preset from Prefs for bitrate, split mode and chunk length. The start button sends the
 * chosen values to ExportService as a foreground start, and the cancel button sends it
 * ACTION_CANCEL. A receiver registered at the end of onCreate and unregistered in onDestroy turns
 * the service's progress and done broadcasts into the progress bar and status text. Each radio
 * button's id is its index plus one, which is how choices, selected and startExport map a
 * selection back to the SettingsActivity arrays.
 */
package com.symelio.chitatel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Экран «Сохранение в MP3»: битрейт и разбивка для этого экспорта, запуск ExportService,
 * прогресс и итог из его рассылок, отмена.
 */
public class ExportActivity extends Activity {
    /**
     * Passed on unchanged as EXTRA_BOOK; it is null when the launching intent has no "id" extra.
     */
    private String bookId;
    private RadioGroup bitrateGroup;
    private RadioGroup splitGroup;
    private RadioGroup minutesGroup;
    private TextView minutesTitle;
    private TextView statusText;
    private ProgressBar progress;
    /**
     * Set by registerReceiver and cleared in onDestroy, so the null check there prevents a second
     * unregister.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookId = getIntent().getStringExtra("id");
        BookStore.Meta meta = BookStore.meta(this, bookId);

        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = Util.dp(this, 16);
        root.setPadding(p, p, p, p);

        TextView title = new TextView(this);
        title.setText(L.t(this, "Сохранение в MP3"));
        title.setTextSize(22);
        root.addView(title);

        TextView info = new TextView(this);
        info.setTextSize(16);
        // A missing book shows a message here and also disables the start button further down.
        if (meta == null) {
            info.setText(L.t(this, "Книга не найдена"));
        } else {
            float speed = Prefs.speed(this);
            // The time estimate uses the current speed preference, because this screen offers no
            // speed choice.
            info.setText(meta.title + "\n" + meta.chapters + L.t(this, " глав · ~")
                    + Util.duration(this, Util.estimateSeconds(meta.chars, speed))
                    + L.t(this, " · скорость ") + Util.speedLabel(speed)
                    + L.t(this, "× (меняется в настройках или в плеере)"));
        }
        root.addView(info);

        root.addView(label("Битрейт"));
        // Labels are built index-for-index from BITRATES, so button i of the group stands for
        // BITRATES[i] when startExport reads it back.
        String[] rates = new String[SettingsActivity.BITRATES.length];
        for (int i = 0; i < rates.length; i++) rates[i] = SettingsActivity.BITRATES[i] + L.t(this, " кбит/с");
        // indexOf falls back to 0, so a saved bitrate that is not in BITRATES preselects the first
        // option.
        bitrateGroup = choices(rates, indexOf(SettingsActivity.BITRATES, Prefs.bitrate(this)));
        root.addView(bitrateGroup);

        root.addView(label("Разбивка"));
        // A saved mode of 0 selects "by chapters" and any other value selects "by time", so the
        // service only ever receives 0 or 1 as EXTRA_SPLIT.
        splitGroup = choices(new String[]{L.t(this, "По главам"), L.t(this, "По времени")},
                Prefs.splitMode(this) == 0 ? 0 : 1);
        root.addView(splitGroup);

        minutesTitle = label("Длительность куска");
        root.addView(minutesTitle);
        // The three labels must stay in the same order as SettingsActivity.MINUTES, because
        // startExport indexes that array with the selected position.
        minutesGroup = choices(new String[]{L.t(this, "15 минут"), L.t(this, "20 минут"), L.t(this, "30 минут")},
                indexOf(SettingsActivity.MINUTES, Prefs.splitMinutes(this)));
        root.addView(minutesGroup);
        // The listener is attached after choices has already checked a button, so the initial
        // visibility is set by the explicit showMinutes call below.
        splitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int id) { showMinutes(); }
        });
        showMinutes();

        Button start = new Button(this);
        start.setText(L.t(this, "Начать экспорт"));
        start.setTextSize(20);
        start.setEnabled(meta != null);
        start.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startExport(); }
        });
        root.addView(start);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress);

        statusText = new TextView(this);
        statusText.setTextSize(16);
        root.addView(statusText);

        Button cancel = new Button(this);
        cancel.setText(L.t(this, "Отмена"));
        cancel.setTextSize(20);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // This is a plain startService with the cancel action and is sent whether or not
                // an export is running.
                startService(new Intent(ExportActivity.this, ExportService.class)
                        .setAction(ExportService.ACTION_CANCEL));
            }
        });
        root.addView(cancel);

        TextView hint = new TextView(this);
        hint.setText(L.t(this, "Кнопка «Отмена» — остановить."));
        hint.setTextSize(14);
        root.addView(hint);

        sv.addView(root);
        setContentView(sv);
        // Registering during onCreate means every broadcast that arrives while this screen exists
        // updates it, including those from an export started before the screen was opened.
        registerReceiver();
    }

    private TextView label(String ru) {
        TextView t = new TextView(this);
        t.setText(L.t(this, ru));
        t.setTextSize(18);
        return t;
    }

    /** Группа переключателей; id кнопки — её индекс. */
    private RadioGroup choices(String[] labels, int checked) {
        // Ids start at 1 rather than 0, so label position i gets id i + 1.
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < labels.length; i++) {
            RadioButton b = new RadioButton(this);
            b.setId(i + 1);
            b.setText(labels[i]);
            b.setTextSize(18);
            g.addView(b);
        }
        // For example, checked = 2 checks id 3, which is the third button.
        g.check(checked + 1);
        return g;
    }

    private static int selected(RadioGroup g) {
        // Reverses the id scheme. It would return -1 only if nothing were checked, but every group
        // is checked when it is created.
        return g.getCheckedRadioButtonId() - 1;
    }

    private static int indexOf(int[] values, int v) {
        for (int i = 0; i < values.length; i++) if (values[i] == v) return i;
        // A value that is not found maps to index 0, the first option.
        return 0;
    }

    private void showMinutes() {
        // Index 0 means "by chapters", which hides the chunk-length choice.
        int vis = selected(splitGroup) == 0 ? View.GONE : View.VISIBLE;
        minutesTitle.setVisibility(vis);
        minutesGroup.setVisibility(vis);
    }

    private void startExport() {
        Intent i = new Intent(this, ExportService.class);
        i.putExtra(ExportService.EXTRA_BOOK, bookId);
        i.putExtra(ExportService.EXTRA_BITRATE, SettingsActivity.BITRATES[selected(bitrateGroup)]);
        i.putExtra(ExportService.EXTRA_SPLIT, selected(splitGroup));
        // The minutes value is sent even in chapter mode; the service receives all four extras
        // every time.
        i.putExtra(ExportService.EXTRA_MINUTES, SettingsActivity.MINUTES[selected(minutesGroup)]);
        Util.startFgService(this, i);
        // The bar and status are reset at once, before the service sends its first broadcast.
        progress.setProgress(0);
        statusText.setText(L.t(this, "Готовлюсь…"));
    }

    private void registerReceiver() {
        IntentFilter f = new IntentFilter(ExportService.ACTION_PROGRESS);
        f.addAction(ExportService.ACTION_DONE);
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                // A done broadcast only replaces the text, so the bar keeps the last percentage it
                // received.
                if (ExportService.ACTION_DONE.equals(intent.getAction())) {
                    statusText.setText(intent.getStringExtra(ExportService.EXTRA_RESULT_TITLE) + "\n"
                            + intent.getStringExtra(ExportService.EXTRA_RESULT_TEXT));
                } else {
                    // A progress broadcast without a percent extra sets the bar to 0.
                    progress.setProgress(intent.getIntExtra(ExportService.EXTRA_PERCENT, 0));
                    statusText.setText(intent.getStringExtra(ExportService.EXTRA_TEXT));
                }
            }
        };
        // From API 33 the not-exported flag restricts this receiver to broadcasts sent from within
        // the app itself.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, f);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // swallowed so that destroying the screen cannot fail.
            try { unregisterReceiver(receiver); } catch (Exception e) {}
            receiver = null;
        }
    }
}
