/*
 * Builds a scrolling settings screen in code and keeps it in step with stored preferences. Each
 * button opens a dialog or system picker. The chosen value is written through Prefs and followed
 * by refresh(), which re-reads every value and rewrites all button captions and checkbox states.
 * Checkboxes write Prefs directly on click instead. Choices that affect playback or background
 * work are also sent to PlayerService by intent or to Scheduler. Folder selection and subscription
 * export and import go through the storage access framework and come back in onActivityResult,
 * where the REQ_ codes tell them apart.
 */
package com.symelio.chitatel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SettingsActivity extends Activity {
    /**
     * Option tables for the seek-step, bitrate and chunk-length dialogs. A dialog's item index
     * maps straight into the array, so labels and values must stay in the same order.
     */
    static final int[] BITRATES = {32, 64, 96, 128, 192, 256, 320};
    static final int[] MINUTES = {15, 20, 30};
    private static final int[] SEEK_STEPS = {5, 10, 15, 20, 25, 30};
    /**
     * Request codes let onActivityResult tell the three picker results apart; they only need to
     * differ from each other.
     */
    private static final int REQ_FOLDER = 10;
    private static final int REQ_EXPORT = 11;
    private static final int REQ_IMPORT = 12;
    private Button voiceBtn, langBtn, speedBtn, sleepBtn, seekBtn, bitrateBtn, splitBtn, minutesBtn, catalogUrlBtn, notifyBtn, folderBtn, exportBtn, importBtn;
    private CheckBox titlesCheck, hideGoogleCheck, autoOpenCheck, hideVoicePlayerCheck, hideNotifCheck;

    /**
     * Widgets are created in code, not inflated. Every field is assigned here before refresh()
     * runs, because refresh() dereferences all of them.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int pad = Util.dp(this, 16); root.setPadding(pad,pad,pad,pad);
        TextView header = new TextView(this); header.setText(L.t(this,"Настройки")); header.setTextSize(22); root.addView(header);
        voiceBtn = new Button(this); voiceBtn.setTextSize(18); voiceBtn.setOnClickListener(v -> pickVoice()); root.addView(voiceBtn);
        langBtn = new Button(this); langBtn.setTextSize(18); langBtn.setOnClickListener(v -> pickLang()); root.addView(langBtn);
        speedBtn = new Button(this); speedBtn.setTextSize(18); speedBtn.setOnClickListener(v -> pickSpeed()); root.addView(speedBtn);
        sleepBtn = new Button(this); sleepBtn.setTextSize(18); sleepBtn.setOnClickListener(v -> pickSleep()); root.addView(sleepBtn);
        seekBtn = new Button(this); seekBtn.setTextSize(18); seekBtn.setOnClickListener(v -> pickSeek()); root.addView(seekBtn);
        bitrateBtn = new Button(this); bitrateBtn.setTextSize(18); bitrateBtn.setOnClickListener(v -> pickBitrate()); root.addView(bitrateBtn);
        splitBtn = new Button(this); splitBtn.setTextSize(18); splitBtn.setOnClickListener(v -> pickSplit()); root.addView(splitBtn);
        minutesBtn = new Button(this); minutesBtn.setTextSize(18); minutesBtn.setOnClickListener(v -> pickMinutes()); root.addView(minutesBtn);
        titlesCheck = new CheckBox(this); titlesCheck.setText(L.t(this,"Произносить названия глав")); titlesCheck.setTextSize(18);
        // Checkboxes save on click, not on checked-state change, so refresh() calling setChecked
        // never writes back to Prefs.
        titlesCheck.setOnClickListener(v -> Prefs.setSpeakTitles(this, titlesCheck.isChecked())); root.addView(titlesCheck);

        // Скрыть синтезаторы Google
        hideGoogleCheck = new CheckBox(this); hideGoogleCheck.setText(L.t(this,"Скрыть синтезаторы Google")); hideGoogleCheck.setTextSize(18);
        hideGoogleCheck.setOnClickListener(v -> Prefs.setHideGoogle(this, hideGoogleCheck.isChecked())); root.addView(hideGoogleCheck);

        autoOpenCheck = new CheckBox(this); autoOpenCheck.setText(L.t(this,"Открывать последнюю книгу при запуске")); autoOpenCheck.setTextSize(18);
        autoOpenCheck.setOnClickListener(v -> Prefs.setAutoOpenLast(this, autoOpenCheck.isChecked())); root.addView(autoOpenCheck);

        hideVoicePlayerCheck = new CheckBox(this); hideVoicePlayerCheck.setText(L.t(this,"Скрыть выбор голоса в плеере")); hideVoicePlayerCheck.setTextSize(18);
        hideVoicePlayerCheck.setOnClickListener(v -> Prefs.setHideVoiceInPlayer(this, hideVoicePlayerCheck.isChecked())); root.addView(hideVoicePlayerCheck);

        hideNotifCheck = new CheckBox(this); hideNotifCheck.setText(L.t(this,"Скрыть плеер из уведомлений при выходе из приложения")); hideNotifCheck.setTextSize(18);
        hideNotifCheck.setOnClickListener(v -> Prefs.setHidePlayerNotif(this, hideNotifCheck.isChecked())); root.addView(hideNotifCheck);

        catalogUrlBtn = new Button(this); catalogUrlBtn.setTextSize(18); catalogUrlBtn.setOnClickListener(v -> pickCatalogUrl()); root.addView(catalogUrlBtn);
        notifyBtn = new Button(this); notifyBtn.setTextSize(18); notifyBtn.setOnClickListener(v -> pickNotify()); root.addView(notifyBtn);
        folderBtn = new Button(this); folderBtn.setTextSize(18); folderBtn.setOnClickListener(v -> pickFolder()); root.addView(folderBtn);
        exportBtn = new Button(this); exportBtn.setText(L.t(this,"Сохранить подписки в файл")); exportBtn.setTextSize(18); exportBtn.setOnClickListener(v -> exportSubs()); root.addView(exportBtn);
        importBtn = new Button(this); importBtn.setText(L.t(this,"Восстановить подписки из файла")); importBtn.setTextSize(18); importBtn.setOnClickListener(v -> importSubs()); root.addView(importBtn);

        sv.addView(root); setContentView(sv);
        // Fills captions and check states from Prefs once all views exist; buttons such as
        // voiceBtn have no text until this runs.
        refresh();
    }

    /**
     * Rebuilds every caption from Prefs each time, so a picker only has to save its value and call
     * this rather than update its own button.
     */
    private void refresh() {
        String voice = Prefs.voice(this);
        String vLabel;
        // An empty stored voice is shown with the default label instead of a blank name.
        if (voice.isEmpty()) vLabel = L.t(this,"по умолчанию");
        else vLabel = voice;
        voiceBtn.setText(L.t(this,"Голос: ") + vLabel);
        // Only the exact value "uz" shows the Uzbek label; any other stored value, including
        // empty, shows Russian.
        langBtn.setText(L.t(this,"Язык интерфейса: ") + L.t(this,"uz".equals(Prefs.lang(this)) ? "Узбекский" : "Русский"));
        speedBtn.setText(L.t(this,"Скорость: ") + Util.speedLabel(Prefs.speed(this)) + "×");
        sleepBtn.setText(L.t(this,"Таймер сна: ") + sleepLabel(Prefs.sleepMinutes(this)));
        seekBtn.setText(L.t(this,"Шаг перемотки: ") + Prefs.seekStep(this) + L.t(this," с"));
        bitrateBtn.setText(L.t(this,"Битрейт: ") + Prefs.bitrate(this) + L.t(this," кбит/с"));
        // 0 — по главам, иначе по времени
        splitBtn.setText(L.t(this,"Разбивка: ") + L.t(this,Prefs.splitMode(this) == 0 ? "по главам" : "по времени"));
        minutesBtn.setText(L.t(this,"Длительность куска: ") + Prefs.splitMinutes(this) + L.t(this," мин"));
        // The chunk-length button is hidden while split mode is 0 (by chapters) and shown for any
        // other mode.
        minutesBtn.setVisibility(Prefs.splitMode(this) == 0 ? View.GONE : View.VISIBLE);
        titlesCheck.setChecked(Prefs.speakTitles(this));
        hideGoogleCheck.setChecked(Prefs.hideGoogle(this));
        autoOpenCheck.setChecked(Prefs.autoOpenLast(this));
        hideVoicePlayerCheck.setChecked(Prefs.hideVoiceInPlayer(this));
        hideNotifCheck.setChecked(Prefs.hidePlayerNotif(this));
        catalogUrlBtn.setText(L.t(this,"Адрес каталога: ") + Prefs.catalogUrl(this));
        notifyBtn.setText(L.t(this,"Уведомления о новинках: ") + notifyLabel(Prefs.notifyMode(this)));
        // Shows only whether a folder URI string is stored, not the folder itself.
        folderBtn.setText(L.t(this,"Папка для скачанных книг: ") + L.t(this,Prefs.downloadFolder(this).isEmpty() ? "не выбрана" : "выбрана"));
    }
    // Режимы уведомлений: 0 — выключены, 1 — сразу, 2 — сводка в конце дня
    private String notifyLabel(int m) { if (m == 0) return L.t(this,"выключены"); if (m == 2) return L.t(this,"сводка в конце дня"); return L.t(this,"сразу"); }
    /**
     * Zero or negative minutes read as off; for example, 30 gives "30" followed by the minutes
     * suffix.
     */
    private String sleepLabel(int m) { if (m <= 0) return L.t(this,"выключен"); return m + L.t(this," мин"); }


    private void pickLang() {
        new AlertDialog.Builder(this).setTitle(L.t(this,"Язык интерфейса"))
                .setItems(new String[]{L.t(this,"Русский"), L.t(this,"Узбекский")}, (d, idx) -> {
                    // Item 0 stores "ru" and item 1 stores "uz". The caption updates at once,
                    // while the toast tells the user the language changes after restart.
                    Prefs.setLang(this, idx == 0 ? "ru" : "uz"); refresh();
                    Util.toast(this, L.t(this,"Язык сменится после перезапуска приложения"));
                }).setNegativeButton(L.t(this,"Отмена"), null).show();
    }

    private void pickCatalogUrl() {
        // Pre-filled with the current address so the user can edit it rather than retype it.
        EditText et = new EditText(this); et.setText(Prefs.catalogUrl(this)); et.setSingleLine(true);
        int p = Util.dp(this,20); et.setPadding(p,p,p,p);
        // Save stores the field text exactly as typed and refreshes the caption; Cancel leaves the
        // stored address unchanged.
        new AlertDialog.Builder(this).setTitle(L.t(this,"Адрес OPDS-каталога"))
                .setMessage(L.t(this,"Например https://flibusta.is/opds. Меняйте, если зеркало недоступно."))
                .setView(et)
                .setPositiveButton(L.t(this,"Сохранить"), (d, w) -> { Prefs.setCatalogUrl(this, et.getText().toString()); refresh(); })
                .setNegativeButton(L.t(this,"Отмена"), null).show();
    }

    private void pickNotify() {
        String[] labels = {L.t(this,"Сразу при появлении"), L.t(this,"Сводка в конце дня"), L.t(this,"Выключены")};
        new AlertDialog.Builder(this).setTitle(L.t(this,"Уведомления о новинках"))
                .setItems(labels, (d, idx) -> {
                    // Dialog order differs from the mode numbers: item 0 (immediately) is mode 1,
                    // item 1 (daily summary) is mode 2, and item 2 (off) is mode 0.
                    int mode = idx == 0 ? 1 : (idx == 1 ? 2 : 0);
                    Prefs.setNotifyMode(this, mode);
                    // Scheduling follows the mode. Off cancels both jobs, mode 1 keeps the check
                    // and cancels the summary, and mode 2 schedules both.
                    if (mode == 0) { Scheduler.cancelCheck(this); Scheduler.cancelSummary(this); }
                    else { Scheduler.scheduleCheck(this); if (mode == 2) Scheduler.scheduleSummary(this); else Scheduler.cancelSummary(this); }
                    refresh();
                }).setNegativeButton(L.t(this,"Отмена"), null).show();
    }

    private void pickFolder() {
        // Opens the system folder picker; the returned tree URI is handled under REQ_FOLDER.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The catch covers devices with no activity for this intent, so the tap shows a toast
        // instead of crashing.
        try { startActivityForResult(i, REQ_FOLDER); } catch (Exception e) { Util.toast(this, L.t(this,"Выбор папки недоступен")); }
    }

    private void exportSubs() {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // Suggests a JSON file name that the user can change; the chosen document URI comes back
        // under REQ_EXPORT.
        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/json"); i.putExtra(Intent.EXTRA_TITLE, "podpiski.json");
        try { startActivityForResult(i, REQ_EXPORT); } catch (Exception e) { Util.toast(this, L.t(this,"Нет приложения для сохранения файлов")); }
    }

    private void importSubs() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Limits the picker to openable JSON documents; the result comes back under REQ_IMPORT.
        i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/json");
        try { startActivityForResult(i, REQ_IMPORT); } catch (Exception e) { Util.toast(this, L.t(this,"Нет приложения для выбора файлов")); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result with no URI is ignored for all three request codes.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri u = data.getData();
        if (requestCode == REQ_FOLDER) {
            try {
                // Keeps only the read and write grant bits the picker actually gave, since those
                // are the flags takePersistableUriPermission takes. Persisting them keeps the
                // folder URI usable after the app restarts.
                int fl = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(u, fl);
                // Stores the URI as a string; refresh() then shows the folder as chosen.
                Prefs.setDownloadFolder(this, u.toString());
                refresh();
                Util.toast(this, L.t(this,"Папка выбрана"));
            } catch (Exception e) { Util.toast(this, L.t(this,"Не удалось сохранить доступ к папке")); }
        } else if (requestCode == REQ_EXPORT) {
            try (OutputStream os = getContentResolver().openOutputStream(u)) {
                // openOutputStream may return null; throwing here sends that case to the same
                // failure toast as an I/O error.
                if (os == null) throw new Exception("не удалось открыть файл");
                // Writes the raw subscription text from Subscriptions as UTF-8 bytes, the same
                // form the import path passes to setRaw.
                os.write(Subscriptions.raw(this).getBytes(StandardCharsets.UTF_8));
                os.close();
                Util.toast(this, L.t(this,"Подписки сохранены"));
            } catch (Exception e) { Util.toast(this, L.t(this,"Не удалось сохранить: ") + e.getMessage()); }
        } else if (requestCode == REQ_IMPORT) {
            try (InputStream is = getContentResolver().openInputStream(u)) {
                if (is == null) throw new Exception("не удалось открыть файл");
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Reads the whole file into memory in 8 KB chunks until read returns -1.
                byte[] tmp = new byte[8192]; int n; while ((n = is.read(tmp)) != -1) buf.write(tmp, 0, n);
                is.close();
                String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
                // Replaces the stored subscriptions with the file text. The count shown next comes
                // from list() read back after the replacement.
                Subscriptions.setRaw(this, text);
                int count = Subscriptions.list(this).size();
                Scheduler.scheduleCheck(this);
                Util.toast(this, L.t(this,"Подписок восстановлено: ") + count);
            } catch (Exception e) { Util.toast(this, L.t(this,"Не удалось восстановить: ") + e.getMessage()); }
        }
    }

    private void pickVoice() {
        // Shows a toast right away because the voice list is built on a background thread and the
        // dialog appears only when it finishes.
        Util.toast(this, L.t(this,"Загружаю голоса…"));
        new Thread(() -> {
            // allVoices runs off the UI thread; its result is touched only inside runOnUiThread,
            // where the dialog is built.
            List<TtsManager.VoiceEntry> voices = TtsManager.allVoices(this);
            runOnUiThread(() -> {
                if (voices.isEmpty()) { Util.toast(this, L.t(this,"Голосов не найдено")); return; }
                String[] labels = new String[voices.size()];
                // Labels follow list order, so the index the dialog returns picks the same
                // VoiceEntry.
                for (int i = 0; i < voices.size(); i++) labels[i] = voices.get(i).label(this);
                new AlertDialog.Builder(this).setTitle(L.t(this,"Выбор голоса"))
                        .setItems(labels, (d, idx) -> {
                            TtsManager.VoiceEntry v = voices.get(idx);
                            // Общий выбор голоса сбрасывает отдельный голос плеера
                            Prefs.setEngine(this, v.engineName);
                            Prefs.setVoice(this, v.voiceName);
                            // Clearing the player-specific engine and voice to empty strings makes
                            // the new general choice the only one stored.
                            Prefs.setPlayerEngine(this, "");
                            Prefs.setPlayerVoice(this, "");
                            refresh();
                            // A null or empty voiceName is shown with the default label.
                            Util.toast(this, L.t(this,"Голос: ")
                                    + (v.voiceName != null && !v.voiceName.isEmpty() ? v.voiceName : L.t(this,"по умолчанию")));
                            // Сообщить плееру о смене голоса
                            Intent i = new Intent(this, PlayerService.class);
                            // The RECONFIG action sends PlayerService notice that the engine and
                            // voice were changed.
                            i.setAction("com.symelio.chitatel.RECONFIG");
                            startService(i);
                        }).setNegativeButton(L.t(this,"Отмена"), null).show();
            });
        }).start();
    }

    private void pickSpeed() {
        // The dialog has minus and plus buttons around a live value. Each tap saves at once, so
        // Done only closes the dialog and there is no cancel.
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        int p = Util.dp(this, 12);
        TextView val = new TextView(this); val.setTextSize(24); val.setPadding(p, p, p, p);
        val.setText(Util.speedLabel(Prefs.speed(this)) + "×");
        Button minus = new Button(this); minus.setText("−"); minus.setTextSize(26);
        minus.setOnClickListener(v -> {
            // Reads the stored speed on every tap rather than a local copy, so taps add up: 1.00
            // becomes 0.95, then 0.90.
            float s = clampSpeed(Prefs.speed(SettingsActivity.this) - 0.05f);
            Prefs.setSpeed(SettingsActivity.this, s);
            val.setText(Util.speedLabel(s) + "×");
            // Announces the new value for screen-reader users, since a changed label alone may not
            // be read out.
            val.announceForAccessibility(L.t(SettingsActivity.this,"Скорость ") + Util.speedLabel(s) + "×");
            // Keeps the speed caption on the settings screen behind the dialog current.
            refresh();
        });
        Button plus = new Button(this); plus.setText("+"); plus.setTextSize(26);
        plus.setOnClickListener(v -> {
            float s = clampSpeed(Prefs.speed(SettingsActivity.this) + 0.05f);
            Prefs.setSpeed(SettingsActivity.this, s);
            val.setText(Util.speedLabel(s) + "×");
            val.announceForAccessibility(L.t(SettingsActivity.this,"Скорость ") + Util.speedLabel(s) + "×");
            refresh();
        });
        row.addView(minus); row.addView(val); row.addView(plus);
        new AlertDialog.Builder(this).setTitle(L.t(this,"Скорость по умолчанию")).setView(row)
                .setPositiveButton(L.t(this,"Готово"), null).show();
    }
    /**
     * Clamps to the range 0.5 to 3.0, then rounds to two decimals so repeated 0.05 steps don't
     * build up float drift. For example, 0.45 becomes 0.5 and 1.0500001 becomes 1.05.
     */
    private static float clampSpeed(float s) { if (s < 0.5f) s = 0.5f; if (s > 3.0f) s = 3.0f; return Math.round(s * 100) / 100f; }

    private void pickSleep() {
        String[] labels = {L.t(this,"Выключен"),L.t(this,"5 минут"),L.t(this,"10 минут"),L.t(this,"15 минут"),L.t(this,"30 минут"),L.t(this,"60 минут")};
        new AlertDialog.Builder(this).setTitle(L.t(this,"Таймер сна"))
                .setItems(labels, (d, idx) -> {
                    // Indexes match the labels: item 4 stores 30, and item 0 stores 0, which the
                    // caption shows as off.
                    int[] mins = {0, 5, 10, 15, 30, 60};
                    Prefs.setSleepMinutes(this, mins[idx]);
                    Intent i = new Intent(this, PlayerService.class);
                    // Besides saving the value, sends it to PlayerService as the "minutes" extra
                    // of a SET_SLEEP intent.
                    i.setAction("com.symelio.chitatel.SET_SLEEP"); i.putExtra("minutes", mins[idx]);
                    startService(i);
                    refresh();
                }).setNegativeButton(L.t(this,"Отмена"), null).show();
    }

    private void pickSeek() {
        String[] labels = new String[SEEK_STEPS.length];
        // Labels are built from SEEK_STEPS, so the dialog index maps straight back to a value; for
        // example, item 2 stores 15.
        for (int i = 0; i < SEEK_STEPS.length; i++) labels[i] = SEEK_STEPS[i] + L.t(this," секунд");
        new AlertDialog.Builder(this).setTitle(L.t(this,"Шаг перемотки"))
                .setItems(labels, (d, idx) -> { Prefs.setSeekStep(this, SEEK_STEPS[idx]); refresh(); })
                .setNegativeButton(L.t(this,"Отмена"), null).show();
    }

    private void pickBitrate() {
        String[] labels = new String[BITRATES.length];
        // Labels are built from BITRATES in the same order; for example, item 3 stores 128.
        for (int i = 0; i < BITRATES.length; i++) labels[i] = BITRATES[i] + L.t(this," кбит/с");
        new AlertDialog.Builder(this).setTitle(L.t(this,"Битрейт по умолчанию"))
                .setItems(labels, (d, idx) -> { Prefs.setBitrate(this, BITRATES[idx]); refresh(); })
                .setNegativeButton(L.t(this,"Отмена"), null).show();
    }

    private void pickSplit() {
        // The dialog index is stored as the mode, 0 for chapters and 1 for time. refresh() then
        // hides or shows the chunk-length button.
        new AlertDialog.Builder(this).setTitle(L.t(this,"Разбивка по умолчанию"))
                .setItems(new String[]{L.t(this,"По главам"), L.t(this,"По времени")}, (d, idx) -> { Prefs.setSplitMode(this, idx); refresh(); })
                .setNegativeButton(L.t(this,"Отмена"), null).show();
    }

    private void pickMinutes() {
        // The labels are written by hand and must match MINUTES entry by entry; for example, item
        // 2 stores 30.
        new AlertDialog.Builder(this).setTitle(L.t(this,"Длительность куска"))
                .setItems(new String[]{L.t(this,"15 минут"), L.t(this,"20 минут"), L.t(this,"30 минут")}, (d, idx) -> { Prefs.setSplitMinutes(this, MINUTES[idx]); refresh(); })
                .setNegativeButton(L.t(this,"Отмена"), null).show();
    }
}
