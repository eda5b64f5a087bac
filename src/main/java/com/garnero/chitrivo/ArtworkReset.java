/*
 * Deletes known artwork directories once, across internal storage, external files storage and
 * external cache storage, and records completion in its own preferences file. run calls clean for
 * each storage root, clean calls erase for each name, and erase removes each tree depth-first
 * after confirming it lies inside that root.
 */
package com.garnero.chitrivo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/** One-time cleanup of stored artwork; user data is preserved. */
final class ArtworkReset {
    static void erase(File root, File target) throws IOException {
        String scope = root.getCanonicalPath() + File.separator;
        // The trailing separator makes the root itself, and any sibling path sharing its prefix,
        // fail this check.
        if (!target.getCanonicalPath().startsWith(scope)) throw new IOException("Unsafe artwork path");
        if (!target.exists()) return;
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) throw new IOException("Cannot read artwork directory");
            for (File child : children) erase(root, child);
        }
        // Children are deleted first because a non-empty directory can't be deleted.
        if (!target.delete()) throw new IOException("Cannot remove artwork file");
    }

    static void clean(File root, String... names) throws IOException {
        // Skips null roots, which getExternalFilesDirs and getExternalCacheDirs can return.
        if (root == null) return;
        for (String name : names) erase(root, new File(root, name));
    }

    static void run(MainActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("artwork_reset", Context.MODE_PRIVATE);
        if (prefs.getBoolean("tmdb_home_fresh_v2", false)) return;
        try {
            clean(activity.getCacheDir(), "artwork", "title-art", "artwork-backup");
            clean(activity.getFilesDir(), "tmdb-home-artwork-v1", "artwork-metadata",
                    "title-enrichment", "title-art", "artwork-backup", "home-artwork-v1", "home-artwork-v2", "home-artwork-v3");
            for (File external : activity.getExternalFilesDirs(null)) {
                if (external != null) {
                    for (String root : new String[]{"chitrivo-storage", "library-storage"}) {
                        clean(new File(external, root), "artwork-cache", "title-art", "title-enrichment",
                        "artwork-backup", "signin-artwork", "preview-cache");
                    }
                }
            }
            for (File external : activity.getExternalCacheDirs()) clean(external, "artwork", "title-art", "artwork-backup");
            // The flag is set only after every clean has succeeded. Any exception skips it, so the
            // next call to run repeats the whole cleanup.
            prefs.edit().putBoolean("tmdb_home_fresh_v2", true).apply();
            Log.i("ArtworkReset", "Artwork-only cleanup completed; personal data and AI results retained");
        } catch (Exception error) {
            Log.w("ArtworkReset", "Artwork cleanup incomplete; will retry next launch");
        }
    }
}
