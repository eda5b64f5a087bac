// Stand-in for androidx.media3.common.PlaybackParameters (media3 common), plain (decodes and draws
// nothing): the playback speed, always normal in the stand-in player.
package androidx.media3.common;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);
    public final float speed;

    public PlaybackParameters(float speed) { this.speed = speed; }
}
