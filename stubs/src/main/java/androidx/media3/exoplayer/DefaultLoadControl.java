// Stand-in for androidx.media3.exoplayer.DefaultLoadControl (media3 exoplayer), plain (decodes and
// draws nothing): of its buffer settings only the maximum matters here: the stand-in ExoPlayer
// reports up to maxBufferMs ahead of the position as buffered.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public final int maxBufferMs;

    DefaultLoadControl(int maxBufferMs) { this.maxBufferMs = maxBufferMs; }

    public static final class Builder {
        int maxBufferMs = 50_000;
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) { this.maxBufferMs = maxBufferMs; return this; }
        public Builder setTargetBufferBytes(int bytes) { return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(maxBufferMs); }
    }
}
