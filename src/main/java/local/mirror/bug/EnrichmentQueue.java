/*
 * Keeps a persistent queue of title keys awaiting enrichment, saved as JSON in
 * enrichment-queue.json. Every mutation runs on owner.worker, and each task calls load first, so
 * the file is read once before any change. pump runs at most one job per call: it picks a due job,
 * fetches missing metadata, calls owner.process, and schedules the next check. When nothing is due
 * and the last discovery is over a day old, discover refills the queue from the three provider
 * catalogs. A null directory disables all of it.
 */
package local.mirror.bug;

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
  final TitleEnrichment owner; final MainActivity activity; final File file;
  /**
   * Insertion order decides which due job pump's scan reaches first and the order save writes
   * jobs.
   */
  final LinkedHashMap<String, JSONObject> jobs = new LinkedHashMap<>();
  final AtomicBoolean running = new AtomicBoolean();
  long lastPump = 0, lastDiscovery = 0; boolean loaded = false;

  EnrichmentQueue(TitleEnrichment owner, File directory) {
    this.owner = owner; activity = owner.activity; file = directory == null ? null : new File(directory, "enrichment-queue.json");
    owner.worker.execute(this::load);
  }
  void load() {
    // loaded is set before reading, so a corrupt or oversized file (over 4194304 bytes) is not
    // retried; jobs with invalid keys are dropped.
    if (loaded) return; loaded = true; if (file == null || !file.isFile()) return;
    try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int read;
      while ((read = input.read(buffer)) != -1) { if (output.size() + read > 4194304) throw new IOException(); output.write(buffer, 0, read); }
      JSONObject data = new JSONObject(output.toString("UTF-8")); lastDiscovery = data.optLong("lastDiscovery"); JSONArray list = data.optJSONArray("jobs");
      if (list != null) for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item != null && valid(item.optString("key"))) jobs.put(item.getString("key"), item); }
    } catch (Exception ignored) {}
  }
  /**
   * For example, "nf:81234567" passes, while another prefix, an empty id, or an id with spaces
   * fails.
   */
  boolean valid(String key) { return key != null && key.matches("^(nf|pv|hs):[A-Za-z0-9_-]{1,200}$"); }
  void put(String key, String title, String year, String section) {
    // Past 20000 jobs no new keys are added, but existing ones still update.
    if (!valid(key) || jobs.size() >= 20000 && !jobs.containsKey(key)) return;
    try { JSONObject item = jobs.get(key); if (item == null) { item = new JSONObject().put("key", key).put("next", 0); jobs.put(key, item); }
      // A new job has next 0 and is due at once. Year and type change only on non-empty input, and
      // title also when none is stored yet.
      if (!title.isEmpty() || item.optString("title").isEmpty()) item.put("title", title); if (!year.isEmpty()) item.put("year", year); if (!section.isEmpty()) item.put("type", section);
    } catch (Exception ignored) {}
  }
  void save() {
    if (file == null) return;
    // Writes the whole queue with version 1; failures are ignored, so memory can run ahead of disk
    // until a later save.
    try { LibraryStorage.atomic(file, new JSONObject().put("version", 1).put("lastDiscovery", lastDiscovery).put("jobs", new JSONArray(jobs.values())).toString().getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
  }
  void enqueue(String text) {
    if (file == null || text == null || text.length() > 262144 || activity.stopped) return;
    // Priority is only ever set to true here; pump clears it after a successful run.
    owner.worker.execute(() -> { load(); try { JSONArray cards = new JSONArray(text); for (int i = 0; i < cards.length(); i++) { JSONObject card = cards.optJSONObject(i); if (card != null) { put(card.optString("key"), card.optString("title"), card.optString("year"), card.optString("type")); JSONObject job = jobs.get(card.optString("key")); if (job != null && card.optBoolean("priority")) job.put("priority", true); } } save(); } catch (Exception ignored) {} });
  }
  void add(String key, String title, String year, String section, boolean priority) {
    if (file == null || !valid(key) || activity.stopped) return;
    // Only a new key triggers a save; updates to an existing job stay in memory until the next
    // save.
    owner.worker.execute(() -> { load(); boolean existing = jobs.containsKey(key); put(key, title, year, section); if (!existing) save(); });
  }
  void pump(MainActivity.Card card) {
    // Returns early within 4000 ms of the last pump or while a job runs; running is cleared in the
    // worker's finally.
    if (file == null || !owner.downloadEnabled || activity.stopped || System.currentTimeMillis() - lastPump < 4000 || !running.compareAndSet(false, true)) return;
    lastPump = System.currentTimeMillis();
    // series_id is preferred, so episodes collapse onto one series key; an empty value falls back
    // to card.id.
    String scopedId = card.data == null ? card.id : card.data.optString("series_id", card.id); if (scopedId.isEmpty()) scopedId = card.id;
    String fallbackKey = activity.provider + ":" + ProviderCatalog.raw(scopedId);
    String fallbackTitle = card.data == null ? card.title : card.data.optString("series_title", card.title);
    owner.worker.execute(() -> {
      // The current card is added as a job, and if it is due it runs ahead of the queue.
      try { load(); put(fallbackKey, fallbackTitle, "", "");
        long now = System.currentTimeMillis(); JSONObject next = jobs.get(fallbackKey);
        // Otherwise pick the first due job, preferring a priority one
        if (next == null || next.optLong("next") > now) { next = null; for (JSONObject item : jobs.values()) if (item.optLong("next") <= now && (next == null || item.optBoolean("priority") && !next.optBoolean("priority"))) { next = item; if (item.optBoolean("priority")) break; } }
        // Discovery runs at most once per 86400000 ms, and only when no job is due.
        if (next == null) { if (now - lastDiscovery > 86400000L) discover(); return; }
        if (!owner.downloadEnabled) return;
        String id = next.getString("key"), title = next.optString("title"), year = next.optString("year"), section = next.optString("type");
        try {
          // Missing metadata comes from the provider, where type "t" means series.
          if (title.length() < 2 || section.isEmpty()) { if (!owner.downloadEnabled) return; JSONObject post = activity.request(activity.base + "/newtv/post.php?id=" + Uri.encode(ProviderCatalog.raw(id)), activity.headersFor(id)); if (!owner.downloadEnabled) return; if (!"ok".equals(post.optString("status"))) throw new IOException("Provider metadata unavailable"); title = post.optString("title"); year = post.optString("year"); section = "t".equals(post.optString("type")) ? "series" : "movie"; put(id, title, year, section); }
          if (title.length() < 2) throw new IOException("Missing title");
          JSONObject result = owner.process(id, title, year, section); if (!owner.downloadEnabled) return;
          // A match with incomplete art is rechecked in an hour (3600000 ms); anything else waits
          // seven days (604800000 ms).
          boolean matched = result.optBoolean("matched"); next.put("status", matched ? "saved" : "original"); next.put("checked", now); next.put("next", now + (matched && !result.optBoolean("artComplete") ? 3600000L : 604800000L)); next.put("failures", 0); next.put("priority", false);
        } catch (Exception retryable) { if (owner.downloadEnabled) {
          // Backoff is failures × 60000 ms, clamped between one minute and 24 hours; for example,
          // the third failure waits 3 minutes.
          int failures = next.optInt("failures") + 1; next.put("failures", failures); next.put("next", now + Math.min(86400000L, Math.max(60000L, failures * 60000L)));
        } }
        save();
      } catch (Exception ignored) {} finally { running.set(false); }
    });
  }
  void discover() throws Exception {
    // The timestamp is saved before any request, so a failing discovery also waits a day before
    // the next attempt.
    lastDiscovery = System.currentTimeMillis(); save();
    for (String provider : new String[]{"nf", "pv", "hs"}) {
      if (!owner.downloadEnabled) return;
      Map<String, String> headers = new HashMap<>(activity.headersFor(provider + ":catalog")); headers.put("Page", "all");
      JSONObject data = activity.request(activity.base + "/newtv/main.php", headers); if (!owner.downloadEnabled) return; if (!"ok".equals(data.optString("status"))) continue;
      JSONArray rows = data.optJSONArray("post"); if (rows == null) continue;
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.optJSONObject(i); if (row == null) continue; Object raw = row.opt("ids");
        // ids may arrive as an array or a comma-separated string. Each becomes a job with empty
        // metadata, and valid rejects blank or malformed ids.
        if (raw instanceof JSONArray) { JSONArray ids = (JSONArray) raw; for (int j = 0; j < ids.length(); j++) put(provider + ":" + ids.optString(j), "", "", ""); }
        else for (String id : row.optString("ids").split(",")) put(provider + ":" + id.trim(), "", "", "");
      }
    }
    lastDiscovery = System.currentTimeMillis(); save();
  }
}
