package com.symelio.chitatel;

import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.robolectric.shadows.ShadowTextToSpeech;

/** Robolectric's TextToSpeech as the engine: the test starts it, as the system would. */
final class Engine {
    private Engine() {}

    /** Waits for the app to create a new engine, then reports its start with the given status. */
    static TextToSpeech start(TextToSpeech previous, int status) {
        Ui.waitFor("a speech engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && ShadowTextToSpeech.getLastTextToSpeechInstance() != previous);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        shadowOf(tts).getOnInitListener().onInit(status);
        return tts;
    }
}
