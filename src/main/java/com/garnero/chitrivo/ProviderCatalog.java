/*
 * Turns the backend's per-provider catalog and search responses into card JSON for the web UI,
 * with every id scoped by a two-letter provider prefix such as nf:123. load fetches one provider's
 * catalog on the activity's api executor, converts it on the UI thread and keeps the last
 * successful result as a fallback. search queries one provider or all three in parallel on its own
 * pool and merges the results. A volatile generation counter plus the set of open connections let
 * each new search stop earlier ones. close stops all of this and must come last.
 */
package com.garnero.chitrivo;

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

/** Owns cached source loading and fault-isolated multi-source search. */
final class ProviderCatalog {
    final MainActivity activity;
    /**
     * Maps scoped ids to Card objects; filled by card, which runs only inside convert on the UI
     * thread.
     */
    final Map<String, MainActivity.Card> cards = new HashMap<>();
    /**
     * Last catalog with status ok for each provider code, replied when a later load request fails.
     */
    final Map<String, JSONObject> memory = new HashMap<>();
    /**
     * Incremented by each search; workers and reads compare their captured value to it and stop
     * once a newer search has started.
     */
    volatile int searchGeneration = 0;
    /**
     * A concurrent set, because workers add and remove connections while a new search or close
     * disconnects them from another thread.
     */
    final Set<HttpURLConnection> searchConnections = ConcurrentHashMap.newKeySet();
    final ExecutorService searchWorkers = Executors.newFixedThreadPool(3);

    ProviderCatalog(MainActivity activity) { this.activity = activity; }

    /**
     * Requires one of the three prefixes, a colon and at least one more character, so "nf:" alone
     * is not scoped.
     */
    static boolean scoped(String value) { return value != null && value.matches("^(nf|pv|hs):.+"); }
    /**
     * Drops the three-character prefix: "pv:abc" gives "abc", while unscoped values come back
     * unchanged, including null.
     */
    static String raw(String value) { return scoped(value) ? value.substring(3) : value; }
    static String provider(String value, String fallback) {
        return scoped(value) ? value.substring(0, 2) : fallback;
    }

    /**
     * Besides building the reply, this adds "ott" to data and registers the Card under the scoped
     * id; art falls back to a poster built from the CDN base when "img" is empty.
     */
    JSONObject card(JSONObject data, String rawId, String ott, String imgCdn) throws Exception {
        String id = ott + ":" + rawId;
        MainActivity.Card card = activity.card(data);
        card.id = id; card.art = data.optString("img");
        if (card.art.isEmpty()) card.art = MainActivity.poster(imgCdn, rawId);
        data.put("ott", ott); card.data = data; cards.put(id, card);
        return new JSONObject().put("id", id).put("originId", rawId).put("provider", ott)
            .put("t", card.title).put("s", card.desc).put("logo", card.logo)
            .put("poster", card.art).put("still", card.art).put("raw", data);
    }

    JSONObject convert(JSONObject response, String ottCode) throws Exception {
        JSONObject out = new JSONObject().put("status", response.optString("status"))
            .put("provider", ottCode).put("rows", new JSONArray());
        // A non-ok response still returns its status and provider, with empty rows.
        if (!"ok".equals(response.optString("status"))) return out;
        // Prefers imgcdn_h, then imgcdn, then an empty string.
        String imgCdn = response.optString("imgcdn_h", response.optString("imgcdn"));
        JSONArray rows = out.getJSONArray("rows"), slider = response.optJSONArray("slider");
        if (slider != null) {
            JSONArray cards = new JSONArray();
            for (int i = 0; i < slider.length(); i++) {
                JSONObject card = slider.optJSONObject(i);
                if (card != null && !card.optString("id").isEmpty())
                    cards.put(card(card, card.getString("id"), ottCode, imgCdn));
            }
            if (cards.length() > 0) rows.put(new JSONObject().put("title", "Featured").put("cards", cards));
        }
        JSONArray post = response.optJSONArray("post");
        if (post != null) for (int i = 0; i < post.length(); i++) {
            JSONObject group = post.optJSONObject(i); if (group == null) continue;
            JSONArray ids = group.optJSONArray("ids");
            JSONArray cards = new JSONArray();
            // Accepts ids as a JSON array or a comma-separated string: "12, 34,,56" becomes 12, 34
            // and 56, with blanks skipped.
            if (ids == null) { ids = new JSONArray(); for (String id : group.optString("ids").split(",")) if (!id.trim().isEmpty()) ids.put(id.trim()); }
            for (int c = 0; c < ids.length(); c++) {
                String id = ids.optString(c); if (!id.isEmpty())
                    cards.put(card(new JSONObject().put("id", id), id, ottCode, imgCdn));
            }
            // Groups with no usable ids add no row; an untitled group is labelled Discover.
            if (cards.length() > 0) rows.put(new JSONObject().put("title", group.optString("cate", "Discover")).put("cards", cards));
        }
        return out;
    }

    void load(int requestId, String ottCode) {
        // Unknown provider codes get a null reply at once, with no request.
        if (!Arrays.asList("nf", "pv", "hs").contains(ottCode)) {
            activity.replyCatalog(requestId, null); return;
        }
        // Copies the shared headers, so adding Ott and Page leaves the activity's map untouched.
        Map<String, String> headers = new HashMap<>(activity.headers());
        headers.put("Ott", ottCode); headers.put("Page", "all");
        String url = activity.base + "/newtv/main.php";
        activity.api.execute(() -> {
            try {
                JSONObject response = activity.request(url, headers);
                activity.onUI(() -> {
                    try {
                        JSONObject result = convert(response, ottCode);
                        if ("ok".equals(result.optString("status"))) memory.put(ottCode, result);
                        activity.replyCatalog(requestId, result);
                    } catch (Exception e) { activity.replyCatalog(requestId, null); }
                });
            } catch (Exception e) { activity.onUI(() -> activity.replyCatalog(requestId, memory.get(ottCode))); }
        });
    }

    void search(int requestId, String query) { search(requestId, query, null); }

    void search(int requestId, String query, String requestedOtt) {
        if (query == null || query.length() > 200) { activity.replyCatalog(requestId, null); return; }
        // Bumping the generation first makes in-flight workers of older searches drop out at their
        // next check.
        int generation = ++searchGeneration;
        for (HttpURLConnection c : searchConnections) c.disconnect();
        searchConnections.clear();
        JSONArray out = new JSONArray();
        // Counts the workers still to finish; the one that brings it to zero sends the single
        // reply.
        AtomicInteger pending = new AtomicInteger(requestedOtt == null ? 3 : 1);
        AtomicInteger successes = new AtomicInteger();
        Map<String, String> base = new HashMap<>(activity.headers());
        String url = activity.base + "/newtv/search.php?s=" + Uri.encode(query);
        for (String ott : requestedOtt == null ? new String[]{"nf", "pv", "hs"} : new String[]{requestedOtt}) searchWorkers.execute(() -> {
            try {
                if (generation != searchGeneration) return;
                Map<String, String> headers = new HashMap<>(base); headers.put("Ott", ott); headers.put("Page", "all");
                JSONObject response = searchRequest(url, headers, generation);
                if (generation != searchGeneration || !isSearchSuccess(response.optString("status"))) return;
                ArrayList<MainActivity.Card> parsed = new ArrayList<>();
                activity.collectSearch(response, parsed, 0);
                successes.incrementAndGet();
                // Workers run in parallel, and JSONArray is not synchronized, so merging is
                // guarded.
                synchronized (out) {
                    for (MainActivity.Card card : parsed) {
                        JSONObject raw = card.data == null ? new JSONObject().put("id", card.id) : card.data;
                        String id = ott + ":" + card.id, images = response.optString("imgcdn_h", response.optString("imgcdn"));
                        // Artwork tries the card's img, then a poster from this response's CDN,
                        // then the Card's own art.
                        String art = raw.optString("img"); if (art.isEmpty()) art = images.isEmpty() ? card.art : MainActivity.poster(images, card.id);
                        out.put(new JSONObject().put("id", id).put("provider", ott).put("t", card.title).put("poster", art).put("still", art)
                            .put("raw", new JSONObject(raw.toString()).put("ott", ott)));
                    }
                }
            } catch (Exception ignored) {
                // Service isolation: one failed/blocked provider cannot blank the whole search.
            } finally {
                // Runs for every worker, even stale or failed ones. With nf ok, pv timing out and
                // hs returning "n", the third decrement sends status ok with servicesResponded 1.
                if (pending.decrementAndGet() == 0) activity.onUI(() -> {
                    try { activity.replyCatalog(requestId, new JSONObject().put("status", successes.get() > 0 ? "ok" : "error")
                        .put("cards", out).put("servicesResponded", successes.get())); }
                    catch (Exception e) { activity.replyCatalog(requestId, null); }
                });
            }
        });
    }

    static boolean isSearchSuccess(String status) {
        // The backend's search may answer ok or y, in any case.
        return "ok".equalsIgnoreCase(status) || "y".equalsIgnoreCase(status);
    }

    JSONObject searchRequest(String url, Map<String, String> headers, int generation) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Registered before the cancel check, so a search that starts now can still disconnect it.
        searchConnections.add(connection);
        try {
            if (generation != searchGeneration) throw new IOException("Cancelled");
            connection.setConnectTimeout(4_000); connection.setReadTimeout(5_000);
            connection.setRequestProperty("User-Agent", MainActivity.UA);
            connection.setRequestProperty("X-Requested-With", "NetmirrorNewTV v1.0");
            // Caller headers are set after the fixed ones and replace any with the same name.
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
            if (connection.getResponseCode() != 200) throw new IOException("Search unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // Stops on a newer search or when the body would exceed 4,194,304 bytes (4
                    // MiB).
                    if (generation != searchGeneration || output.size() + count > 4 * 1024 * 1024) throw new IOException("Cancelled");
                    output.write(buffer, 0, count);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { searchConnections.remove(connection); connection.disconnect(); }
    }

    void close() {
        for (HttpURLConnection connection : searchConnections) connection.disconnect();
        // shutdownNow interrupts running workers and drops queued ones; a later search would fail
        // because the stopped pool rejects new tasks.
        searchWorkers.shutdownNow();
    }
}
