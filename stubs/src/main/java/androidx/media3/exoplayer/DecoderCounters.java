// Stand-in for androidx.media3.exoplayer.DecoderCounters (media3 exoplayer), plain (decodes and
// draws nothing): decoder statistics; with no decoder the stand-in player reports none (null), as
// media3 does without a video decoder.
package androidx.media3.exoplayer;

public final class DecoderCounters {
    public int renderedOutputBufferCount, droppedBufferCount, skippedOutputBufferCount, maxConsecutiveDroppedBufferCount;

    public synchronized void ensureUpdated() {}
}
