/*
 * Turns server date strings into display text in UK English. Each public method passes a pattern
 * to format, except the day-suffix method, which reads the day number itself. Both rely on parse
 * and fall back to the input string, or "" for null, when parse gives null. parse chooses a strict
 * full-timestamp or date-only reading from the string's length and its character at index 10.
 * Anything after the first 19 or 10 characters, such as an offset, is cut off before parsing.
 */
package uk.co.garnolia.garnolia.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the server's timestamps ("yyyy-MM-dd'T'HH:mm:ss", optionally followed by an offset such as "+00:00")
 * and dates ("yyyy-MM-dd") for display. Like EventFragment, it shows the time as written, ignoring the offset.
 * If a value cannot be parsed, it is returned as it is.
 */
public class DateUtils {

    /** e.g. "5 Jan 2016, 14:30" */
    public static String formatDateTimeString(Context context, String timestamp) {
        return format(timestamp, "d MMM yyyy, HH:mm");
    }

    /** e.g. "Monday" */
    public static String getWeekDayNameString(Context context, String timestamp) {
        return format(timestamp, "EEEE");
    }

    /** e.g. "1st", "22nd" */
    public static String getMonthDaySuffixString(Context context, String timestamp) {
        // Uses the same fallback as format, because the suffix is built from the day number rather
        // than from a pattern.
        Date date = parse(timestamp);
        if (date == null) {
            return timestamp == null ? "" : timestamp;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String suffix;
        // 11, 12 and 13 are tested first because their last digit would otherwise give "11st",
        // "12nd" and "13rd". For example, 21 gives 21 % 10 == 1, so "21st", while 12 is caught
        // here and gives "12th".
        if (day >= 11 && day <= 13) {
            suffix = "th";
        } else if (day % 10 == 1) {
            suffix = "st";
        } else if (day % 10 == 2) {
            suffix = "nd";
        } else if (day % 10 == 3) {
            suffix = "rd";
        } else {
            suffix = "th";
        }
        return day + suffix;
    }

    /** e.g. "January 2016" */
    public static String getMonthYearFullString(Context context, String timestamp) {
        return format(timestamp, "MMMM yyyy");
    }

    /** e.g. "Jan 2016" */
    public static String getMonthYearString(Context context, String timestamp) {
        return format(timestamp, "MMM yyyy");
    }

    private static String format(String timestamp, String pattern) {
        Date date = parse(timestamp);
        if (date == null) {
            return timestamp == null ? "" : timestamp;
        }
        // A new formatter is made on each call, so no formatter is shared between callers.
        // Locale.UK gives English names such as "Jan" and "Monday" whatever the device language.
        return new SimpleDateFormat(pattern, Locale.UK).format(date);
    }

    private static Date parse(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        try {
            // For example, "2016-01-05T14:30:00+00:00" has 'T' at index 10, so only
            // "2016-01-05T14:30:00" is parsed and the offset is dropped. "2016-01-05" takes the
            // date-only branch, and "2016" is too short for either branch and gives null.
            if (timestamp.length() >= 19 && timestamp.charAt(10) == 'T') {
                return strictFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timestamp.substring(0, 19));
            } else if (timestamp.length() >= 10) {
                return strictFormat("yyyy-MM-dd").parse(timestamp.substring(0, 10));
            }
        } catch (ParseException e) {
            // An invalid value is logged and falls through to null, so the caller shows the raw
            // string.
            Log.e(e);
        }
        return null;
    }

    private static SimpleDateFormat strictFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.UK);
        // Non-lenient, so an impossible date such as "2016-02-30" throws instead of rolling over
        // into March.
        format.setLenient(false);
        return format;
    }
}
