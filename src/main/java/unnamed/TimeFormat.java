/*
 * Turns millisecond or second counts into clock texts, and byte counts into Formatter sizes or
 * progress-bar units.
 */
package unnamed;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times ("1:05", "1:02:03") and download amounts.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String formatMillis(int millis) {
        // Integer division drops the remainder, so 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // Negative times show as "0:00".
        if (seconds < 0)
            seconds = 0;
        int hours = seconds / 3600;
        // 3723 s gives 1 hour, 2 minutes and 3 seconds, "1:02:03"; 65 s gives "1:05", with the
        // minutes unpadded when there are no hours.
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** E.g. "Downloading 1.2 MB / 3.4 MB". */
    public static String formatProgress(Context context, long bytes, long totalBytes, String label) {
        return label + " " + Formatter.formatFileSize(context, bytes) + " / "
                + Formatter.formatFileSize(context, totalBytes);
    }

    /** E.g. "1.2 MB (unknown total size)". */
    public static String formatReceived(Context context, long bytes, String label) {
        return Formatter.formatFileSize(context, bytes) + " (" + label + ")";
    }

    /** Byte counts in kilobytes, so that a progress bar's int range holds them. */
    public static int toProgressUnits(long bytes) {
        // 3,500,000 bytes give 3417; an int holds about 2 TB counted in kilobytes.
        return (int) (bytes / 1024);
    }
}
