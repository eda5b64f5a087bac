// Stand-in for androidx.media3.exoplayer.dash.DashMediaSource (media3 exoplayer), plain (decodes
// and draws nothing): a DASH item and its data source factory. The stand-in player reads a manifest
// it cannot parse as plain media.
package androidx.media3.exoplayer.dash;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.MediaSource;

public final class DashMediaSource implements MediaSource {
    final MediaItem item; final DataSource.Factory dataSourceFactory;

    DashMediaSource(MediaItem item, DataSource.Factory factory) { this.item = item; dataSourceFactory = factory; }

    @Override public MediaItem getMediaItem() { return item; }
    @Override public DataSource.Factory getDataSourceFactory() { return dataSourceFactory; }

    public static final class Factory implements MediaSource.Factory {
        final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) { this.dataSourceFactory = dataSourceFactory; }

        @Override public DashMediaSource createMediaSource(MediaItem item) { return new DashMediaSource(item, dataSourceFactory); }
    }
}
