/*
 * Pure arithmetic that maps positions to 10 s buckets and builds target lists, both around a
 * center and as a sweep over the whole duration.
 */
package local.mirror.bug;

import java.util.ArrayList;
import java.util.List;

final class ThumbnailPlan {
  static final long BUCKET_MS = 10_000, WHOLE_MOVIE_STEP_MS = 30_000;

  /**
   * Floors to 10 s and clamps negatives to 0; for example, 73,500 becomes 70,000 and -15,000
   * becomes 0.
   */
  static long key(long ms) {
    return Math.max(0, ms / BUCKET_MS * BUCKET_MS);
  }

  // Three passes over the movie, each stepping 30 s and offset by one more bucket.
  static long wholeAt(long targetsCompleted, long duration) {
    // For a duration of 65,000: phase 0 yields 0, 30,000, 60,000; phase 1 yields 10,000, 40,000;
    // phase 2 yields 20,000, 50,000; index 7 returns -1.
    if (targetsCompleted < 0 || duration <= 0) return -1;
    long remaining = targetsCompleted;
    for (int phase = 0; phase < 3; ++phase) {
      long phaseStart = phase * BUCKET_MS;
      long count = duration <= phaseStart
          ? 0 : (duration - phaseStart + WHOLE_MOVIE_STEP_MS - 1) / WHOLE_MOVIE_STEP_MS;
      if (remaining < count) return phaseStart + remaining * WHOLE_MOVIE_STEP_MS;
      remaining -= count;
    }
    return -1;
  }

  static List<Long> targets(long center, long duration, boolean nearFirst) {
    ArrayList<Long> out = new ArrayList<>();
    if (duration <= 0) return out;
    // The center is clamped into [0, duration-1] before bucketing, and targets outside [0,
    // duration) are dropped, so lists near either end are shorter.
    long base = key(Math.min(Math.max(0, duration - 1), Math.max(0, center)));
    final int[] offsets = nearFirst
        ? new int[]{0, -1, 1, -2, 2} : new int[]{0, 1, 2, -1, 3, 4, 5, 6};
    for (int off : offsets) {
      long target = base + off * BUCKET_MS;
      if (target >= 0 && target < duration) out.add(target);
    }
    return out;
  }
}
