/*
 * Finds metadata for library titles and caches it on USB storage, then hands it to the UI thread.
 * The remote search API is queried, and only a single unambiguous match is accepted. The details
 * page is scraped for title, rating, genres, cast and related titles, and poster, backdrop and
 * cast images are downloaded. Results are stored as JSON files named by a SHA-256 digest and
 * delivered through send() to the playback cast list and the WebView, while image() serves the
 * cached art back to the WebView. The volatile downloadEnabled flag gates every fetch and is
 * rechecked between chunks and before writes, so clearing it stops work in progress.
 */
package local.mirror.bug;

import android.graphics.BitmapFactory;
import android.text.Html;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TitleEnrichment {
    final MainActivity activity;
    /**
     * Null when there is no USB root; stored() and process() then treat caching as unavailable.
     */
    final File meta;
    final File art;
    final EnrichmentQueue queue;
    /**
     * A single thread, so cache reads from request() and restoreArtwork() run one after another,
     * never at the same time.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Set<String> pending = Collections.synchronizedSet(new HashSet<>());
    static final long NEGATIVE_TTL = 6L * 60L * 60L * 1000L;
    /**
     * Read from the worker thread in the middle of a download; it starts false, so fetch() throws
     * until something enables it.
     */
    volatile boolean downloadEnabled = false;

    TitleEnrichment(MainActivity activity) {
        this.activity = activity;
        File root = LibraryStorage.usb(activity);
        meta = root == null ? null : new File(root, "title-enrichment");
        art = root == null ? null : new File(root, "title-art");
        if (meta != null) meta.mkdirs();
        if (art != null) art.mkdirs();
        queue = new EnrichmentQueue(this, root);
    }

    /**
     * Folds titles for comparison: NFD splits accented letters, the mark removal drops the
     * accents, and runs of anything but a-z0-9 become one space, so "Amélie!" gives "amelie" and
     * "Spider-Man: Home" gives "spider man home".
     */
    static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Tags are replaced with spaces before entity decoding, so "a &amp; <b>b</b>" becomes "a & b"
     * rather than running words together.
     */
    static String text(String html) {
        return Html.fromHtml(html.replaceAll("<[^>]+>", " "), Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * The year is checked only when it is exactly four digits: year "2001" needs a date such as
     * "2001-12-19", while "" or "n/a" skips the date test.
     */
    static boolean sameTitle(String expected, String year, String actual, String date) {
        return normalize(expected).equals(normalize(actual))
                && (!year.matches("\\d{4}") || date.startsWith(year));
    }

    /**
     * Takes the first number in the span that follows a star icon's svg, e.g. "7.8"; returns ""
     * when the page has none.
     */
    static String visibleRating(String html) {
        return group(html, "lucide-star[^>]*>.*?</svg>\\s*<span>([0-9]+(?:\\.[0-9]+)?)</span>");
    }

    /**
     * Throws rather than truncating once the file passes 262144 bytes, so stored() treats an
     * oversized cache file as missing.
     */
    static byte[] readCache(File file) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 262144) throw new IOException("Invalid metadata cache");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    static String group(String value, String pattern) {
        Matcher matcher = Pattern.compile(pattern, Pattern.DOTALL).matcher(value);
        // Returns "" instead of null on no match, so callers can pass the result straight to
        // text() or normalize().
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Produces 64 lowercase hex characters, the exact form image() accepts as an art file name.
     */
    static String digest(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Masking with 255 stops negative bytes from sign-extending into "ffffff..".
            for (byte b : hash) out.append(String.format(Locale.US, "%02x", b & 255));
            return out.toString();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    byte[] fetch(String raw, int max) throws Exception {
        if (!downloadEnabled) throw new IOException("Background downloads paused");
        URL url = new URL(raw);
        String host = url.getHost();
        // Only https on the two listed hosts is fetched; anything else fails before a connection
        // opens.
        if (!"https".equals(url.getProtocol())
                || (!host.equals("vidbox.wtf") && !host.equals("image.tmdb.org")))
            throw new IOException("Host not allowed");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(9000);
        // Redirects are not followed, so a 3xx response fails the status check below like any
        // other non-200 code.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setRequestProperty("Referer", "https://vidbox.wtf/search");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (java.io.InputStream input = connection.getInputStream();
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Rechecked for each chunk, so pausing or close() aborts a download midway.
                    if (!downloadEnabled) throw new IOException("Background downloads paused");
                    // The cap is tested before writing, so a body larger than max is never
                    // returned partly.
                    if (output.size() + read > max) throw new IOException("Too large");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        }
        finally { connection.disconnect(); }
    }

    String page(String url) throws Exception {
        // Bodies are decoded as UTF-8 whatever charset the server declares, with a 4 MiB limit.
        return new String(fetch(url, 4 * 1024 * 1024), StandardCharsets.UTF_8);
    }

    /**
     * Returns the one result whose title and year match, or null when none match or when two or
     * more do, so an ambiguous search counts as no match. "tv" selects name and first_air_date;
     * any other type selects title and release_date.
     */
    static JSONObject match(JSONArray results, String title, String year, String type) throws Exception {
        JSONObject exact = null;
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.optJSONObject(i);
            if (item == null) continue;
            String found = item.optString(type.equals("tv") ? "name" : "title");
            String date = item.optString(type.equals("tv") ? "first_air_date" : "release_date");
            if (sameTitle(title, year, found, date)) {
                if (exact != null) return null;
                exact = item;
            }
        }
        return exact;
    }

    void enqueue(String key) { queue.enqueue(key); }

    void request(String key, String title, String year, String type) {
        // Oversized or null keys are dropped. Otherwise the title is queued, and the worker serves
        // any cached JSON with art already on disk, without downloading.
        if (activity.stopped || key == null || key.length() > 256 || title == null) return;
        queue.add(key, title, year, type, false);
        worker.execute(() -> {
            try {
                JSONObject cached = stored(key, title, year, type);
                if (cached != null) {
                    linkExistingArt(cached);
                    send(key, cached);
                }
            } catch (Exception ignored) {}
        });
    }

    File metadataFile(String key, String title, String year, String type) {
        // "series" maps to "tv" and every other type to "movie". The same key with a different
        // title or year therefore gets a different cache file.
        String category = type.equals("series") ? "tv" : "movie";
        return meta == null ? null : new File(meta, digest(key + "|" + normalize(title) + "|" + year + "|" + category) + ".json");
    }

    JSONObject stored(String key, String title, String year, String type) {
        File file = metadataFile(key, title, year, type);
        // Missing, oversized or unparsable files all yield null.
        if (file == null || !file.isFile()) return null;
        try { return new JSONObject(new String(readCache(file), StandardCharsets.UTF_8)); }
        catch (Exception e) { return null; }
    }

    /**
     * Never downloads: each art field points at the local art host only when the digest-named file
     * exists and is non-empty, and is removed otherwise.
     */
    void linkExistingArt(JSONObject data) throws Exception {
        if (art == null) return;
        for (String field : new String[]{"poster", "landscape"}) {
            String source = data.optString(field + "Source");
            String name = digest(source) + ".jpg";
            File image = new File(art, name);
            if (source.isEmpty() || !image.isFile() || image.length() <= 0)
                data.remove(field);
            else data.put(field, "https://mirror-art.local/" + name);
        }
    }

    /**
     * Has two paths. A cached matched entry is refreshed in place; anything else, including a
     * cached unmatched entry, is searched again from scratch.
     */
    JSONObject process(String key, String title, String year, String type) throws Exception {
        if (!downloadEnabled || meta == null || art == null) throw new IOException("Background downloads paused");
        String category = type.equals("series") ? "tv" : "movie";
        File output = metadataFile(key, title, year, type);
        JSONObject cached = stored(key, title, year, type);
        if (cached != null && cached.optBoolean("matched")) {
            // The details page is fetched again when cast photos were never indexed or the last
            // check is older than seven days (604800000 ms), and only if a source URL was saved.
            if ((!cached.optBoolean("castPhotosIndexed")
                    || System.currentTimeMillis() - cached.optLong("detailsCheckedAt", 0) > 7L * 24 * 60 * 60 * 1000)
                    && !cached.optString("sourceUrl").isEmpty()) {
                String details = page(cached.getString("sourceUrl"));
                indexCastPhotos(cached, details);
                String rating = visibleRating(details);
                try { if (!rating.isEmpty()) cached.put("rating", Double.parseDouble(rating)); } catch (Exception ignored) {}
                cached.put("detailsCheckedAt", System.currentTimeMillis());
            }
            boolean artComplete = ensureCachedArt(cached);
            // Checked after the art step, so nothing is written or sent once downloads were paused
            // during the work.
            if (!downloadEnabled) throw new IOException("Background downloads paused");
            cached.put("libraryKey", key).put("artComplete", artComplete);
            LibraryStorage.atomic(output, cached.toString().getBytes(StandardCharsets.UTF_8));
            send(key, cached);
            return cached;
        }
        String search = "https://vidbox.wtf/api/search/discover?type=" + category
                + "&page=1&sort=popularity&genre=all&year=all&watch_provider=all&country=all"
                + "&rating=all&now_playing=false&trending=false&q=" + URLEncoder.encode(title, "UTF-8");
        JSONObject response = new JSONObject(page(search));
        // A missing results array is treated as empty, which gives an unmatched result.
        JSONArray results = response.optJSONArray("results") == null ? new JSONArray() : response.getJSONArray("results");
        JSONObject selected = match(results, title, year, category);
        // Written and sent even when nothing matched, so the UI receives matched=false.
        JSONObject data = new JSONObject().put("matched", selected != null).put("source", "Vidbox");
        if (selected != null) {
            long id = selected.getLong("id");
            String path = "/" + category + "/" + id;
            String details = page("https://vidbox.wtf" + path);
            String foundTitle = text(group(details, "<title>(.*?)</title>"));
            // The details page title must fold to the requested title; otherwise the call aborts
            // before anything is written.
            if (!normalize(foundTitle).equals(normalize(title))) throw new IOException("Title mismatch");
            data.put("title", foundTitle).put("year", year).put("type", category).put("sourceUrl", "https://vidbox.wtf" + path);
            String poster = selected.optString("poster_path");
            String backdrop = selected.optString("backdrop_path");
            // Only a single-segment alphanumeric file name is accepted: "/abc123.jpg" becomes a
            // w500 URL, while "/a-b.jpg" or "/x/y.png" leaves the poster unset.
            if (poster.matches("/[A-Za-z0-9]+\\.(jpg|png|webp)"))
                data.put("posterSource", "https://image.tmdb.org/t/p/w500" + poster);
            if (backdrop.matches("/[A-Za-z0-9]+\\.(jpg|png|webp)"))
                data.put("landscapeSource", "https://image.tmdb.org/t/p/w1280" + backdrop);
            // The API score is a fallback that the on-page rating overrides. It is kept only in
            // (0, 10] and rounded to one decimal: 7.456 becomes 74.56, rounds to 75, and gives
            // 7.5.
            double rating = selected.optDouble("vote_average", 0);
            String visibleRating = visibleRating(details);
            try { if (!visibleRating.isEmpty()) rating = Double.parseDouble(visibleRating); } catch (Exception ignored) {}
            if (rating > 0 && rating <= 10)
                data.put("rating", Math.round(rating * 10) / 10.0);

            // The non-greedy match stops at the first closing div, and at most 12 genre spans are
            // kept.
            String genreList = group(details, "<div class=\"mb-4 flex flex-wrap gap-2\">(.*?)</div>");
            JSONArray genres = new JSONArray();
            Matcher genreMatcher = Pattern.compile("<span[^>]*>(.*?)</span>", Pattern.DOTALL).matcher(genreList);
            while (genreMatcher.find() && genres.length() < 12) genres.put(text(genreMatcher.group(1)));
            data.put("genres", genres);

            JSONArray cast = new JSONArray();
            Set<String> castNames = new HashSet<>();
            // Each cast search link yields an h3 name and a p role. Names are de-duplicated after
            // normalizing, and the loop ends once 24 members are kept.
            Matcher castMatcher = Pattern.compile("<a[^>]*href=\"/search\\?cast=[^\"]*\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(details);
            while (castMatcher.find() && cast.length() < 24) {
                String entry = castMatcher.group(1);
                String name = text(group(entry, "<h3[^>]*>(.*?)</h3>"));
                String role = text(group(entry, "<p[^>]*>(.*?)</p>"));
                if (!name.isEmpty() && castNames.add(normalize(name)))
                    cast.put(new JSONObject().put("name", name).put("role", role));
            }
            data.put("cast", cast);
            // Adds photoSource to the members just built, so the art step below can download their
            // photos.
            indexCastPhotos(data, details);

            JSONArray related = new JSONArray();
            // Only links after the marker text count as related; without the marker the list stays
            // empty. Titles come from the image alt text, are de-duplicated, and are capped at 24.
            int relatedStart = details.indexOf("You may also like");
            if (relatedStart >= 0) {
                Matcher links = Pattern.compile("<a[^>]*href=\"/(movie|tv)/(\\d+)\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(details.substring(relatedStart));
                Set<String> relatedNames = new HashSet<>();
                while (links.find() && related.length() < 24) {
                    String relatedTitle = text(group(links.group(3), "alt=\"([^\"]+)\""));
                    if (!relatedTitle.isEmpty() && relatedNames.add(normalize(relatedTitle)))
                        related.put(new JSONObject().put("title", relatedTitle).put("type", links.group(1)));
                }
            }
            data.put("related", related);
            // False when any poster, backdrop or cast photo failed or was skipped.
            data.put("artComplete", ensureCachedArt(data));
            data.put("detailsCheckedAt", System.currentTimeMillis());
        }
        if (!downloadEnabled) throw new IOException("Background downloads paused");
        data.put("libraryKey", key);
        if (output != null) LibraryStorage.atomic(output, data.toString().getBytes(StandardCharsets.UTF_8));
        send(key, data);
        return data;
    }

    /**
     * Handles the poster, the backdrop and each cast photo. Each is stored under the digest of its
     * source URL; an existing non-empty file is reused, and otherwise the image is downloaded and
     * checked. Any failure removes the link field and makes the result false.
     */
    boolean ensureCachedArt(JSONObject data) {
        if (art == null) return false;
        boolean complete = true;
        for (String field : new String[]{"poster", "landscape"}) {
            String source = data.optString(field + "Source");
            if (source.isEmpty()) continue;
            try {
                String name = digest(source) + ".jpg";
                File image = new File(art, name);
                if (!image.isFile() || image.length() == 0) {
                    // While paused, the field is neither linked nor removed, and the result is
                    // marked incomplete.
                    if (!downloadEnabled) { complete = false; continue; }
                    // Free space is checked before each download.
                    if (art.getUsableSpace() < 518L * 1024 * 1024) throw new IOException("USB space low");
                    byte[] bytes = fetch(source, 6 * 1024 * 1024);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Only the bounds are decoded. Undecodable bytes leave the width at -1, which
                    // fails the size test below.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (options.outWidth < 200 || options.outHeight < 150) throw new IOException("Invalid image");
                    // A backdrop needs a width-to-height ratio of at least 1.4: 1280x720 (1.78)
                    // passes, while 1000x800 (1.25) fails.
                    if (field.equals("landscape") && options.outWidth / (float) options.outHeight < 1.4f) throw new IOException("Not landscape");
                    // A poster must be taller than it is wide.
                    if (field.equals("poster") && options.outHeight <= options.outWidth) throw new IOException("Not portrait");
                    LibraryStorage.atomic(image, bytes);
                }
                data.put(field, "https://mirror-art.local/" + name);
            }
            catch (Exception e) { complete = false; data.remove(field); }
        }
        JSONArray cast = data.optJSONArray("cast");
        if (cast != null) for (int i = 0; i < cast.length(); i++) {
            JSONObject member = cast.optJSONObject(i);
            if (member == null) continue;
            String source = member.optString("photoSource");
            if (source.isEmpty()) continue;
            try {
                String name = digest(source) + ".jpg";
                File image = new File(art, name);
                if (!image.isFile() || image.length() == 0) {
                    if (!downloadEnabled) { complete = false; continue; }
                    if (art.getUsableSpace() < 514L * 1024 * 1024) throw new IOException("USB space low");
                    byte[] bytes = fetch(source, 2 * 1024 * 1024);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    // Cast photos only need to be at least 64x64, with no orientation rule.
                    if (options.outWidth < 64 || options.outHeight < 64)
                        throw new IOException("Invalid actor image");
                    LibraryStorage.atomic(image, bytes);
                }
                member.put("photo", "https://mirror-art.local/" + name);
            } catch (Exception e) { complete = false; member.remove("photo"); }
        }
        return complete;
    }

    /**
     * Matches page cast entries to existing members by normalized name. Each member's img src is
     * HTML-unescaped and percent-decoded before an image path is pulled out, and that path is
     * rebuilt as a w185 URL on the image host.
     */
    void indexCastPhotos(JSONObject data, String details) throws Exception {
        JSONArray cast = data.optJSONArray("cast");
        if (cast == null) return;
        Map<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < cast.length(); i++) {
            JSONObject member = cast.optJSONObject(i);
            if (member != null) byName.put(normalize(member.optString("name")), member);
        }
        Matcher matcher = Pattern.compile("<a[^>]*href=\"/search\\?cast=[^\"]*\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(details);
        while (matcher.find()) {
            String entry = matcher.group(1);
            JSONObject member = byName.get(normalize(text(group(entry, "<h3[^>]*>(.*?)</h3>"))));
            if (member == null) continue;
            String source = Html.fromHtml(group(entry, "<img[^>]*src=\"([^\"]+)\""), Html.FROM_HTML_MODE_LEGACY).toString();
            try { source = URLDecoder.decode(source, "UTF-8"); } catch (Exception ignored) {}
            // The host part is optional, so a relative "/t/p/w500/abc.jpg" matches as well as a
            // full URL.
            Matcher image = Pattern.compile("(?:https://image\\.tmdb\\.org)?/t/p/(?:original|w[0-9]+)(/[A-Za-z0-9]+\\.(?:jpg|png|webp))").matcher(source);
            if (image.find()) member.put("photoSource", "https://image.tmdb.org/t/p/w185" + image.group(1));
        }
        // Set even when no photo was found, so later refreshes then depend only on the seven-day
        // age rule.
        data.put("castPhotosIndexed", true);
    }

    /**
     * On the worker, replays every cached JSON file that has a libraryKey. Art already on disk is
     * linked for matched entries, and entries are sent to the WebView in batches of 100. The scan
     * stops if the activity stops.
     */
    void restoreArtwork() {
        if (meta == null || art == null) return;
        worker.execute(() -> {
            File[] files = meta.listFiles((directory, name) -> name.endsWith(".json"));
            if (files == null) return;
            JSONArray batch = new JSONArray();
            for (File file : files) {
                if (activity.stopped) return;
                try {
                    JSONObject item = new JSONObject(new String(readCache(file), StandardCharsets.UTF_8));
                    String key = item.optString("libraryKey");
                    if (key.isEmpty()) continue;
                    if (item.optBoolean("matched")) linkExistingArt(item);
                    batch.put(new JSONObject().put("key", key).put("data", item));
                    if (batch.length() >= 100) { sendIndex(batch); batch = new JSONArray(); }
                } catch (Exception ignored) {}
            }
            if (batch.length() > 0) sendIndex(batch);
        });
    }

    void sendIndex(JSONArray batch) {
        // Serialized before posting; the JSON array text is also a valid JavaScript literal for
        // the call.
        String json = batch.toString();
        activity.onUI(() -> {
            if (!activity.stopped && activity.web != null)
                activity.web.evaluateJavascript("window.receiveSavedArtwork&&receiveSavedArtwork(" + json + ")", null);
        });
    }

    WebResourceResponse image(String raw) {
        try {
            java.net.URI uri = new java.net.URI(raw);
            // Returning null for other hosts lets the WebView load those requests normally.
            if (!"mirror-art.local".equals(uri.getHost())) return null;
            if (art == null) throw new IOException();
            String name = uri.getPath().substring(1);
            // Only a 64-hex digest plus ".jpg" is served, which rules out path separators;
            // anything else gets an empty 404.
            if (!name.matches("[a-f0-9]{64}\\.jpg")) throw new IOException();
            File file = new File(art, name);
            if (!file.isFile()) throw new IOException();
            return new WebResourceResponse("image/jpeg", null, new java.io.FileInputStream(file));
        }
        catch (Exception e) {
            return new WebResourceResponse("image/jpeg", null, 404, "Not Found",
                    Collections.emptyMap(), new java.io.ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Posts to the UI thread. The cast list goes to playback, and the key, quoted as a JavaScript
     * string, goes with the JSON object to the page callback.
     */
    void send(String key, JSONObject data) {
        activity.onUI(() -> {
            if (!activity.stopped && activity.playback != null)
                activity.playback.setCast(key, data.optJSONArray("cast"));
            if (!activity.stopped && activity.web != null)
                activity.web.evaluateJavascript("window.receiveTitleEnrichment&&receiveTitleEnrichment(" + JSONObject.quote(key) + "," + data + ")", null);
        });
    }

    /**
     * Clears the flag first so running fetch loops stop at their next chunk, then interrupts the
     * worker.
     */
    void close() { downloadEnabled = false; worker.shutdownNow(); }
}
