package local.mirror.bug;

final class PlaybackWorkBudget {
    long played;
    long last = -1;

    // Adds playing time in steps of at most one second; true once five minutes have been played.
    boolean update(long now, boolean playing) {
        if (playing && last >= 0) played += Math.max(0, Math.min(1000, now - last));
        // Stopping resets last, so a resumed session starts counting afresh.
        last = playing ? now : -1;
        return playing && played >= 300_000;
    }
}
