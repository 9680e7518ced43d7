/*
 * Every call builds a fresh UTC, US-locale, strict formatter, so the static methods share no
 * formatter state between threads. parse tries its patterns in order and takes the first that
 * reads the whole trimmed text. Text made by format is read back by the first pattern, whose XXX
 * accepts the literal Z.
 */
package unnamed;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feeds and the store write them. now() and format() give UTC ISO 8601 text with
 * milliseconds, which sorts in time order; parse() reads that, ISO 8601 and RFC 822 dates.
 */
public final class DateUtils {
    private static final String STORE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yy HH:mm:ss Z",
            "EEE, d MMM yy HH:mm:ss z",
    };

    private DateUtils() {
    }

    private static SimpleDateFormat formatter(String pattern) {
        // Locale.US keeps English day and month names, so RFC 822 text parses whatever the device
        // language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // over.
        format.setLenient(false);
        return format;
    }

    public static String now() {
        return format(new Date());
    }

    public static String format(Date date) {
        return formatter(STORE_FORMAT).format(date);
    }

    /**
     * Returns null when the text is no date in a known form.
     */
    public static Date parse(String text) {
        if (text == null)
            return null;
        text = text.trim();
        for (String pattern : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = formatter(pattern).parse(text, position);
            // Text with anything left after a pattern's match, such as a zone form no pattern
            // knows, fails that pattern and the next one is tried.
            if (date != null && position.getIndex() == text.length())
                return date;
        }
        return null;
    }

    /**
     * The time from date to now in words, such as "5 minutes ago".
     */
    public static String formatRelative(Date date, Date now) {
        // Spans are given no finer than minutes.
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
