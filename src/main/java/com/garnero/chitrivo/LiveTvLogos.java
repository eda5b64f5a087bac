/*
 * Loads channel logo bitmaps for browser cards on a three-thread pool and keeps them in a
 * byte-sized LRU cache, also remembering which URLs failed. Each bind call cancels the card's
 * previous load, shows a cached bitmap or the fallback view at once, and otherwise submits a
 * download. The download posts its bitmap back through the activity's UI thread only if the card
 * still shows that URL. Calling close stops new loads, interrupts running ones and empties the
 * cache.
 */
package com.garnero.chitrivo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

final class LiveTvLogos {
    final LiveTvActivity activity;
    final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
    final Set<String> failed = Collections.synchronizedSet(new HashSet<>());
    final LruCache<String, Bitmap> cache;
    boolean closed;
    LiveTvLogos(LiveTvActivity activity) {
        this.activity = activity;
        // The cache budget is the smaller of 12 MiB and a sixteenth of the heap limit; with a 256
        // MiB heap that is 16 MiB, so the cap of 12582912 bytes applies.
        int bytes = (int) Math.min(12L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 16);
        // Entries are weighed by the bitmap's allocated bytes, so the limit counts bytes rather
        // than entries.
        cache = new LruCache<String, Bitmap>(bytes) { @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); } };
    }

    void bind(LiveTvBrowser.Card card, String url, int width, int height) {
        // A recycled card must not receive a late result for its old URL, so the old task is
        // cancelled and, if it has not started yet, removed from the pool's queue.
        if (card.request != null) { card.request.cancel(true); if (card.request instanceof Runnable) pool.remove((Runnable) card.request); card.request = null; }
        // The tag records which URL this card now wants; the UI callback compares against it.
        card.image.setTag(url);
        card.image.setImageDrawable(null);
        Bitmap cached = cache.get(url);
        if (cached != null) { card.image.setImageBitmap(cached); card.fallback.setVisibility(View.GONE); return; }
        card.fallback.setVisibility(View.VISIBLE);
        // URLs that failed once are not retried while this object lives, and non-http(s) URLs are
        // never fetched, so the fallback stays visible.
        if (closed || url.isEmpty() || failed.contains(url) || LiveTvPlaylist.web(url).isEmpty()) return;
        card.request = pool.submit(() -> {
            Bitmap result = null;
            // Any non-200 reply, a body over 512 KiB, an interrupt, undecodable bounds or more
            // than 16 million pixels leaves result null. The sample size doubles until both sides
            // fit within twice the target: a 1200x600 logo for 150x75 goes 1, 2, 4 and decodes at
            // 300x150.
            try { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(4000); c.setReadTimeout(4000); c.setInstanceFollowRedirects(true); try { if (c.getResponseCode() != 200) throw new IOException(); ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] buffer = new byte[4096]; int n; while ((n = in.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted() || out.size() + n > 512 * 1024) throw new IOException(); out.write(buffer, 0, n); } } byte[] data = out.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds); if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long) bounds.outWidth * bounds.outHeight > 16_000_000L) throw new IOException(); BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; while (bounds.outWidth / options.inSampleSize > width * 2 || bounds.outHeight / options.inSampleSize > height * 2) options.inSampleSize *= 2; result = BitmapFactory.decodeByteArray(data, 0, data.length, options); } finally { c.disconnect(); } } catch (Exception ignored) {}
            if (closed || Thread.currentThread().isInterrupted()) return;
            // Failure is recorded only after the closed and interrupted checks, so a cancelled
            // load never marks its URL as failed.
            if (result != null) cache.put(url, result); else failed.add(url);
            Bitmap finalResult = result;
            // The tag check drops results for cards that were rebound to another URL meanwhile.
            activity.runOnUiThread(() -> { if (closed || !url.equals(card.image.getTag()) || finalResult == null) return; card.image.setImageBitmap(finalResult); card.fallback.setVisibility(View.GONE); });
        });
    }

    void close() { closed = true; pool.shutdownNow(); cache.evictAll(); }
}
