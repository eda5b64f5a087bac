/*
 * Keeps fetched artwork in a size-capped directory of digest-named .jpg files and serves it,
 * downloading on a miss. Callers record hosts with permit and exact URLs with allowFallback, and
 * approved gates every fetch. get returns a cached file or downloads one; write then checks
 * dimensions and size, calls trim to evict the least recently touched files, and stores the bytes
 * atomically. Reads refresh a file's modification time, so trim's oldest-first order tracks least
 * recent use. usage, trim, write and the clear action in menu all lock the instance, so eviction
 * and writes don't interleave.
 */
package com.garnero.chitrivo;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Bounded on-disk image store for approved artwork. */
final class ArtworkCache {
    /**
     * Default cap and free-space floor in bytes: 750 MiB (786,432,000) and 128 MiB (134,217,728).
     */
    static final long LIMIT = 750L << 20, RESERVE = 128L << 20;
    final MainActivity activity; final File root; final Set<String> fallbackUrls = ConcurrentHashMap.newKeySet(), hosts = ConcurrentHashMap.newKeySet();
    /**
     * The artwork-cache directory on the device from LibraryStorage.usb is used only when the
     * artwork_external preference is set. If that directory can't be created or isn't writable,
     * artwork under the app cache dir is used instead.
     */
    ArtworkCache(MainActivity activity) { this.activity = activity; File usb = activity.prefs.getBoolean("artwork_external", false) ? LibraryStorage.usb(activity) : null; File external = usb == null ? new File(activity.getCacheDir(), "artwork") : new File(usb, "artwork-cache"); root = external.isDirectory() || external.mkdirs() ? (external.canWrite() ? external : new File(activity.getCacheDir(), "artwork")) : new File(activity.getCacheDir(), "artwork"); root.mkdirs(); }
    /**
     * Accepts an exact URL only if it is https and its host was already recorded by permit, so
     * permit must run first.
     */
    void allowFallback(String url) { try { URL parsed = new URL(url); if (parsed.getProtocol().equals("https") && hosts.contains(parsed.getHost())) fallbackUrls.add(url); } catch (Exception ignored) {} }
    void permit(String url) { try { URL parsed = new URL(url); if (parsed.getProtocol().equals("https")) hosts.add(parsed.getHost()); } catch (Exception ignored) {} }
    long limit() { return activity.prefs.getLong("artwork_cache_limit", LIMIT); }
    /**
     * Counts only .jpg files, so AtomicFile .bak and .new leftovers don't count toward the limit.
     */
    synchronized long usage() { long total = 0; File[] files = root.listFiles(); if (files != null) for (File file : files) if (file.getName().endsWith(".jpg")) total += file.length(); return total; }
    /**
     * Deletes the oldest-modified files first until both the cap and the free-space floor leave
     * room for the incoming bytes. For example, with a 750 MiB cap, 749 MiB stored and 2 MiB
     * incoming, files are removed until at most 748 MiB remain. If every file is gone and the data
     * still doesn't fit, trim just returns, and the recheck in write throws.
     */
    synchronized void trim(long incoming) { File[] files = root.listFiles((folder, name) -> name.endsWith(".jpg")); if (files == null) return; Arrays.sort(files, Comparator.comparingLong(File::lastModified)); long total = usage(); for (File file : files) { if (total + incoming <= limit() && root.getUsableSpace() >= RESERVE + incoming) return; long size = file.length(); if (file.delete()) total -= size; } }
    /**
     * The canonical parent must be root itself, so names containing separators or .. are refused.
     * Only the header is decoded: 8000×6000 = 48,000,000 pixels exceeds 40,000,000 and is
     * rejected, as is any payload over 8 MiB.
     */
    synchronized void write(File output, byte[] data) throws Exception { if (!output.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())) throw new IOException(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds); if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 40_000_000L || data.length > (8 << 20)) throw new IOException("Invalid artwork"); trim(data.length); if (root.getUsableSpace() < data.length + RESERVE || usage() + data.length > limit()) throw new IOException("Artwork storage full"); LibraryStorage.atomic(output, data); output.setLastModified(System.currentTimeMillis()); }
    boolean approved(String url) {
        // Only https sources on known artwork hosts, or wsrv.nl proxying image.tmdb.org, are accepted.
        if (fallbackUrls.contains(url)) return true;
        try { URL parsed = new URL(url); if (!parsed.getProtocol().equals("https") || parsed.getUserInfo() != null) return false; String host = parsed.getHost();
            if (host.equals("image.tmdb.org") || host.equals("vidbox.vc") || host.equals("vidbox.wtf")) return true;
            if (!host.equals("wsrv.nl") || parsed.getQuery() == null) return false;
            // Only the first url= parameter decides, and its percent-decoded value must itself be
            // https on image.tmdb.org.
            for (String pair : parsed.getQuery().split("&")) if (pair.startsWith("url=")) { URL source = new URL(URLDecoder.decode(pair.substring(4), "UTF-8")); return source.getProtocol().equals("https") && source.getHost().equals("image.tmdb.org"); }
        } catch (Exception ignored) {} return false;
    }
    boolean allowed(String url) { return approved(url); }
    /**
     * Files are keyed by the digest of the URL. A cached file that decodes to positive dimensions
     * gets its modification time refreshed and is returned; otherwise it is deleted and fetched
     * again. persist repeats approved, which has already passed, so redirects are not followed. If
     * write fails, the downloaded bytes are still returned.
     */
    byte[] get(String url, String referer) throws Exception { if (!approved(url)) throw new IOException("Artwork source blocked"); File output = new File(root, TitleEnrichment.digest(url) + ".jpg"); if (output.isFile()) { byte[] cached = read(output); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(cached, 0, cached.length, bounds); if (bounds.outWidth > 0 && bounds.outHeight > 0) { output.setLastModified(System.currentTimeMillis()); return cached; } output.delete(); } boolean persist = allowed(url); if (!url.startsWith("https://")) throw new IOException(); HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(); connection.setInstanceFollowRedirects(!persist); connection.setConnectTimeout(7000); connection.setReadTimeout(9000); connection.setRequestProperty("User-Agent", MainActivity.UA); if (referer != null && !referer.isEmpty()) connection.setRequestProperty("Referer", referer); try { if (connection.getResponseCode() != 200) throw new IOException(); byte[] data = AiAssist.readBytes(connection.getInputStream(), 8 << 20); if (persist) try { write(output, data); } catch (Exception ignored) { /* temporary memory-only success */ } return data; } finally { connection.disconnect(); } }
    static byte[] read(File input) throws Exception {
        return AiAssist.readBytes(new AtomicFile(input).openRead(), 8 << 20);
    }
    /**
     * The type is chosen from the first byte: 0x89 (PNG signature) gives image/png, 'R' (RIFF)
     * gives image/webp, and anything else gives image/jpeg. On failure, a TMDB URL with
     * tmdb_artwork turned off gets an empty PNG response; every other failure returns null.
     */
    WebResourceResponse response(String source) { try { byte[] data = get(source, activity.imageReferer); String type = data.length > 3 && data[0] == (byte) 0x89 ? "image/png" : data.length > 12 && data[0] == 'R' ? "image/webp" : "image/jpeg"; return new WebResourceResponse(type, null, new ByteArrayInputStream(data)); } catch (Exception ignored) { try { return new URL(source).getHost().equals("image.tmdb.org") && !activity.prefs.getBoolean("tmdb_artwork", true) ? new WebResourceResponse("image/png", null, new ByteArrayInputStream(new byte[0])) : null; } catch (Exception ignored2) { return null; } } }
    /**
     * usage runs on the images executor and the dialog runs on the UI thread. Clearing holds the
     * instance lock so it can't race write or trim. It also removes AtomicFile .bak and .new
     * files, then evicts the in-memory bitmaps.
     */
    void menu() { activity.images.execute(() -> { long bytes = usage(); activity.onUI(() -> new AlertDialog.Builder(activity).setTitle("Artwork cache").setMessage((bytes / 1024 / 1024) + " MB / " + (limit() / 1024 / 1024) + " MB · oldest images removed automatically. Android may reclaim cached images.").setPositiveButton("Clear artwork", (d, w) -> activity.images.execute(() -> { synchronized (ArtworkCache.this) { File[] docs = root.listFiles(); if (docs != null) for (File file : docs) if (file.isFile() && (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpg.bak") || file.getName().endsWith(".jpg.new"))) file.delete(); } activity.bitmaps.evictAll(); activity.onUI(() -> activity.toast("Artwork cleared; history and preferences preserved")); })).setNegativeButton("Back", null).show()); }); }
}
