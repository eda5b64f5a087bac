/*
 * Turns provider catalog and search responses into card JSON for the activity, prefixing every
 * card id with a two-letter provider code and a colon. load fetches one provider's main page on
 * the activity's api executor, converts it on the UI thread through convert and card, caches ok
 * results in memory, and falls back to that cache when the request throws. search sends one query
 * to three providers on a three-thread pool, merges their cards, and replies once after all three
 * workers finish. A generation counter and a shared connection set let a newer search abort older
 * in-flight requests; close disconnects them and stops the pool.
 */
package local.mirror.bug;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProviderCatalog {
    final MainActivity activity;
    /**
     * Keyed by scoped id such as "nf:123"; a later card with the same scoped id replaces the
     * earlier one. memory holds the last ok catalog per provider.
     */
    final Map<String, MainActivity.Card> cards = new HashMap<>();
    final Map<String, JSONObject> memory = new HashMap<>();
    /**
     * Bumped by each search; workers compare the value they captured against it to drop stale
     * work. volatile so pool threads see the increment.
     */
    volatile int searchGeneration;
    /**
     * Concurrent set because pool threads add and remove connections while search and close
     * iterate it to disconnect them.
     */
    final Set<HttpURLConnection> searchConnections = ConcurrentHashMap.newKeySet();
    final ExecutorService searchWorkers = Executors.newFixedThreadPool(3);

    ProviderCatalog(MainActivity activity) { this.activity = activity; }
        /**
         * Needs a known prefix, a colon and at least one more character: "nf:123" is scoped, "nf:"
         * and "xx:1" are not.
         */
        static boolean scoped(String id) { return id != null && id.matches("^(nf|pv|hs):.+"); }

        /**
         * Drops the three-character prefix, so "pv:abc" gives "abc"; unscoped ids, including null,
         * come back unchanged.
         */
        static String raw(String id) { return scoped(id) ? id.substring(3) : id; }

        static String provider(String id, String fallback) { return scoped(id) ? id.substring(0, 2) : fallback; }

        /**
         * Mutates raw by adding "ott", registers the card under its scoped id, and uses the img
         * field as art, falling back to a poster built from the cdn and the unscoped id when img
         * is empty.
         */
        JSONObject card(JSONObject raw, String id, String ott, String cdn) throws Exception {
            String scoped = ott + ":" + id;
            MainActivity.Card card = activity.card(raw);
            card.id = scoped;
            card.art = raw.optString("img");
            if (card.art.isEmpty()) card.art = MainActivity.poster(cdn, id);
            raw.put("ott", ott);
            card.data = raw;
            cards.put(scoped, card);
            return new JSONObject().put("id", scoped).put("originId", id).put("provider", ott)
                .put("t", card.title).put("s", card.desc).put("logo", card.logo)
                .put("poster", card.art).put("still", card.art).put("raw", raw);
        }

        /**
         * A non-ok status still yields an object with that status and an empty rows array, so
         * callers can always read both.
         */
        JSONObject convert(JSONObject data, String ott) throws Exception {
            JSONObject out = new JSONObject().put("status", data.optString("status"))
                .put("provider", ott).put("rows", new JSONArray());
            if (!"ok".equals(data.optString("status"))) return out;
            // Prefers imgcdn_h and falls back to imgcdn only when imgcdn_h is absent.
            String cdn = data.optString("imgcdn_h", data.optString("imgcdn"));
            JSONArray rows = out.getJSONArray("rows");
            JSONArray slider = data.optJSONArray("slider");
            if (slider != null) {
                JSONArray cards = new JSONArray();
                for (int i = 0; i < slider.length(); i++) {
                    JSONObject item = slider.optJSONObject(i);
                    if (item != null && !item.optString("id").isEmpty())
                        cards.put(card(item, item.getString("id"), ott, cdn));
                }
                if (cards.length() > 0) rows.put(new JSONObject().put("title", "Featured").put("cards", cards));
            }
            JSONArray post = data.optJSONArray("post");
            if (post != null) for (int i = 0; i < post.length(); i++) {
                JSONObject row = post.optJSONObject(i);
                if (row == null) continue;
                JSONArray ids = row.optJSONArray("ids");
                JSONArray cards = new JSONArray();
                // ids may arrive as an array or a comma string; "a, b,,c" becomes ["a","b","c"],
                // with blanks skipped.
                if (ids == null) {
                    ids = new JSONArray();
                    for (String id : row.optString("ids").split(",")) if (!id.trim().isEmpty()) ids.put(id.trim());
                }
                for (int j = 0; j < ids.length(); j++) {
                    String id = ids.optString(j);
                    if (!id.isEmpty()) cards.put(card(new JSONObject().put("id", id), id, ott, cdn));
                }
                // Rows that produced no cards are dropped; a row without cate is titled
                // "Discover".
                if (cards.length() > 0) rows.put(new JSONObject().put("title", row.optString("cate", "Discover")).put("cards", cards));
            }
            return out;
        }

        /**
         * Any provider other than the three known codes gets a null reply at once, without a
         * request.
         */
        void load(int seq, String ott) {
            if (!Arrays.asList("nf", "pv", "hs").contains(ott)) {
                activity.replyCatalog(seq, null);
                return;
            }
            // Copies the activity headers so the per-call Ott and Page entries do not leak into
            // the shared map.
            Map<String, String> headers = new HashMap<>(activity.headers());
            headers.put("Ott", ott);
            headers.put("Page", "all");
            String url = activity.base + "/newtv/main.php";
            activity.api.execute(() -> {
                try {
                    JSONObject data = activity.request(url, headers);
                    // Conversion and the memory write run inside onUI, as does the cache read in
                    // the failure path, so memory is used here only from that callback.
                    activity.onUI(() -> {
                        try {
                            JSONObject out = convert(data, ott);
                            if ("ok".equals(out.optString("status"))) memory.put(ott, out);
                            activity.replyCatalog(seq, out);
                        } catch (Exception error) { activity.replyCatalog(seq, null); }
                    });
                } catch (Exception error) {
                    // On request failure the reply is the cached catalog for this provider, or
                    // null when none was ever cached.
                    activity.onUI(() -> activity.replyCatalog(seq, memory.get(ott)));
                }
            });
        }

        void search(int seq, String query) {
            if (query == null || query.length() > 200) {
                activity.replyCatalog(seq, null);
                return;
            }
            // Bumping the generation before disconnecting means an older worker whose read is
            // aborted also fails its generation checks and stops.
            int generation = ++searchGeneration;
            for (HttpURLConnection connection : searchConnections) connection.disconnect();
            searchConnections.clear();
            JSONArray cards = new JSONArray();
            AtomicInteger successful = new AtomicInteger();
            // One count per provider; whichever worker finishes last sends the single reply.
            AtomicInteger pending = new AtomicInteger(3);
            Map<String, String> base = new HashMap<>(activity.headers());
            String url = activity.base + "/newtv/search.php?s=" + Uri.encode(query);
            for (String ott : new String[] {"nf", "pv", "hs"}) {
                searchWorkers.execute(() -> {
                    try {
                        if (generation != searchGeneration) return;
                        Map<String, String> headers = new HashMap<>(base);
                        headers.put("Ott", ott);
                        headers.put("Page", "all");
                        JSONObject data = searchRequest(url, headers, generation);
                        if (generation != searchGeneration || !isSearchSuccess(data.optString("status"))) return;
                        ArrayList<MainActivity.Card> found = new ArrayList<>();
                        activity.collectSearch(data, found, 0);
                        // Counts providers that returned a success status, even if they
                        // contributed no cards.
                        successful.incrementAndGet();
                        // JSONArray is not thread-safe and up to three workers append at once.
                        synchronized (cards) {
                            for (MainActivity.Card card : found) {
                                // Copies raw through toString so adding "ott" does not change the
                                // card's own data.
                                JSONObject raw = card.data == null ? new JSONObject().put("id", card.id) : card.data;
                                cards.put(new JSONObject().put("id", ott + ":" + card.id).put("provider", ott)
                                    .put("t", card.title).put("poster", card.art)
                                    .put("raw", new JSONObject(raw.toString()).put("ott", ott)));
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Runs on success, early return and exception alike, so pending always
                        // reaches zero. If two providers fail and one succeeds, status is "ok"
                        // with servicesResponded 1.
                        if (pending.decrementAndGet() == 0) activity.onUI(() -> {
                            try {
                                activity.replyCatalog(seq, new JSONObject()
                                    .put("status", successful.get() > 0 ? "ok" : "error")
                                    .put("cards", cards).put("servicesResponded", successful.get()));
                            } catch (Exception error) { activity.replyCatalog(seq, null); }
                        });
                    }
                });
            }
        }

        static boolean isSearchSuccess(String status) {
            return "ok".equalsIgnoreCase(status) || "y".equalsIgnoreCase(status);
        }

        JSONObject searchRequest(String url, Map<String, String> headers, int generation) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Registered before the generation check so a concurrent search can disconnect it even
            // while it is connecting.
            searchConnections.add(connection);
            try {
                if (generation != searchGeneration) throw new IOException("Cancelled");
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) Gecko/20100101 Firefox/136.0 /OS.GatuNewTV v1.0");
                connection.setRequestProperty("X-Requested-With", "NetmirrorNewTV v1.0");
                for (Map.Entry<String, String> entry : headers.entrySet()) connection.setRequestProperty(entry.getKey(), entry.getValue());
                if (connection.getResponseCode() != 200) throw new IOException("Search unavailable");
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Aborts when superseded or when the body would pass 4 MiB (4194304
                        // bytes).
                        if (generation != searchGeneration || output.size() + read > 4194304) throw new IOException("Cancelled");
                        output.write(buffer, 0, read);
                    }
                    return new JSONObject(output.toString("UTF-8"));
                }
            } finally {
                // Removes and disconnects on every exit so the set holds only live requests.
                searchConnections.remove(connection);
                connection.disconnect();
            }
        }

        void close() {
        for (HttpURLConnection connection : searchConnections) connection.disconnect();
        // Interrupts running workers; any worker that reaches its finally block can still post a
        // reply.
        searchWorkers.shutdownNow();
    }
}
