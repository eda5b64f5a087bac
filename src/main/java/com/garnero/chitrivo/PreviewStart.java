/*
 * Parses a duration written as "H:MM:SS" or as hours and minutes such as "1h 30m" or "45 min" into
 * milliseconds. It returns 0 for null, unmatched or out-of-range input.
 */
package com.garnero.chitrivo;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PreviewStart {
    static long durationMs(String value) {
        if (value == null)
            return 0;
        value = value.trim().toLowerCase(Locale.ROOT);
        if (value.matches("\\d{1,2}:\\d{2}:\\d{2}")) {
            String[] p = value.split(":");
            int m = Integer.parseInt(p[1]), s = Integer.parseInt(p[2]);
            // Minutes and seconds must be under 60. For example, "1:02:03" gives 3,723,000.
            return m < 60 && s < 60 ? (Long.parseLong(p[0]) * 3600 + m * 60 + s) * 1000 : 0;
        }
        // The whole string must match the pattern, so extra words reject it.
        if (!value.matches("(?:\\d+\\s*h(?:ours?|rs?)?\\s*)?(?:\\d+\\s*m(?:in(?:utes?)?)?\\s*)?"))
            return 0;
        Matcher hours = Pattern.compile("(\\d+)\\s*h").matcher(value);
        Matcher minutes = Pattern.compile("(\\d+)\\s*m").matcher(value);
        try {
            long duration = (hours.find() ? Long.parseLong(hours.group(1)) * 3_600_000 : 0)
                    + (minutes.find() ? Long.parseLong(minutes.group(1)) * 60_000 : 0);
            // Results must be over zero and at most 24 hours. "90m" gives 5,400,000, and digits
            // too long to parse fall into the catch and give 0.
            return duration > 0 && duration <= 86_400_000 ? duration : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
