/*
 * Builds a short sine tone once and replays it on demand. Initialize synthesises the whole tone as
 * 16-bit mono PCM and loads it into a static-mode AudioTrack. Beep replays that clip through
 * BA.submitRunnable, and Release frees the track. Initialize must run before Beep.
 */
package ro.lanbelio.prxtx4lib;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import anywheresoftware.b4a.BA;

@BA.ShortName("Beeper")
public class Beeper {

    /**
     * Built only on Lollipop and later, where the track is made from attributes instead of a
     * stream type.
     */
    private AudioAttributes attributes;
    private AudioTrack audioTrack;

    public void Initialize(int durationMS, int toneHz) {
        // A track from an earlier Initialize is released first.
        Release();
        // The sample count is duration times 8000 per second, computed in double so short
        // durations keep their fraction: 200 ms gives 0.2 × 8000 = 1600 samples and 3200 bytes.
        int sampleRate = 8000;
        double dnumSamples = durationMS;
        dnumSamples = dnumSamples / 1000 * sampleRate;
        int numSamples = (int) dnumSamples;
        short buffer[] = new short[numSamples];
        double sample[] = new double[numSamples];
        byte generatedSnd[] = new byte[2 * numSamples];
        for (int i = 0; i < numSamples; ++i) {
            // One period spans sampleRate/toneHz samples, so 1000 Hz repeats every 8 samples; each
            // value is scaled to the full short range and stored low byte first.
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate/(float)toneHz));
            buffer[i] = (short) (sample[i] * Short.MAX_VALUE);
            generatedSnd[2*i] = (byte)(buffer[i] & 0x00ff);
            generatedSnd[2*i+1] = (byte)((buffer[i] & 0xff00) >>> 8);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            audioTrack = new AudioTrack(AudioManager.STREAM_SYSTEM, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length, AudioTrack.MODE_STATIC);
        }
        else {
            attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build();
            AudioFormat format = new AudioFormat.Builder().setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).build();
            audioTrack = new AudioTrack(attributes, format, generatedSnd.length, AudioTrack.MODE_STATIC,0 );
        }
        audioTrack.write(generatedSnd, 0, generatedSnd.length);
    }

    public void Beep()
    {
        BA.submitRunnable(new Runnable() {
            @Override
            public void run() {
                // A track in any state other than stopped is stopped and rewound with
                // reloadStaticData, so play starts the tone from its first sample again.
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioTrack.stop();
                    audioTrack.reloadStaticData();
                }
                audioTrack.play();

            }
        }, Beeper.this, 1);
    }
    public void Release()
    {
        if (audioTrack != null) audioTrack.release();
    }
}
