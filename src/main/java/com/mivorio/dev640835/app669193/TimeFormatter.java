/*
 * Turns milliseconds into whole minutes and seconds, truncating rather than rounding.
 */
package com.mivorio.dev640835.app669193;

import java.util.Locale;

/**
 * Formats a playback time for the control bar as minutes and seconds, "m:ss".
 */
public final class TimeFormatter {

    private TimeFormatter() { }

    /**
     * 61000 gives "1:01"; a negative time gives "0:00".
     */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        // Minutes never roll into hours: 3600000 gives "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
