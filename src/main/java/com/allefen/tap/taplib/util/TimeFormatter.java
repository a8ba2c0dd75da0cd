/*
 * Formats epoch milliseconds as a 12-hour time of day in the default locale and time zone. A new
 * SimpleDateFormat is made per call, so callers on different threads never share one instance.
 */
package com.allefen.tap.taplib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The time of day shown in the device notifications, e.g. "9:05 PM". */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(long millis) {
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(millis));
    }
}
