/*
 * Collects and logs video playback performance for an ExoPlayer under the "ChitrivoPerf" tag. The
 * constructor registers the object both as an analytics listener and as the video frame metadata
 * listener, so frame() receives every rendered frame's timestamps while the overrides log decoder,
 * format, state, underrun and error events. The owner must call sample() repeatedly: it decides
 * through the shared eligible flag whether frames count, and at most once per five seconds it logs
 * one window summary and resets the per-window counters. frame() and sample() are synchronized
 * because both read and reset those shared fields.
 */
package com.garnero.chitrivo;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.util.Locale;

final class PlaybackDiagnostics implements AnalyticsListener {
    final ExoPlayer player;
    final String surface;
    String decoderName = "";
    /**
     * Start of the current window in elapsedRealtime milliseconds; 0 means sample() has not run
     * yet.
     */
    long sampledAt;
    /**
     * Time of the first READY state; rebuffers are counted only after it is set, so initial
     * loading is excluded.
     */
    long playingSince;
    /**
     * Start of an ongoing rebuffer, or 0 when none is in progress.
     */
    long bufferStarted;
    long bufferTotal;
    int rebufferCount;
    /**
     * -1 marks that there is no previous frame, so the next frame starts a fresh interval instead
     * of measuring a gap across a pause or seek.
     */
    long lastPts = -1L;
    long lastRelease = -1L;
    /**
     * Sum of accepted presentation-time gaps in microseconds; ptsCount holds how many gaps were
     * summed.
     */
    long ptsTotal;
    long maxReleaseGap;
    long ptsCount;
    long frames;
    int slowReleases;
    /**
     * Decoder counter values at the previous sample, so the logged counts are per-window
     * differences.
     */
    int lastRendered;
    int lastDropped;
    int lastSkipped;
    /**
     * Set by sample() when actively playing; frame() ignores frames while it is false.
     */
    boolean eligible;

    PlaybackDiagnostics(ExoPlayer player, String surface) {
        this.player = player;
        this.surface = surface;
        player.addAnalyticsListener(this);
        player.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format, mediaFormat) ->
                frame(presentationTimeUs, releaseTimeNs));
        Log.i("ChitrivoPerf", "start surface=" + surface);
    }

    /**
     * pts is in microseconds and release is in nanoseconds, as supplied by the frame metadata
     * listener.
     */
    synchronized void frame(long pts, long release) {
        if (!eligible) {
            lastPts = -1L;
            lastRelease = -1L;
            return;
        }
        frames++;
        if (lastPts >= 0) {
            long delta = pts - lastPts;
            // Non-positive gaps and gaps of 200 ms or more, such as those after a discontinuity,
            // are excluded; a 30 fps stream gives about 33_333 µs per gap.
            if (delta > 0 && delta < 200_000) {
                ptsTotal += delta;
                ptsCount++;
            }
        }
        if (lastRelease >= 0) {
            long delta = release - lastRelease;
            if (delta > 0) {
                maxReleaseGap = Math.max(maxReleaseGap, delta);
                // 100_000_000 ns is 100 ms, so each release gap above that counts as one slow
                // release.
                if (delta > 100_000_000L) {
                    slowReleases++;
                }
            }
        }
        lastPts = pts;
        lastRelease = release;
    }

    synchronized void sample(boolean seeking, boolean controlsVisible) {
        long now = SystemClock.elapsedRealtime();
        boolean playing = player.isPlaying() && !seeking
                && player.getPlaybackState() == Player.STATE_READY;
        // Clearing the previous frame when playback stops, or when it resumes after being
        // ineligible, keeps the first frame afterwards from contributing a gap that spans the
        // pause.
        if (!playing || !eligible) {
            lastPts = -1L;
            lastRelease = -1L;
        }
        eligible = playing;
        // The first call only opens the window; nothing can be measured yet.
        if (sampledAt == 0) {
            sampledAt = now;
            return;
        }
        // Windows shorter than 5_000 ms keep accumulating.
        if (now - sampledAt < 5_000) {
            return;
        }
        DecoderCounters counters = player.getVideoDecoderCounters();
        // Without video decoder counters nothing is logged and the window keeps growing until they
        // appear.
        if (counters == null) {
            return;
        }
        counters.ensureUpdated();
        Format video = player.getVideoFormat();
        long elapsed = now - sampledAt;
        // Example: 30 accepted gaps totalling 1_000_000 µs give 30 * 1e6 / 1e6 = 30.000 fps; -1
        // means no gap was accepted.
        double ptsFps = ptsTotal > 0 ? ptsCount * 1_000_000d / ptsTotal : -1d;
        // rebuffer_ms adds the running part of a rebuffer still in progress, and Math.max clamps a
        // counter delta to 0 if a counter falls below its stored value.
        Log.i("ChitrivoPerf", String.format(Locale.US,
                "sample surface=%s elapsed_ms=%d size=%dx%d declared_fps=%.3f pts_fps=%.3f bitrate=%d rendered=%d dropped=%d skipped=%d max_consecutive_drop=%d metadata_frames=%d max_release_gap_ms=%.1f release_gaps_100ms=%d buffer_ms=%d rebuffer_count=%d rebuffer_ms=%d playing=%s seeking=%s controls=%s speed=%.2f",
                surface, elapsed, video == null ? -1 : video.width,
                video == null ? -1 : video.height,
                video == null ? -1f : video.frameRate,
                ptsFps, video == null ? -1 : video.bitrate,
                Math.max(0, counters.renderedOutputBufferCount - lastRendered),
                Math.max(0, counters.droppedBufferCount - lastDropped),
                Math.max(0, counters.skippedOutputBufferCount - lastSkipped),
                counters.maxConsecutiveDroppedBufferCount, frames, maxReleaseGap / 1_000_000d,
                slowReleases, player.getTotalBufferedDuration(), rebufferCount,
                bufferTotal + (bufferStarted > 0 ? now - bufferStarted : 0), playing, seeking, controlsVisible,
                player.getPlaybackParameters().speed));
        lastRendered = counters.renderedOutputBufferCount;
        lastDropped = counters.droppedBufferCount;
        lastSkipped = counters.skippedOutputBufferCount;
        // Only window totals are reset; lastPts and lastRelease persist so frame intervals
        // continue across windows.
        sampledAt = now;
        ptsTotal = 0;
        ptsCount = 0;
        maxReleaseGap = 0;
        frames = 0;
        slowReleases = 0;
    }

    @Override
    public void onVideoDecoderInitialized(EventTime time, String name,
                                          long initializedTimestampMs, long initializationDurationMs) {
        // Kept so onVideoInputFormatChanged can look up the capabilities of the active decoder.
        decoderName = name;
        Log.i("ChitrivoPerf", "decoder=" + name + " init_ms=" + initializationDurationMs +
                " surface=" + surface);
    }

    @Override
    public void onVideoInputFormatChanged(EventTime time, Format format,
                                          DecoderReuseEvaluation evaluation) {
        Log.i("ChitrivoPerf", "format size=" + format.width + "x" + format.height +
                " fps=" + format.frameRate + " bitrate=" + format.bitrate +
                " codecs=" + format.codecs + " mime=" + format.sampleMimeType);
        // The name is copied now so the worker thread uses the decoder known when the format
        // changed.
        String name = decoderName;
        // The codec list is enumerated on a separate named thread rather than inside the listener
        // callback.
        new Thread(() -> {
            try {
                for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS)
                        .getCodecInfos()) {
                    // If no decoder has been initialized yet, no codec matches and nothing is
                    // logged.
                    if (codec.getName().equals(name)) {
                        MediaCodecInfo.VideoCapabilities capabilities = codec
                                .getCapabilitiesForType(format.sampleMimeType).getVideoCapabilities();
                        boolean sizeSupported = capabilities.isSizeSupported(format.width, format.height);
                        Log.i("ChitrivoPerf", "codec_capability decoder=" + name +
                                " hardware=" + (Build.VERSION.SDK_INT >= 29 ? codec.isHardwareAccelerated() : "unknown") +
                                " size_supported=" + sizeSupported +
                                " fps_range=" + (sizeSupported ? capabilities
                                .getSupportedFrameRatesFor(format.width, format.height) : "unsupported"));
                        return;
                    }
                }
            } catch (Exception e) {
                // Any failure in the lookup, such as a missing capability for the mime type,
                // produces this single line.
                Log.i("ChitrivoPerf", "codec_capability=unavailable");
            }
        }, "PlaybackCodecInfo").start();
    }

    @Override
    public void onVideoFrameProcessingOffset(EventTime time, long totalProcessingOffsetUs,
                                             int frameCount) {
        Log.i("ChitrivoPerf", "processing_frames=" + frameCount +
                " mean_offset_us=" + (frameCount > 0 ? totalProcessingOffsetUs / frameCount : 0));
    }

    @Override
    public void onPlaybackStateChanged(EventTime time, int state) {
        long now = SystemClock.elapsedRealtime();
        // Buffering counts as a rebuffer only while playback is wanted, after the first READY, and
        // only once until it ends.
        if (state == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
            if (bufferStarted == 0) {
                if (playingSince > 0) {
                    bufferStarted = now;
                    rebufferCount++;
                }
            }
        } else if (bufferStarted > 0) {
            bufferTotal += now - bufferStarted;
            bufferStarted = 0;
        }
        if (state == Player.STATE_READY && playingSince == 0) {
            playingSince = now;
        }
        Log.i("ChitrivoPerf", "state=" + state +
                " play_when_ready=" + player.getPlayWhenReady() +
                " buffered_ms=" + player.getTotalBufferedDuration());
    }

    @Override
    public void onAudioUnderrun(EventTime time, int bufferSize, long bufferSizeMs,
                                long elapsedSinceLastFeedMs) {
        Log.w("ChitrivoPerf", "audio_underrun bytes=" + bufferSize +
                " duration_ms=" + bufferSizeMs +
                " since_feed_ms=" + elapsedSinceLastFeedMs);
    }

    @Override
    public void onPlayerError(EventTime time, PlaybackException error) {
        Log.e("ChitrivoPerf", "error=" + error.getErrorCodeName() +
                " cause=" + (error.getCause() == null ? "none" :
                error.getCause().getClass().getSimpleName()));
    }
}
