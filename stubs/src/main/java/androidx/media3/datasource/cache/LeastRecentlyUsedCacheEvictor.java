// Stand-in for androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor (media3 datasource),
// plain (decodes and draws nothing): carries the cache size limit only.
package androidx.media3.datasource.cache;

public final class LeastRecentlyUsedCacheEvictor {
    public final long maxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) { this.maxBytes = maxBytes; }
}
