/*
 * Tracks a pending seek as a fixed origin and a moving target, both clamped to the media length.
 */
package com.garnero.chitrivo;

final class SeekState {
    long origin;
    long target;
    long duration;
    boolean active;

    void begin(long position, long totalDuration) {
        duration = Math.max(0L, totalDuration);
        origin = clamp(position); target = origin; active = true;
    }

    long move(long delta) { target = clamp(target + delta); return target; }

    long delta() { return target - origin; }

    long clamp(long value) {
        // The upper bound is 1 s before the end, or 0 when the duration is under 1 s.
        return Math.max(0L, Math.min(Math.max(0L, duration - 1000L), value));
    }

    /**
     * Step grows with hold time: 10 s up to 2 s held, 30 s up to 4 s, 60 s beyond.
     */
    static long step(long heldMs) {
        return heldMs > 4000L ? 60000L : heldMs > 2000L ? 30000L : 10000L;
    }

    void end() { active = false; }
}
