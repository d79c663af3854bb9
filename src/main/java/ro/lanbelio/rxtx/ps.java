/*
 * Static helper routines for the radio app: byte-array slicing, distances between Maidenhead
 * locators, ADIF record text, a lookup from frequency to band and mode, UTC time parts, settings
 * lookups, a log writer and messages to the Main screen. Distance text flows from
 * _gridpairdistance through _griddistancetext and _torad to _formatdistance. _buildadifrecord
 * relies on _getbandandpreferredmode and _getutctime, which in turn uses _getdayname and
 * _getmonthname. Most methods read global state held in main (settings maps, QSO start and end
 * ticks, station data, the CB channel) or change the process-wide DateTime format and time zone,
 * so callers see those side effects after a call. _process_globals must run before the static
 * utils field is non-null.
 */
package ro.lanbelio.rxtx;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

import b4a.example.dateutils;

import ro.lanbelio.prxtx4lib.AudioStreamer;
import ro.lanbelio.prxtx4lib.Utils;

public class ps {

    private static ps mostCurrent = new ps();

    /**
     * Stays null until _process_globals assigns a new Utils; the methods here call Utils' static
     * methods directly rather than through this field.
     */
    public static Utils utils = null;
    public Common common = null;
    public dateutils dateUtils = null;
    public main mainModule = null;
    public catsrv _catsrv = null;
    public sm _smmodule = null;
    public starter starterModule = null;
    public preceiver receiver = null;
    public b4xcollections collectionsHelper = null;
    public httputils2service httpUtilsService = null;
    public xuiviewsutils viewsUtils = null;

    public static Object getObject() {
        // Always throws, because this class only has static members and no object to return.
        throw new RuntimeException("Code module does not support this method.");
    }

    public static byte[] _concatbytes(BA ba, byte[] b1, byte[] b2) throws Exception {
        // The result is sized to hold both inputs; b1 fills the front and b2 starts at index
        // b1.length, e.g. {1,2} and {3} give {1,2,3}.
        byte[] bConcat = new byte[b1.length + b2.length];
        Bit.ArrayCopy(b1, 0, bConcat, 0, b1.length);
        Bit.ArrayCopy(b2, 0, bConcat, b1.length, b2.length);
        return bConcat;
    }

    // Haversine distance between two lat/lon points, formatted by the user's unit preference
    public static String _griddistancetext(BA ba, double[] g1, double[] g2) throws Exception {
        // Each g is a {latitude, longitude} pair in degrees; the differences are turned into
        // radians before the haversine terms are built.
        double dLat = _torad(ba, g2[0] - g1[0]);
        double dLon = _torad(ba, g2[1] - g1[1]);
        double halfLat = dLat / 2.0;
        double sinLat = Common.Sin(halfLat) * Common.Sin(halfLat);
        double cosProduct = Common.Cos(_torad(ba, g1[0])) * Common.Cos(_torad(ba, g2[0]));
        double halfLon = dLon / 2.0;
        // a is the haversine of the central angle; atan2(sqrt(a), sqrt(1-a)) * 2 gives that angle
        // in radians, and multiplying by the radius turns it into meters before formatting.
        double a = sinLat + cosProduct * Common.Sin(halfLon) * Common.Sin(halfLon);
        // radius of the earth in meters
        return _formatdistance(ba, Common.ATan2(Common.Sqrt(a), Common.Sqrt(1.0 - a)) * 2.0 * 6.371E06);
    }

    public static String _gridpairdistance(BA ba, String gl1, String gl2) throws Exception {
        // normalize from 4 to 6 characters
        if (gl1.length() == 4) {
            gl1 = gl1 + "mm";
        }
        if (gl2.length() == 4) {
            gl2 = gl2 + "mm";
        }
        // The blank check runs after the padding; an empty or all-space locator in either argument
        // gives "" without any distance being computed.
        if (!gl1.trim().equals("") && !gl2.trim().equals("")) {
            return _griddistancetext(ba, Utils.gridToLatLon(gl1), Utils.gridToLatLon(gl2));
        }
        return "";
    }

    public static byte[] _subbytes(BA ba, byte[] b, int from, int numberOfBytes) throws Exception {
        // Copies numberOfBytes bytes starting at index from, e.g. b of length 10 with from 2 and
        // count 3 gives b[2], b[3] and b[4]; a range that runs past the end of b makes the copy
        // throw.
        byte[] subArray = new byte[numberOfBytes];
        Bit.ArrayCopy(b, from, subArray, 0, numberOfBytes);
        return subArray;
    }

    /**
     * Builds ADIF text where each field is written as <tag:length>value on its own line, the
     * length being the value's character count. The record is changed in place: BAND, TIME_ON,
     * TIME_OFF, QSO_DATE and possibly DISTANCE are overwritten before the text is built.
     */
    public static String _buildadifrecord(BA ba, main._adifrecord record) throws Exception {
        // The band comes from the current radio frequency in main.currentValues, not from
        // record.FREQ; a missing FREQ defaults to 0, which the band lookup maps to "VLF".
        record.BAND = _getbandandpreferredmode(ba,
                BA.ObjectToLongNumber(main.currentValues.GetDefault("FREQ", 0))).band;
        main._utctime startTime = _getutctime(ba, main._qsostarttime);
        // Hour, Minute and Second are two-digit strings, so the + joins text, e.g. "14"+"05"+"09"
        // gives "140509".
        record.TIME_ON = startTime.Hour + startTime.Minute + startTime.Second;
        main._utctime endTime = _getutctime(ba, main._qsoendtime);
        record.TIME_OFF = endTime.Hour + endTime.Minute + endTime.Second;
        // The date uses the end time as YYYYMMDD, e.g. "2023"+"07"+"01"; the year itself is not
        // padded.
        record.QSO_DATE = endTime.Year + endTime.Month + endTime.Day;
        // Keeps only the text before the first lowercase "km", e.g. "230km" becomes "230"; the
        // match is case-sensitive.
        if (record.DISTANCE.contains("km")) {
            record.DISTANCE = record.DISTANCE.substring(0, record.DISTANCE.indexOf("km"));
        }
        String adif = "";
        // Optional fields are left out when empty; band, call, freq, mode, name, qth, qso_date,
        // time_off and time_on are always written, even when empty, as <tag:0>.
        if (!record.AGE.equals("")) {
            adif = "<age:" + BA.NumberToString(record.AGE.length()) + ">" + record.AGE + "\n";
        }
        adif = adif + "<band:" + BA.NumberToString(record.BAND.length()) + ">" + record.BAND + "\n";
        adif = adif + "<call:" + BA.NumberToString(record.CALL.length()) + ">" + record.CALL + "\n";
        if (!record.COMMENT.equals("")) {
            adif = adif + "<comment:" + BA.NumberToString(record.COMMENT.length()) + ">" + record.COMMENT + "\n";
        }
        if (!record.COUNTRY.equals("")) {
            adif = adif + "<country:" + BA.NumberToString(record.COUNTRY.length()) + ">" + record.COUNTRY + "\n";
        }
        if (!record.CQZ.equals("")) {
            adif = adif + "<cqz:" + BA.NumberToString(record.CQZ.length()) + ">" + record.CQZ + "\n";
        }
        if (!record.DISTANCE.equals("")) {
            adif = adif + "<distance:" + BA.NumberToString(record.DISTANCE.length()) + ">" + record.DISTANCE + "\n";
        }
        if (!record.EMAIL.equals("")) {
            adif = adif + "<email:" + BA.NumberToString(record.EMAIL.length()) + ">" + record.EMAIL + "\n";
        }
        adif = adif + "<freq:" + BA.NumberToString(record.FREQ.length()) + ">" + record.FREQ + "\n";
        if (!record.GRIDSQUARE.equals("")) {
            adif = adif + "<gridsquare:" + BA.NumberToString(record.GRIDSQUARE.length()) + ">" + record.GRIDSQUARE
                    + "\n";
        }
        if (!record.IOTA.equals("")) {
            adif = adif + "<iota:" + BA.NumberToString(record.IOTA.length()) + ">" + record.IOTA + "\n";
        }
        if (!record.ITU.equals("")) {
            adif = adif + "<ituz:" + BA.NumberToString(record.ITU.length()) + ">" + record.ITU + "\n";
        }
        if (!record.LON.equals("")) {
            adif = adif + "<lon:" + BA.NumberToString(record.LON.length()) + ">" + record.LON + "\n";
        }
        if (!record.LAT.equals("")) {
            adif = adif + "<lat:" + BA.NumberToString(record.LAT.length()) + ">" + record.LAT + "\n";
        }
        adif = adif + "<mode:" + BA.NumberToString(record.MODE.length()) + ">" + record.MODE + "\n";
        adif = adif + "<name:" + BA.NumberToString(record.NAME.length()) + ">" + record.NAME + "\n";
        adif = adif + "<qth:" + BA.NumberToString(record.QTH.length()) + ">" + record.QTH + "\n";
        adif = adif + "<qso_date:" + BA.NumberToString(record.QSO_DATE.length()) + ">" + record.QSO_DATE + "\n";
        if (!record.RST_RCVD.equals("")) {
            adif = adif + "<rst_rcvd:" + BA.NumberToString(record.RST_RCVD.length()) + ">" + record.RST_RCVD + "\n";
        }
        if (!record.RST_SENT.equals("")) {
            adif = adif + "<rst_sent:" + BA.NumberToString(record.RST_SENT.length()) + ">" + record.RST_SENT + "\n";
        }
        adif = adif + "<time_off:" + BA.NumberToString(record.TIME_OFF.length()) + ">" + record.TIME_OFF + "\n";
        adif = adif + "<time_on:" + BA.NumberToString(record.TIME_ON.length()) + ">" + record.TIME_ON + "\n";
        if (!record.URL.equals("")) {
            adif = adif + "<url:" + BA.NumberToString(record.URL.length()) + ">" + record.URL + "\n";
        }
        if (!record.WEB.equals("")) {
            adif = adif + "<web:" + BA.NumberToString(record.WEB.length()) + ">" + record.WEB + "\n";
        }
        // The operator's own station fields are only added when main._mystation has been
        // initialized, and each is skipped when empty.
        if (main._mystation.IsInitialized) {
            if (!main._mystation.COUNTRY.equals("")) {
                adif = adif + "<my_country:" + BA.NumberToString(main._mystation.COUNTRY.length()) + ">"
                        + main._mystation.COUNTRY + "\n";
            }
            if (!main._mystation.DXCC.equals("")) {
                adif = adif + "<my_dxcc:" + BA.NumberToString(main._mystation.DXCC.length()) + ">"
                        + main._mystation.DXCC + "\n";
            }
            if (!main._mystation.IOTA.equals("")) {
                adif = adif + "<my_iota:" + BA.NumberToString(main._mystation.IOTA.length()) + ">"
                        + main._mystation.IOTA + "\n";
            }
            if (!main._mystation.CQZ.equals("")) {
                adif = adif + "<my_cq_zone:" + BA.NumberToString(main._mystation.CQZ.length()) + ">"
                        + main._mystation.CQZ + "\n";
            }
            if (!main._mystation.ZIP.equals("")) {
                adif = adif + "<my_postal_code:" + BA.NumberToString(main._mystation.ZIP.length()) + ">"
                        + main._mystation.ZIP + "\n";
            }
        }
        // <eor> closes the record; the extra blank line separates it from the next record when
        // records are appended together.
        return adif + "<eor>\n\n";
    }

    // returns the distance in meters or kilometers (or feet/miles) according to user preferences
    public static String _formatdistance(BA ba, double d) throws Exception {
        // The UNIT setting defaults to METRIC when absent; any other value than METRIC or IMPERIAL
        // yields "".
        if (main._localsettings.GetDefault("UNIT", "METRIC").equals("METRIC")) {
            if (d < 1000.0) {
                return BA.NumberToString(Common.Round(d)) + "m";
            }
            if (d < 2000.0) {
                // Between 1 and 2 km one decimal is kept by scaling by 10 before rounding, e.g.
                // 1534 m gives 15.34, rounded to 15, then 1.5, shown as "1.5Km"; from 2000 m on,
                // whole kilometres are shown.
                return BA.NumberToString(Common.Round(d / 1000.0 * 10.0) / 10.0) + "Km";
            }
            return BA.NumberToString(Common.Round(d / 1000.0)) + "Km";
        }
        if (main._localsettings.GetDefault("UNIT", "METRIC").equals("IMPERIAL")) {
            // Meters are divided by 1609.34 to get statute miles; under one mile the value is
            // shown in feet, e.g. 800 m is about 0.497 mi, which gives "2625ft".
            double dInMiles = d / 1609.34;
            if (dInMiles < 1.0) {
                return BA.NumberToString(Common.Round(dInMiles * 5280.0)) + "ft";
            }
            return BA.NumberToString(Common.Round(dInMiles)) + "mi";
        }
        return "";
    }

    public static String _findaudiodeviceindex(BA ba, String deviceDisplayName, boolean forInDevice) throws Exception {
        // "CAT Audio" is not a real device and is mapped to "-2", the same marker _isaudiodefault
        // checks in the stored device settings.
        if (deviceDisplayName.equals("CAT Audio")) {
            return BA.NumberToString(-2);
        }
        List devices;
        if (forInDevice) {
            // Device lists come from the process BA when there is one, so the lookup also works
            // when called from a service or activity context.
            devices = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    AudioStreamer.getAudioInDevices(ba.processBA == null ? ba : ba.processBA));
        } else {
            devices = (List) AbsObjectWrapper.ConvertToWrapper(new List(),
                    AudioStreamer.getAudioOutDevices(ba.processBA == null ? ba : ba.processBA));
        }
        int size = devices.getSize();
        for (int i = 0; i < size; i++) {
            // Each list entry is a numeric device id held as text; it is parsed to an int only to
            // ask Utils for that device's display name, and the id text itself is returned on a
            // match.
            String p = BA.ObjectToString(devices.Get(i));
            if (Utils.getAudioDeviceName(ba.processBA == null ? ba : ba.processBA, (int) Double.parseDouble(p))
                    .equals(deviceDisplayName)) {
                return p;
            }
        }
        // When no device name matches, "0" is returned as the fallback index.
        return "0";
    }

    // Maps a frequency in Hz to its band name and the preferred mode for that segment
    public static main._bandandpreferredmode _getbandandpreferredmode(BA ba, long frequency) throws Exception {
        main._bandandpreferredmode result = new main._bandandpreferredmode();
        // Frequencies from 1 Hz up to 1.8 MHz are split into broadcast-style bands by decades, all
        // with AM as the mode.
        if (frequency >= 1L && frequency < 3L) {
            result.mode = "AM";
            result.band = "TLF";
            return result;
        }
        if (frequency >= 3L && frequency < 30L) {
            result.mode = "AM";
            result.band = "ELF";
            return result;
        }
        if (frequency >= 30L && frequency < 300L) {
            result.mode = "AM";
            result.band = "SLF";
            return result;
        }
        if (frequency >= 300L && frequency < 3000L) {
            result.mode = "AM";
            result.band = "ULF";
            return result;
        }
        if (frequency >= 3000L && frequency < 30000L) {
            result.mode = "AM";
            result.band = "VLF";
            return result;
        }
        if (frequency >= 30000L && frequency < 148500L) {
            result.mode = "AM";
            result.band = "LF";
            return result;
        }
        if (frequency >= 148500L && frequency < 283500L) {
            result.mode = "AM";
            result.band = "LW";
            return result;
        }
        if (frequency >= 283500L && frequency < 1800000L) {
            result.mode = "AM";
            result.band = "MW";
            return result;
        }
        if (frequency >= 1800000L && frequency < 2000000L) {
            result.band = "160m";
            if (frequency >= 1800000L && frequency < 1810000L) {
                result.mode = "DIG";
                return result;
            }
            if (frequency >= 1810000L && frequency < 1840000L) {
                result.mode = "CW";
                return result;
            }
            if (frequency >= 1840000L && frequency < 1850000L) {
                result.mode = "SSB";
                return result;
            }
            if (frequency >= 1850000L && frequency < 1990000L) {
                result.mode = "ALL";
                return result;
            }
            if (frequency >= 1990000L && frequency < 2000000L) {
                result.mode = "BCN";
                return result;
            }
        } else if (frequency >= 3500000L && frequency < 4000000L) {
            result.band = "80m";
            if (frequency >= 3500000L && frequency < 3580000L) {
                result.mode = "CW";
                return result;
            }
            if (frequency >= 3580000L && frequency < 3600000L) {
                result.mode = "CWD";
                return result;
            }
            if (frequency >= 3600000L && frequency < 4000000L) {
                result.mode = "ALL";
                return result;
            }
        } else if (frequency >= 5351500L && frequency <= 5366500L) {
            result.band = "60m";
            if (frequency >= 5351500L && frequency < 5354000L) {
                result.mode = "CW";
                return result;
            }
            if (frequency >= 5354000L && frequency < 5366000L) {
                result.mode = "ALL";
                return result;
            }
            if (frequency >= 5366000L && frequency < 5366500L) {
                result.mode = "NARROW";
                return result;
            }
        } else if (frequency >= 7000000L && frequency < 7300000L) {
            result.band = "40m";
            if (frequency >= 7000000L && frequency < 7035000L) {
                result.mode = "CW";
                return result;
            }
            if (frequency >= 7035000L && frequency < 7040000L) {
                result.mode = "CWD";
                return result;
            }
            if (frequency >= 7040000L && frequency < 7300000L) {
                result.mode = "ALL";
                return result;
            }
        } else if (frequency >= 10100000L && frequency <= 10150000L) {
            result.band = "30m";
            if (frequency >= 10100000L && frequency < 10130000L) {
                result.mode = "CW";
                return result;
            }
            if (frequency >= 10130000L && frequency < 10150000L) {
                result.mode = "CWD";
                return result;
            }
        } else if (frequency >= 14000000L && frequency <= 14350000L) {
            result.band = "20m";
            if (frequency >= 14000000L && frequency < 14070000L) {
                result.mode = "CW";
                return result;
            }
            if (frequency >= 14070000L && frequency < 14099000L) {
                result.mode = "CWD";
                return result;
            }
            if (frequency >= 14099000L && frequency < 14101000L) {
                result.mode = "BCN";
                return result;
            }
            if (frequency >= 14101000L && frequency < 14350000L) {
                result.mode = "ALL";
                return result;
            }
        } else if (frequency >= 18068000L && frequency <= 18168000L) {
            result.band = "17m";
            if (frequency >= 18068000L && frequency < 18096000L) {
                result.mode = "CW";
                return result;
            }
            if (frequency >= 18095000L && frequency < 18109000L) {
                result.mode = "CWD";
                return result;
            }
            if (frequency >= 18109000L && frequency < 18111000L) {
                result.mode = "BCN";
                return result;
            }
            if (frequency >= 18111000L && frequency < 18168000L) {
                result.mode = "ALL";
                return result;
            }
        } else if (frequency >= 21000000L && frequency <= 21450000L) {
            result.band = "15m";
            if (frequency >= 21000000L && frequency < 21070000L) {
                result.mode = "CW";
                return result;
            }
            if (frequency >= 21070000L && frequency < 21149000L) {
                result.mode = "CWD";
                return result;
            }
            if (frequency >= 21149000L && frequency < 21151000L) {
                result.mode = "BCN";
                return result;
            }
            if (frequency >= 21151000L && frequency < 21450000L) {
                result.mode = "ALL";
                return result;
            }
        } else if (frequency >= 24890000L && frequency <= 24990000L) {
            result.band = "12m";
            if (frequency >= 24890000L && frequency < 24915000L) {
                result.mode = "CW";
                return result;
            }
            if (frequency >= 24915000L && frequency < 24929000L) {
                result.mode = "CWD";
                return result;
            }
            if (frequency >= 24929000L && frequency < 24931000L) {
                result.mode = "BCN";
                return result;
            }
            if (frequency >= 24931000L && frequency < 24990000L) {
                result.mode = "ALL";
                return result;
            }
        } else {
            if (frequency >= 26965000L && frequency <= 27405000L) {
                result.band = "CB";
                // channel index from the kHz digits (26965 kHz is channel 1)
                int channelIndex = (int) Double.parseDouble(
                        Common.NumberFormat2(frequency, 1, 0, 0, false).substring(1, 4)) - 696;
                // The array holds 45 entries, matching the index bound checked below; "bis"
                // entries are the in-between channels, so positions do not equal channel numbers.
                String[] channels = {"1", "2", "3", "3bis", "4", "5", "6", "7", "7bis", "8", "9", "10", "11", "11bis",
                        "12", "13", "14", "15", "15bis", "16", "17", "18", "19", "19bis", "20", "21", "22", "24", "25",
                        "23", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40"};
                if (channelIndex >= 0 && channelIndex < 45) {
                    // The channel is stored in the global main._cbchannel rather than in the
                    // result, so a CB lookup changes shared state while the mode is always FM.
                    main._cbchannel = "CH-" + channels[channelIndex];
                } else {
                    main._cbchannel = "CH-?";
                }
                result.mode = "FM";
                return result;
            }
            if (frequency >= 28000000L && frequency <= 29700000L) {
                result.band = "10m";
                if (frequency >= 28000000L && frequency < 28070000L) {
                    result.mode = "CW";
                    return result;
                }
                if (frequency >= 28070000L && frequency < 28190000L) {
                    result.mode = "CWD";
                    return result;
                }
                if (frequency >= 28190000L && frequency < 28225000L) {
                    result.mode = "BCN";
                    return result;
                }
                if (frequency >= 28225000L && frequency < 29300000L) {
                    result.mode = "ALL";
                    return result;
                }
                if (frequency >= 29300000L && frequency < 29510000L) {
                    result.mode = "SAT";
                    return result;
                }
                if (frequency >= 29510000L && frequency < 29520000L) {
                    result.mode = "GRD";
                    return result;
                }
                if (frequency >= 29520000L && frequency < 29600000L) {
                    result.mode = "FM";
                    return result;
                }
            } else if (frequency >= 50000000L && frequency <= 54000000L) {
                result.band = "6m";
                if (frequency >= 50000000L && frequency < 50100000L) {
                    result.mode = "CW";
                    return result;
                }
                if (frequency >= 50100000L && frequency < 50500000L) {
                    result.mode = "NRW";
                    return result;
                }
                if (frequency >= 50500000L && frequency < 54000000L) {
                    result.mode = "ALL";
                    return result;
                }
            } else {
                // The 4m band has no sub-ranges and always returns mode ALL.
                if (frequency >= 70000000L && frequency <= 70500000L) {
                    result.band = "4m";
                    result.mode = "ALL";
                    return result;
                }
                if (frequency >= 144000000L && frequency <= 146000000L) {
                    result.band = "2m";
                    if (frequency >= 144000000L && frequency < 144035000L) {
                        result.mode = "EME";
                        return result;
                    }
                    if (frequency >= 144035000L && frequency < 144135000L) {
                        result.mode = "CW";
                        return result;
                    }
                    if (frequency >= 144135000L && frequency < 144150000L) {
                        result.mode = "DIG";
                        return result;
                    }
                    if (frequency >= 144150000L && frequency < 144165000L) {
                        result.mode = "EME";
                        return result;
                    }
                    if (frequency >= 144165000L && frequency < 144399000L) {
                        result.mode = "SSB";
                        return result;
                    }
                    if (frequency >= 144400000L && frequency < 144490000L) {
                        result.mode = "BCN";
                        return result;
                    }
                    if (frequency >= 144500000L && frequency < 144794000L) {
                        result.mode = "ALL";
                        return result;
                    }
                    if (frequency >= 145000000L && frequency < 145800000L) {
                        result.mode = "FM";
                        return result;
                    }
                    if (frequency >= 145806000L && frequency < 146000000L) {
                        result.mode = "SAT";
                        return result;
                    }
                } else {
                    // This test is true outside 430–440 MHz, so the 70cm band, including exactly
                    // 440000000, is handled after this block.
                    if (frequency < 430000000L || frequency > 440000000L) {
                        if (frequency >= 446000000L && frequency <= 446193750L) {
                            result.band = "PMR";
                            // PMR446 channels are spaced 12.5 kHz apart starting at 446.00625 MHz
                            double offset = frequency - 446006250L;
                            // The offset is divided by the 12.5 kHz spacing and truncated, so
                            // 446006250 gives CH-1, 446193750 gives CH-16, and 446000000 gives
                            // -0.5, which truncates to 0 and also gives CH-1.
                            result.mode = "CH-" + BA.NumberToString((int) (offset / 12500.0) + 1);
                            return result;
                        }
                        // Any other frequency gets mode "-" and a band named by its decade range;
                        // e.g. 2.5 MHz skips every amateur band and ends as "MF", and 0 or a
                        // negative frequency ends as "VLF".
                        result.mode = "-";
                        if (frequency < 30000L) {
                            result.band = "VLF";
                            return result;
                        }
                        if (frequency < 300000L) {
                            result.band = "LF";
                            return result;
                        }
                        if (frequency < 3000000L) {
                            result.band = "MF";
                            return result;
                        }
                        if (frequency < 30000000L) {
                            result.band = "HF";
                            return result;
                        }
                        if (frequency < 300000000L) {
                            result.band = "VHF";
                            return result;
                        }
                        if (frequency < 3000000000L) {
                            result.band = "UHF";
                            return result;
                        }
                        // At 3 GHz and above no band name applies and an empty band is returned.
                        result.band = "";
                        return result;
                    }
                    result.band = "70cm";
                    if (frequency >= 430000000L && frequency < 432000000L) {
                        result.mode = "ALL";
                        return result;
                    }
                    if (frequency >= 432000000L && frequency < 432150000L) {
                        result.mode = "CW";
                        return result;
                    }
                    if (frequency >= 432150000L && frequency < 432800000L) {
                        result.mode = "ALL";
                        return result;
                    }
                    if (frequency >= 432800000L && frequency < 432990000L) {
                        result.mode = "BCN";
                        return result;
                    }
                    if (frequency >= 432990000L && frequency < 433000000L) {
                        result.mode = "ALL";
                        return result;
                    }
                    if (frequency >= 433000000L && frequency < 433400000L) {
                        result.mode = "RPT";
                        return result;
                    }
                    if (frequency >= 433400000L && frequency < 434600000L) {
                        result.mode = "FM";
                        return result;
                    }
                    if (frequency >= 433600000L && frequency < 435000000L) {
                        result.mode = "RPT";
                        return result;
                    }
                    if (frequency >= 435000000L && frequency < 439800000L) {
                        result.mode = "STV";
                        return result;
                    }
                    // The PKT sub-range does not return here, but falls through to the shared
                    // return at the end with the same result.
                    if (frequency >= 439800000L && frequency < 440000000L) {
                        result.mode = "PKT";
                    }
                }
            }
        }
        return result;
    }

    public static String _getdayname(BA ba, long ticks) throws Exception {
        String dateFormat = DateTime.getDateFormat();
        // The date format is process-wide, so the old pattern is saved and restored after
        // formatting; "EEEE" gives the full day name in the default locale.
        DateTime.setDateFormat("EEEE");
        String dayName = DateTime.Date(ticks);
        DateTime.setDateFormat(dateFormat);
        return dayName;
    }

    public static Map _getsettingsmap(BA ba) throws Exception {
        // The multi-user map is used only when its own MULTIUSER entry is exactly "ON"; otherwise,
        // including when that key is missing, the local settings map is returned.
        if (main._multiusersettings.GetDefault("MULTIUSER", "").equals("ON")) {
            return main._multiusersettings;
        }
        return main._localsettings;
    }

    public static String _getusbclassname(BA ba, int usbClass) throws Exception {
        // Maps standard USB device class codes to names; codes without a case, such as 4 or 12,
        // fall to the default text with the number, e.g. "Unknown (4)".
        switch (usbClass) {
            case 0:
                return "Defined at Device level";
            case 1:
                return "Audio";
            case 2:
                return "CDC Control";
            case 3:
                return "HID";
            case 5:
                return "Physical";
            case 6:
                return "Image";
            case 7:
                return "Printer";
            case 8:
                return "Mass Storage";
            case 9:
                return "Hub";
            case 10:
                return "CDC Data";
            case 11:
                return "Smart Card";
            case 13:
                return "Content Security";
            case 14:
                return "Video";
            case 15:
                return "Personal Healthcare";
            case 16:
                return "Audio/Video Devices";
            case 17:
                return "Billboard Device";
            case 18:
                return "USB Type-C Bridge";
            case 255:
                return "Vendor Specific";
            default:
                return "Unknown (" + BA.NumberToString(usbClass) + ")";
        }
    }

    public static String _getmonthname(BA ba, long ticks) throws Exception {
        String dateFormat = DateTime.getDateFormat();
        // Same save-and-restore of the global date format as _getdayname, with "MMMM" giving the
        // full month name.
        DateTime.setDateFormat("MMMM");
        String monthName = DateTime.Date(ticks);
        DateTime.setDateFormat(dateFormat);
        return monthName;
    }

    public static int _getsetvalueint(BA ba, String key) throws Exception {
        // Returns 0 when settings were never loaded, when the key has no "<LIN" part, or when the
        // sixth entry is missing or not numeric.
        if (Common.Not(main.settings.IsInitialized())) {
            return 0;
        }
        // Keys are stored with a "SET_" prefix, so a key "AF" reads the entry "SET_AF".
        String v = BA.ObjectToString(main.settings.GetDefault("SET_" + key, ""));
        if (!v.toUpperCase().contains("<LIN")) {
            return 0;
        }
        // Only the text from "<LIN" onward is split on ";", so anything before that marker is
        // ignored.
        String s = v.substring(v.indexOf("<LIN"));
        List l = sm.splitToList(ba, s, ";");
        // More than five entries are needed so that index 5, the sixth entry, exists before it is
        // tested for a number.
        if (l.getSize() <= 5 || !Common.IsNumber(BA.ObjectToString(l.Get(5)))) {
            return 0;
        }
        return (int) BA.ObjectToNumber(l.Get(5));
    }

    public static String _getsetlinevalue(BA ba, String key) throws Exception {
        if (Common.Not(main.settings.IsInitialized())) {
            return "";
        }
        // Any key that starts with TXPWR returns "W" without reading the settings, but only once
        // settings are initialized.
        if (key.startsWith("TXPWR")) {
            return "W";
        }
        String v = BA.ObjectToString(main.settings.GetDefault("SET_" + key, ""));
        if (v.toUpperCase().contains("<LIN")) {
            String s = v.substring(v.indexOf("<LIN"));
            List l = sm.splitToList(ba, s, ";");
            // The same more-than-five-entries rule as _getsetvalueint is kept, but here the fifth
            // entry (index 4) is returned as text.
            if (l.getSize() > 5) {
                return BA.ObjectToString(l.Get(4));
            }
        }
        return "";
    }

    public static String _joinlist(BA ba, List l, String separator) throws Exception {
        String s = "";
        // An uninitialized or empty list returns "" rather than throwing.
        if (!Common.Not(l.IsInitialized()) && l.getSize() != 0) {
            int last = l.getSize() - 1;
            for (int i = 0; i <= last; i++) {
                // The separator is appended after every item and the last one cut off afterwards,
                // e.g. ["a","b"] with "," builds "a,b," and returns "a,b".
                s = s + BA.ObjectToString(l.Get(i)) + separator;
            }
            return s.substring(0, s.length() - separator.length());
        }
        return "";
    }

    public static main._utctime _getutctime(BA ba, long ticks) throws Exception {
        main._utctime utcTime = new main._utctime();
        // The time zone is set to UTC before any field is read, so day and month names and every
        // number below are in UTC; the zone stays changed for the rest of the process.
        DateTime.SetTimeZone(0);
        utcTime.DayName = _getdayname(ba, ticks);
        // NumberFormat with two minimum digits pads single digits, e.g. day 5 becomes "05"; only
        // the year is left unpadded.
        utcTime.Day = Common.NumberFormat(DateTime.GetDayOfMonth(ticks), 2, 0);
        utcTime.MonthName = _getmonthname(ba, ticks);
        utcTime.Month = Common.NumberFormat(DateTime.GetMonth(ticks), 2, 0);
        utcTime.Year = BA.NumberToString(DateTime.GetYear(ticks));
        int hour = DateTime.GetHour(ticks);
        // Folds the hour back into 0–23 if it falls outside that range, before it is padded to two
        // digits.
        if (hour < 0) {
            hour += 24;
        }
        utcTime.Hour = Common.NumberFormat(hour >= 24 ? hour - 24 : hour, 2, 0);
        utcTime.Minute = Common.NumberFormat(DateTime.GetMinute(ticks), 2, 0);
        utcTime.Second = Common.NumberFormat(DateTime.GetSecond(ticks), 2, 0);
        return utcTime;
    }

    public static boolean _isaudiodefault(BA ba) throws Exception {
        // Returns true when either the stored input or the output device is "-2", the value that
        // _findaudiodeviceindex gives for "CAT Audio"; only when neither is "-2" is it false.
        if (!main._multiusersettings.GetDefault("RAUDIOINDEVICE", "").equals("-2")) {
            if (!main._multiusersettings.GetDefault("RAUDIOOUTDEVICE", "").equals("-2")) {
                return false;
            }
        }
        return true;
    }

    public static Map _listtomap(BA ba, List l) throws Exception {
        Map m = new Map();
        m.Initialize();
        if (l.getSize() != 0) {
            int size = l.getSize();
            for (int i = 0; i < size; i++) {
                String s = BA.ObjectToString(l.Get(i));
                // An entry is kept only when "=" appears after the first character and before the
                // last, so "=x" and "x=" are dropped.
                if (s.contains("=") && s.indexOf("=") > 0 && s.indexOf("=") < s.length() - 1) {
                    // The split is at the first "=", so "a=b=c" stores key "a" with value "b=c"; a
                    // repeated key overwrites the earlier value.
                    m.Put(s.substring(0, s.indexOf("=")), s.substring(s.indexOf("=") + 1));
                }
            }
        }
        return m;
    }

    public static String _writelog(BA ba, String s) throws Exception {
        // don't write logs if disabled
        if (Common.Not(main._logenabled)) {
            return "";
        }
        File.TextWriterWrapper twr = new File.TextWriterWrapper();
        // This sets the process-wide time format and does not restore it, so later time formatting
        // elsewhere uses hours, minutes, seconds and milliseconds.
        DateTime.setTimeFormat("HH:mm:ss.SSS");
        // The log file in the internal directory is opened in append mode on each call and closed
        // at the end, so each line is flushed before returning.
        twr.Initialize(File.OpenOutput(File.getDirInternal(), "prxtx.log", true).getObject());
        // A message starting with "#" is written as-is without its "#" and with no timestamp;
        // other messages get a "HH:mm:ss.SSS --> " prefix. Both end in CR LF.
        if (s.startsWith("#")) {
            twr.Write(s.substring(1) + BA.ObjectToString(Common.Chr(13)) + BA.ObjectToString(Common.Chr(10)));
            if (main._notifymainenabled) {
                BA targetBA = ba.processBA != null ? ba.processBA : ba;
                // When enabled, the same text is also passed to Main's add_to_log, using the
                // process BA when one exists.
                Common.CallSubNew2(targetBA, main.getObject(), "add_to_log", s.substring(1));
            }
        } else {
            twr.Write(DateTime.Time(DateTime.getNow()) + " --> " + s + BA.ObjectToString(Common.Chr(13))
                    + BA.ObjectToString(Common.Chr(10)));
            if (main._notifymainenabled) {
                BA targetBA = ba.processBA != null ? ba.processBA : ba;
                // The time is read again for the screen copy, so its timestamp can differ slightly
                // from the one written to the file.
                Common.CallSubNew2(targetBA, main.getObject(), "add_to_log", DateTime.Time(DateTime.getNow()) + " --> " + s);
            }
        }
        twr.Close();
        return "";
    }

    // Linear interpolation over a comma separated table of "key=value" pairs sorted by key
    public static double _interpolatevalue(BA ba, String table, double x) throws Exception {
        // Entries are "key=value" pairs with keys in ascending order; fewer than two entries, or
        // an x that is not a number, returns the marker 9999.
        List pairs = sm.splitToList(ba, table, ",");
        if (pairs.getSize() < 2) {
            return 9999.0;
        }
        if (Common.Not(Common.IsNumber(BA.NumberToString(x)))) {
            return 9999.0;
        }
        int last = pairs.getSize() - 1;
        double upperValue = 0.0;
        int i = 0;
        while (i <= last) {
            long rounded;
            try {
                String lowerPair = BA.ObjectToString(pairs.Get(i));
                // Each pass reads one entry and the next, so i advances by one and every
                // neighbouring pair is tried as an interval.
                i++;
                String upperPair = BA.ObjectToString(pairs.Get(i));
                double lowerKey = Double.parseDouble(lowerPair.substring(0, lowerPair.indexOf("=")));
                double upperKey = Double.parseDouble(upperPair.substring(0, upperPair.indexOf("=")));
                double lowerValue = Double.parseDouble(lowerPair.substring(lowerPair.indexOf("=") + 1));
                upperValue = Double.parseDouble(upperPair.substring(upperPair.indexOf("=") + 1));
                // Skips to the next pair unless lowerKey <= x <= upperKey; with entries "0=1" and
                // "10=2" and x = 5, the value is 1 + (2-1)*5/10 = 1.5.
                if (!(lowerKey <= x) || !(upperKey >= x)) {
                    continue;
                }
                // Scaling by 100 before rounding keeps two decimals, so 1.5 becomes 150 and is
                // returned as 1.5.
                rounded = Common.Round((lowerValue + (upperValue - lowerValue) * (x - lowerKey) / (upperKey - lowerKey))
                        * 100.0);
            } catch (Exception e) {
                (ba.processBA != null ? ba.processBA : ba).setLastException(e);
                // When a pass reads past the last entry or hits text it cannot parse, the
                // exception is recorded on the BA and the last upper value read is returned,
                // rounded to two decimals; an x outside every interval ends this way.
                return Common.Round(upperValue * 100.0) / 100.0;
            }
            return rounded / 100.0;
        }
        return 9999.0;
    }

    public static String _process_globals() throws Exception {
        // Assigns the shared utils field; this has to run before any code reads ps.utils.
        utils = new Utils();
        return "";
    }

    public static String _show_message(BA ba, String m) throws Exception {
        // Empty messages are dropped; others go to Main in green.
        if (m.equals("")) {
            return "";
        }
        _notifymain(ba, m, Colors.Green);
        return "";
    }

    public static String _notifymain(BA ba, String m, int color) throws Exception {
        // Calls the S_M sub in Main with the text and color, using the process BA when one exists
        // so it can be called from services.
        Common.CallSubNew3(ba.processBA != null ? ba.processBA : ba, "Main", "S_M", m, color);
        return "";
    }

    public static String _notifymainsecondary(BA ba, String m, int color) throws Exception {
        // Same as _notifymain but targets the S_M2 sub in Main.
        Common.CallSubNew3(ba.processBA != null ? ba.processBA : ba, "Main", "S_M2", m, color);
        return "";
    }

    public static double _torad(BA ba, double degrees) throws Exception {
        // Multiplies by π/180, so 180 degrees gives π radians.
        return degrees * Common.PI / 180.0;
    }
}
