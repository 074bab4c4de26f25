package com.symelio.chitatel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: the app's views by their text, screens started as Android starts them, waiting. */
final class Ui {
    private Ui() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Every text shown under the view, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out, null);
        return out;
    }

    static String screen(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    /** The shown view whose text starts with the given one. */
    static TextView find(View root, String prefix) {
        List<TextView> found = new ArrayList<>();
        collect(root, new ArrayList<>(), found);
        for (TextView t : found) if (t.getText().toString().startsWith(prefix)) return t;
        fail("no view «" + prefix + "» in:\n" + String.join("\n", texts(root)));
        return null;
    }

    static TextView find(Activity a, String prefix) {
        return find(a.getWindow().getDecorView(), prefix);
    }

    /** The first view of the given type under the view. */
    static <T extends View> T view(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = view(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void click(Activity a, String prefix) {
        find(a, prefix).performClick();
        idle();
    }

    private static void collect(View v, List<String> texts, List<TextView> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
            if (views != null) views.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts, views);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work on the app's own threads). */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    static void stepUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            else try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The screen the app asked Android to start last, created as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Class<T> type) {
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no screen was started", i);
        if (!type.getName().equals(i.getComponent().getClassName())) fail("started " + i.getComponent());
        return (T) Robolectric.buildActivity(type, i).setup().get();
    }

    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** Taps a list item of the latest dialog by its text. */
    static void choose(String item) {
        AlertDialog d = dialog();
        for (int i = 0; i < d.getListView().getCount(); i++) {
            if (item.equals(String.valueOf(d.getListView().getItemAtPosition(i)))) {
                shadowOf(d.getListView()).performItemClick(i);
                idle();
                return;
            }
        }
        fail("no item «" + item + "»");
    }

    /** Starts the OPDS stand-in over a copy of its books; returns its catalog address. */
    static String startCatalog(Path books, int pageSize) throws Exception {
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/opds/OpdsServer.java", books.toString(), String.valueOf(port), String.valueOf(pageSize))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) {
                if (System.currentTimeMillis() > end || !p.isAlive()) throw new IllegalStateException("catalog did not start");
                Thread.sleep(100);
            }
        }
        return "http://127.0.0.1:" + port + "/opds";
    }

    /** A fresh copy of the stand-in's shipped books. */
    static Path books() throws Exception {
        Path dir = Files.createTempDirectory("opds");
        FileTime dayAgo = FileTime.fromMillis(System.currentTimeMillis() - 86400000L);
        try (var files = Files.list(Path.of("stubs/opds/books"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // All a day old, so the catalog lists them by name and a dropped-in file is newest.
                Files.setLastModifiedTime(Files.copy(f, dir.resolve(f.getFileName())), dayAgo);
            }
        }
        return dir;
    }
}
