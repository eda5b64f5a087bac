/*
 * Runs every 150 ms on the activity's ui handler while a preview plays, accumulating time that the
 * second playlist item is watched on screen. After 60 s of such time it promotes the starter's
 * card and stops; during the first item it fades the preview view once near 29.6 s. It stops
 * rescheduling as soon as the preview generation, player or visibility no longer match its
 * starter.
 */
package com.garnero.chitrivo;

import android.os.SystemClock;

class PreviewProgressTicker implements Runnable {
    long sample = SystemClock.uptimeMillis();
    boolean faded;
    final MainActivity.PreviewStarter starter;

    PreviewProgressTicker(final MainActivity.PreviewStarter starter) {
        this.starter = starter;
    }

    @Override
    public void run() {
        if (starter.generation != starter.activity.previewGeneration
                || starter.mediaPlayer != starter.activity.previewPlayer
                || !starter.activity.previewVisible) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Clamped to 0..500 ms so a run that was delayed long adds at most half a second of watch
        // time.
        long delta = Math.max(0, Math.min(500, now - sample));
        sample = now;
        // Watch time only counts for the second item while it plays on screen.
        if (starter.mediaPlayer.getCurrentMediaItemIndex() == 1
                && starter.mediaPlayer.isPlaying()
                && starter.activity.active
                && starter.activity.previewOnScreen) {
            starter.activity.previewSecondWatchedMs += delta;
        }
        if (starter.mediaPlayer.getCurrentMediaItemIndex() == 1
                && starter.activity.previewSecondWatchedMs >= 60_000
                && starter.activity.active
                && starter.activity.previewOnScreen) {
            // Returning here ends the ticker, so promotion happens once.
            starter.activity.promoteWatchedPreview(starter.card);
            return;
        }
        // Dim the preview shortly before the first item ends.
        if (starter.mediaPlayer.getCurrentMediaItemIndex() == 0
                && starter.mediaPlayer.getCurrentPosition() >= 29_600
                && !faded) {
            // faded ensures the fade animation starts only once per ticker.
            faded = true;
            starter.activity.previewView.animate().alpha(0.15f).setDuration(150).start();
        }
        starter.activity.ui.postDelayed(this, 150);
    }
}
