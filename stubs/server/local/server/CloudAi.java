// Replaces the language model behind the cloud's POST /v1/ai with a plain stand-in: each prompt the app
// builds (AiAssist, DiscoveryPilot, CaptionPreview) gets the JSON shape it asks for, computed from the data
// the prompt carries and from library.json's titles (genre and cast names are the words compared).
package local.server;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CloudAi {
    final JSONArray library;

    CloudAi(JSONArray library) { this.library = library; }

    static String norm(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** The answer's data, or null for a prompt this stand-in does not know. */
    JSONObject answer(String prompt, JSONArray pictures) throws Exception {
        if (prompt.startsWith("Rank only supplied playable candidate IDs")) return rank(prompt);
        if (prompt.startsWith("Recommend up to 18 titles")) return plan(prompt);
        if (prompt.startsWith("Choose an engaging, spoiler-light preview")) return still(pictures);
        if (prompt.startsWith("Choose a compelling preview START")) return cues(prompt);
        return null;
    }

    /** The JSON value that follows the marker in the prompt. */
    static Object after(String prompt, String marker) throws Exception {
        int at = prompt.indexOf(marker);
        return at < 0 ? null : new JSONTokener(prompt.substring(at + marker.length())).nextValue();
    }

    /** The library title with the item's id (provider prefix dropped) or title, or null. */
    JSONObject find(JSONObject item) throws Exception {
        String id = item.optString("id").replaceFirst("^(nf|pv|hs):", ""), title = norm(item.optString("title", item.optString("t")));
        for (int i = 0; i < library.length(); i++) {
            JSONObject known = library.getJSONObject(i);
            if (known.getString("id").equals(id) || !title.isEmpty() && norm(known.getString("title")).equals(title)) return known;
        }
        return null;
    }

    /** Genre and cast names of the item and of its library title, lower case. */
    Set<String> words(JSONObject item) throws Exception {
        Set<String> out = new LinkedHashSet<>();
        for (JSONObject source : new JSONObject[]{item, find(item)}) if (source != null)
            for (String key : new String[]{"genre", "genres", "cast"}) {
                Object value = source.opt(key);
                List<String> names = new ArrayList<>();
                if (value instanceof JSONArray) for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    Object one = ((JSONArray) value).get(i);
                    names.add(one instanceof JSONObject ? ((JSONObject) one).optString("name") : String.valueOf(one));
                }
                else if (value instanceof String) names.addAll(List.of(((String) value).split("[,|/]")));
                for (String name : names) if (!name.trim().isEmpty()) out.add(name.trim().toLowerCase(Locale.ROOT));
            }
        return out;
    }

    static Set<String> shared(Set<String> a, Set<String> b) {
        Set<String> out = new LinkedHashSet<>(a);
        out.retainAll(b);
        return out;
    }

    static boolean same(JSONObject a, JSONObject b) {
        String x = a.optString("id").replaceFirst("^(nf|pv|hs):", ""), y = b.optString("id").replaceFirst("^(nf|pv|hs):", "");
        return !x.isEmpty() && x.equals(y) || !norm(a.optString("title")).isEmpty() && norm(a.optString("title")).equals(norm(b.optString("title")));
    }

    // Rankers: the supplied candidates that share words with the current title, 70 for one shared word
    // and 10 more for each further one, best first, at most the number the prompt allows.
    JSONObject rank(String prompt) throws Exception {
        JSONObject data = (JSONObject) after(prompt, "Data: ");
        JSONObject current = data.optJSONObject("title") != null ? data.getJSONObject("title") : data;
        Set<String> wanted = words(current);
        JSONArray candidates = data.getJSONArray("candidates");
        List<JSONObject> matches = new ArrayList<>();
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject candidate = candidates.getJSONObject(i);
            Set<String> common = shared(words(candidate), wanted);
            if (common.isEmpty() || same(candidate, current)) continue;
            JSONObject match = new JSONObject().put("id", candidate.getString("id")).put("score", Math.min(100, 60 + 10 * common.size()));
            if (prompt.contains("\"reason\"")) match.put("reason", "Shares " + String.join(", ", common));
            matches.add(match);
        }
        matches.sort((a, b) -> b.optInt("score") - a.optInt("score"));
        Matcher most = Pattern.compile("max(?:imum)? ?(\\d+)").matcher(prompt);
        return new JSONObject().put("matches", new JSONArray(matches.subList(0, Math.min(matches.size(), most.find() ? Integer.parseInt(most.group(1)) : 20))));
    }

    // Planner: of the library titles of the same type that share words with the title and were not
    // searched before, those sharing the most (so a later call brings the next ones), and the shared
    // words as signals.
    JSONObject plan(String prompt) throws Exception {
        JSONObject title = (JSONObject) after(prompt, "Data: ");
        Object previous = after(prompt, "Previously searched (avoid repeating): ");
        Set<String> avoid = new LinkedHashSet<>();
        if (previous instanceof JSONArray) for (int i = 0; i < ((JSONArray) previous).length(); i++) avoid.add(norm(((JSONArray) previous).optString(i)));
        JSONObject self = find(title);
        String type = self != null ? self.getString("type") : title.optString("type", "movie");
        Set<String> wanted = words(title), signals = new LinkedHashSet<>();
        Map<JSONObject, Set<String>> found = new LinkedHashMap<>();
        int most = 0;
        for (int i = 0; i < library.length(); i++) {
            JSONObject known = library.getJSONObject(i);
            Set<String> common = shared(words(known), wanted);
            if (!known.getString("type").equals(type) || common.isEmpty() || same(known, title) || avoid.contains(norm(known.getString("title")))) continue;
            found.put(known, common);
            most = Math.max(most, common.size());
        }
        JSONArray queries = new JSONArray();
        for (Map.Entry<JSONObject, Set<String>> entry : found.entrySet())
            if (entry.getValue().size() == most && queries.length() < 18) {
                queries.put(entry.getKey().getString("title"));
                signals.addAll(entry.getValue());
            }
        return new JSONObject().put("queries", queries).put("signals", new JSONArray(new ArrayList<>(signals).subList(0, Math.min(12, signals.size()))));
    }

    // Stills: the picture with the most bytes (the most detail, not a black frame); the confidence grows
    // with how much it stands out from the smallest.
    static JSONObject still(JSONArray pictures) throws Exception {
        if (pictures == null || pictures.length() == 0) return null;
        int best = 0, largest = 0, smallest = Integer.MAX_VALUE;
        for (int i = 0; i < pictures.length(); i++) {
            int size = Base64.getDecoder().decode(pictures.getString(i)).length;
            if (size > largest) { largest = size; best = i; }
            smallest = Math.min(smallest, size);
        }
        double confidence = Math.min(0.95, 0.5 + (largest - smallest) / (double) Math.max(1, largest));
        return new JSONObject().put("index", best).put("confidence", Math.round(confidence * 100) / 100.0);
    }

    // Subtitle cues: the supplied cue with the longest line, and the longest one at least 30 s from it.
    static JSONObject cues(String prompt) throws Exception {
        Matcher line = Pattern.compile("(?m)(?:^|Cues: )(\\d+) \\| (.*)$").matcher(prompt); // the first cue follows "Cues: "
        List<long[]> cues = new ArrayList<>(); // {ms, text length}
        while (line.find()) cues.add(new long[]{Long.parseLong(line.group(1)), line.group(2).length()});
        long[] first = null, second = null;
        for (long[] cue : cues) if (first == null || cue[1] > first[1]) first = cue;
        if (first == null) return new JSONObject().put("startMs", -1).put("confidence", 0.0);
        for (long[] cue : cues) if (Math.abs(cue[0] - first[0]) >= 30_000 && (second == null || cue[1] > second[1])) second = cue;
        JSONObject pick = new JSONObject().put("startMs", first[0]).put("confidence", second == null ? 0.7 : 0.8);
        return second == null ? pick : pick.put("secondStartMs", second[0]);
    }
}
