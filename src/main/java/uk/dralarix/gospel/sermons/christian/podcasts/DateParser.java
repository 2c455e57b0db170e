/*
 * parse tries each pattern in turn, strictly and in US English, and returns the first date one
 * reads; patterns without a zone read as UTC.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that podcast feeds give their episodes: the RSS pubDate form (RFC 822, e.g.
 * "Sun, 06 Nov 1994 08:49:37 GMT"), the same without the day name, ISO 8601 (Atom) and plain
 * dates.
 */
public final class DateParser {

    /**
     * Order matters: SimpleDateFormat.parse needs only a matching prefix, so longer forms come
     * first. Example: "2021-03-04T10:00:00Z" is read by the first ISO form; were "yyyy-MM-dd"
     * first, it would read just the date.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Returns null for a null string or one that no pattern reads.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format per pattern and call, since SimpleDateFormat instances must not be
            // shared between threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict, so a day of 31 in February or month 13 is rejected instead of rolled over.
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
