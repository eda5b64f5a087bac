// Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory (media3 exoplayer), plain
// (decodes and draws nothing): passes its data source factory on to every media source it makes.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

    @Override public MediaSource createMediaSource(MediaItem item) {
        return new MediaSource() {
            @Override public MediaItem getMediaItem() { return item; }
            @Override public DataSource.Factory getDataSourceFactory() { return dataSourceFactory; }
        };
    }
}
