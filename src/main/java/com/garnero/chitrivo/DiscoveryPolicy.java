/*
 * Static helpers used for discovery: a gate that decides whether a playback session counts, a
 * normalized identity key for titles, and a keyword-overlap score between a title and a reason
 * text. norm() feeds identity(), words() and score(), so every comparison ignores accents, case
 * and punctuation.
 */
package com.garnero.chitrivo;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class DiscoveryPolicy {
    static boolean eligible(long watched, int vote, boolean playing, boolean buffering, boolean seeking, long bufferedAhead) {
        // Requires at least 10 minutes (600000 ms) watched unless vote is 1 or 3, and more than
        // 20000 ms buffered ahead.
        return (watched >= 600_000L || vote == 1 || vote == 3) && playing && !buffering && !seeking && bufferedAhead > 20_000L;
    }

    static String norm(String s) {
        // For example "Amélie (2001)!" is split by NFD into e plus an accent mark, the mark is
        // removed, the text is lowercased, and non-alphanumeric runs become single spaces, giving
        // "amelie 2001"; null gives "".
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    static String identity(String title, String normalizedYear, String kind, String fallback) {
        String base = title
            .replaceAll("(?i)\\s*\\((hindi|english|tamil|telugu|dubbed|original|hd|4k)\\)\\s*", " ");
        // Labels such as "(Hindi)" or "(4K)" are removed without regard to case; for example
        // ("Dune (HD)", "2021", "movie") gives "dune|2021|movie", and an empty normalized title or
        // year returns the fallback.
        return norm(base).isEmpty() || normalizedYear.isEmpty() ? fallback : norm(base) + "|" + normalizedYear + "|" + kind;
    }

    static Set<String> words(String value) {
        Set<String> result = new HashSet<>();
        for (String word : norm(value).split(" ")) {
            // Keeps only words longer than 3 characters that are not in the stop list; the
            // stop-list set is rebuilt for each word.
            if (word.length() > 3 && !new HashSet<>(Arrays.asList("their","there","about","after","before","which","where","would","could","through","these","those","while","young","woman","women","family","lives","life","must","with","from","that","this","into","they","them","when","have","will","film","movie","story")).contains(word)) result.add(word);
        }
        return result;
    }

    /**
     * Example: name "Night Harbor", reason "harbor mystery" and genre "Drama" with no matching
     * people score 3 for harbor plus 1 for drama, which is 4; a blank reason scores 0.
     */
    static int score(String name, String reason, String genre, String people) {
        if (reason == null || reason.trim().isEmpty()) return 0;
        int score = 0;
        Set<String> subject = words(name);
        for (String word : words(reason)) if (subject.contains(word)) score += 3;
        String lower = norm(reason);
        // Each non-blank |-separated name found inside the normalized reason adds 7; people must
        // not be null.
        for (String person : people.split("\\|")) if (!person.trim().isEmpty() && lower.contains(norm(person))) score += 7;
        String g = norm(genre);
        if (g.contains("drama")) score++;
        if (g.contains("comedy")) score++;
        return score;
    }
}
