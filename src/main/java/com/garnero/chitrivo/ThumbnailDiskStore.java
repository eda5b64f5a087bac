/*
 * Caches thumbnail bitmaps as JPEG files in a shared directory, one file per target position,
 * named with a prefix hashed from the provider and source. All disk reads and writes run one at a
 * time on a small shared executor. When that executor is full, the request is dropped instead of
 * blocking the caller. The loading set stops duplicate in-flight loads. The missing set remembers
 * targets with no decodable file so later loads skip them, until a save for that target clears it
 * again. Decoded bitmaps reach the consumer through owner.onUI.
 */
package com.garnero.chitrivo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class ThumbnailDiskStore {

    static final long LIMIT = 24L * 1024L * 1024L;
    /**
     * Static, so it is shared by every store: one worker thread and a queue of 16. AbortPolicy
     * throws RejectedExecutionException when the queue is full, and load and save catch it.
     */
    static final ThreadPoolExecutor IO =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(16),
                    new ThreadPoolExecutor.AbortPolicy());
    final MainActivity owner;
    final File root;
    final String prefix;
    final Set<Long> loading = ConcurrentHashMap.newKeySet();
    final Set<Long> missing = ConcurrentHashMap.newKeySet();

    ThumbnailDiskStore(MainActivity owner, String source) {
        this.owner = owner;
        root = owner.artwork.root;
        if (root != null) root.mkdirs();
        // Keeps different sources in the same root apart. Target 30000 becomes a file named "<20
        // hex chars>-30000.jpg".
        prefix = digest(owner.provider + ":" + source) + "-";
    }

    static String digest(String source) {
        try {
            byte[] out = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes("UTF-8"));
            StringBuilder s = new StringBuilder();
            // Uses only the first 10 digest bytes, which gives 20 hex characters.
            for (int i = 0; i < 10; i += 1) s.append(String.format(Locale.US, "%02x", out[i] & 0xff));
            return s.toString();
        } catch (Exception ignored) {
            // Falls back to the string hash if SHA-256 or UTF-8 encoding is unavailable.
            return Integer.toHexString(source.hashCode());
        }
    }

    File file(long target) {
        return new File(root, prefix + target + ".jpg");
    }

    boolean has(long target) { return root != null && file(target).isFile(); }

    void load(long target, Consumer<Bitmap> consumer) {
        // add returns false while a load for this target is already queued, so each target has at
        // most one pending load.
        if (root == null || missing.contains(target) || !loading.add(target)) return;
        // If the queue rejects the task, the loading mark is removed so a later call can retry.
        try { IO.execute(() -> {
            File cached = file(target);
            Bitmap bitmap = null;
            try {
                if (cached.isFile()) {
                    bitmap = BitmapFactory.decodeFile(cached.getAbsolutePath());
                    if (bitmap != null) {
                        cached.setLastModified(System.currentTimeMillis());
                        Log.i("SeekThumbs", "JPEG cache hit target_ms=" + target);
                    }
                }
            } catch (Exception ignored) {}
            if (bitmap == null) missing.add(target); // negative memoization
            // Cleared before the result is posted, so a new load can be queued as soon as this
            // disk read ends.
            loading.remove(target);
            if (bitmap != null) {
                Bitmap decoded = bitmap;
                owner.onUI(() -> consumer.accept(decoded));
            }
        }); } catch (RejectedExecutionException ignored) { loading.remove(target); }
    }

    void save(long target, Bitmap bitmap) {
        if (root == null) return;
        // Cleared before queuing, so load retries this target even if the write is rejected or
        // fails, and again after the write, since a load queued ahead of it may have marked it.
        missing.remove(target);
        try { IO.execute(() -> {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Writes only when compression at quality 55 succeeds, so a failed compress leaves
                // no file behind.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 55, bytes))
                    owner.artwork.write(file(target), bytes.toByteArray());
            } catch (Exception ignored) {}
            missing.remove(target);
        }); } catch (RejectedExecutionException ignored) {}
    }

    void trim() { owner.artwork.trim(0L); }
}
