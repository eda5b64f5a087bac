/*
 * Keeps a saved queue of catalog titles waiting for enrichment, keyed by a provider prefix and an
 * id, and works through it one job per pump. Jobs come from JSON payloads, single adds, the card
 * being shown, or a catalog discovery sweep at most once a day. All of them pass through put,
 * which checks keys and merges fields. Each queued task first calls load, so the file is read
 * before any change. A pump runs one due job through owner.process, reschedules it and saves the
 * whole queue.
 */
package com.garnero.chitrivo;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class EnrichmentQueue {
    final TitleEnrichment owner;
    final MainActivity activity;
    final File file;
    /**
     * Jobs keep insertion order; that order is both the order jobs are saved in and the order pump
     * scans when it looks for a due job.
     */
    final LinkedHashMap<String, JSONObject> jobs = new LinkedHashMap<>();
    /**
     * Claimed by pump's compare-and-set so only one pump task runs at a time, and released in that
     * task's finally.
     */
    final AtomicBoolean running = new AtomicBoolean();
    /**
     * lastPump limits pump to one start every 4 seconds; lastDiscovery is saved to the file and
     * limits discover to once per day.
     */
    long lastPump, lastDiscovery;
    /**
     * Set before reading, so a missing, oversized or corrupt file is never read again and the
     * queue stays empty or partly filled.
     */
    boolean loaded;

    EnrichmentQueue(TitleEnrichment owner, File root) {
        this.owner = owner;
        activity = owner.activity;
        file = root == null ? null : new File(root, "enrichment-queue.json");
        owner.worker.execute(this::load);
    }

    void load() {
        if (loaded) return;
        loaded = true;
        try {
            if (file == null || !file.isFile()) return;
            try (InputStream in = new FileInputStream(file); ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                byte[] b = new byte[8192];
                // Caps the file at 4 MiB (4 << 20 = 4194304 bytes); a larger file throws and is
                // ignored like a parse error.
                for (int n; (n = in.read(b)) != -1; ) { if (raw.size() + n > 4 << 20) throw new IOException(); raw.write(b, 0, n); }
                JSONObject value = new JSONObject(raw.toString(StandardCharsets.UTF_8.name()));
                lastDiscovery = value.optLong("lastDiscovery");
                JSONArray list = value.optJSONArray("jobs");
                // Entries without a valid key are dropped; a repeated key keeps the later job
                // object, but at the first key's position.
                if (list != null) for (int i = 0; i < list.length(); i++) { JSONObject job = list.optJSONObject(i); if (job != null && valid(job.optString("key"))) jobs.put(job.getString("key"), job); }
            }
        } catch (Exception ignored) {}
    }

    /**
     * A key is nf, pv or hs, a colon, then 1 to 200 letters, digits, underscores or hyphens; e.g.
     * "nf:81234" passes and "nf:a b" fails.
     */
    boolean valid(String key) { return key != null && key.matches("^(nf|pv|hs):[A-Za-z0-9_-]{1,200}$"); }
    void put(String key, String title, String year, String type) {
        // At 20000 jobs new keys are ignored, but existing jobs can still be updated.
        if (!valid(key) || jobs.size() >= 20000 && !jobs.containsKey(key)) return;
        try {
            JSONObject job = jobs.get(key);
            // New jobs get next 0, so they are due at once.
            if (job == null) { job = new JSONObject().put("key", key).put("next", 0); jobs.put(key, job); }
            // A non-empty title always replaces the stored one; an empty title is written only
            // over an empty one, so discovery never blanks a known title.
            if (!title.isEmpty() || job.optString("title").isEmpty()) job.put("title", title);
            if (!year.isEmpty()) job.put("year", year);
            if (!type.isEmpty()) job.put("type", type);
        } catch (Exception ignored) {}
    }

    void save() {
        if (file == null) return;
        try { LibraryStorage.atomic(file, new JSONObject().put("version", 1).put("lastDiscovery", lastDiscovery).put("jobs", new JSONArray(jobs.values())).toString().getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
    }

    void enqueue(final String raw) {
        // Payloads longer than 262144 characters are dropped before parsing.
        if (file == null || raw == null || raw.length() > 262144 || activity.stopped) return;
        owner.worker.execute(() -> {
            load();
            // Priority is only set here, never cleared; pump clears it after a successful run. If
            // put refused the key, jobs.get returns null and the item is skipped.
            try { JSONArray array = new JSONArray(raw); for (int i = 0; i < array.length(); i++) { JSONObject item = array.optJSONObject(i); if (item != null) { put(item.optString("key"), item.optString("title"), item.optString("year"), item.optString("type")); JSONObject job = jobs.get(item.optString("key")); if (job != null && item.optBoolean("priority")) job.put("priority", true); } } save(); } catch (Exception ignored) {}
        });
    }

    void add(String key, String title, String year, String type, boolean priority) {
        if (file == null || !valid(key) || activity.stopped) return;
        // Only a new key causes a save; changes to a known job stay in memory until the next save.
        owner.worker.execute(() -> { load(); boolean known = jobs.containsKey(key); put(key, title, year, type); if (!known) save(); });
    }

    void pump(final MainActivity.Card card) {
        // The compare-and-set comes last, so a call that fails the earlier checks never claims the
        // running flag.
        if (file == null || !owner.downloadEnabled || activity.stopped || System.currentTimeMillis() - lastPump < 4000 || !running.compareAndSet(false, true)) return;
        JSONObject source = card.data;
        lastPump = System.currentTimeMillis();
        // The card's series_id wins over its own id; card.id is used when data is missing or the
        // field is empty.
        final String sourceId = source == null ? card.id : source.optString("series_id", card.id);
        final String rawId = sourceId.isEmpty() ? card.id : sourceId;
        final String key = activity.provider + ":" + ProviderCatalog.raw(rawId);
        final String fallbackTitle = source == null ? card.title : source.optString("series_title", card.title);
        owner.worker.execute(() -> {
            try {
                load(); put(key, fallbackTitle, "", ""); long now = System.currentTimeMillis();
                JSONObject next = jobs.get(key);
                // The current card is not due: pick the first due job, preferring a priority one
                if (next == null || next.optLong("next") > now) { next = null; for (JSONObject candidate : jobs.values()) if (candidate.optLong("next") <= now && (next == null || (candidate.optBoolean("priority") && !next.optBoolean("priority")))) { next = candidate; if (next.optBoolean("priority")) break; } }
                // The scan above prefers a due priority job; e.g. for A due, B not due and C due
                // with priority, it takes A, swaps in C and stops. With nothing due, discovery
                // runs if a day (86400000 ms) has passed.
                if (next == null) { if (now - lastDiscovery > 86400000L) discover(); return; }
                // Each return on a downloadEnabled check skips the save, so turning downloads off
                // mid-run leaves the job as it was on disk.
                if (!owner.downloadEnabled) return;
                String id = next.getString("key"), title = next.optString("title"), year = next.optString("year"), type = next.optString("type");
                try {
                    // Discovered jobs have no title or type, so metadata is fetched first; type
                    // "t" maps to series and anything else to movie.
                    if (title.length() < 2 || type.isEmpty()) {
                        if (!owner.downloadEnabled) return;
                        JSONObject post = activity.request(activity.base + "/newtv/post.php?id=" + Uri.encode(ProviderCatalog.raw(id)), activity.headersFor(id));
                        if (!owner.downloadEnabled) return;
                        if (!"ok".equals(post.optString("status"))) throw new IOException("Provider metadata unavailable");
                        title = post.optString("title"); year = post.optString("year"); type = "t".equals(post.optString("type")) ? "series" : "movie";
                        put(id, title, year, type);
                    }
                    if (title.length() < 2) throw new IOException("Missing title");
                    JSONObject result = owner.process(id, title, year, type);
                    if (!owner.downloadEnabled) return;
                    boolean matched = result.optBoolean("matched");
                    next.put("status", matched ? "saved" : "original"); next.put("checked", now);
                    // A match whose art is incomplete is checked again in an hour; anything else
                    // waits a week (604800000 ms).
                    next.put("next", now + (matched && !result.optBoolean("artComplete") ? 3600000L : 604800000L)); next.put("failures", 0); next.put("priority", false);
                } catch (Exception error) {
                    if (owner.downloadEnabled) {
                        int failures = next.optInt("failures") + 1; next.put("failures", failures);
                        // The delay grows one minute per failure, clamped to between 1 minute and
                        // 1 day; e.g. the third failure gives now + 180000 ms.
                        next.put("next", now + Math.min(86400000L, Math.max(60000L, failures * 60000L)));
                    }
                }
                save();
            } catch (Exception ignored) {} finally { running.set(false); }
        });
    }

    void discover() throws Exception {
        // The time is stamped and saved before fetching, so a failing sweep is not retried for a
        // day; request errors go to pump's outer catch.
        lastDiscovery = System.currentTimeMillis(); save();
        for (String provider : new String[]{"nf", "pv", "hs"}) {
            if (!owner.downloadEnabled) return;
            // Copies the headers so adding Page leaves the map returned by headersFor unchanged.
            Map<String, String> headers = new HashMap<>(activity.headersFor(provider + ":catalog")); headers.put("Page", "all");
            JSONObject response = activity.request(activity.base + "/newtv/main.php", headers);
            if (!owner.downloadEnabled) return;
            if (!"ok".equals(response.optString("status"))) continue;
            JSONArray posts = response.optJSONArray("post"); if (posts == null) continue;
            // Ids arrive either as a JSON array or as a comma-separated string; each becomes an
            // untitled job that pump later fills through the metadata request.
            for (int i = 0; i < posts.length(); i++) { JSONObject category = posts.optJSONObject(i); if (category == null) continue; Object ids = category.opt("ids"); if (ids instanceof JSONArray) { JSONArray idList = (JSONArray) ids; for (int j = 0; j < idList.length(); j++) put(provider + ":" + idList.optString(j), "", "", ""); } else for (String id : category.optString("ids").split(",")) put(provider + ":" + id.trim(), "", "", ""); }
        }
        lastDiscovery = System.currentTimeMillis(); save();
    }
}
