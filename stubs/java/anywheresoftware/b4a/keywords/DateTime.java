// Stand-in for the B4A runtime's DateTime keywords: process-wide date format, time format and zone.
package anywheresoftware.b4a.keywords;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateTime {
    private static String dateFormat = "MM/dd/yyyy";
    private static String timeFormat = "HH:mm:ss";
    private static TimeZone zone = TimeZone.getDefault();

    public static long getNow() {
        return System.currentTimeMillis();
    }

    public static String getDateFormat() {
        return dateFormat;
    }

    public static void setDateFormat(String pattern) {
        dateFormat = pattern;
    }

    public static void setTimeFormat(String pattern) {
        timeFormat = pattern;
    }

    public static String Date(long ticks) {
        return format(dateFormat, ticks);
    }

    public static String Time(long ticks) {
        return format(timeFormat, ticks);
    }

    private static String format(String pattern, long ticks) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(zone);
        return format.format(ticks);
    }

    public static void SetTimeZone(double hours) {
        zone = new java.util.SimpleTimeZone((int) Math.round(hours * 3600000), "GMT");
    }

    private static int get(long ticks, int field) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(ticks);
        return calendar.get(field);
    }

    public static int GetYear(long ticks) {
        return get(ticks, Calendar.YEAR);
    }

    public static int GetMonth(long ticks) {
        return get(ticks, Calendar.MONTH) + 1;
    }

    public static int GetDayOfMonth(long ticks) {
        return get(ticks, Calendar.DAY_OF_MONTH);
    }

    public static int GetHour(long ticks) {
        return get(ticks, Calendar.HOUR_OF_DAY);
    }

    public static int GetMinute(long ticks) {
        return get(ticks, Calendar.MINUTE);
    }

    public static int GetSecond(long ticks) {
        return get(ticks, Calendar.SECOND);
    }
}
