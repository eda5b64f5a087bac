/*
 * Adds up playing time across update calls, counting at most one second per gap, and returns true
 * once five minutes have played.
 */
package com.garnero.chitrivo;

final class PlaybackWorkBudget {
    long last = -1, played;
    boolean update(long now, boolean playing) {
        if (playing && last >= 0) played += Math.max(0, Math.min(1000, now - last));
        last = playing ? now : -1;
        return playing && played >= 300_000;
    }
}
