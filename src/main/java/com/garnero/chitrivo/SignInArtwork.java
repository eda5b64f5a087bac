/*
 * Builds a small per-account set of sign-in images from artwork already cached and serves it back
 * as data URLs. capture() runs on the images executor. It prefers a landscape source from matching
 * enrichment metadata, writes a quarter-scale JPEG plus a marker file, and trims the folder to ten
 * images. images() reads only complete image-and-marker pairs. It falls back to SignInCollection
 * when the relevant flag is off, no account is known, or nothing is stored. clear() empties every
 * account folder and forgets the last account.
 */
package com.garnero.chitrivo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;

import org.json.JSONObject;

/** Per-account sign-in artwork: downscaled jpgs, each paired with a marker sidecar. */
final class SignInArtwork {
  /**
   * The folder name is a digest of the uid, so each account gets its own directory; mkdirs creates
   * it on first use.
   */
  static File folder(Context context, String uid) { File f = new File(context.getFilesDir(), "signin-art/" + TitleEnrichment.digest(uid)); f.mkdirs(); return f; }

  static void capture(MainActivity activity, MainActivity.Card item) {
    // uid is read on the calling thread before the work is queued, so the image is filed under the
    // account active at capture time.
    String uid = AuthActivity.uid();
    activity.images.execute(() -> {
      try {
        File dir = folder(activity, uid);
        File output = new File(dir, TitleEnrichment.digest(activity.provider + ":" + item.id) + ".jpg");
        File sidecar = new File(dir, output.getName() + ".ext");
        // An existing pair means the title was already captured; an image without its marker is
        // written again.
        if (output.exists() && sidecar.exists()) return;
        String source = item.art;
        // An episode's series is enriched under the series key, so it matches by that key as well.
        String series = item.data == null ? "" : item.data.optString("series_id"), seriesKey = activity.provider + ":" + ProviderCatalog.raw(series);
        File[] mappings = activity.enrichment.meta.listFiles(file -> file.getName().endsWith(".json"));
        if (mappings != null) for (File mapping : mappings) {
          JSONObject data = new JSONObject(new String(TitleEnrichment.readCache(mapping), java.nio.charset.StandardCharsets.UTF_8));
          // The first matched metadata entry with the same normalized title (or the episode's series
          // key) and a landscape source replaces item.art.
          if (data.optBoolean("matched") && (TitleEnrichment.normalize(data.optString("title")).equals(TitleEnrichment.normalize(item.title)) || !series.isEmpty() && seriesKey.equals(data.optString("libraryKey"))) && !data.optString("landscapeSource").isEmpty()) { source = data.optString("landscapeSource"); break; }
        }
        // Without a source, or without a locally cached copy of it, nothing is captured; no
        // download happens here.
        if (source.isEmpty()) return;
        File cached = new File(activity.artwork.root, TitleEnrichment.digest(source) + ".jpg");
        if (!cached.isFile()) return;
        byte[] bytes = ArtworkCache.read(cached);
        // inSampleSize 4 decodes at a quarter of each dimension, so 1920x1080 becomes 480x270.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) return;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out); bitmap.recycle();
        LibraryStorage.atomic(output, out.toByteArray());
        // The marker is written after the image, and images() lists only images that have a
        // marker, so an interrupted write is never served.
        LibraryStorage.atomic(sidecar, "external-artwork-v1".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Keep only the 10 most recently written images.
        File[] artwork = dir.listFiles(file -> file.getName().endsWith(".jpg"));
        // Sorting by lastModified ascending puts the oldest first; with 13 images, the first 3 and
        // their markers are deleted.
        if (artwork != null && artwork.length > 10) { java.util.Arrays.sort(artwork, java.util.Comparator.comparingLong(File::lastModified)); for (int i = 0; i < artwork.length - 10; i++) { artwork[i].delete(); new File(dir, artwork[i].getName() + ".ext").delete(); } }
        // Recording the uid lets images(context, false) show this account's set once nobody is
        // signed in.
        activity.getSharedPreferences("signin_appearance", Context.MODE_PRIVATE).edit().putString("last_account", uid).apply();
      } catch (Exception ignored) {}
    });
  }

  /**
   * current=true uses the signed-in user and the personalise flag, which defaults on.
   * current=false uses the stored last account and the remember flag, which defaults off.
   */
  static org.json.JSONArray images(Context context, boolean current) {
    org.json.JSONArray urls = new org.json.JSONArray();
    android.content.SharedPreferences prefs = context.getSharedPreferences("signin_appearance", Context.MODE_PRIVATE);
    if (!prefs.getBoolean(current ? "personalise" : "remember", current)) return SignInCollection.images(context);
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    String uid = current ? user == null ? "" : user.getUid() : prefs.getString("last_account", "");
    if (uid.isEmpty()) return SignInCollection.images(context);
    File dir = folder(context, uid);
    File[] files = dir.listFiles(file -> file.getName().endsWith(".jpg") && new File(file.getParentFile(), file.getName() + ".ext").exists());
    // A file that fails to read is skipped, and the rest are still returned.
    if (files != null) for (File file : files) try { urls.put("data:image/jpeg;base64," + android.util.Base64.encodeToString(ArtworkCache.read(file), android.util.Base64.NO_WRAP)); } catch (Exception ignored) {}
    return urls.length() > 0 ? urls : SignInCollection.images(context);
  }

  static void clear(Context context) {
    File root = new File(context.getFilesDir(), "signin-art"); File[] folders = root.listFiles();
    // Only files are deleted, and the per-account folders stay. Removing last_account makes
    // images(context, false) fall back to the collection.
    if (folders != null) for (File folder : folders) { File[] files = folder.listFiles(); if (files != null) for (File file : files) if (file.isFile()) file.delete(); }
    context.getSharedPreferences("signin_appearance", Context.MODE_PRIVATE).edit().remove("last_account").apply();
  }
}
