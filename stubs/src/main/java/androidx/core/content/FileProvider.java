// Stand-in for androidx.core.content.FileProvider (AndroidX Core): getUriForFile maps a file to
// content://<authority>/<name>/<path below the root> by the roots of the provider's
// android.support.FILE_PROVIDER_PATHS meta-data (files-path, cache-path, external-files-path,
// external-cache-path). The provider itself serves nothing.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * Maps a file to a content URI only through files, cache, external-files and external-cache roots;
 * other root tags are skipped, and the provider serves nothing.
 */
public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            PackageManager manager = context.getPackageManager();
            ProviderInfo info = manager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
            XmlResourceParser paths = info.loadXmlMetaData(manager, "android.support.FILE_PROVIDER_PATHS");
            String path = file.getCanonicalPath();
            for (int event = paths.next(); event != XmlResourceParser.END_DOCUMENT; event = paths.next()) {
                if (event != XmlResourceParser.START_TAG) continue;
                String tag = paths.getName();
                File base = tag.equals("files-path") ? context.getFilesDir()
                        : tag.equals("cache-path") ? context.getCacheDir()
                        : tag.equals("external-files-path") ? context.getExternalFilesDir(null)
                        : tag.equals("external-cache-path") ? context.getExternalCacheDir() : null;
                if (base == null) continue;
                String root = new File(base, paths.getAttributeValue(null, "path")).getCanonicalPath();
                if (path.startsWith(root + "/")) return new Uri.Builder().scheme("content")
                        .authority(authority).appendPath(paths.getAttributeValue(null, "name"))
                        .appendEncodedPath(Uri.encode(path.substring(root.length() + 1), "/")).build();
            }
        } catch (Exception error) {
            throw new IllegalArgumentException("No FileProvider for " + authority + " serves " + file, error);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Returns null, where AndroidX answers with a cursor of the file's display name and size.
        return null;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Deletes nothing and returns 0, where AndroidX deletes the file and returns 1 on success.
     */
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
