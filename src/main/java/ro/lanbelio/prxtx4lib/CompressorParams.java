/*
 * Holds one process-wide set of four-band compressor settings in static fields and converts them
 * to and from a flat 33-float array. The three presets share that layout. The static initializer
 * loads the no-compression preset. applyProfileSettings picks a preset by level, setParameterArray
 * copies an array into the fields, and getParameterArray builds a new array from them in the same
 * order.
 */
package ro.lanbelio.prxtx4lib;

import anywheresoftware.b4a.BA;

@BA.ShortName("CompressorParams")
public class CompressorParams {
// Constant for no compression
public static final int NO_COMPRESSION = 0;
    // Constants for different levels of compression
    public static final int MODERATE_COMPRESSION = 1;
    public static final int STRONG_COMPRESSION = 2;


    public int compressionLevel; // Variabilă pentru a seta nivelul de compresie

    // Array with parameter values for No Compression
    public static float[] NONE = {0.0f, 0.0f,  3, 10, 1, 10, 0, 300,
            0.0f, 0.0f, 3,  10, 1, 10, 0, 1200,
            0.0f, 0.0f, 3, 10, 1, 10, 0, 2400,
            0.0f, 0.0f, 3, 10, 1, 10, 0, 0, 0};
    // Array with parameter values for Moderate Compression
    public static float[] LOW = {0.8f, -60f, 8, 120, 20, 0, 0, 300,
            0.9f,  -25f, 6, 100, 2.5f, 10,   14 , 1200,
            0.9f, -25f, 5, 80, 3, 10,   16 , 2400,
            0.9f, -24f, 4, 60, 2, 10,   12, 1, 0};
    // Array with parameter values for Strong Compression
    public static float[] HIGH = {1f, -60f, 5, 100, 20, 0, 0, 500,
            1f, -31f, 4, 80, 4, 10,   23 , 1200,
            1f, -39f, 3, 60, 3, 10,   26 , 2000,
            1f, -41f, 2, 50, 4, 10,   30, 1, 0};


    /**
     * Each of the first three bands fills eight consecutive slots: rms/peak, threshold, attack,
     * release, ratio, knee, makeup gain, split. Knee comes before makeup gain in the array even
     * though the fields are declared the other way round.
     */
    public static float subRmsPeak;
    public static float subThreshold;
    public static float subAttack, subRelease, subRatio, subMakeupGain, subKnee;
    public static float subLowSplit;

    public static float lowRmsPeak;
    public static float lowThreshold;
    public static float lowAttack, lowRelease, lowRatio, lowMakeupGain, lowKnee;
    public static float lowMidSplit;

    public static float midRmsPeak;
    public static float midThreshold;
    public static float midAttack, midRelease, midRatio, midMakeupGain, midKnee;
    public static float midHighSplit;

    /**
     * The top band has no split, so its seven slots run from index 24 to 30.
     */
    public static float highRmsPeak;
    public static float highThreshold;
    public static float highAttack, highRelease, highRatio, highMakeupGain, highKnee;

    /**
     * Slot 31 is 0 in NONE and 1 in LOW and HIGH; slot 32 (gain_dB) is 0 in all three presets.
     */
    public static  boolean db24Mode;
    public  static float gain_dB;

    /**
     * Runs when the class is first used, so the fields hold the NONE values before any preset is
     * applied.
     */
    static
    {
        applyProfileSettings(NO_COMPRESSION);
    }
    /**
     * Any level other than 1 or 2 falls through to NONE, so 5 behaves like NO_COMPRESSION.
     */
    public static void applyProfileSettings(int profileSettings) {
        float[] params;
        switch (profileSettings) {
            case MODERATE_COMPRESSION:
                // The preset arrays are public and not final, so a change to LOW or HIGH shows up
                // in the next apply of that level.
                params = LOW;
                break;

            case STRONG_COMPRESSION:
                params = HIGH;
                break;

            case NO_COMPRESSION:
            default:
                params = NONE;
                break;
        }
        setParameterArray(params);
    }

    /**
     * Needs at least 33 elements: a shorter array throws ArrayIndexOutOfBoundsException at the
     * first missing index after earlier fields were already overwritten.
     */
    public static void setParameterArray(float params[]) {
         subRmsPeak = params[0];
        subThreshold = params[1];
        subAttack = params[2];
        subRelease = params[3];
        subRatio = params[4];
        subKnee = params[5];
        subMakeupGain = params[6];
        // HIGH gives the split values 500, 1200 and 2000.
        subLowSplit = params[7];

        lowRmsPeak = params[8];
        lowThreshold = params[9];
        lowAttack = params[10];
        lowRelease = params[11];
        lowRatio = params[12];
        lowKnee = params[13];
        lowMakeupGain = params[14];
        lowMidSplit = params[15];

        midRmsPeak = params[16];
        midThreshold = params[17];
        midAttack = params[18];
        midRelease = params[19];
        midRatio = params[20];
        midKnee = params[21];
        midMakeupGain = params[22];
        midHighSplit = params[23];

        highRmsPeak = params[24];
        highThreshold = params[25];
        highAttack = params[26];
        highRelease = params[27];
        highRatio = params[28];
        highKnee = params[29];
        highMakeupGain = params[30];
       // Exact comparison with 1, so a value such as 0.5 reads as false.
       db24Mode = params[31] == 1;

          gain_dB = params[32];
    }

    /**
     * Passing the result back leaves the settings unchanged, except that slot 31 comes back as
     * exactly 0 or 1.
     */
    public static float[] getParameterArray() {
        return new float[]{
                subRmsPeak,
                subThreshold,
                subAttack,
                subRelease,
                subRatio,
                subKnee,
                subMakeupGain,
                subLowSplit,
                lowRmsPeak,
                lowThreshold,
                lowAttack,
                lowRelease,
                lowRatio,
                lowKnee,
                lowMakeupGain,
                lowMidSplit,
                midRmsPeak,
                midThreshold,
                midAttack,
                midRelease,
                midRatio,
                midKnee,
                midMakeupGain,
                midHighSplit,
                highRmsPeak,
                highThreshold,
                highAttack,
                highRelease,
                highRatio,
                highKnee,
                highMakeupGain,
                (float)(db24Mode ? 1 : 0),
                gain_dB
        };
    }

}
