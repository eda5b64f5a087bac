/*
 * Polls every 60 ms until the preview has been painted, the intro is over, the view is on screen
 * and fully opaque and the player is playing, then raises the volume to 1 and stops. It also stops
 * when the preview is stale or hidden, or once uptime passes soundReady, leaving the volume
 * unchanged.
 */
package com.garnero.chitrivo;

import android.os.SystemClock;

class PreviewVolumeRaiser implements Runnable {
    /**
     * Deadline in uptimeMillis after which polling ends.
     */
    final long soundReady;
    final MainActivity.PreviewStarter starter;

    PreviewVolumeRaiser(final MainActivity.PreviewStarter starter, long soundReady) {
        this.starter = starter;
        this.soundReady = soundReady;
    }

    @Override
    public void run() {
        if (starter.generation != starter.activity.previewGeneration
                || starter.mediaPlayer != starter.activity.previewPlayer
                || !starter.activity.previewVisible) {
            return;
        }
        if (starter.activity.previewPaintAcknowledged
                && !starter.activity.introInProgress
                && starter.activity.previewOnScreen
                && starter.activity.previewView != null
                && starter.activity.previewView.getAlpha() >= 0.99f
                && starter.mediaPlayer.isPlaying()) {
            starter.mediaPlayer.setVolume(1f);
            return;
        }
        // Keep polling until the sound deadline passes.
        if (SystemClock.uptimeMillis() < soundReady) {
            starter.activity.ui.postDelayed(this, 60);
        }
    }
}
