/*
 * Turns raw subtitle text into timestamped cues, samples them for the model prompt, and validates
 * the model's chosen time. CaptionPreview calls parse, then sample, then accept with the same cue
 * list and sample string.
 */
package local.mirror.bug;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CaptionPreviewPolicy {
  static final class Cue { long ms; String text; Cue(long m, String t) { ms = m; text = t; } }
  /**
   * Splits on colons and accumulates in base 60. For example, "01:02:03,500" gives 3723.5 s, or
   * 3723500 ms, and "02:03.250" gives 123250 ms.
   */
  static long time(String raw) { double seconds = 0; for (String part : raw.replace(',', '.').split(":")) seconds = seconds * 60 + Double.parseDouble(part); return (long) (seconds * 1000); }
  static List<Cue> parse(String text) {
    List<Cue> cues = new ArrayList<>();
    // Matches a start time at line start, followed by whitespace and "-->", and captures only the
    // first text line after it. The hour field is optional.
    Matcher matcher = Pattern.compile("(?m)^((?:\\d{2}:)?\\d{2}:\\d{2}[.,]\\d{3})[ \\t]+-->[^\\r\\n]*[\\r\\n]+([^\\r\\n]+)").matcher(text);
    Set<Long> used = new HashSet<>();
    while (matcher.find()) {
      long ms = time(matcher.group(1)); String line = matcher.group(2).replaceAll("<[^>]+>", "").trim();
      // Drops cues before 60000 ms, cues left empty after tag stripping, and repeated start times,
      // keeping the first.
      if (ms >= 60000 && !line.isEmpty() && used.add(ms)) cues.add(new Cue(ms, line));
    }
    cues.sort(Comparator.comparingLong(cue -> cue.ms));
    return cues;
  }
  static String sample(List<Cue> cues) {
    // Only the first three quarters of cues are offered, stepped to about 220 lines. For example,
    // 1000 cues give allowed 750 and step 3, so 250 lines, each cut to 150 characters, stopping
    // once the text reaches 22000 characters.
    StringBuilder builder = new StringBuilder(); int allowed = Math.max(1, cues.size() * 3 / 4), step = Math.max(1, allowed / 220);
    for (int i = 0; i < allowed && builder.length() < 22000; i += step) { Cue cue = cues.get(i); builder.append(cue.ms).append(" | ").append(cue.text.substring(0, Math.min(150, cue.text.length()))).append('\n'); }
    return builder.toString();
  }
  static boolean accept(List<Cue> cues, String sample, long time, double confidence) {
    // The confidence must be finite and within 0.65 to 1. The time must also begin a sample line,
    // so 123000 needs a line "123000 | …", and must equal some cue's ms.
    return Double.isFinite(confidence) && confidence >= .65 && confidence <= 1 && sample.matches("(?s).*(?:^|\\n)" + time + " \\| .*") && cues.stream().anyMatch(cue -> cue.ms == time);
  }
}
