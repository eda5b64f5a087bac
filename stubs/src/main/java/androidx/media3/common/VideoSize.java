// Stand-in for androidx.media3.common.VideoSize (media3 common), plain (decodes and draws nothing):
// the size of the selected video variant as the playlist states it.
package androidx.media3.common;

public final class VideoSize {
    public static final VideoSize UNKNOWN = new VideoSize(0, 0);
    public final int width, height;
    public final float pixelWidthHeightRatio = 1f;

    public VideoSize(int width, int height) { this.width = width; this.height = height; }
}
