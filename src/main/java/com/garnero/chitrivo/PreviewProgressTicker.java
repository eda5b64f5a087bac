package com.garnero.chitrivo;

import android.os.SystemClock;

/**
 * Polls every 150 ms while its preview stays current. It stops for good once the generation,
 * player or visibility changes, or once the preview is promoted.
 */
class PreviewProgressTicker implements Runnable {
    long sample = SystemClock.uptimeMillis();
    boolean faded;
    final MainActivity.PreviewStarter outer;

    PreviewProgressTicker(final MainActivity.PreviewStarter outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (outer.generation != outer.activity.previewGeneration
                || outer.mediaPlayer != outer.activity.previewPlayer
                || !outer.activity.previewVisible) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Clamped to 0–500 ms, so a late tick credits at most 500 ms of watch time. A 3 s stall
        // adds 500.
        long delta = Math.max(0, Math.min(500, now - sample));
        sample = now;
        // Watch time only counts for the second item while it plays on screen.
        if (outer.mediaPlayer.getCurrentMediaItemIndex() == 1
                && outer.mediaPlayer.isPlaying()
                && outer.activity.active
                && outer.activity.previewOnScreen) {
            outer.activity.previewSecondWatchedMs += delta;
        }
        if (outer.mediaPlayer.getCurrentMediaItemIndex() == 1
                && outer.activity.previewSecondWatchedMs >= 60_000
                && outer.activity.active
                && outer.activity.previewOnScreen) {
            // Returning without reposting ends this ticker after promotion.
            outer.activity.promoteWatchedPreview(outer.card);
            return;
        }
        // Dim the preview shortly before the first item ends.
        if (outer.mediaPlayer.getCurrentMediaItemIndex() == 0
                && outer.mediaPlayer.getCurrentPosition() >= 29_600
                && !faded) {
            // The flag makes the fade start only once per ticker.
            faded = true;
            outer.activity.previewView.animate().alpha(0.15f).setDuration(150).start();
        }
        outer.activity.ui.postDelayed(this, 150);
    }
}
