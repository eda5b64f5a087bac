// Stand-in for androidx.media3.exoplayer.source.MediaSource (media3 exoplayer), plain (decodes and
// draws nothing): a media item and the data source factory the stand-in ExoPlayer reads it through.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public interface MediaSource {
    MediaItem getMediaItem();

    DataSource.Factory getDataSourceFactory();

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
