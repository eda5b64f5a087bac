/*
 * Fetches, caches and delivers extra details and artwork for library titles. A request first
 * replays any stored metadata on a single worker thread, while new lookups go through the queue
 * and end in process. process searches the site for exactly one match, scrapes its detail page for
 * rating, genres, cast and related titles, downloads artwork and writes the result as JSON named
 * by a hash. Results reach the page and the playback view through send, and image serves the
 * cached files for the local artwork host. All network work requires downloadEnabled, which close
 * clears.
 */
package com.garnero.chitrivo;

import android.graphics.BitmapFactory;
import android.text.Html;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

final class TitleEnrichment {
    final MainActivity activity;
    /**
     * One worker thread, so replays of stored metadata and saved-artwork batches run one at a time
     * and in submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Set<String> pending = Collections.synchronizedSet(new HashSet<>());
    final File meta;
    final File art;
    final EnrichmentQueue queue;
    static final long NEGATIVE_TTL = 6L * 60L * 60L * 1000L;
    /**
     * Starts false, so fetch and process refuse all network work until something sets it; close
     * clears it.
     */
    volatile boolean downloadEnabled = false;

    /**
     * Creates the metadata folder under app storage; art comes from activity.artwork.root and may
     * be null, which turns off every artwork path below.
     */
    TitleEnrichment(MainActivity activity) {
        this.activity = activity;
        File base = new File(activity.getFilesDir(), "artwork-metadata");
        base.mkdirs();
        meta = new File(base, "title-enrichment");
        art = activity.artwork.root;
        meta.mkdirs();
        if (art != null) art.mkdirs();
        queue = new EnrichmentQueue(this, base);
    }

    void enqueue(String json) { queue.enqueue(json); }

    /**
     * Ignores calls after the activity stops, with a null key or title, or a key over 256
     * characters. The queue gets the lookup while the worker replays any cached result at once, so
     * the page can show old data before a refresh.
     */
    void request(String key, String title, String year, String type) {
        if (activity.stopped || key == null || key.length() > 256 || title == null) return;
        queue.add(key, title, year, type, false);
        worker.execute(() -> sendStoredMetadata(key, title, year, type));
    }

    /**
     * Any failure, such as a null type in metadataFile, is swallowed so one bad title cannot stop
     * the worker.
     */
    private void sendStoredMetadata(String key, String title, String year, String type) {
        try {
            JSONObject data = stored(key, title, year, type);
            if (data != null) { linkExistingArt(data); send(key, data); }
        } catch (Exception ignored) {}
    }

    /**
     * Builds the comparison form used for matching and for cache names, for example "Amélie: Le
     * Film!" becomes "amelie le film" once accents are split off, dropped and punctuation runs
     * collapse to one space.
     */
    static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Tags become spaces before entities are decoded, so "<b>Tom</b>&amp;Jerry" gives "Tom &Jerry"
     * rather than joined words.
     */
    static String text(String html) {
        return Html.fromHtml(html.replaceAll("<[^>]+>", " "), Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * The year is only enforced when it is four digits: "1999" needs a date starting "1999", while
     * "" or "n/a" accepts any date.
     */
    static boolean sameTitle(String wanted, String year, String candidate, String date) {
        return normalize(wanted).equals(normalize(candidate)) && (!year.matches("\\d{4}") || date.startsWith(year));
    }

    /**
     * Takes the number in the span right after the star icon, such as "7.8", or "" when the page
     * has none.
     */
    static String visibleRating(String html) {
        return group(html, "lucide-star[^>]*>.*?</svg>\\s*<span>([0-9]+(?:\\.[0-9]+)?)</span>");
    }

    /**
     * The pause check runs before connecting and again for each chunk read, so close aborts a
     * download mid-stream. Only https on the two listed hosts is allowed, redirects are not
     * followed, so a 3xx ends as an HTTP error, and the total size is checked against limit before
     * each write.
     */
    byte[] fetch(String url, int limit) throws Exception {
        if (!downloadEnabled || !activity.prefs.getBoolean("external_artwork", true)) throw new IOException("Background downloads paused");
        URL parsed = new URL(url); String host = parsed.getHost();
        if (host.equals("image.tmdb.org") && !activity.prefs.getBoolean("tmdb_artwork", true)) throw new IOException("TMDB artwork disabled");
        if (!"https".equals(parsed.getProtocol()) || (!host.equals("vidbox.wtf") && !host.equals("image.tmdb.org"))) throw new IOException("Host not allowed");
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        connection.setConnectTimeout(7000); connection.setReadTimeout(9000); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0"); connection.setRequestProperty("Referer", "https://vidbox.wtf/search");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] data = new byte[8192]; int read;
                while ((read = input.read(data)) != -1) {
                    if (!downloadEnabled || !activity.prefs.getBoolean("external_artwork", true)) throw new IOException("Background downloads paused");
                    if (output.size() + read > limit) throw new IOException("Too large");
                    output.write(data, 0, read);
                }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Pages are capped at 4 MiB and decoded as UTF-8.
     */
    String page(String url) throws Exception {
        return new String(fetch(url, 4194304), StandardCharsets.UTF_8);
    }

    /**
     * DOTALL lets "." cross line breaks in page HTML; returns the first match's first group or ""
     * when nothing matches.
     */
    static String group(String value, String expression) {
        Matcher matcher = java.util.regex.Pattern.compile(expression, java.util.regex.Pattern.DOTALL).matcher(value);
        return matcher.find() ? matcher.group(1) : "";
    }

    // Returns the single result matching title and year, or null when none or several match.
    static JSONObject match(JSONArray results, String title, String year, String type) throws Exception {
        // Here type is "tv" or "movie"; "tv" reads name and first_air_date. Two "Dune" results
        // with no usable year give matches 2, so null.
        JSONObject found = null; int matches = 0;
        for (int i = 0; i < results.length(); i++) { JSONObject item = results.optJSONObject(i); if (item == null) continue; String name = item.optString(type.equals("tv") ? "name" : "title"); String date = item.optString(type.equals("tv") ? "first_air_date" : "release_date"); if (sameTitle(title, year, name, date)) { matches++; found = item; } }
        return matches == 1 ? found : null;
    }

    /**
     * Always 64 lowercase hex characters, the form image later demands of cached file names.
     */
    static String digest(String text) {
        try { byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)); StringBuilder hex = new StringBuilder(); for (byte value : hash) hex.append(String.format(Locale.US, "%02x", value & 255)); return hex.toString(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * "series" maps to tv and every other type to movie; the title is normalized first, so "The
     * Matrix!" and "the matrix" share a file for the same key and year.
     */
    File metadataFile(String key, String title, String year, String type) {
        String kind = type.equals("series") ? "tv" : "movie";
        return meta == null ? null : new File(meta, digest(key + "|" + normalize(title) + "|" + year + "|" + kind) + ".json");
    }

    /**
     * Returns null when the file is absent, too large, unreadable or not valid JSON, so callers
     * treat all of these as no cache.
     */
    JSONObject stored(String key, String title, String year, String type) {
        File file = metadataFile(key, title, year, type);
        if (file == null || !file.isFile()) return null;
        try { return new JSONObject(new String(readCache(file), StandardCharsets.UTF_8)); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Fails once the file passes 256 KiB, keeping a bad cache file from being read whole.
     */
    static byte[] readCache(File file) throws IOException {
        try (java.io.InputStream input = new java.io.FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 262144) throw new IOException("Invalid metadata cache");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Links an image only when its hashed file exists and is non-empty; otherwise the key is
     * removed so no broken local link is sent.
     */
    void linkExistingArt(JSONObject data) throws Exception {
        if (art == null) return;
        for (String type : new String[]{"poster", "landscape"}) {
            String source = data.optString(type + "Source"); String name = digest(source) + ".jpg"; File file = new File(art, name);
            if (!source.isEmpty() && file.isFile() && file.length() > 0) data.put(type, "https://mirror-art.local/" + name);
            else data.remove(type);
        }
    }

    /**
     * A matched cache entry skips the search and only refreshes details and art; anything else
     * runs a fresh search. An unmatched result is also stored with matched false.
     */
    JSONObject process(String key, String title, String year, String type) throws Exception {
        if (!downloadEnabled || meta == null || art == null) throw new IOException("Background downloads paused");
        String kind = type.equals("series") ? "tv" : "movie";
        File cache = metadataFile(key, title, year, type);
        JSONObject result = stored(key, title, year, type);
        if (result != null && result.optBoolean("matched")) {
            // Details are refetched when cast photos were never indexed or more than seven days
            // (604,800,000 ms) have passed, but only if a source page is known.
            long checked = result.optLong("detailsCheckedAt", 0); boolean refreshDetails = (!result.optBoolean("castPhotosIndexed") || System.currentTimeMillis() - checked > 7L * 24L * 60L * 60L * 1000L) && !result.optString("sourceUrl").isEmpty();
            if (refreshDetails) {
                String html = page(result.getString("sourceUrl")); indexCastPhotos(result, html);
                String visible = visibleRating(html); try { if (!visible.isEmpty()) result.put("rating", Double.parseDouble(visible)); } catch (Exception ignored) {}
                result.put("detailsCheckedAt", System.currentTimeMillis());
            }
            // The second pause check means that if downloads stopped during the art pass, nothing
            // is written or sent.
            boolean complete = ensureCachedArt(result); if (!downloadEnabled || !activity.prefs.getBoolean("external_artwork", true)) throw new IOException("Background downloads paused"); result.put("libraryKey", key).put("artComplete", complete);
            LibraryStorage.atomic(cache, result.toString().getBytes(StandardCharsets.UTF_8)); send(key, result); return result;
        }
        // The title is URL-encoded and kind selects tv or movie results.
        String search = "https://vidbox.wtf/api/search/discover?type=" + kind + "&page=1&sort=popularity&genre=all&year=all&watch_provider=all&country=all&rating=all&now_playing=false&trending=false&q=" + java.net.URLEncoder.encode(title, "UTF-8");
        JSONObject discover = new JSONObject(page(search));
        JSONObject match = match(discover.optJSONArray("results") == null ? new JSONArray() : discover.getJSONArray("results"), title, year, kind);
        result = new JSONObject().put("matched", match != null).put("source", "Vidbox");
        if (match != null) {
            // The page title must normalize to the requested title; a mismatch throws, so no
            // record, not even an unmatched one, is written.
            String path = "/" + kind + "/" + match.getLong("id"); String html = page("https://vidbox.wtf" + path); String canonical = text(group(html, "<title>(.*?)</title>")); if (!normalize(canonical).equals(normalize(title))) throw new IOException("Title mismatch");
            result.put("title", canonical).put("year", year).put("type", kind).put("sourceUrl", "https://vidbox.wtf" + path);
            String poster = match.optString("poster_path"), landscape = match.optString("backdrop_path");
            // Only a single alphanumeric path segment with an image suffix is accepted; posters
            // use the w500 size and backdrops w1280.
            if (poster.matches("/[A-Za-z0-9]+\\.(jpg|png|webp)")) result.put("posterSource", "https://image.tmdb.org/t/p/w500" + poster);
            if (landscape.matches("/[A-Za-z0-9]+\\.(jpg|png|webp)")) result.put("landscapeSource", "https://image.tmdb.org/t/p/w1280" + landscape);
            // The page's visible rating overrides vote_average. It is rounded to one decimal, so
            // 7.456 becomes 75 / 10.0 = 7.5, and values of 0 or above 10 are left out.
            double rating = match.optDouble("vote_average", 0); String visible = visibleRating(html); try { if (!visible.isEmpty()) rating = Double.parseDouble(visible); } catch (Exception ignored) {}
            if (rating > 0 && rating <= 10) result.put("rating", Math.round(rating * 10) / 10.0);
            // The non-greedy match stops at the first closing div, and at most 12 genres are kept.
            String genreBlock = group(html, "<div class=\"mb-4 flex flex-wrap gap-2\">(.*?)</div>");
            JSONArray genres = new JSONArray(); Matcher genreMatcher = java.util.regex.Pattern.compile("<span[^>]*>(.*?)</span>", java.util.regex.Pattern.DOTALL).matcher(genreBlock);
            while (genreMatcher.find() && genres.length() < 12) genres.put(text(genreMatcher.group(1))); result.put("genres", genres);
            // At most 24 cast entries, deduplicated by normalized name; an empty role is kept as
            // "".
            JSONArray cast = new JSONArray(); Set<String> actors = new HashSet<>(); Matcher matcher = java.util.regex.Pattern.compile("<a[^>]*href=\"/search\\?cast=[^\"]*\"[^>]*>(.*?)</a>", java.util.regex.Pattern.DOTALL).matcher(html);
            while (matcher.find() && cast.length() < 24) { String block = matcher.group(1); String name = text(group(block, "<h3[^>]*>(.*?)</h3>")); String character = text(group(block, "<p[^>]*>(.*?)</p>")); if (!name.isEmpty() && actors.add(normalize(name))) cast.put(new JSONObject().put("name", name).put("role", character)); }
            result.put("cast", cast); indexCastPhotos(result, html);
            // Related titles are read only after the "You may also like" marker, named from each
            // image's alt text and capped at 24 unique names.
            JSONArray related = new JSONArray(); int anchor = html.indexOf("You may also like");
            if (anchor >= 0) { Matcher relatedMatcher = java.util.regex.Pattern.compile("<a[^>]*href=\"/(movie|tv)/(\\d+)\"[^>]*>(.*?)</a>", java.util.regex.Pattern.DOTALL).matcher(html.substring(anchor)); Set<String> seen = new HashSet<>(); while (relatedMatcher.find() && related.length() < 24) { String relatedName = text(group(relatedMatcher.group(3), "alt=\"([^\"]+)\"")); if (!relatedName.isEmpty() && seen.add(normalize(relatedName))) related.put(new JSONObject().put("title", relatedName).put("type", relatedMatcher.group(1))); } }
            result.put("related", related);
            result.put("artComplete", ensureCachedArt(result));
            result.put("detailsCheckedAt", System.currentTimeMillis());
        }
        if (!downloadEnabled || !activity.prefs.getBoolean("external_artwork", true)) throw new IOException("Background downloads paused");
        result.put("libraryKey", key); if (cache != null) LibraryStorage.atomic(cache, result.toString().getBytes(StandardCharsets.UTF_8)); send(key, result); return result;
    }

    /**
     * Returns false if any listed image is missing, rejected or could not be fetched. One that
     * could not be fetched loses its link; other images are still linked.
     */
    boolean ensureCachedArt(JSONObject data) {
        if (art == null) return false; boolean complete = true;
        for (String type : new String[]{"poster", "landscape"}) {
            String source = data.optString(type + "Source"); if (source.isEmpty()) continue;
            try { String name = digest(source) + ".jpg"; File file = new File(art, name);
                if (!file.isFile() || file.length() == 0) {
                    // With downloads off, a missing file marks the result incomplete but leaves
                    // any existing link in place.
                    if (!downloadEnabled) { complete = false; continue; }
                    // Downloads stop when free space drops below 134 MiB, and 130 MiB for cast
                    // photos.
                    if (art.getUsableSpace() < 134L * 1024L * 1024L) throw new IOException("Artwork storage low");
                    // Only bounds are decoded, not pixels; bytes that do not decode leave
                    // non-positive sizes and are rejected below.
                    byte[] image = fetch(source, 6 * 1024 * 1024); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
                    if (bounds.outWidth < 200 || bounds.outHeight < 150) throw new IOException("Invalid image");
                    // A backdrop needs width/height of at least 1.4: 1280x720 gives 1.78 and
                    // passes, 1000x800 gives 1.25 and fails.
                    if (type.equals("landscape") && bounds.outWidth / (float) bounds.outHeight < 1.4f) throw new IOException("Not landscape");
                    if (type.equals("poster") && bounds.outHeight <= bounds.outWidth) throw new IOException("Not portrait"); activity.artwork.write(file, image); }
                data.put(type, "https://mirror-art.local/" + name);
            } catch (Exception ignored) { complete = false; data.remove(type); }
        }
        JSONArray cast = data.optJSONArray("cast");
        if (cast != null) {
            for (int i = 0; i < cast.length(); i++) {
                JSONObject person = cast.optJSONObject(i); if (person == null) continue; String source = person.optString("photoSource"); if (source.isEmpty()) continue;
                // Cast photos are capped at 2 MiB and need at least 64x64 pixels; a failure only
                // drops that person's photo.
                try { String name = digest(source) + ".jpg"; File file = new File(art, name); if (!file.isFile() || file.length() == 0) { if (!downloadEnabled) { complete = false; continue; } if (art.getUsableSpace() < 130L * 1024L * 1024L) throw new IOException("Artwork storage low"); byte[] image = fetch(source, 2 * 1024 * 1024); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(image, 0, image.length, bounds); if (bounds.outWidth < 64 || bounds.outHeight < 64) throw new IOException("Invalid actor image"); activity.artwork.write(file, image); } person.put("photo", "https://mirror-art.local/" + name); }
                catch (Exception ignored) { complete = false; person.remove("photo"); }
            }
        }
        return complete;
    }

    /**
     * Cast entries are keyed by normalized name, so a repeated name keeps only the last entry. The
     * image source is entity-decoded and URL-decoded before the image path is taken, then
     * rewritten to the w185 size. castPhotosIndexed is set even when no photo was found, which
     * stops the weekly check from forcing a refetch.
     */
    void indexCastPhotos(JSONObject data, String html) throws Exception {
        JSONArray cast = data.optJSONArray("cast"); if (cast == null) return;
        java.util.Map<String, JSONObject> actors = new HashMap<>(); for (int i = 0; i < cast.length(); i++) { JSONObject person = cast.optJSONObject(i); if (person != null) actors.put(normalize(person.optString("name")), person); }
        Matcher match = java.util.regex.Pattern.compile("<a[^>]*href=\"/search\\?cast=[^\"]*\"[^>]*>(.*?)</a>", java.util.regex.Pattern.DOTALL).matcher(html);
        while (match.find()) { String block = match.group(1); JSONObject person = actors.get(normalize(text(group(block, "<h3[^>]*>(.*?)</h3>")))); if (person == null) continue; String image = Html.fromHtml(group(block, "<img[^>]*src=\"([^\"]+)\""), Html.FROM_HTML_MODE_LEGACY).toString(); try { image = URLDecoder.decode(image, "UTF-8"); } catch (Exception ignored) {} Matcher path = java.util.regex.Pattern.compile("(?:https://image\\.tmdb\\.org)?/t/p/(?:original|w[0-9]+)(/[A-Za-z0-9]+\\.(?:jpg|png|webp))").matcher(image); if (path.find()) person.put("photoSource", "https://image.tmdb.org/t/p/w185" + path.group(1)); }
        data.put("castPhotosIndexed", true);
    }

    void restoreArtwork() {
        worker.execute(this::sendSavedArtwork);
    }

    /**
     * Sends every stored record in batches of 100 and stops as soon as the activity stops. Records
     * without a libraryKey or that fail to parse are skipped; unmatched ones are sent without
     * linking art.
     */
    private void sendSavedArtwork() {
        File[] files = meta.listFiles((directory, name) -> name.endsWith(".json"));
        if (files == null) return;
        JSONArray batch = new JSONArray();
        for (File file : files) {
            if (activity.stopped) return;
            try {
                JSONObject data = new JSONObject(new String(readCache(file), StandardCharsets.UTF_8));
                String key = data.optString("libraryKey"); if (key.isEmpty()) continue;
                if (data.optBoolean("matched")) linkExistingArt(data);
                batch.put(new JSONObject().put("key", key).put("data", data));
                if (batch.length() >= 100) { sendIndex(batch); batch = new JSONArray(); }
            } catch (Exception ignored) {}
        }
        if (batch.length() > 0) sendIndex(batch);
    }

    /**
     * The JSON is serialized on the calling thread and embedded as a literal; the call does
     * nothing when the page lacks receiveSavedArtwork.
     */
    void sendIndex(JSONArray index) { final String json = index.toString(); activity.onUI(() -> { if (!activity.stopped && activity.web != null) activity.web.evaluateJavascript("window.receiveSavedArtwork&&receiveSavedArtwork(" + json + ")", null); }); }

    /**
     * Returns null for any other host so the caller handles it. The name must be a 64-hex .jpg,
     * the digest form, which keeps path separators out of the file lookup. A served file's
     * modified time is refreshed, and every failure becomes an empty 404 image.
     */
    WebResourceResponse image(String url) {
        try {
            URI uri = new URI(url);
            if (!"mirror-art.local".equals(uri.getHost())) return null;
            if (art == null) throw new IOException();
            String name = uri.getPath().substring(1);
            if (!name.matches("[a-f0-9]{64}\\.jpg")) throw new IOException();
            File file = new File(art, name);
            if (!file.isFile()) throw new IOException();
            file.setLastModified(System.currentTimeMillis());
            return new WebResourceResponse("image/jpeg", null, new FileInputStream(file));
        } catch (Exception ignored) {
            return new WebResourceResponse("image/jpeg", null, 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * The key is passed through JSONObject.quote so it lands in the script as a string literal;
     * the cast list also goes to the playback view.
     */
    void send(String key, JSONObject data) { activity.onUI(() -> { if (!activity.stopped && activity.playback != null) activity.playback.setCast(key, data.optJSONArray("cast")); if (!activity.stopped && activity.web != null) activity.web.evaluateJavascript("window.receiveTitleEnrichment&&receiveTitleEnrichment(" + JSONObject.quote(key) + "," + data + ")", null); }); }

    /**
     * The flag is cleared first so a running fetch loop aborts at its next chunk, then shutdownNow
     * interrupts the worker.
     */
    void close() { downloadEnabled = false; worker.shutdownNow(); }
}
