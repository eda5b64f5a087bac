/*
 * Player.Listener that drives the Live TV activity's package-visible views and flags: it toggles
 * the buffering spinner, completes activation after a rendered frame stays ready for 3 s, and
 * letterboxes the video texture. After activation, errors and stream ends are shown in the header
 * text with the Retry button rather than in a separate panel.
 */
package com.garnero.chitrivo;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

/** Applies playback, buffering, and error UI state changes for Live TV. */
class LiveTvPlaybackListener implements Player.Listener {
    private final LiveTvActivity activity;

    LiveTvPlaybackListener(LiveTvActivity activity) {
        this.activity = activity;
    }

    @Override public void onPlaybackStateChanged(int state) {
        if (activity.buffering != null)
            activity.buffering.setVisibility(state == Player.STATE_BUFFERING
                    ? View.VISIBLE : View.GONE);
        if (state == Player.STATE_ENDED) {
            if (activity.activating && activity.activationWaiting) {
                activity.completeActivation();
                return;
            }
            // Outside activation, an ended live stream is reported in the title line, and Retry is
            // revealed.
            activity.now.setText("Stream ended · " + activity.current.optString("name"));
            activity.retry.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onRenderedFirstFrame() {
        // Only the first rendered frame of an activation run schedules the 3 s confirmation.
        if (!activity.activating || activity.activationWaiting) return;
        activity.activationWaiting = true;
        activity.handler.postDelayed(() -> {
            if (activity.activating && activity.player != null
                    && activity.player.getPlaybackState() == Player.STATE_READY)
                activity.completeActivation();
        }, 3_000);
    }

    @Override public void onPlayerError(PlaybackException error) {
        Log.w("LiveTv", "PLAYBACK_" + error.getErrorCodeName());
        if (activity.activating) {
            activity.activationFailed();
            return;
        }
        // Errors outside activation hide the spinner, and focus moves to Retry so the remote can
        // act on it immediately.
        activity.buffering.setVisibility(View.GONE);
        activity.now.setText("Channel unavailable · Try Retry or another channel");
        activity.retry.setVisibility(View.VISIBLE);
        activity.retry.requestFocus();
    }

    @Override public void onVideoSizeChanged(VideoSize size) {
        if (size.width <= 0 || size.height <= 0) return;
        activity.videoBox.post(() -> {
            if (activity.texture == null || activity.videoBox == null) return;
            float aspect = size.width * size.pixelWidthHeightRatio / size.height;
            int width = activity.videoBox.getWidth();
            int height = activity.videoBox.getHeight();
            // Fits the texture to the box: a box wider than the video keeps full height and
            // narrows the width; otherwise it keeps full width and reduces the height.
            if ((float) width / Math.max(1, height) > aspect) {
                width = (int) (height * aspect);
            } else {
                height = (int) (width / aspect);
            }
            activity.texture.setLayoutParams(new FrameLayout.LayoutParams(width, height,
                    Gravity.CENTER));
        });
    }
}
