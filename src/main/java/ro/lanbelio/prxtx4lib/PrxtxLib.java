package ro.lanbelio.prxtx4lib;

import android.os.Handler;
import android.os.HandlerThread;

import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Instant;

import static anywheresoftware.b4a.BA.Log;

// JNI Bridge for C Code

@BA.ShortName("PrxtxLib")
public class PrxtxLib {
    private final PrxtxWrapper prxtxlib;
    private Boolean ftloopon;
    BA ba;

    // Constructor
    public PrxtxLib() {
        // Creating the wrapper runs its static block on first use, which loads the native library
        // once per process.
        prxtxlib = new PrxtxWrapper();
        Log("Native library initialized.");
    }

    public void Initialize(BA ba, int inputSR) {
        this.ba = ba;
        if (prxtxlib != null) {
            // The compressor is set up with the input rate before native code is handed this
            // object for its callbacks.
            initCompressor(inputSR);
            if (prxtxlib != null) {
                Log("✅ JNI library is initialized. Setting callback");
                prxtxlib.setB4ACallback(this);
            } else {
                Log("⚠ ERROR: prxtxlib is NULL—JNI not initialized.");
            }
        }
    }

    // Wrapper for decodeFt8
    public String[] decodeFt8(String signalFilePath) {
        try {
            // A null result would throw at result.length and also end in the error array below.
            String[] result = prxtxlib.decodeFt8(signalFilePath);
            Log("DecodeFt8 returned " + result.length + " messages.");
            return result;
        } catch (Exception e) {
            Log("Error in decodeFt8: " + e.getMessage());
            e.printStackTrace();
            // Callers get a one-element array starting with "ERR:" instead of an exception.
            return new String[]{"ERR: Failed to decode."};
        }
    }

    // Wrapper for encodeFt8
    public void encodeFt8(String wavPath, String message, int freq) {
        try {
            prxtxlib.encodeFt8(wavPath, message, freq);
        } catch (Exception e) {
            Log("Error in encodeFt8: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Schedules a start callback at the next 15-second boundary of the external clock,
     * followed by a stop callback `durationMs` milliseconds later.
     *
     * @param durationMs Duration in milliseconds between start and stop callbacks.
     * @param event      Suffix of the raised event names.
     */
    public void scheduleFT8CallbacksUsingExternalClock(final int durationMs, final String event) {
        if (ba == null || event == null || event.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters: BA or event cannot be null or empty.");
        }
        if (durationMs <= 0) {
            throw new IllegalArgumentException("Duration must be greater than 0 milliseconds.");
        }

        // The flag is read only once, when the boundary fires. Calling stopFT8decoding after that
        // does not cancel the pending stop event.
        ftloopon = true;

        // Each call gets its own thread, which is quit after the stop event or on any failure.
        HandlerThread handlerThread = new HandlerThread("FT8CallbackScheduler");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        handler.post(() -> {
            try {
                // The NTP exchange blocks, so it runs on this background thread rather than on the
                // caller's thread.
                Instant externalTime = fetchExternalClock();
                // The delay is counted from when the NTP reply arrived; any time spent after that
                // is not subtracted.
                long delayToNextBoundary = calculateDelayToNextBoundary(externalTime);
                handler.postDelayed(() -> {
                    if (!ftloopon) {
                        handlerThread.quitSafely();
                        return;
                    }
                    try {
                        ba.raiseEventFromDifferentThread(
                                this,
                                null, 0,
                                "ft8_start_" + event, false, new Object[]{"start"}
                        );
                        // The stop event fires durationMs after the start event was raised, not
                        // after the boundary.
                        handler.postDelayed(() -> {
                            ba.raiseEventFromDifferentThread(
                                    this,
                                    null, 0,
                                    "ft8_stop_" + event, false, new Object[]{"stop"}
                            );
                            handlerThread.quitSafely();
                        },durationMs);


                    } catch (Exception e) {
                        e.printStackTrace();
                        handlerThread.quitSafely();
                    }
                }, delayToNextBoundary);

            } catch (Exception e) {
                e.printStackTrace();
                handlerThread.quitSafely();
            }
        });
    }

    public void stopFT8decoding(){
        ftloopon=false;
    }

    /**
     * Calculates the delay until the next 15-second boundary.
     *
     * @param currentTime The current time synchronized with an external clock.
     * @return Delay in milliseconds to the next 15-second boundary.
     */
    private long calculateDelayToNextBoundary(Instant currentTime) {
        // Example: at 12:00:37.250, seconds is 37, the next boundary is 45, and the delay is 8000
        // − 250 = 7750 ms. At exactly :30.000 it waits the full 15000 ms, so the result always
        // lies in (0, 15000].
        long seconds = currentTime.getEpochSecond() % 60;
        // Instants from fetchExternalClock carry whole seconds only, so this value is 0 for them.
        long millis = currentTime.toEpochMilli() % 1000;
        long nextBoundary = ((seconds / 15) + 1) * 15;
        return (nextBoundary - seconds) * 1000 - millis;
    }

    public void setParams(float[] fparams){
        prxtxlib.setCompressorParams(fparams);
    }

    /**
     * Fetches the current time from an external NTP server.
     *
     * @return The current time from the external clock.
     */
    private Instant fetchExternalClock() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            // This is the standard 48-byte NTP packet; the reply is read back into the same
            // buffer.
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // NTP request header

            InetAddress ntpServer = InetAddress.getByName(System.getProperty("prxtx.ntp.host", "pool.ntp.org")); // External NTP server
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, ntpServer, Integer.getInteger("prxtx.ntp.port", 123));
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);

            // These bytes are the transmit timestamp seconds, 40 to 43, big-endian. The & 0xFFL
            // keeps each byte unsigned, so the 32-bit value stays positive in a long.
            long ntpTime = (buffer[40] & 0xFFL) << 24
                    | (buffer[41] & 0xFFL) << 16
                    | (buffer[42] & 0xFFL) << 8
                    | (buffer[43] & 0xFFL);

            return Instant.ofEpochSecond(ntpTime - 2208988800L); // Convert NTP time to Unix time

        } catch (Exception e) {
            Log(e.toString());
            // Any failure, including the host lookup or the send, surfaces as one
            // RuntimeException. The scheduler catches it and quits its thread.
            throw new RuntimeException("Failed to fetch time from NTP server", e);
        }
    }

    // Initialize LADSPA Compressor
    public void initCompressor(int sampleRate) {
        prxtxlib.initLadspa(sampleRate);
    }

    // Compress Audio
    public float[] compressAudio(float[] audioData, int numFrames, boolean stereo) {
        return prxtxlib.compressAudio(audioData, numFrames, stereo);
    }

    // Release Compression Resources
    public void releaseCompressionResources() {
        prxtxlib.cleanupLadspa();
    }

    public float getRmsValue() {
        return prxtxlib.getRmsValue();
    }

    /**
     * This and the callbacks below raise nothing until Initialize sets ba.
     * raiseEventFromDifferentThread hands each event to the B4A main thread, so they can be called
     * from any thread.
     */
    public void onClipPeakDetected(Integer clipCount) {
        if (ba != null) {
            ba.raiseEventFromDifferentThread(this, null, 0, "clip_peak", false, new Object[]{clipCount});
        }
    }

    public void onGainOverload(Integer gainCount) {
            if (ba != null) {
                ba.raiseEventFromDifferentThread(this, null, 0, "gain_overload", false, new Object[]{gainCount});
            }
    }

    public void onFFTByteArray(byte[] m_data) {
        if (ba != null) {
            ba.raiseEventFromDifferentThread(this, null, 0, "spectrum_newdata", false, new Object[]{m_data});
        }
    }

    public void onStringEvent(String message) {
        if (ba != null) {
            // Call B4A event with the string message
            ba.raiseEventFromDifferentThread(this, null, 0, "string_event", false, new Object[]{message});
        }
    }

    /**
     * Callback function called from JNI when receiving a float value.
     *
     * @param value The received float value.
     */
    public void onFloatValueReceived(float value) {
        if (ba != null) {
            // Raising B4A event with the received float value
            ba.raiseEventFromDifferentThread(this, null, 0, "float_value", false, new Object[]{value});
        }
    }

    /**
     * Resamples an existing WAV file to a new sample rate and writes the result to a new WAV file.
     *
     * @param inputFilePath  Path to the input WAV file.
     * @param outputFilePath Path to the output WAV file.
     * @param inputRate      Sample rate of the input WAV file.
     * @param outputRate     Desired sample rate of the output WAV file.
     * @param waveHeader         WAV file header to be written to the output file.
     * @throws IOException If an I/O error occurs.
     */
    public void waveResample(String inputFilePath, String outputFilePath, int inputRate, int outputRate, byte[] waveHeader) throws IOException {
        // Extract raw PCM data as floats from the input WAV file
        float[] rawPCM = Utils.extractRawPCMFloat(inputFilePath);

        rawPCM = Utils.normalizeAudio(rawPCM,-2);

        // Use Sinc resampling to resample the audio
        float[] resampledPCM = prxtxlib.sincResample(rawPCM, inputRate, outputRate);

        // Save the resampled audio data to a new WAV file with the provided header
        Utils.saveAudioDataToWave(outputFilePath, resampledPCM, outputRate, waveHeader);
    }

    public void processFFT(float[] input, int bytesPerSample) {
        prxtxlib.processFFT(input, bytesPerSample);
    }

    /**
     * Encodes the input audio data using GSM or A-Law.
     *
     * @param mode             The compression mode (0 = GSM, 1 = A-Law).
     * @param inputData The input audio samples.
     *
     * @return The encoded audio data.
     */
    public byte[] encode(int mode, float[] inputData) {
           // mode takes RxTx.CODEC_GSM or RxTx.CODEC_ALAW, the values 0 and 1 documented above.
           return prxtxlib.encode(mode, inputData);
    }

    /**
     * Decompresses the input audio data using GSM or A-Law decoding.
     *
     * @param mode             The compression mode (0 = GSM, 1 = A-Law).
     * @param inputData The input compressed audio data.
     *
     * @return The decoded audio samples.
     */
    public float[] decode(int mode, byte[] inputData) {
            return prxtxlib.decode(mode, inputData);
    }

    public byte[] processAudioPacket(byte[] data, int packetSize){
        return prxtxlib.processAudioPacket(data,packetSize);
    }

    /**
     * Uses the array-filling native overload, so outSamples must already have room for the result.
     */
    public int downSampleWSDRaudio(byte[] inSamples, float[] outSamples){
        return prxtxlib.downSampleWSDRaudio(inSamples, outSamples);
    }
}
