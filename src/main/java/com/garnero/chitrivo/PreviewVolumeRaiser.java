package com.garnero.chitrivo;

import android.os.SystemClock;

/**
 * Raises the volume to full once the preview is painted, fully opaque, on screen, past the intro
 * and playing.
 */
class PreviewVolumeRaiser implements Runnable {
    final long soundReady;
    final MainActivity.PreviewStarter outer;

    PreviewVolumeRaiser(final MainActivity.PreviewStarter outer, long soundReady) {
        this.outer = outer;
        this.soundReady = soundReady;
    }

    @Override
    public void run() {
        if (outer.generation != outer.activity.previewGeneration
                || outer.mediaPlayer != outer.activity.previewPlayer
                || !outer.activity.previewVisible) {
            return;
        }
        if (outer.activity.previewPaintAcknowledged
                && !outer.activity.introInProgress
                && outer.activity.previewOnScreen
                && outer.activity.previewView != null
                && outer.activity.previewView.getAlpha() >= 0.99f
                && outer.mediaPlayer.isPlaying()) {
            outer.mediaPlayer.setVolume(1f);
            return;
        }
        // Keep polling until the sound deadline passes.
        if (SystemClock.uptimeMillis() < soundReady) {
            // Once soundReady passes without those conditions being met, polling stops and the
            // volume stays as it was.
            outer.activity.ui.postDelayed(this, 60);
        }
    }
}
