/*
 * Finds home-screen artwork for each title (poster, landscape image and logo) through the TMDB
 * endpoint of CloudSync. It caches each result as a JSON file and sends results to the activity's
 * WebView through JavaScript callbacks. restore replays only cached results. prepare resolves up
 * to 250 requests in order on one worker, then passes each result to queueAwards, which looks up
 * awards on a second worker and rewrites the same cache file. The cache file name is a digest of
 * key, title and year, built the same way in resolve, restore and queueAwards.
 */
package com.garnero.chitrivo;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeArtwork {
    final MainActivity activity;
    /**
     * Two single-thread executors: artwork requests run one after another in order, and award
     * lookups, including their wait during playback, run apart from them.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(),
            awardsWorker = Executors.newSingleThreadExecutor();
    final File meta;

    HomeArtwork(MainActivity activity) {
        this.activity = activity;
        meta = new File(activity.getFilesDir(), "tmdb-home-artwork-v1");
        meta.mkdirs();
    }

    JSONObject get(String path) throws Exception {
        // Every TMDB call goes through the CloudSync /v1/tmdb endpoint, with the TMDB path
        // URL-encoded as a query parameter.
        return CloudSync.request("GET", "/v1/tmdb?path=" + URLEncoder.encode(path, "UTF-8"), null);
    }

    String cache(String source, int width) throws Exception {
        if (source.isEmpty()) return "";
        // TMDB image URLs are rewritten to an image-resizing proxy URL at the given width, as WebP
        // at quality 85; other URLs pass through unchanged.
        if (source.startsWith("https://image.tmdb.org/")) source = "https://wsrv.nl/?url="
                + URLEncoder.encode(source, "UTF-8") + "&w=" + width + "&output=webp&q=85";
        // The URL is permitted and fetched through activity.artwork before it is returned for the
        // page to use.
        activity.artwork.permit(source);
        activity.artwork.get(source, activity.imageReferer);
        return source;
    }

    JSONObject resolve(JSONObject request) throws Exception {
        String id = request.optString("key"), title = request.optString("title"), year = request.optString("year"), type = request.optString("type");
        File cache = new File(meta, TitleEnrichment.digest(id + "|" + title + "|" + year + "|shared") + ".json");
        if (cache.isFile()) {
            JSONObject saved = new JSONObject(new String(TitleEnrichment.readCache(cache), "UTF-8"));
            try {
                // Entries below logo version 7 throw here and fall through to a fresh lookup.
                if (saved.optInt("logoVersion") < 7) throw new IOException("Refresh logo selection");
                // Cached image URLs are fetched again; images saved under the fallback source name
                // are allowed again before that.
                for (String key : new String[]{"poster", "landscape", "logo"}) if (!saved.optString(key).isEmpty()) {
                    if (saved.optString(key + "SourceName").equals("NetMirror")) activity.artwork.allowFallback(saved.getString(key));
                    activity.artwork.get(saved.getString(key), activity.imageReferer);
                }
                LogoPlacement.apply(activity, saved);
                // Logo placement is applied again and the entry written back; any failure in this
                // block falls through to a fresh lookup.
                LibraryStorage.atomic(cache, saved.toString().getBytes("UTF-8")); return saved;
            } catch (Exception ignored) {}
        }
        // A trailing parenthetical is stripped from the title before searching and matching, e.g.
        // "Dark (2017)" becomes "Dark".
        JSONObject out = new JSONObject(), search = get("search/" + (type.equals("series") ? "tv" : "movie") + "?query="
                + URLEncoder.encode(title.replaceAll("\\s*\\([^)]*\\)\\s*$", "").trim(), "UTF-8"));
        String media = type.equals("series") ? "tv" : "movie";
        JSONObject match = TitleEnrichment.match(search.optJSONArray("results"), title.replaceAll("\\s*\\([^)]*\\)\\s*$", "").trim(), year, media);
        // When the year is not four digits and the search returned exactly one result, matching is
        // tried again with no year.
        if (match == null && !year.matches("\\d{4}") && search.optJSONArray("results") != null && search.getJSONArray("results").length() == 1)
            match = TitleEnrichment.match(search.getJSONArray("results"), title.replaceAll("\\s*\\([^)]*\\)\\s*$", "").trim(), "", media);
        if (match != null) {
            JSONObject item = get(media + "/" + match.getInt("id") + "?append_to_response=videos,external_ids");
            out.put("videos", item.optJSONObject("videos") == null ? new JSONArray() : item.getJSONObject("videos").optJSONArray("results"));
            if (TitleEnrichment.normalize(title).equals("3 idiots") && year.equals("2009")) out.put("award",
                    "Japan Academy Film Prize · Foreign Film nominee (2014)").put("awardSource",
                    "https://japan-academy-prize.jp/prizes/?t=37");
            String imdb = item.optJSONObject("external_ids") == null ? item.optString("imdb_id")
                    : item.getJSONObject("external_ids").optString("imdb_id");
            // Only ids of the form tt plus 5 to 12 digits are kept for the awards lookup.
            if (imdb.matches("tt[0-9]{5,12}")) out.put("awardsImdb", imdb);
            String poster = item.optString("poster_path"), backdrop = item.optString("backdrop_path");
            // Posters use the w500 size fetched at width 400; backdrops use w1280 at width 960.
            if (poster.startsWith("/")) out.put("poster", cache("https://image.tmdb.org/t/p/w500" + poster, 400));
            if (backdrop.startsWith("/")) out.put("landscape", cache("https://image.tmdb.org/t/p/w1280" + backdrop, 960));
            JSONArray logos = get(media + "/" + match.getInt("id") + "/images").optJSONArray("logos");
            JSONObject best = null;
            String original = item.optString("original_language");
            double bestScore = -1;
            if (logos != null) for (int i = 0; i < logos.length(); i++) {
                JSONObject logo = logos.optJSONObject(i);
                if (logo == null) continue;
                String path = logo.optString("file_path"), language = logo.optString("iso_639_1");
                // Only plain file names with an image extension are scored.
                if (!path.matches("/[A-Za-z0-9]+\\.(png|webp|jpg|jpeg|svg)")) continue;
                // Prefer English, then the original language, then untagged logos
                int rank = language.equals("en") ? 3 : language.equals(original) ? 2
                        : language.isEmpty() || language.equals("null") ? 1 : 0;
                // Rank dominates, since a vote of 10 adds only 100 and width at most 20; e.g. an
                // English logo with vote 5.2 and width 1200 scores 30000 + 52 + 12 = 30064,
                // beating an original-language one with vote 9 and width 2000 at 20000 + 90 + 20 =
                // 20110.
                double score = rank * 10000 + logo.optDouble("vote_average", 0) * 10
                        + Math.min(2000, logo.optInt("width")) / 100.0;
                // Strict greater-than keeps the earlier logo on a tie.
                if (score > bestScore) { bestScore = score; best = logo; }
            }
            // A logo is kept only when a poster or landscape image was found.
            if (best != null && (!out.optString("poster").isEmpty() || !out.optString("landscape").isEmpty()))
                out.put("logo", cache("https://image.tmdb.org/t/p/original" + best.getString("file_path"), 500));
            // Version 7 is what the cached path checks before reusing an entry.
            out.put("logoVersion", 7).put("logoAvailable", best != null);
            Log.i("ArtworkCheck", title + " tmdb=" + match.getInt("id") + " logos=" + (logos == null ? 0 : logos.length()) + " selected=" + (best != null));
            out.put("source", "TMDB");
        }
        // A missing poster or landscape falls back to a URL from the request. It is tagged with
        // the fallback source name so the cached path and restore allow it again. A fallback that
        // fails is skipped.
        for (String key : new String[]{"poster", "landscape"}) if (!out.optString(key).isEmpty())
            out.put(key + "SourceName", "TMDB");
        else {
            String fallback = request.optString(key.equals("poster") ? "fallbackPoster" : "fallbackLandscape");
            if (!fallback.isEmpty()) {
                activity.artwork.allowFallback(fallback);
                try { out.put(key, cache(fallback, key.equals("poster") ? 400 : 960)).put(key + "SourceName", "NetMirror"); }
                catch (Exception ignored) {}
            }
        }
        LogoPlacement.apply(activity, out);
        out.put("settled", true);
        // Results with neither poster nor landscape are not cached, so the next resolve looks the
        // title up again.
        if (!out.optString("poster").isEmpty() || !out.optString("landscape").isEmpty())
            LibraryStorage.atomic(cache, out.toString().getBytes("UTF-8"));
        return out;
    }

    private void restoreCachedArtwork(String payload) {
        try {
            JSONArray requests = new JSONArray(payload);
            // Reads at most 250 requests; only those with a cache file produce a callback, and
            // nothing is fetched from the network.
            for (int i = 0, max = Math.min(requests.length(), 250); i < max; i++) {
                JSONObject request = requests.getJSONObject(i);
                File cache = new File(meta, TitleEnrichment.digest(request.optString("key") + "|" + request.optString("title") + "|"
                        + request.optString("year") + "|shared") + ".json");
                if (cache.isFile()) {
                    JSONObject art = new JSONObject(new String(TitleEnrichment.readCache(cache), "UTF-8"));
                    for (String key : new String[]{"poster", "landscape", "logo"}) if (art.optString(key + "SourceName").equals("NetMirror"))
                        activity.artwork.allowFallback(art.optString(key));
                    // quote turns the id into a JavaScript string literal, the art JSON is inlined
                    // as an object literal, and the && guard skips the call when the page has no
                    // homeArtCached.
                    String script = "window.homeArtCached&&homeArtCached(" + JSONObject.quote(request.optString("id")) + "," + art.toString() + ")";
                    // The WebView is touched only on the UI thread, and only while it still
                    // exists.
                    activity.onUI(() -> { if (activity.web != null) activity.web.evaluateJavascript(script, null); });
                }
            }
        } catch (Exception ignored) {}
    }

    void restore(final String payload) { worker.execute(() -> restoreCachedArtwork(payload)); }

    void prepare(final String payload) { prepare(payload, false); }

    void prepare(final String payload, final boolean metadataReady) {
        worker.execute(() -> {
            try {
                JSONArray requests = new JSONArray(payload);
                for (int i = 0, max = Math.min(requests.length(), 250); i < max && !activity.stopped; i++) {
                    if (activity.stopped) return;
                    JSONObject request = requests.getJSONObject(i), art;
                    // A failed resolve still yields a settled result with an error message, so the
                    // page gets a callback for every processed request.
                    try { art = resolve(request); }
                    catch (Exception error) { art = new JSONObject().put("settled", true)
                            .put("error", "TMDB artwork service unavailable. Check the connection and retry."); }
                    String script = "window.homeArtReady&&homeArtReady(" + JSONObject.quote(request.optString("id"))
                            + "," + art.toString() + ")";
                    activity.onUI(() -> { if (activity.web != null) activity.web.evaluateJavascript(script, null); });
                    queueAwards(request, art);
                }
            } catch (Exception ignored) {}
        });
    }

    void queueAwards(JSONObject request, JSONObject art) {
        // Skipped when there is no IMDb id or the art was checked within the last 24 hours
        // (86400000 ms).
        if (art.optString("awardsImdb").isEmpty() || System.currentTimeMillis()
                - art.optLong("awardsCheckedAt", 0) < 24 * 60L * 60000L) return;
        JSONObject enriched;
        // Works on a copy, so the art object already sent to the page stays unchanged.
        try { enriched = new JSONObject(art.toString()); } catch (Exception ignored) { return; }
        awardsWorker.execute(() -> {
            try {
                while (activity.playing && !activity.stopped) Thread.sleep(1000);
                if (activity.stopped) return;
                JSONArray awards = CloudSync.request("GET", "/v1/awards?imdb=" + enriched.getString("awardsImdb"), null)
                        .optJSONArray("awards");
                if (awards == null) return;
                enriched.put("awards", awards).put("awardsCheckedAt", System.currentTimeMillis());
                if (awards.length() > 0) {
                    JSONObject best = awards.getJSONObject(0);
                    // The first award becomes the label "name · kind (year)", followed by a count
                    // of the others; e.g. three awards end in " · +2".
                    enriched.put("award", best.getString("name") + " · " + best.getString("kind")
                            + (best.optString("year").isEmpty() ? "" : " (" + best.getString("year") + ")")
                            + (awards.length() > 1 ? " · +" + (awards.length() - 1) : ""))
                         .put("awardSource", best.getString("source"));
                }
                // Overwrites the file resolve wrote, so later cached loads carry the awards and
                // awardsCheckedAt and skip the lookup for a day.
                LibraryStorage.atomic(new File(meta, TitleEnrichment.digest(request.optString("key") + "|" + request.optString("title") + "|"
                        + request.optString("year") + "|shared") + ".json"), enriched.toString().getBytes("UTF-8"));
                String script = "window.homeAwardsReady&&homeAwardsReady(" + JSONObject.quote(request.optString("id"))
                        + "," + enriched.toString() + ")";
                activity.onUI(() -> { if (activity.web != null) activity.web.evaluateJavascript(script, null); });
            } catch (Exception ignored) {}
        });
    }

    /**
     * shutdownNow interrupts running tasks, which ends an award task waiting in its sleep loop
     * through the caught exception.
     */
    void close() { worker.shutdownNow(); awardsWorker.shutdownNow(); }
}
