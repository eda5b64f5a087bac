/*
 * Tracks one seek gesture: begin fixes origin and duration, move shifts the target, delta reports
 * distance moved, and step picks a larger jump the longer a key is held.
 */
package local.mirror.bug;

final class SeekState {
    boolean active;
    long duration;
    long origin;
    long target;

    void begin(long position, long totalDuration) {
        duration = Math.max(0, totalDuration);
        origin = clamp(position);
        target = origin;
        active = true;
    }

    long move(long offset) {
        target = clamp(target + offset);
        return target;
    }

    long delta() { return target - origin; }

    long clamp(long position) {
        // Keeps targets within zero and one second before the end.
        return Math.max(0, Math.min(Math.max(0, duration - 1000), position));
    }

    static long step(long heldMs) {
        return heldMs > 4000 ? 60000L : heldMs > 2000 ? 30000L : 10000L;
    }

    void end() { active = false; }
}
