/*
 * Produces seek-bar thumbnails by running a second, silent ExoPlayer at the lowest video quality
 * into a nearly invisible 256x144 TextureView inside the host. Target positions wait in a queue;
 * pump takes one, seeks the paused decoder to it and arms a 5 s timeout, and capture, fired by
 * texture updates and player callbacks, copies a 160x90 frame, stores it in memory and on disk,
 * then schedules the next pump. The fetching and requested fields keep a single target in flight
 * at a time. A startup path (retryStartup, finishStartup) warms a set of keys under a 25 s
 * deadline before running startupDone, while background work (prefetch, whole-movie targets) runs
 * only when playback is healthy and buffered ahead. release ends everything for good.
 */
package com.garnero.chitrivo;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class SeekThumbnails {
    final PlaybackView host;
    final TextureView surface;
    final String url;
    final String referer;
    final ThumbnailDiskStore images;
    /**
     * Access-ordered map, so each get moves an entry to the end and removeEldestEntry drops the
     * least recently used once more than 48 are held.
     */
    final LinkedHashMap<Long, Bitmap> cache = new LinkedHashMap<Long, Bitmap>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) { return size() > 48; }
    };
    /**
     * Pending target keys; pump takes from the front and requests clear it so the newest target
     * goes next.
     */
    final ArrayDeque<Long> queue = new ArrayDeque<>();
    /**
     * Points added by prepareAi are exempt from the prefetch window trimming.
     */
    final Set<Long> aiPoints = new HashSet<>();
    ExoPlayer decoder; Runnable timeout; Runnable pumpTask; Bitmap fallback;
    boolean startupPrepared = false;
    boolean startupWarming = false;
    boolean startupFailed = false;
    final ArrayList<Long> startupKeys = new ArrayList<>();
    /**
     * requested is -1 when nothing is in flight; warmCenter is the last prefetch center, so the
     * window is rebuilt only when it moves; wholeIndex is the cursor into the whole-movie
     * sequence.
     */
    long requested = -1L; long requestStarted = 0L; long warmCenter = -1L; long wholeIndex = 0L; boolean wholeDone = false;
    boolean released = false; boolean fetching = false;
    boolean active = false; boolean failed = false;

    SeekThumbnails(PlaybackView host, String url, String referer) {
        this.host = host;
        this.url = url;
        this.referer = referer;
        images = new ThumbnailDiskStore(host.a, host.card.id);
        surface = new TextureView(host.a);
        // Nearly transparent off-screen surface that the thumbnail decoder renders into.
        surface.setFocusable(false); surface.setAlpha(0.001f);
        // Index 0 puts the surface beneath the host's other children; its size is fixed in pixels.
        host.addView(surface, 0, new FrameLayout.LayoutParams(256, 144));
        surface.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // pump returns early while the surface is unavailable, so work queued before then
            // starts here.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) { pump(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { return true; }
            // Every decoded frame tries a capture; capture itself filters out frames that are not
            // ready or not near the target.
            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { capture(); }
        });
    }

    /**
     * Points go to the front of the queue, so they run ahead of prefetch targets and in reverse
     * order: points [a, b] leave the queue starting b, a.
     */
    void prepareAi(long[] points) {
        for (long point : points) {
            aiPoints.add(point);
            if (!available(point) && point != requested && !queue.contains(point)) queue.addFirst(point);
        }
        active = true;
        pump();
    }

    static SimpleCache mediaCache;
    /**
     * Lazily creates one 16 MiB LRU cache shared by all instances; when LibraryStorage.usb gives
     * no directory it returns null and tries again on the next call.
     */
    static synchronized SimpleCache disk(MainActivity activity) {
        if (mediaCache == null) {
            File root = LibraryStorage.usb(activity);
            if (root == null) return null;
            mediaCache = new SimpleCache(new File(root, "seek-media"),
                    new LeastRecentlyUsedCacheEvictor(16 * 1024 * 1024));
        }
        return mediaCache;
    }

    /**
     * Cache, disk and queue entries are all keyed by this value, not by raw positions.
     */
    long key(long positionMs) { return ThumbnailPlan.key(positionMs); }

    // Samples a 5x5 grid and reports whether any pixel is brighter than near-black.
    static boolean visible(Bitmap image) {
        for (int y = 0; y < 5; y++) for (int x = 0; x < 5; x++) {
            int color = image.getPixel(x * (image.getWidth() - 1) / 4, y * (image.getHeight() - 1) / 4);
            if (((color >> 16) & 255) > 12 || ((color >> 8) & 255) > 12 || (color & 255) > 12) return true;
        }
        return false;
    }

    /**
     * Memoized; when the card art bitmap is missing it returns null and leaves fallback unset, so
     * a later call retries.
     */
    Bitmap fallbackImage() {
        if (fallback != null) return fallback;
        Bitmap original = host.a.bitmap(host.card.art);
        return original == null ? null : (fallback = Bitmap.createScaledBitmap(original, 160, 90, true));
    }

    void seedFallback() {
        // The position is read before the asynchronous snapshot so the frame is filed under the
        // time it was requested for.
        long position = host.player.getCurrentPosition();
        host.snapshotFrame(160, 90, image -> {
            if (image == null) return;
            if (released || !visible(image)) { image.recycle(); return; }
            fallback = image; cache.put(key(position), image);
            // During warm-up a new visible frame can complete startup or lets the queue continue.
            if (startupWarming) {
                if (startupPercent() == 100) finishStartup();
                else pump();
            }
        });
    }

    /**
     * Runs once per instance; get starts a disk load for the initial key, the key is queued only
     * if neither memory nor disk has it, and ready runs at once without waiting for any frame.
     */
    void prepareBeforePlayback(long initialPosition, Runnable ready) {
        if (startupPrepared) return;
        startupPrepared = true; startupWarming = false; startupFailed = false; startupKeys.clear();
        active = true; get(key(initialPosition));
        if (!available(key(initialPosition))) queue.add(key(initialPosition));
        if (ready != null) ready.run();
        pump();
    }

    /**
     * Integer share of startupKeys already available, e.g. 3 of 4 gives 75; an empty list gives 0,
     * which finishStartup treats as failure.
     */
    int startupPercent() {
        if (startupKeys.isEmpty()) return 0; int complete = 0;
        for (long key : startupKeys) if (available(key)) complete++;
        return complete * 100 / startupKeys.size();
    }
    void retryStartup() {
        // Discards the decoder and any in-flight target so warm-up restarts from a clean state.
        if (decoder != null) { decoder.release(); decoder = null; }
        fetching = false; requested = -1;
        if (timeout != null) host.a.ui.removeCallbacks(timeout);
        startupFailed = false; failed = false; startupWarming = true; active = true;
        // get starts disk loads for startup keys, and only keys missing from both stores are
        // queued again.
        queue.clear(); for (long key : startupKeys) { get(key); if (!available(key)) queue.add(key); }
        fallbackImage();
        if (startupDeadline != null) host.a.ui.removeCallbacks(startupDeadline);
        // The deadline is replaced on each retry; if warm-up is still running after 25 s it is
        // marked failed and the controls redraw.
        startupDeadline = () -> { if (startupWarming) { startupWarming = false; startupFailed = true; host.controls.invalidate(); } };
        host.a.ui.postDelayed(startupDeadline, 25000L); pump(); host.controls.invalidate();
    }
    /**
     * Called when the queue drains or a fallback frame arrives; it finishes only while warming.
     */
    void finishStartup() {
        if (!startupWarming) return;
        if (startupPercent() < 100) { startupWarming = false; startupFailed = true; host.controls.invalidate(); return; }
        // Completion also needs a visible fallback; if no cached frame qualifies it loads the card
        // art and returns, leaving completion to a later call.
        if (fallback == null) {
            for (Bitmap frame : cache.values()) if (frame != null && visible(frame)) { fallback = frame; break; }
            if (fallback == null) { fallbackImage(); return; }
        }
        startupWarming = false; startupFailed = false;
        if (startupDeadline != null) host.a.ui.removeCallbacks(startupDeadline);
        // startupDone is cleared before it runs so it runs at most once.
        Runnable done = startupDone; startupDone = null;
        if (!released && done != null) done.run();
    }

    /**
     * Returns only what is already in memory; a miss starts an asynchronous disk load that fills
     * the cache, nudges pump during warm-up and redraws the controls, so the caller sees the image
     * on a later call.
     */
    Bitmap get(long positionMs) {
        long key = key(positionMs); Bitmap found = cache.get(key);
        if (found == null) images.load(key, image -> {
            if (!released) { cache.put(key, image); if (startupWarming) pump(); host.controls.invalidate(); }
        });
        // A cached near-black frame stays in the map but is reported as absent.
        if (found != null && !visible(found)) found = null;
        return found;
    }
    /**
     * Expects a key from key(); memory is checked first, then the disk store.
     */
    boolean available(long positionMs) { return cache.containsKey(positionMs) || images.has(positionMs); }

    /**
     * Files a 256x144 snapshot of the main video under the position's key without the brightness
     * check other paths apply.
     */
    void seed(long positionMs) {
        if (released) return;
        host.snapshotFrame(256, 144, image -> {
            if (image == null) return;
            if (released) { image.recycle(); return; }
            cache.put(key(positionMs), image);
        });
    }

    /**
     * Linear scan of the memory cache for the closest visible frame; iterating the entry set does
     * not change the access order.
     */
    Bitmap nearest(long positionMs) {
        Bitmap best = null; long distance = Long.MAX_VALUE;
        for (Map.Entry<Long, Bitmap> entry : cache.entrySet()) {
            long candidate = Math.abs(entry.getKey() - positionMs);
            if (candidate < distance && visible(entry.getValue())) { distance = candidate; best = entry.getValue(); }
        }
        // Card art stands in when nothing visible is cached, and may itself be null.
        return best == null ? fallbackImage() : best;
    }

    void request(long positionMs) {
        if (released) return;
        // A decoder that reported an error is thrown away so the next pump builds a new one.
        if (decoder != null && decoder.getPlayerError() != null) { decoder.release(); decoder = null; fetching = false; requested = -1; }
        // Clearing the queue drops background targets so the user's target goes first.
        active = true; failed = false; queue.clear();
        long key = key(positionMs); get(key);
        // A fetch for a different key is abandoned: its timeout is cancelled and the decoder
        // paused.
        if (fetching && requested != key) {
            fetching = false; requested = -1;
            if (timeout != null) host.a.ui.removeCallbacks(timeout);
            if (decoder != null) decoder.pause();
        }
        if (!available(key) && key != requested) queue.add(key);
        // pump is debounced by 140 ms, so a burst of requests while scrubbing starts only the last
        // one.
        if (pumpTask != null) host.a.ui.removeCallbacks(pumpTask);
        pumpTask = () -> pump();
        host.a.ui.postDelayed(pumpTask, 140L); host.controls.invalidate();
    }

    // Low-memory devices or recent dropped frames on the main video suppress background work.
    boolean constrained() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) host.a.getSystemService(android.content.Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        // Devices under 3 GiB of RAM, or a drop within the last 45 s, count as constrained.
        return memory.totalMem < 3L * 1024 * 1024 * 1024 || SystemClock.uptimeMillis() - host.lastVideoDropMs < 45000L;
    }

    void prefetch(long playhead) {
        if (constrained()) return; if (released || failed || host.seek.active || host.buffering
                || !host.player.isPlaying() || host.player.getBufferedPosition() - playhead < 8000L) return;
        active = true;
        long center = key(playhead);
        if (center != warmCenter) {
            warmCenter = center;
            // The window keeps targets from 10 s behind to 60 s ahead of the center key, e.g.
            // center 120000 keeps 110000 to 180000; prepareAi points are kept wherever they lie.
            queue.removeIf(point -> !aiPoints.contains(point) && (point < center - 10000 || point > center + 60000));
            for (long point : ThumbnailPlan.targets(playhead, host.duration, false)) {
                // Planned targets are added only until the queue holds 8.
                if (queue.size() >= 8) break;
                if (!available(point) && point != requested && !queue.contains(point)) queue.add(point);
            }
        }
        pump();
    }

    /**
     * Checks at most 64 planned points per call; a negative point ends the sequence for good, and
     * when all 64 already exist it returns null and resumes from the advanced index next time.
     */
    Long wholeMovieTarget() {
        if (wholeDone) return null;
        for (int i = 0; i < 64; i++) {
            long point = ThumbnailPlan.wholeAt(wholeIndex++, host.duration);
            if (point < 0) { wholeDone = true; return null; }
            if (!available(point)) return point;
        }
        return null;
    }

    void create() {
        // The decoder is built only once and reused for every target until stop, release or an
        // error discards it.
        if (decoder != null) return;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Requested-With", "NetmirrorNewTV v1.0");
        if (!referer.isEmpty()) headers.put("Referer", referer);
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(MainActivity.UA)
                .setDefaultRequestProperties(headers)
                .setConnectTimeoutMs(6000).setReadTimeoutMs(8000).setAllowCrossProtocolRedirects(true);
        DefaultTrackSelector selector = new DefaultTrackSelector(host.a);
        // Limits the decoder to the cheapest video rendition, at most 256x144 and 250 kbps, with
        // audio and text disabled.
        selector.setParameters(selector.buildUponParameters()
                .setMaxVideoSize(256, 144).setMaxVideoBitrate(250_000)
                .setForceLowestBitrate(true)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true));
        DefaultLoadControl load = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(500, 2200, 100, 200)
                .setTargetBufferBytes(2 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(true).build();
        DataSource.Factory source = new DefaultDataSource.Factory(host.a, http);
        // Falls back to the plain network source when the disk cache cannot be attached.
        try { source = LibraryStorage.cached(host.a, source); }
        catch (Exception error) { Log.w("SeekThumbs", "Disk cache unavailable; using network", error); }
        decoder = new ExoPlayer.Builder(host.a,
                new DefaultRenderersFactory(host.a).setEnableDecoderFallback(true))
                .setTrackSelector(selector).setLoadControl(load)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(source)).build();
        // CLOSEST_SYNC lands on the nearest sync frame, so the decoded frame can sit some distance
        // from the target; capture tolerates this.
        decoder.setVolume(0f); decoder.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        decoder.setVideoTextureView(surface);
        decoder.addListener(new Player.Listener() {
            // The short delay lets the first frame reach the texture before it is read.
            @Override public void onRenderedFirstFrame() { host.a.ui.postDelayed(SeekThumbnails.this::capture, 50L); }
            @Override public void onVideoSizeChanged(VideoSize size) {
                Format format = decoder.getVideoFormat();
                Log.i("SeekThumbs", "Lowest selected video=" + size.width + "x" + size.height
                        + " bitrate=" + (format == null ? -1 : format.bitrate));
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) host.a.ui.postDelayed(SeekThumbnails.this::capture, 70L);
            }
            @Override public void onPlayerError(PlaybackException error) {
                // failed stops pump and prefetch until request or retryStartup clears it.
                failed = true; fetching = false; queue.clear();
                Log.w("SeekThumbs", "Preview decoder unavailable: " + error.getErrorCodeName());
                host.controls.invalidate();
            }
        });
    }

    void pump() {
        // fetching blocks re-entry, so only one target is ever in flight.
        if (released || failed || !active || !surface.isAvailable() || fetching) return;
        // Outside warm-up and active seeking, background work yields to low memory, buffering,
        // pause and less than 5 s buffered ahead.
        if (!startupWarming && !host.seek.active && constrained()) return;
        if (!startupWarming && !host.seek.active &&
                (host.buffering || !host.player.isPlaying() || host.player.getBufferedPosition() - host.player.getCurrentPosition() < 5000L)) return;
        // Whole-movie targets are added only when nothing else is queued and over 20 s is buffered
        // ahead.
        if (queue.isEmpty() && !startupWarming && !host.seek.active
                && host.player.getBufferedPosition() - host.player.getCurrentPosition() > 20000L) {
            Long whole = wholeMovieTarget(); if (whole != null) { queue.add(whole); Log.i("SeekThumbs", "Whole movie background target_ms=" + whole); }
        }
        // With nothing left to fetch, startup may complete; outside warm-up this returns at once.
        if (queue.isEmpty()) { finishStartup(); return; }
        try {
            create();
            long target = queue.removeFirst(); requested = target; requestStarted = SystemClock.uptimeMillis(); fetching = true;
            // The first target loads the HLS stream starting at that position; later targets only
            // seek.
            if (decoder.getMediaItemCount() == 0) {
                MediaItem item = new MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build();
                decoder.setMediaItem(item, target); decoder.prepare();
            } else decoder.seekTo(target);
            // Pausing holds the decoder on the frame at the target.
            decoder.pause();
            // The captured key lets a timeout from an earlier target leave a newer fetch alone.
            long current = requested;
            if (timeout != null) host.a.ui.removeCallbacks(timeout);
            // Give up on a frame that does not arrive in time and move on to the next target.
            timeout = () -> { if (!released && fetching && requested == current) { fetching = false; requested = -1; pump(); } };
            host.a.ui.postDelayed(timeout, 5000L);
        } catch (Exception error) {
            failed = true; fetching = false; Log.w("SeekThumbs", "Cannot initialize thumbnail decoder", error);
        }
    }

    void capture() {
        if (released || decoder == null || !fetching || !active || decoder.getPlaybackState() != Player.STATE_READY) return;
        // Frames more than 11 s from the target are ignored, allowing for sync-frame seeks.
        if (Math.abs(decoder.getCurrentPosition() - requested) > 11000L) return;
        try {
            Bitmap image = surface.getBitmap(160, 90); if (image == null) return;
            boolean visible = false;
            for (int y = 0; y < 5 && !visible; y++) for (int x = 0; x < 5; x++) {
                int color = image.getPixel(x * (image.getWidth() - 1) / 4, y * (image.getHeight() - 1) / 4);
                if (((color >> 16) & 255) > 12 || ((color >> 8) & 255) > 12 || (color & 255) > 12) { visible = true; break; }
            }
            // A near-black frame is not kept; the timeout moves on and the target stays fetchable.
            if (!visible) return;
            long key = requested;
            // The image is stored in memory and on disk under requested, and the slot is freed for
            // the next target.
            cache.put(key, image); images.save(key, image); fetching = false; requested = -1;
            if (timeout != null) host.a.ui.removeCallbacks(timeout);
            Log.i("SeekThumbs", "Frame ready target_ms=" + key + " latency_ms="
                    + (SystemClock.uptimeMillis() - requestStarted)
                    + " main_ms=" + host.player.getCurrentPosition() + " background=" + !host.seek.active);
            // The next target follows after 35 ms during an active seek and 350 ms in the
            // background.
            host.controls.invalidate(); host.a.ui.postDelayed(this::pump, host.seek.active ? 35L : 350L);
        } catch (Exception ignored) { }
    }

    void stop() {
        // The cache is kept; pump does nothing until a request, prefetch or startup path sets
        // active again.
        active = false; queue.clear(); fetching = false; requested = -1;
        if (timeout != null) host.a.ui.removeCallbacks(timeout);
        if (pumpTask != null) host.a.ui.removeCallbacks(pumpTask);
        if (decoder != null) { decoder.release(); decoder = null; }
    }

    Runnable startupDone;
    Runnable startupDeadline;
    void release() {
        // released makes pending snapshot and disk callbacks discard their results, and the
        // surface and memory cache are removed.
        released = true;
        if (startupDeadline != null) host.a.ui.removeCallbacks(startupDeadline);
        startupDone = null; stop();
        if (decoder != null) { decoder.release(); decoder = null; }
        host.removeView(surface); cache.clear();
    }
}
