/*
 * Turns milliseconds into clock text and drops partial seconds: 3,599,999 gives 59:59 and
 * 3,600,000 gives 1:00:00.
 */
package com.mivorio.dev546104.app988566;

import java.util.Locale;

/** Shows a time in milliseconds as the player's controls do: "m:ss", or "h:mm:ss" from an hour on. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            // Minutes are counted within the hour, so 3725 s gives 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
