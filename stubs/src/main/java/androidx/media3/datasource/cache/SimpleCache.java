// Stand-in for androidx.media3.datasource.cache.SimpleCache (media3 datasource), plain (decodes and
// draws nothing): carries its folder and evictor; the stand-in stores nothing in it.
package androidx.media3.datasource.cache;

import java.io.File;

public final class SimpleCache {
    public final File directory;
    public final LeastRecentlyUsedCacheEvictor evictor;

    public SimpleCache(File directory, LeastRecentlyUsedCacheEvictor evictor) { this.directory = directory; this.evictor = evictor; directory.mkdirs(); }
}
