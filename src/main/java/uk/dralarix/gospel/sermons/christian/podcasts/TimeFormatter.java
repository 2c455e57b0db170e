/*
 * Turns play positions, durations and byte counts into display text. format cuts milliseconds down
 * to whole seconds and hands them to formatSeconds. The two formatProgress overloads fill a
 * caller's format with Android's file-size texts, and toProgressUnits scales bytes down to the
 * kilobyte units that progress bars count in.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play positions, durations and download progress.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A play position in milliseconds as "m:ss", or "h:mm:ss" from an hour on. Negative positions
     * show as "0:00".
     */
    public static String format(int milliseconds) {
        // Integer division truncates toward zero, so 1999 ms shows as "0:01" and -500 ms becomes 0
        // before the clamp.
        return formatSeconds(milliseconds / 1000);
    }

    /**
     * A duration in seconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        // For 3725 seconds: hours is 1, minutes is 62 % 60 = 2 and secs is 5, which gives
        // "1:02:05".
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device's locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills a format with two sizes, e.g. "Downloading %1$s of %2$s" gives "Downloading 1.2 MB of
     * 3.4 MB".
     */
    public static String formatProgress(Context context, long downloadedBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, downloadedBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * Fills a format with one size, for downloads whose total size is not known.
     */
    public static String formatProgress(Context context, long downloadedBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, downloadedBytes));
    }

    /**
     * Byte counts are long but a progress bar takes int, so bars count kilobytes.
     */
    public static int toProgressUnits(long bytes) {
        // The division truncates, so 1536 bytes give 1.
        return (int) (bytes / 1024);
    }
}
