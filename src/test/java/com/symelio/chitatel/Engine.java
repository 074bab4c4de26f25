/*
 * Acts as the system speech service for the tests. The app creates TextToSpeech objects; these
 * helpers find the newest one through ShadowTextToSpeech, make its file synthesis report success
 * and call its init listener. start() answers one new engine with a chosen status, and serve()
 * keeps answering each new engine until a condition holds. install() registers two engine packages
 * and three voices for the app to find.
 */
package com.symelio.chitatel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowTextToSpeech;

/** Robolectric's TextToSpeech as the engine: the test starts it, as the system would. */
final class Engine {
    private Engine() {}

    /** Waits for the app to create a new engine, then reports its start with the given status. */
    static TextToSpeech start(TextToSpeech previous, int status) {
        // previous lets a test wait for a later engine; null accepts the first one created.
        Ui.waitFor("a speech engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && ShadowTextToSpeech.getLastTextToSpeechInstance() != previous);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Set before onInit, so synthesis the app starts from its init callback already reports
        // success.
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(tts).getOnInitListener().onInit(status);
        return tts;
    }

    /** Starts every engine the app creates until the condition holds. */
    static TextToSpeech serve(String what, BooleanSupplier done) {
        // A one-element array lets the lambda remember the last engine it answered, so each engine
        // is started only once.
        TextToSpeech[] last = {null};
        Ui.waitFor(what, () -> {
            TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (t != null && t != last[0]) {
                last[0] = t;
                shadowOf(t).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
                shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            return done.getAsBoolean();
        });
        return last[0];
    }

    /** Registers two speech engines, one with a Russian offline voice «Ирина», as installed apps. */
    static void install() {
        for (String pkg : new String[]{"org.example.tts", "com.google.android.tts"}) {
            ResolveInfo ri = new ResolveInfo();
            ri.serviceInfo = new ServiceInfo();
            ri.serviceInfo.packageName = pkg;
            ri.serviceInfo.name = pkg + ".Service";
            ri.serviceInfo.applicationInfo = new ApplicationInfo();
            ri.serviceInfo.applicationInfo.packageName = pkg;
            // The label tells the two packages apart for the app's engine list.
            ri.serviceInfo.nonLocalizedLabel = pkg.contains("google") ? "Google TTS" : "Пример TTS";
            shadowOf(Ui.app().getPackageManager()).addResolveInfoForIntent(
                    new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ri);
        }
        // Two Russian voices, of which only «Online» needs the network, and one US English voice,
        // all high quality and low latency.
        ShadowTextToSpeech.addVoice(new Voice("Ирина", new Locale("ru", "RU"), Voice.QUALITY_HIGH,
                Voice.LATENCY_LOW, false, null));
        ShadowTextToSpeech.addVoice(new Voice("Online", new Locale("ru", "RU"), Voice.QUALITY_HIGH,
                Voice.LATENCY_LOW, true, null));
        ShadowTextToSpeech.addVoice(new Voice("Anna", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
    }
}
