/*
 * Finds a writable app directory on removable storage and builds a size-limited preview cache for
 * media playback on it. usb tries the volumes from getExternalFilesDirs first, then on API 30+ the
 * StorageManager volume list, and takes the app's storage folder on the first mounted, removable,
 * writable one. storageRoot renames an older folder name to the current one when it can. cached
 * creates one process-wide SimpleCache on first use, and atomic writes files through AtomicFile.
 */
package com.garnero.chitrivo;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.AtomicFile;
import android.util.Log;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class LibraryStorage {
    /**
     * RESERVE is the free space that is always left untouched on the volume when sizing the cache.
     */
    static final long MB = 1024L * 1024, RESERVE = 512 * MB;
    static SimpleCache cache;

    LibraryStorage(MainActivity activity) {
    }

    /**
     * Returns current when old is missing or was just renamed to it. When both exist, or the
     * rename fails, old stays in use so its contents are not lost. Synchronized so two callers
     * cannot race on the rename.
     */
    static synchronized File storageRoot(File source) {
        File old = new File(source, "library-storage"), current = new File(source, "chitrivo-storage");
        return !old.isDirectory() || !current.exists() && old.renameTo(current) ? current : old;
    }

    static File usb(Context context) {
        try {
            for (File directory : context.getExternalFilesDirs(null))
                if (directory != null && Environment.isExternalStorageRemovable(directory)
                        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(directory))) {
                    File root = storageRoot(directory);
                    if ((root.isDirectory() || root.mkdirs()) && root.canWrite()) return root;
                }
        } catch (Exception ignored) {
        }
        // The second pass builds the same app-specific files path from each volume's root, since
        // getExternalFilesDirs can omit removable volumes.
        if (Build.VERSION.SDK_INT >= 30) try {
            for (StorageVolume volume : ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE))
                    .getStorageVolumes()) {
                File directory = volume.getDirectory();
                if (volume.isRemovable() && directory != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    File root = storageRoot(new File(directory,
                            "Android/data/" + context.getPackageName() + "/files"));
                    if ((!root.isDirectory() && !root.mkdirs()) || !root.canWrite()) continue;
                    return root;
                }
            }
        } catch (Exception ignored) {
        }
        // Null means no removable, mounted, writable volume was found; exceptions in either pass
        // also lead here.
        return null;
    }

    static synchronized DataSource.Factory cached(MainActivity activity, DataSource.Factory source) {
        try {
            // The cache is built once per process; later changes to the size preference or the
            // volume do not resize or move it, and failed attempts leave it null so the next call
            // tries again.
            if (cache == null) {
                // The preview cache lives only on removable storage; without it,
                // playback goes uncached instead of using internal storage.
                File externalRoot = usb(activity);
                if (externalRoot == null) return source;
                File directory = new File(externalRoot, "preview-cache");
                if (!directory.isDirectory() && !directory.mkdirs()) return source;
                // Limit is the smaller of the preference (default 1024 MB) and usable space minus
                // 512 MB, floored at zero. With 900 MB usable, 900 - 512 = 388 MB; with 520 MB
                // usable, 8 MB is under the 16 MB minimum and playback stays uncached.
                long requested = Math.max(0, Math.min(activity.prefs.getLong("preview_cache_mb", 1024) * MB,
                        directory.getUsableSpace() - RESERVE));
                if (requested < 16 * MB) return source;
                cache = new SimpleCache(directory, new LeastRecentlyUsedCacheEvictor(requested));
                Log.i("LibraryStorage", "Preview cache " + (externalRoot == null ? "internal" : "USB")
                        + " limit_mb=" + requested / MB);
            }
            // FLAG_IGNORE_CACHE_ON_ERROR makes a failing cache read fall back to the upstream
            // source instead of failing playback.
            return new CacheDataSource.Factory().setCache(cache)
                    .setUpstreamDataSourceFactory(source)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        } catch (Exception ignored) {
            return source;
        }
    }

    /**
     * The target is replaced only by finishWrite; on an IOException, failWrite discards the
     * partial write, the old file stays intact, and the error is rethrown.
     */
    static void atomic(File target, byte[] bytes) throws IOException {
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            out.write(bytes);
            atomic.finishWrite(out);
        } catch (IOException error) {
            if (out != null) atomic.failWrite(out);
            throw error;
        }
    }

    void menu() {
    }
}
