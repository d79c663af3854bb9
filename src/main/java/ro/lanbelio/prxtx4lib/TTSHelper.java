/*
 * Wraps the Android text-to-speech engine for B4A code. Initialize creates the engine, and the
 * engine's init callback sets the language, pitch and rate and then sets the shared ready flag.
 * IsReady reports that flag, and synthesizeToFile does nothing until it is set. synthesizeToFile
 * prepares the output directory and file, registers a progress listener and starts synthesis, then
 * waits for the listener to release a latch. shutdown stops and releases the engine.
 */
package ro.lanbelio.prxtx4lib;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import anywheresoftware.b4a.BA;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@BA.ShortName("TTS")
public class TTSHelper {
    private TextToSpeech tts;
    private Context context;
    /**
     * The flag is atomic because the engine's init callback and the callers of IsReady or
     * synthesizeToFile may run on different threads. It starts false, and the init callback is the
     * only place that sets it to true.
     */
    private final AtomicBoolean isTTSReady = new AtomicBoolean(false);


    // Initialize TTS
    public void Initialize(final BA ba) {
        this.context = ba.context;
        // The lambda reads the tts field that this same statement assigns. This works because the
        // engine reports its status only after the constructor has returned.
        this.tts = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                Locale defaultLocale = Locale.getDefault();
                int result = tts.setLanguage(defaultLocale);
                // Any other result keeps the default locale, so the US English fallback is used
                // only when the system language has no data or is unsupported.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    BA.Log("System language not supported, falling back to English");
                    tts.setLanguage(Locale.US);
                }
                tts.setPitch(1.0f);
                tts.setSpeechRate(1.0f);
                isTTSReady.set(true);
                BA.Log("TTS Initialized Successfully");
            } else {
                // On failure the flag stays false, so every later synthesizeToFile call logs and
                // returns early, and nothing retries initialization.
                BA.Log("TTS Initialization failed!");
            }
        });
    }

    // Check if TTS is ready
    public boolean IsReady() {
        return isTTSReady.get();
    }

    // Synthesize text to file
   public void synthesizeToFile(String outputPath, String fileName, String text) {
    if (!isTTSReady.get()) {
        BA.Log("TTS engine is not initialized yet.");
        return;
    }

    File directory = new File(outputPath);
    // exists is checked first because mkdirs returns false for a directory that already exists,
    // which would otherwise be logged as a failure.
    if (!directory.exists() && !directory.mkdirs()) {
        BA.Log("Failed to create directory: " + outputPath);
        return;
    }

    File outputFile = new File(outputPath, fileName);
    BA.Log("filepath: " + outputFile.getAbsolutePath());

    try {
        // An existing file is reused as it is, and the engine writes its output to that file.
        if (!outputFile.exists() && !outputFile.createNewFile()) {
            BA.Log("Error: Failed to create the file: " + outputFile.getAbsolutePath());
            return;
        }

        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f); // Set volume (0.0 to 1.0)

        // This blocks the calling thread until onDone or onError fires, or for at most 10 s if
        // neither ever fires.
        CountDownLatch latch = new CountDownLatch(1); // Wait for synthesis to complete
        // Only onDone sets this, and only when the output file exists and is non-empty, so an
        // empty result never counts as success.
        AtomicBoolean synthesizedSuccessfully = new AtomicBoolean(false);

        // This listener replaces any earlier one on the shared engine. It is registered before
        // synthesis starts so that no callback is missed.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                BA.Log("Speech synthesis started...");
            }

            @Override
            public void onDone(String utteranceId) {
                BA.Log("Speech synthesis completed: " + outputFile.getAbsolutePath());
                if (outputFile.exists() && outputFile.length() > 0) {
                    synthesizedSuccessfully.set(true); // Mark as successful
                }
                latch.countDown(); // Signal completion
            }

            @Override
            public void onError(String utteranceId) {
                BA.Log("Speech synthesis error!");
                latch.countDown(); // Signal completion even on error
            }
        });

        // "ttsFileOutput" is the utterance id handed to the callbacks, which ignore it. A
        // non-SUCCESS return means no callback will fire, so the method returns without waiting on
        // the latch.
        int result = tts.synthesizeToFile(text, params, outputFile, "ttsFileOutput");
        if (result != TextToSpeech.SUCCESS) {
            BA.Log("synthesizeToFile failed to start.");
            return;
        }

        try {
            latch.await(10, TimeUnit.SECONDS); // Wait for synthesis to complete
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Restore interrupted status
            BA.Log("Interrupted while waiting for TTS synthesis.");
        }

    } catch (IOException e) {
        BA.Log("Error creating output file: " + e.getMessage());
    }
}



    // Shutdown TTS
    public void shutdown() {
        // The null check lets shutdown run safely before Initialize. stop halts any utterance in
        // progress before the engine is released.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

}
