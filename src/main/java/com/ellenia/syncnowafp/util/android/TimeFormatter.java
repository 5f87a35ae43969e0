package com.ellenia.syncnowafp.util.android;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {
    /**
     * Converts the specified milliseconds to hour minute and seconds notation
     * @param milli the time in milliseconds
     * @return the time in hh:mm:ss notation
     */
    public static String formatAsHHMMSS(long milli) {
        // Worked example: 3,723,000 ms gives 1 h, 62 min total and 3723 s total, reduced to
        // "01:02:03". A value of -61,000 gives "-00:01:01". Hours do not wrap, so 90,000,000 ms
        // gives "25:00:00".
        String sign = "";
        if (milli < 0) {
            sign = "-";
            milli = Math.abs(milli);
        }
        long hours = TimeUnit.MILLISECONDS.toHours(milli);
        long min = TimeUnit.MILLISECONDS.toMinutes(milli);
        long sec = TimeUnit.MILLISECONDS.toSeconds(milli);

        sec -= TimeUnit.MINUTES.toSeconds(min);
        min -= TimeUnit.HOURS.toMinutes(hours);
        return String.format(Locale.US, "%s%02d:%02d:%02d", sign, hours, min, sec);
    }

    /**
     * Converts the UTC timestamp (yyyy-MM-DDTHH:MM:SS.SSS, anything after the millisecond block is ignored)
     * to a date
     * @param timestampUTC input UTC timestamp
     * @return the parsed date
     */
    public static Date getDateFromTimestampUTC(String timestampUTC) throws ParseException {
        // One 'S' still reads all millisecond digits, so ".123" parses as 123 ms.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Input shorter than 23 characters throws StringIndexOutOfBoundsException, not
        // ParseException.
        String clipped_input = timestampUTC.substring(0, 23);
        return utcFormat.parse(clipped_input);
    }

    /**
     * Formats the specified date in the default time zone as yyyy-MM-dd HH:mm:ssZZZ
     * @param date the date to format
     * @return the formatted date
     */
    public static String getFormattedDate(Date date) {
        // No zone is set, so the default time zone applies. ZZZ prints its offset, such as +0100.
        DateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ", Locale.US);
        return localFormat.format(date);
    }

}
