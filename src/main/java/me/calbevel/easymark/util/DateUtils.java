/*
 * Converts between strings and Dates or epoch-millisecond timestamps with SimpleDateFormat,
 * defaulting to yyyy-MM-dd HH:mm:ss in the default locale and time zone; each call builds its own
 * formatter.
 */
package me.calbevel.easymark.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class for time handling.
 */
public class DateUtils {

    public static Date parseDate(String dateStr) {
        return parseDateWithPattern(dateStr, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date parseDateWithPattern(String dateStr, String pattern) {
        SimpleDateFormat dateFmt = new SimpleDateFormat(pattern);
        Date result = null;
        try {
            // Text that does not match the pattern prints a stack trace and yields null, so
            // callers must handle a null Date.
            result = dateFmt.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String formatDate(long ts) {
        return formatDateWithPattern(ts, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDateWithPattern(long ts, String pattern) {
        SimpleDateFormat dateFmt = new SimpleDateFormat(pattern);
        return dateFmt.format(ts);
    }

}
