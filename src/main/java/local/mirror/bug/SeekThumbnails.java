/*
 * Produces small seek-preview frames by running a second, muted, video-only ExoPlayer on the same
 * HLS URL, drawing into a nearly invisible 256x144 TextureView and copying that view's bitmap once
 * the requested position is shown. Positions to fetch sit in a deque. pump() takes one at a time,
 * seeks or prepares the decoder and arms a 5 s timeout. capture(), triggered by texture updates
 * and player callbacks, stores the frame in a bounded in-memory LRU and on disk, then schedules
 * the next pump. The fetching flag keeps at most one fetch in flight. Work proceeds while the user
 * scrubs, or in the background only while the main player plays with enough buffer ahead.
 */
package local.mirror.bug;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class SeekThumbnails {
  /**
   * Access order is on (third constructor argument true), so get() refreshes an entry, and
   * removeEldestEntry drops the least recently used bitmap once more than 48 are held. Keys are
   * positions in ms, normally bucket starts.
   */
  final LinkedHashMap<Long, Bitmap> cache =
      new LinkedHashMap<Long, Bitmap>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> e) {
          return size() > 48;
        }
      };
  /**
   * Pending targets; the front is fetched next, and prepareAi pushes to the front so its points
   * jump ahead of planned targets.
   */
  final ArrayDeque<Long> queue = new ArrayDeque<>();
  /**
   * Points prefetch must never prune from the queue.
   */
  final Set<Long> aiPoints = new HashSet<>();
  final PlaybackView host;
  final String url, referer;
  final ThumbnailDiskStore images;
  final TextureView surface;
  ExoPlayer decoder;
  static SimpleCache mediaCache;
  /**
   * requested is -1 when nothing is in flight; warmCenter is the last prefetch bucket, so prefetch
   * rebuilds only when it changes; wholeIndex is the next index into ThumbnailPlan.wholeAt.
   */
  long requested = -1, requestStarted = 0, warmCenter = -1, wholeIndex = 0;
  boolean wholeDone = false;
  /**
   * failed is set on any decoder error and never cleared, so request, prefetch and pump stay inert
   * afterwards.
   */
  boolean released = false, fetching = false, active = false, failed = false;
  Runnable timeout, pumpTask;

  SeekThumbnails(PlaybackView v, String u, String ref) {
    host = v; url = u; referer = ref;
    images = new ThumbnailDiskStore(v.activity, v.card.id);
    surface = new TextureView(v.activity);
    surface.setFocusable(false);
    // Almost fully transparent and inserted at child index 0, under the other children, at exactly
    // the capture size.
    surface.setAlpha(0.001f);
    v.addView(surface, 0, new FrameLayout.LayoutParams(256, 144));
    // pump() refuses to start until the surface is available, so availability kicks it; every new
    // frame gives capture() a chance to take it.
    surface.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { pump(); }
      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
      @Override public void onSurfaceTextureUpdated(SurfaceTexture s) { capture(); }
    });
  }

  /**
   * Because each point is pushed to the front, the last array element ends up first. Points are
   * not passed through key(), so they are stored and checked as given. Points already available,
   * in flight or queued are skipped.
   */
  void prepareAi(long[] points) {
    for (long p : points) {
      aiPoints.add(p);
      if (!available(p) && p != requested && !queue.contains(p)) queue.addFirst(p);
    }
    active = true;
    pump();
  }

  /**
   * Lazily builds one process-wide media cache in "seek-media" on USB storage, evicting least
   * recently used data above 16 MiB. It returns null while no USB root exists and tries again on
   * the next call.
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

  long key(long ms) { return ThumbnailPlan.key(ms); }

  /**
   * On a memory miss it returns null and starts an asynchronous disk load. The callback inserts
   * the bitmap and invalidates the controls, so the redraw calls get() again and hits. Results
   * arriving after release() are dropped.
   */
  Bitmap get(long ms) {
    long k = key(ms);
    Bitmap b = cache.get(k);
    if (b == null) images.load(k, loaded -> {
      if (released) return;
      cache.put(k, loaded);
      host.controls.invalidate();
    });
    return b;
  }

  /**
   * A frame counts as available as soon as its JPEG exists on disk, even before it is loaded into
   * memory.
   */
  boolean available(long ms) { return cache.containsKey(ms) || images.has(ms); }

  /**
   * Copies the main player's current texture into the cache under the bucket of ms; any failure is
   * silently ignored.
   */
  void seed(long ms) {
    if (released) return;
    try {
      Bitmap b = host.texture.getBitmap(256, 144);
      if (b != null) cache.put(key(ms), b);
    } catch (Exception ignored) {}
  }

  /**
   * Replaces, not appends to, the queue with buckets in order 0, -1, +1, -2, +2 around ms. For
   * example, 73,500 ms in a long title gives 70,000, 60,000, 80,000, 50,000, 90,000. get(t) also
   * starts disk loads for those buckets. Cancelling the previous pumpTask and posting a new one 35
   * ms out collapses rapid scrubbing into a single pump.
   */
  void request(long ms) {
    if (released || failed) return;
    active = true;
    queue.clear();
    for (long t : ThumbnailPlan.targets(ms, host.duration, true)) {
      get(t);
      if (!available(t) && t != requested) queue.add(t);
    }
    Log.i("SeekThumbs", "Seek center_cached=" + available(key(ms))
        + " cached_frames=" + cache.size());
    if (pumpTask != null) host.activity.ui.removeCallbacks(pumpTask);
    pumpTask = () -> pump();
    host.activity.ui.postDelayed(pumpTask, 35);
    host.controls.invalidate();
  }

  void prefetch(long ms) {
    // Background warming runs only when the user is not scrubbing, the main player is playing
    // without buffering, and at least 8 s is buffered past ms.
    if (released || failed || host.seek.active || host.buffering
        || !host.player.isPlaying() || host.player.getBufferedPosition() - ms < 8000) return;
    active = true;
    long center = key(ms);
    if (center != warmCenter) {
      warmCenter = center;
      // Drops queued targets more than 10 s behind or 60 s ahead of the new center, except AI
      // points.
      queue.removeIf(t -> !aiPoints.contains(t)
          && (t < center - 10000 || t > center + 60000));
      // Adds ahead-weighted buckets until the queue holds 8 entries.
      for (long t : ThumbnailPlan.targets(ms, host.duration, false)) {
        if (queue.size() >= 8) break;
        if (!available(t) && t != requested && !queue.contains(t)) queue.add(t);
      }
    }
    pump();
  }

  /**
   * Walks the whole-movie sweep, skipping positions already available. It examines at most 64
   * indices per call, so a long cached stretch cannot stall the UI thread. wholeIndex stays
   * advanced, so the next call resumes where this one stopped. A -1 from wholeAt ends the sweep
   * for good.
   */
  Long wholeMovieTarget() {
    if (wholeDone) return null;
    for (int i = 0; i < 64; i++) {
      long target = ThumbnailPlan.wholeAt(wholeIndex++, host.duration);
      if (target < 0) { wholeDone = true; return null; }
      if (!available(target)) return target;
    }
    return null;
  }

  void create() {
    if (decoder != null) return;
    HashMap<String, String> headers = new HashMap<>();
    headers.put("X-Requested-With", "NetmirrorNewTV v1.0");
    if (!referer.isEmpty()) headers.put("Referer", referer);
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) "
            + "Gecko/20100101 Firefox/136.0 /OS.GatuNewTV v1.0")
        .setDefaultRequestProperties(headers).setConnectTimeoutMs(6000)
        .setReadTimeoutMs(8000).setAllowCrossProtocolRedirects(true);
    DefaultTrackSelector selector = new DefaultTrackSelector(host.activity);
    // Limits the selection to one tiny, lowest-bitrate video rendition with audio and text
    // disabled, so the preview player downloads as little as possible.
    selector.setParameters(selector.buildUponParameters()
        .setMaxVideoSize(256, 144).setMaxVideoBitrate(250000)
        .setForceLowestBitrate(true)
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true));
    // Very small buffers: 500 ms minimum, 2,200 ms maximum, 100 ms to start and 200 ms after a
    // rebuffer, capped at 2 MiB.
    DefaultLoadControl load = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(500, 2200, 100, 200)
        .setTargetBufferBytes(2 * 1024 * 1024)
        .setPrioritizeTimeOverSizeThresholds(true).build();
    DataSource.Factory source = new DefaultDataSource.Factory(host.activity, http);
    // When the disk-cached source cannot be built, the plain network source is kept.
    try {
      source = LibraryStorage.cached(host.activity, source);
    } catch (Exception e) {
      Log.w("SeekThumbs", "Disk cache unavailable; using network", e);
    }
    decoder = new ExoPlayer.Builder(host.activity,
            new DefaultRenderersFactory(host.activity).setEnableDecoderFallback(true))
        .setTrackSelector(selector).setLoadControl(load)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(source)).build();
    decoder.setVolume(0);
    // Seeks snap to the nearest key frame, so the frame shown can differ from requested; capture()
    // tolerates this.
    decoder.setSeekParameters(SeekParameters.CLOSEST_SYNC);
    decoder.setVideoTextureView(surface);
    decoder.addListener(new Player.Listener() {
      @Override public void onPlaybackStateChanged(int state) {
        // Both READY and the first rendered frame schedule a capture after a short delay.
        // capture() rechecks state itself, so extra calls are harmless.
        if (state == Player.STATE_READY) host.activity.ui.postDelayed(
            SeekThumbnails.this::capture, 70);
      }
      @Override public void onRenderedFirstFrame() {
        host.activity.ui.postDelayed(SeekThumbnails.this::capture, 50);
      }
      @Override public void onPlayerError(PlaybackException error) {
        failed = true; fetching = false; queue.clear();
        Log.w("SeekThumbs", "Preview decoder unavailable: " + error.getErrorCodeName());
        host.controls.invalidate();
      }
      @Override public void onVideoSizeChanged(VideoSize size) {
        Format format = decoder.getVideoFormat();
        Log.i("SeekThumbs", "Lowest selected video=" + size.width + "x" + size.height
            + " bitrate=" + (format == null ? -1 : format.bitrate));
      }
    });
  }

  /**
   * If the user is not scrubbing, fetching waits until the main player is playing, not buffering,
   * and has at least 5 s buffered ahead. For example, 4,000 ms ahead returns early, while
   * scrubbing skips this check.
   */
  void pump() {
    if (released || failed || !active || !surface.isAvailable() || fetching) return;
    if (!host.seek.active && (host.buffering || !host.player.isPlaying()
        || host.player.getBufferedPosition() - host.player.getCurrentPosition() < 5000)) return;
    // The whole-movie sweep is fed only when idle and the main player has more than 20 s buffered
    // ahead.
    if (queue.isEmpty() && !host.seek.active
        && host.player.getBufferedPosition() - host.player.getCurrentPosition() > 20000) {
      Long target = wholeMovieTarget();
      if (target != null) {
        queue.add(target);
        Log.i("SeekThumbs", "Whole movie background target_ms=" + target);
      }
    }
    if (queue.isEmpty()) return;
    try {
      create();
      requested = queue.removeFirst();
      requestStarted = SystemClock.uptimeMillis();
      fetching = true;
      // The first fetch loads the stream starting at the target; later fetches only seek. The MIME
      // type forces HLS handling.
      if (decoder.getMediaItemCount() == 0) {
        MediaItem item = new MediaItem.Builder()
            .setUri(url).setMimeType("application/x-mpegURL").build();
        decoder.setMediaItem(item, requested);
        decoder.prepare();
      } else decoder.seekTo(requested);
      // Stays paused so the decoder holds the sought frame instead of playing past it.
      decoder.pause();
      // The timeout acts only if this same target is still pending. After 5 s it abandons the
      // target without requeuing it and moves on.
      long target = requested;
      if (timeout != null) host.activity.ui.removeCallbacks(timeout);
      timeout = () -> {
        if (!released && fetching && requested == target) {
          fetching = false; requested = -1; pump();
        }
      };
      host.activity.ui.postDelayed(timeout, 5000);
    } catch (Exception e) {
      failed = true; fetching = false;
      Log.w("SeekThumbs", "Cannot initialize thumbnail decoder", e);
    }
  }

  void capture() {
    if (released || decoder == null || !fetching || !active
        || decoder.getPlaybackState() != Player.STATE_READY) return;
    // A frame whose decoder position is more than 11 s from the target is ignored, and the code
    // waits for a later update or the timeout.
    if (Math.abs(decoder.getCurrentPosition() - requested) > 11000) return;
    try {
      Bitmap bitmap = surface.getBitmap(256, 144);
      // With no bitmap, fetching stays true, so a later texture update or the timeout decides.
      if (bitmap == null) return;
      long target = requested;
      // Stored under the requested position, not the position actually decoded.
      cache.put(target, bitmap);
      images.save(target, bitmap);
      fetching = false; requested = -1;
      if (timeout != null) host.activity.ui.removeCallbacks(timeout);
      Log.i("SeekThumbs", "Frame ready target_ms=" + target
          + " latency_ms=" + (SystemClock.uptimeMillis() - requestStarted)
          + " main_ms=" + host.player.getCurrentPosition()
          + " background=" + !host.seek.active);
      host.controls.invalidate();
      // The next fetch follows after 35 ms while scrubbing and 350 ms in the background, to go
      // easy on the main playback.
      host.activity.ui.postDelayed(SeekThumbnails.this::pump,
          host.seek.active ? 35 : 350);
    } catch (Exception ignored) {}
  }

  /**
   * Keeps the decoder and its media item, so a later request resumes with a seek only. active
   * stays false until request, prefetch or prepareAi sets it again.
   */
  void stop() {
    active = false;
    queue.clear();
    fetching = false;
    requested = -1;
    if (timeout != null) host.activity.ui.removeCallbacks(timeout);
    if (pumpTask != null) host.activity.ui.removeCallbacks(pumpTask);
    if (decoder != null) decoder.pause();
  }

  /**
   * Terminal: the released flag makes late disk-load callbacks and timeouts no-ops, so nothing
   * refills the cleared cache. The shared static media cache stays open.
   */
  void release() {
    released = true;
    stop();
    if (decoder != null) {
      decoder.release(); decoder = null;
    }
    host.removeView(surface);
    cache.clear();
  }
}
