// Stand-in for androidx.media3.exoplayer.SeekParameters (media3 exoplayer), plain (decodes and
// draws nothing): how far a seek may land from its target. The stand-in player always lands
// exactly.
package androidx.media3.exoplayer;

public final class SeekParameters {
    public static final SeekParameters EXACT = new SeekParameters(0, 0), CLOSEST_SYNC = new SeekParameters(Long.MAX_VALUE, Long.MAX_VALUE);
    public final long toleranceBeforeUs, toleranceAfterUs;

    SeekParameters(long before, long after) { toleranceBeforeUs = before; toleranceAfterUs = after; }
}
