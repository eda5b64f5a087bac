// Stand-in for androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor (media3 datasource),
// plain (decodes and draws nothing): nothing is cached, so it evicts nothing and keeps no limit.
package androidx.media3.datasource.cache;

public final class LeastRecentlyUsedCacheEvictor {
    public LeastRecentlyUsedCacheEvictor(long maxBytes) {}
}
