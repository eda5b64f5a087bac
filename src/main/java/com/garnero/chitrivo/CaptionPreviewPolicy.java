/*
 * Parses subtitle text into timed cues, builds a compact prompt sample from them and checks an
 * AI-picked timestamp against both. parse feeds sample, and accept requires the chosen time to
 * appear in that exact sample and among the cues, with a confidence from 0.65 to 1.
 */
package com.garnero.chitrivo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small pure rules for trusting AI-selected subtitle timestamps. */
final class CaptionPreviewPolicy {
    /**
     * Holds a start time in milliseconds and one line of text.
     */
    static final class Cue { long ms; String text; Cue(long ms, String text) { this.ms = ms; this.text = text; } }

    /**
     * Accepts mm:ss.mmm or hh:mm:ss.mmm with a comma or a dot; 01:02:03,456 becomes 3723.456
     * seconds, that is 3,723,456 ms.
     */
    static long time(String value) {
        double seconds = 0;
        for(String part : value.replace(',', '.').split(":")) seconds = seconds * 60 + Double.parseDouble(part);
        return (long) (seconds * 1000);
    }

    /** Extracts only timestamp+text tuples, skipping the first minute and repeated timestamps. */
    static List<Cue> parse(String caption) {
        List<Cue> cues = new ArrayList<>();
        // Only the first text line after each timestamp line is captured; tags such as <i> are
        // stripped afterwards.
        Matcher matcher = Pattern.compile("(?m)^((?:\\d{2}:)?\\d{2}:\\d{2}[.,]\\d{3})[ \\t]+-->[^\\r\\n]*[\\r\\n]+([^\\r\\n]+)").matcher(caption);
        Set<Long> seen = new HashSet<>();
        while (matcher.find()) {
            long ms = time(matcher.group(1)); String text = matcher.group(2).replaceAll("<[^>]+>", "").trim();
            // Cues before 60 seconds, cues empty after stripping and cues whose start was already
            // seen in this call are skipped.
            if (ms >= 60_000 && !text.isEmpty() && seen.add(ms)) cues.add(new Cue(ms, text));
        }
        cues.sort(Comparator.comparingLong(c -> c.ms));
        return cues;
    }

    static String sample(List<Cue> cues) {
        StringBuilder sample = new StringBuilder();
        // Only the first three quarters of the cues are offered, keeping picks away from the
        // ending, and the step aims at about 220 lines; 1000 cues give 750 eligible and a step of
        // 3, so 250 lines unless 22,000 characters is reached first.
        int eligible = Math.max(1, cues.size() * 3 / 4);
        int step = Math.max(1, eligible / 220);
        for (int i = 0; i < eligible && sample.length() < 22_000; i += step) {
            Cue cue = cues.get(i);
            // Each line is "ms | text" with the text cut to 150 characters; accept depends on this
            // format.
            sample.append(cue.ms).append(" | ").append(cue.text.substring(0, Math.min(150, cue.text.length()))).append('\n');
        }
        return sample.toString();
    }

    /** Rejects low-confidence picks and timestamps that are not in the supplied sample. */
    static boolean accept(List<Cue> cues, String sample, long ms, double confidence) {
        // The regex needs the number at the start of a sample line followed by " | ", so 123000
        // does not match inside 1123000, and NaN or infinite confidence fails the finite check.
        return Double.isFinite(confidence) && confidence >= .65 && confidence <= 1
            && sample.matches("(?s).*(?:^|\\n)" + ms + " \\| .*")
            && cues.stream().anyMatch(c -> c.ms == ms);
    }
}
