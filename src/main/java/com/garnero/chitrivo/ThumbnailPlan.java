/*
 * Lays thumbnail positions on a 10-second grid and picks which of them to fetch, either around the
 * current position or across the whole duration.
 */
package com.garnero.chitrivo;

import java.util.ArrayList;
import java.util.List;

final class ThumbnailPlan {
    static final long STEP = 10_000L;
    static final long SEGMENT = 30_000L;
    static final int SEGMENTS = 3;
    /**
     * Rounds down to the grid, so 25300 gives 20000. A negative position gives at most 0.
     */
    static long key(long position) { return Math.max(0L, position / STEP * STEP); }

    // Maps a running index onto interleaved passes: each pass starts one STEP later and advances by SEGMENT.
    static long wholeAt(long index, long duration) {
        if (index < 0 || duration <= 0) return -1L;
        for (int i = 0; i < SEGMENTS; i += 1) {
            long start = i * STEP;
            // Ceiling division. For duration 65000, the passes yield 0/30000/60000, then
            // 10000/40000, then 20000/50000, so index 3 maps to 10000 and index 7 gives -1.
            long count = duration > start ? (duration - start + SEGMENT - 1) / SEGMENT : 0;
            if (index < count) return start + index * SEGMENT;
            index -= count;
        }
        return -1L;
    }

    static List<Long> targets(long position, long duration, boolean idle) {
        ArrayList<Long> values = new ArrayList<>();
        if (duration <= 0) return values;
        // Clamps the position into [0, duration-1] before snapping, so a position past the end
        // still centres on the last grid point.
        long center = key(Math.min(Math.max(0L, duration - 1L), Math.max(0L, position)));
        // Idle mode fills both sides evenly. Otherwise the order looks mostly ahead, with one step
        // behind.
        int[] priority = idle ? new int[]{0, -1, 1, -2, 2} :
                new int[]{0, 1, 2, -1, 3, 4, 5, 6};
        for (int offset : priority) {
            long target = center + offset * STEP;
            if (target >= 0 && target < duration) values.add(target);
        }
        return values;
    }
}
