/*
 * Stateless static text helpers. Clock strings are built by hand from whole seconds. Byte counts
 * are clamped into int progress units. Byte-size and percent strings are produced with Formatter
 * and String.format.
 */
package com.stream.alquran;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Clock texts ("m:ss", "h:mm:ss" from one hour on) and download progress texts of the screens.
 * Negative times show as 0:00.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as clock text; 61500 gives "1:01". */
    public static String formatMillis(int millis) {
        // Integer division drops the fraction, so 999 ms shows as 0:00.
        return formatSeconds(millis / 1000);
    }

    /** Seconds as clock text; 3725 gives "1:02:05". */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) seconds = 0;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because the hours are printed separately: for 3725 s, 3725 / 60 is 62
        // and 62 % 60 is 2.
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(':');
            // Minutes get a leading zero only after an hour field, so 65 s gives "1:05", not
            // "01:05".
            if (minutes < 10) text.append('0');
        }
        text.append(minutes).append(':');
        if (secs < 10) text.append('0');
        return text.append(secs).toString();
    }

    /** A byte count in the int units of a ProgressBar: whole kilobytes. */
    public static int toProgressUnits(long bytes) {
        long units = bytes / 1024;
        // Negative counts clamp to 0 and counts above Integer.MAX_VALUE clamp to that maximum, so
        // the cast cannot wrap; 5000 bytes gives 4.
        return units > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0L, units);
    }

    /** format with the done and total sizes as readable texts ("1.2 MB") for %1$s and %2$s. */
    public static String formatByteProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, doneBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** format with the done size as readable text for %1$s (total unknown). */
    public static String formatBytes(Context context, long doneBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, doneBytes));
    }

    /** Share of the duration played, as "25%"; empty without a duration. */
    public static String formatPercent(int positionSeconds, int durationSeconds) {
        if (durationSeconds <= 0) return "";
        // The 100L makes the multiplication long, so a large position cannot overflow int before
        // the division. A position past the end caps at 100%: 90 of 60 s gives "100%".
        long percent = Math.max(0L, Math.min(100L, positionSeconds * 100L / durationSeconds));
        return percent + "%";
    }
}
