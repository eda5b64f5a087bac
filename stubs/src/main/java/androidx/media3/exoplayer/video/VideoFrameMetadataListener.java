// Stand-in for androidx.media3.exoplayer.video.VideoFrameMetadataListener (media3 exoplayer), plain
// (decodes and draws nothing): the stand-in player renders no frames, so it never calls it.
package androidx.media3.exoplayer.video;

import android.media.MediaFormat;
import androidx.media3.common.Format;

public interface VideoFrameMetadataListener {
    void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat);
}
