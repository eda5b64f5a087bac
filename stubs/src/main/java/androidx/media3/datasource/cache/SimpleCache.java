// Stand-in for androidx.media3.datasource.cache.SimpleCache (media3 datasource), plain (decodes and
// draws nothing): creates its folder; the stand-in stores nothing in it.
package androidx.media3.datasource.cache;

import java.io.File;

public final class SimpleCache {
    public SimpleCache(File directory, LeastRecentlyUsedCacheEvictor evictor) { directory.mkdirs(); }
}
