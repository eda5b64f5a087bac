/*
 * Static helpers that decide when viewing counts, normalize titles into comparison keys, and score
 * word overlap between a title's metadata and an overview text.
 */
package local.mirror.bug;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class DiscoveryPolicy {
  static boolean eligible(long watched, int vote, boolean playing, boolean buffering, boolean seeking, long bufferedAhead) {
    // A title needs at least 10 minutes watched unless vote is 1 or 3. It must also be playing,
    // not buffering or seeking, and have over 20000 ms buffered ahead.
    return (watched >= 600000 || vote == 1 || vote == 3) && playing && !buffering && !seeking && bufferedAhead > 20000;
  }
  /**
   * Decomposes accents and drops marks, so "Amélie" becomes "amelie". Each run of
   * non-alphanumerics becomes one space, and null becomes "".
   */
  static String norm(String value) { return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim(); }
  /**
   * Parenthesized language or quality tags are removed first, so "Dune (4K)" with "2021" and
   * "movie" gives "dune|2021|movie". The fallback is returned when the normalized title is empty
   * or the year is empty.
   */
  static String identity(String title, String year, String section, String fallback) { String stripped = title.replaceAll("(?i)\\s*\\((hindi|english|tamil|telugu|dubbed|original|hd|4k)\\)\\s*", " "); return norm(stripped).isEmpty() || year.isEmpty() ? fallback : norm(stripped) + "|" + year + "|" + section; }
  static Set<String> words(String text) {
    Set<String> out = new HashSet<>();
    Set<String> stop = new HashSet<>(Arrays.asList("their", "there", "about", "after", "before", "which", "where", "would", "could", "through", "these", "those", "while", "young", "woman", "women", "family", "lives", "life", "must", "with", "from", "that", "this", "into", "they", "them", "when", "have", "will", "film", "movie", "story"));
    // Only words longer than three characters that are not stop words are kept, so "war" or "the"
    // never count.
    for (String word : norm(text).split(" ")) if (word.length() > 3 && !stop.contains(word)) out.add(word);
    return out;
  }
  /**
   * Adds 3 per distinct overview word also in the title and 7 per '|'-separated person whose
   * normalized name appears in the normalized overview. Drama and comedy each add 1. For example,
   * one shared word plus one named person gives 10, and an empty overview gives 0.
   */
  static int score(String title, String overview, String genres, String people) {
    if (overview == null || overview.trim().isEmpty()) return 0;
    Set<String> titleW = words(title), overviewW = words(overview);
    int score = 0;
    for (String word : overviewW) if (titleW.contains(word)) score += 3;
    String body = norm(overview);
    for (String name : people.split("\\|")) if (!name.trim().isEmpty() && body.contains(norm(name))) score += 7;
    String genre = norm(genres); if (genre.contains("drama")) score += 1; if (genre.contains("comedy")) score += 1;
    return score;
  }
}
