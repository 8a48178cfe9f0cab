package app.location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Calendar helpers for the server's date text ("yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" for plain
 * dates) and for shifting a calendar between local and UTC wall-clock time.
 */
public class DateUtils2 {

    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The current time shifted by the zone offset, so that formatting it in the default time
     * zone shows the UTC wall-clock time.
     */
    public static Calendar now() {
        Calendar calendar = Calendar.getInstance();
        subtractZoneOffset(calendar);
        return calendar;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" in the default time zone. Null, empty or
     * unparseable text gives null.
     */
    public static Calendar parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (String pattern : new String[]{DEFAULT_FORMAT, DATE_FORMAT}) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new SimpleDateFormat(pattern, Locale.getDefault()).parse(text));
                return calendar;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * A calendar in the default time zone set to the given milliseconds since the epoch.
     */
    public static Calendar fromMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Milliseconds since the epoch (UTC) of the calendar's instant.
     */
    public static long toUtcMillis(Calendar calendar) {
        return calendar.getTimeInMillis();
    }

    /**
     * Moves the calendar forward by its time zone's offset (with daylight saving) at that
     * instant: a UTC wall-clock time becomes the local one. Null is ignored.
     */
    public static void addZoneOffset(Calendar calendar) {
        if (calendar == null) {
            return;
        }
        calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
    }

    /**
     * The reverse of addZoneOffset: a local wall-clock time becomes the UTC one. Null is ignored.
     */
    public static void subtractZoneOffset(Calendar calendar) {
        if (calendar == null) {
            return;
        }
        calendar.add(Calendar.MILLISECOND, -calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
    }

    /**
     * The calendar as "yyyy-MM-dd HH:mm:ss" in the default time zone, as parseDate reads it. Null
     * gives null.
     */
    public static String toDefaultString(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        return new SimpleDateFormat(DEFAULT_FORMAT, Locale.getDefault()).format(calendar.getTime());
    }
}
