/*
 * Keeps the signed-in user's copy of a server-published home catalog, caches it on disk, and
 * delivers it to the activity's WebView. One single-threaded scheduled worker runs all network
 * work. Every 30 seconds, and on request, fetch reads /v1/me and then /v1/catalog/home. When the
 * revision is new, fetch stores the catalog, permits its artwork URLs, reconciles live reminders
 * and calls send. send waits for user idleness and hands the JSON to the UI thread, recording
 * which revision went out. Admin-only helpers post import payloads and channel lists.
 */
package com.garnero.chitrivo;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogBridge {
    /**
     * Replaced as a whole rather than edited, and owner records which uid it belongs to, so
     * snapshot can reuse it.
     */
    static volatile JSONObject current = new JSONObject();
    static volatile String owner = "";
    final MainActivity activity;
    final String uid;
    /**
     * Maps an import key to the time its last POST failed.
     */
    final Map<String, Long> failedImports = new ConcurrentHashMap<>();
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    volatile boolean closed;
    /**
     * -1 means nothing has been delivered, and ready sets it back so the current revision is sent
     * again.
     */
    volatile long lastSentRevision = -1L;
    /**
     * lastFetch limits fetch to one network round per 30 seconds; sendCount only feeds the log
     * line.
     */
    long sendCount = 0L, lastFetch = 0L;
    final Map<String, String> logos = new ConcurrentHashMap<>();
    ScheduledFuture<?> sendTask;

    CatalogBridge(MainActivity activity) {
        this.activity = activity;
        this.uid = AuthActivity.uid();
        owner = uid;
        current = new JSONObject();
        try {
            File f = file(activity, uid);
            // Starts from the disk copy so that revision comparison and snapshot work before the
            // first response; an unreadable cache leaves an empty object.
            if (f.isFile()) current = new JSONObject(new String(TitleEnrichment.readCache(f), StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
        worker.scheduleWithFixedDelay(() -> {
            // Skips while playing or within 1.5 s of the last user move; fetch still applies its
            // own 30 s throttle.
            if (!closed && activity.active && !activity.playing && System.currentTimeMillis() - activity.lastMove > 1500L) fetch();
        }, 5, 30, TimeUnit.SECONDS);
    }
    static File file(Context c, String uid) { return new File(c.getFilesDir(), "published-catalog-" + TitleEnrichment.digest(uid) + ".json"); }
    static JSONObject snapshot(Context c) {
        // If the static catalog belongs to another uid, that user's cache file is read instead;
        // any error yields an empty object.
        try { String uid = AuthActivity.uid(); if (owner.equals(uid)) return current; File f = file(c, uid); if (f.isFile()) return new JSONObject(new String(TitleEnrichment.readCache(f), StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        return new JSONObject();
    }
    void ready() { lastSentRevision = -1L; if (!closed) worker.execute(() -> { send(); fetch(); }); }
    void request() { if (!closed) worker.execute(this::fetch); }
    void fetch() {
        // lastFetch is set before the requests, so a failing request also waits 30 s before the
        // next try.
        if (closed || System.currentTimeMillis() - lastFetch < 30_000L) return;
        lastFetch = System.currentTimeMillis();
        try {
            JSONObject me = CloudSync.request("GET", "/v1/me", null);
            // The user may have changed during the request, and this check drops the result so it
            // is not saved under the old uid.
            if (!uid.equals(AuthActivity.uid())) return;
            activity.prefs.edit().putBoolean("catalog_admin", me.optBoolean("admin", false)).apply();
            JSONObject catalog = CloudSync.request("GET", "/v1/catalog/home", null);
            if (!uid.equals(AuthActivity.uid()) || closed) return;
            // A missing revision reads as 0, so two revisionless catalogs count as equal; the
            // file-missing check below still writes the first copy.
            boolean changed = catalog.optLong("revision") != current.optLong("revision");
            if (changed || !file(activity, uid).isFile()) {
                current = catalog; permit(catalog);
                LibraryStorage.atomic(file(activity, uid), catalog.toString().getBytes(StandardCharsets.UTF_8));
                LiveReminders.reconcile(activity, catalog.optJSONObject("layout") == null ? new JSONArray() : catalog.getJSONObject("layout").optJSONArray("liveEvents"));
            }
            // Also sends when the page has not yet received the stored revision, for example after
            // ready.
            if (changed || lastSentRevision != current.optLong("revision")) send();
        } catch (Exception ignored) { }
    }
    void permit(JSONObject root) {
        JSONObject titles = root.optJSONObject("titles"); if (titles == null) return; Iterator<String> it = titles.keys();
        // Both calls receive every image field, including empty strings for absent keys.
        while (it.hasNext()) { JSONObject t = titles.optJSONObject(it.next()); if (t == null) continue; for (String key : new String[]{"poster","landscape","landscapeSource","logo"}) { String url = t.optString(key); activity.artwork.permit(url); activity.artwork.allowFallback(url); } }
        JSONObject layout = root.optJSONObject("layout"); if (layout != null) for (String key : new String[]{"categories", "liveEvents"}) { JSONArray items = layout.optJSONArray(key); if (items == null) continue; for (int i = 0; i < items.length(); i++) { String url = items.optJSONObject(i) == null ? "" : items.optJSONObject(i).optString("image"); activity.artwork.permit(url); activity.artwork.allowFallback(url); } }
    }
    void deferSend(long delay) {
        if (closed) return;
        try {
            if (sendTask != null) sendTask.cancel(false);
            // Cancelling the previous task keeps only the latest pending send without interrupting
            // one already running, and the delay is at least 50 ms.
            sendTask = worker.schedule(this::send, Math.max(50, delay), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) { }
    }
    void send() {
        if (closed) return; JSONObject catalog = current; long revision = catalog.optLong("revision");
        if (revision == lastSentRevision) return;
        long idle = System.currentTimeMillis() - activity.lastMove;
        // For example, an idle time of 300 ms reschedules the send after 500 ms.
        if (idle < 800L) { deferSend(800L - idle); return; }
        permit(catalog); String data = catalog.toString();
        activity.onUI(() -> {
            // State is checked again here because it may have changed between the worker and the
            // UI thread.
            if (closed || activity.web == null || !activity.webReady || lastSentRevision == revision) return;
            if (activity.playing || System.currentTimeMillis() - activity.lastMove < 800L) { deferSend(1000L); return; }
            // The catalog is spliced in as a JavaScript object literal, and the guard makes pages
            // without receiveStudioCatalog ignore it.
            lastSentRevision = revision; sendCount++; activity.web.evaluateJavascript("window.receiveStudioCatalog&&receiveStudioCatalog(" + data + ")", null);
            Log.i("ChitrivoCatalog", "Delivered revision=" + revision + " total=" + sendCount);
        });
    }
    void importHome(String raw) {
        // Uses the admin flag that fetch stored from /v1/me, and drops payloads longer than
        // 2,200,000 characters.
        if (!closed && activity.prefs.getBoolean("catalog_admin", false) && raw != null && raw.length() <= 2_200_000)
            worker.execute(() -> { try {
                JSONObject payload = new JSONObject(raw); String provider = payload.getString("provider"), hash = TitleEnrichment.digest(raw);
                String key = "studio_import_" + provider + "_" + payload.optInt("batch", 0);
                long failedAt = failedImports.getOrDefault(key, 0L);
                // Backs off for 5 minutes after a failed POST for the same provider and batch.
                if (System.currentTimeMillis() - failedAt < 300_000L) return;
                // Posts only if the payload hash differs from the last successful import and 6
                // hours have passed since it; a changed batch after 2 hours still waits.
                if (!hash.equals(activity.prefs.getString(key, "")) && System.currentTimeMillis() - activity.prefs.getLong(key + "_at", 0L) >= 6L * 60L * 60L * 1000L) {
                    try { CloudSync.request("POST", "/v1/admin/import", payload); }
                    catch (Exception e) { failedImports.put(key, System.currentTimeMillis()); throw e; }
                    failedImports.remove(key);
                    activity.prefs.edit().putString(key, hash).putLong(key + "_at", System.currentTimeMillis()).apply();
                }
            } catch (Exception ignored) { } });
    }
    /**
     * Keys by provider:raw id, accepts only https URLs of at most 2000 characters, and requests
     * the bitmap on the UI thread.
     */
    void rememberLogo(String id, String url) { if (id != null && url != null && url.startsWith("https://") && url.length() <= 2000) { logos.put(ProviderCatalog.provider(id, activity.provider) + ":" + ProviderCatalog.raw(id), url); activity.artwork.permit(url); activity.artwork.allowFallback(url); activity.onUI(() -> activity.bitmap(url)); } }
    String logo(MainActivity.Card card) {
        String provider = ProviderCatalog.provider(card.id, activity.provider), raw = ProviderCatalog.raw(card.id);
        // A catalog logo wins when a title's references match both provider and raw id; titles
        // with override false are skipped, and a missing override counts as true.
        JSONObject titles = current.optJSONObject("titles"); if (titles != null) { Iterator<String> it = titles.keys(); while (it.hasNext()) { JSONObject title = titles.optJSONObject(it.next()); JSONArray refs = title == null ? null : title.optJSONArray("references"); if ((title == null || title.optBoolean("override", true)) && refs != null) for (int i = 0; i < refs.length(); i++) { JSONObject r = refs.optJSONObject(i); if (r != null && provider.equals(r.optString("provider")) && raw.equals(r.optString("id")) && !title.optString("logo").isEmpty()) return title.optString("logo"); } } }
        // Falls back to the remembered logo, then to the card's own logo.
        String cached = logos.get(provider + ":" + raw); return cached == null ? card.logo : cached;
    }
    static void importChannels(LiveTvActivity activity, List<JSONObject> channels) { try {
        if (!activity.getSharedPreferences("library_" + AuthActivity.uid(), Context.MODE_PRIVATE).getBoolean("catalog_admin", false)) return; JSONArray arr = new JSONArray();
        // Stops adding channels after 3000, and non-https logos are sent as empty strings.
        for (JSONObject c : channels) if (arr.length() < 3000) arr.put(new JSONObject().put("name", c.optString("name")).put("logo", c.optString("logo").startsWith("https://") ? c.optString("logo") : ""));
        CloudSync.request("POST", "/v1/admin/channels", new JSONObject().put("channels", arr));
    } catch (Exception ignored) { } }
    /**
     * shutdownNow drops queued tasks, and the closed flag makes ready, request and deferSend do
     * nothing afterwards.
     */
    void close() { closed = true; worker.shutdownNow(); }
}
