// Stand-in for androidx.media3.datasource.cache.CacheDataSource (media3 datasource), plain (decodes
// and draws nothing): reads through the upstream factory's source; nothing is cached, so the cache
// and flags are not kept.
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSource;

public final class CacheDataSource {
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    public static final class Factory implements DataSource.Factory {
        DataSource.Factory upstream;

        public Factory setCache(SimpleCache cache) { return this; }
        public Factory setUpstreamDataSourceFactory(DataSource.Factory upstream) { this.upstream = upstream; return this; }
        public Factory setFlags(int flags) { return this; }
        @Override public DataSource createDataSource() { return upstream.createDataSource(); }
    }
}
