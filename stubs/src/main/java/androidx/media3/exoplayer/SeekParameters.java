// Stand-in for androidx.media3.exoplayer.SeekParameters (media3 exoplayer), plain (decodes and
// draws nothing): how far a seek may land from its target. The stand-in player always lands
// exactly.
package androidx.media3.exoplayer;

public final class SeekParameters {
    public static final SeekParameters EXACT = new SeekParameters(), CLOSEST_SYNC = new SeekParameters();

    private SeekParameters() {}
}
