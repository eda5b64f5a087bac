/*
 * Persists preview frames as JPEG files in a "seek-images" directory on USB storage, one per
 * bucket, with names prefixed by a hash of the provider and id so titles do not collide. All file
 * work runs on one shared background thread with a 16-slot queue, and tasks beyond that are
 * dropped. Loads report back on the UI thread through owner.onUI. The loading set deduplicates
 * reads in flight, and the missing set remembers buckets without a readable file. After each save,
 * the oldest-modified files are deleted until the directory holds at most 24 MiB of JPEGs; loads
 * refresh the modification time.
 */
package local.mirror.bug;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class ThumbnailDiskStore {
  /**
   * One worker, a bounded queue and the abort policy: a full queue throws
   * RejectedExecutionException, which callers catch.
   */
  static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 0,
      TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), new ThreadPoolExecutor.AbortPolicy());
  static final long LIMIT = 24L * 1024 * 1024;
  final MainActivity owner;
  final File root;
  final String prefix;
  final Set<Long> loading = ConcurrentHashMap.newKeySet();
  final Set<Long> missing = ConcurrentHashMap.newKeySet();

  ThumbnailDiskStore(MainActivity activity, String id) {
    owner = activity;
    File base = LibraryStorage.usb(activity);
    root = base == null ? null : new File(base, "seek-images");
    if (root != null) root.mkdirs();
    prefix = digest(activity.provider + ":" + id) + "-";
  }

  /**
   * Hex of the first 10 SHA-256 bytes, 20 characters; falls back to hashCode in hex if hashing
   * fails.
   */
  static String digest(String value) {
    try {
      byte[] sum = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes("UTF-8"));
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < 10; ++i) out.append(String.format(Locale.US, "%02x", sum[i] & 255));
      return out.toString();
    } catch (Exception ignored) { return Integer.toHexString(value.hashCode()); }
  }

  File file(long bucket) { return new File(root, prefix + bucket + ".jpg"); }

  boolean has(long bucket) { return root != null && file(bucket).isFile(); }

  void load(long bucket, Consumer<Bitmap> callback) {
    // Skips when there is no storage, the bucket is known missing, or a load is already running
    // (add returns false).
    if (root == null || missing.contains(bucket) || !loading.add(bucket)) return;
    try {
      IO.execute(() -> {
        File file = file(bucket);
        Bitmap bitmap = null;
        try {
          if (file.isFile()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
              file.setLastModified(System.currentTimeMillis());
              Log.i("SeekThumbs", "JPEG cache hit target_ms=" + bucket);
            }
          }
        } catch (Exception ignored) {}
        // Cleared from loading before the callback is posted; a failed read marks the bucket
        // missing until a save clears it.
        if (bitmap == null) missing.add(bucket);
        loading.remove(bucket);
        Bitmap result = bitmap;
        if (result != null) owner.onUI(() -> callback.accept(result));
      });
    } catch (RejectedExecutionException ignored) { loading.remove(bucket); }
  }

  void save(long bucket, Bitmap bitmap) {
    if (root == null) return;
    // Cleared up front so a get() before the write finishes can retry. Since the single worker
    // runs tasks in order, a load queued after this save finds the file.
    missing.remove(bucket);
    try {
      IO.execute(() -> {
        File file = file(bucket);
        // Written to .tmp and then renamed, so readers never see a partial JPEG; trim() only
        // counts .jpg files.
        File temporary = new File(root, prefix + bucket + ".tmp");
        try {
          try (FileOutputStream stream = new FileOutputStream(temporary)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 55, stream)) return;
          }
          if (file.exists()) file.delete();
          if (!temporary.renameTo(file)) temporary.delete();
          trim();
          if (file.isFile()) {
            Log.i("SeekThumbs", "Saved thumbnail bytes=" + file.length()
                + " target_ms=" + bucket);
          }
        } catch (Exception first) { temporary.delete(); }
        // A load queued ahead of this save may have marked the bucket missing meanwhile.
        missing.remove(bucket);
      });
    } catch (RejectedExecutionException ignored) {}
  }

  /**
   * Trims across every title in the directory, deleting oldest-modified first. For example, at 25
   * MiB with oldest files of 600 KiB and 500 KiB, both go, because 24.4 MiB is still over the
   * limit.
   */
  void trim() {
    File[] files = root.listFiles(file -> file.getName().endsWith(".jpg"));
    if (files == null) return;
    long total = 0;
    for (File file : files) total += file.length();
    if (total <= LIMIT) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    for (File file : files) {
      if (total <= LIMIT) break;
      long size = file.length();
      if (file.delete()) total -= size;
    }
  }
}
