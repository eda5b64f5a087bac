/*
 * Keeps a local PNG copy of the signed-in user's profile photo and gives it to the web UI as a
 * data URL. refresh downloads the photo on the activity's image executor at most once a day,
 * checks its host and size, scales it down and writes it to the path from file. saved reads that
 * same file back, and refresh asks the page to reload the photo after each new copy is written.
 */
package com.garnero.chitrivo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

final class ProfilePhoto {
    static File file(MainActivity activity) {
        // The directory is created on every call; the name comes from TitleEnrichment.digest of
        // the current uid, so each account gets its own file.
        File dir = new File(activity.getFilesDir(), "profile-photos"); dir.mkdirs();
        return new File(dir, TitleEnrichment.digest(AuthActivity.uid()) + ".png");
    }

    static String saved(MainActivity activity) {
        try {
            File file = file(activity);
            // Any missing file or thrown error yields an empty string, never null.
            if (file.isFile()) return "data:image/png;base64," +
                Base64.encodeToString(ArtworkCache.read(file), Base64.NO_WRAP);
            return "";
        } catch (Exception e) { return ""; }
    }

    static void refresh(MainActivity activity) {
        activity.images.execute(() -> {
            try {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null || user.getPhotoUrl() == null) return;
                File cache = file(activity);
                // Skips the download while the cache is younger than 86,400,000 ms (24 hours); the
                // L suffixes keep the product in long arithmetic.
                if (cache.exists() && System.currentTimeMillis() - cache.lastModified() < 24L*60L*60L*1000L) return;
                URL url = new URL(user.getPhotoUrl().toString());
                // Accepts only https on googleusercontent.com or a subdomain;
                // lh3.googleusercontent.com passes, while xgoogleusercontent.com fails because the
                // suffix check needs the leading dot.
                if (!"https".equals(url.getProtocol())
                    || (!"googleusercontent.com".equals(url.getHost())
                        && !url.getHost().endsWith(".googleusercontent.com"))) return;
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5_000); connection.setReadTimeout(5_000);
                // Redirects are not followed, so a redirect is a non-200 response and ends the
                // attempt.
                connection.setInstanceFollowRedirects(false);
                try {
                    if (connection.getResponseCode() != 200) return;
                    byte[] image = AiAssist.readBytes(connection.getInputStream(), 2_097_152);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // This first decode reads only the dimensions, so images with unknown size or
                    // over 16,000,000 pixels are dropped before pixel memory is allocated.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || (long) bounds.outWidth * bounds.outHeight > 16_000_000L) return;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    while (bounds.outWidth / options.inSampleSize > 512) options.inSampleSize *= 2;
                    Bitmap bitmap =
                        BitmapFactory.decodeByteArray(image, 0, image.length, options);
                    if (bitmap == null) return;
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    bitmap.recycle();
                    LibraryStorage.atomic(cache, png.toByteArray());
                } finally { connection.disconnect(); }
                // Reached only after a successful write, since every rejection above returns from
                // the task; the page function runs only if it is defined.
                activity.onUI(() -> { if (activity.web != null)
                    activity.web.evaluateJavascript("window.refreshProfilePhoto&&refreshProfilePhoto()", null); });
            } catch (Exception benign) { }
        });
    }
}
