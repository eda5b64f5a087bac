/*
 * Derives a primary and an accent hex color from an artwork image and passes them, with the
 * caller's key, to the page's receiveMirrorAmbient function in the activity's WebView. request
 * rejects bad input, answers from a per-URL cache, or else queues a job on the activity's image
 * executor. The job reuses, reads from local art storage or downloads a bitmap, bins sampled
 * pixels into hue bands and turns the chosen bands into colors with color. latestKey lets jobs for
 * superseded keys stop at two checkpoints, pending blocks a second job for a key already in
 * flight, and send delivers results on the UI thread.
 */
package com.garnero.chitrivo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class ArtworkAmbient {
    final MainActivity activity;

    /**
     * Maps image URL to its primary and accent pair; insertion order lets the oldest entry be
     * evicted past 100, and every access locks on the map because worker threads write it.
     */
    final LinkedHashMap<String, String[]> cache = new LinkedHashMap<>();
    /**
     * Written by request and read by worker threads; volatile so each thread sees the newest key.
     */
    volatile String latestKey = "";
    /**
     * Keys with a queued or running job; the finally block always removes the key, even on
     * failure, so a later request can retry.
     */
    final Set<String> pending = Collections.synchronizedSet(new HashSet<>());

    ArtworkAmbient(MainActivity host) {
        activity = host;
    }

    /**
     * The page-side guard skips the call when the page has not defined receiveMirrorAmbient, and
     * JSONObject.quote turns each string into a quoted, escaped script literal.
     */
    void send(String key, String[] colors) {
        activity.onUI(() -> {
            if (activity.web == null || activity.stopped) return;
            activity.web.evaluateJavascript("window.receiveMirrorAmbient&&receiveMirrorAmbient("
                    + JSONObject.quote(key) + "," + JSONObject.quote(colors[0])
                    + "," + JSONObject.quote(colors[1]) + ")", null);
        });
    }

    void request(String key, String url) {
        if (key == null || key.length() > 2048 || url == null || !url.startsWith("https://")) return;
        // Set before the cache lookup so that even a cache hit makes older in-flight jobs stop.
        latestKey = key;
        synchronized (cache) {
            String[] cached = cache.get(url);
            // Lookup is by URL, so different keys that share an image reuse the same colors.
            if (cached != null) { send(key, cached); return; }
        }
        // A duplicate key already in flight returns without sending anything.
        if (!pending.add(key)) return;
        final String referer = activity.imageReferer;
        activity.images.execute(() -> {
            HttpURLConnection connection = null;
            Bitmap bitmap = null;
            Bitmap small = null;
            boolean ownsBitmap = false;
            try {
                // Stops a job whose key was replaced while it waited in the queue.
                if (!key.equals(latestKey)) return;
                // Reuse the already-decoded artwork bitmap when it is still usable;
                // otherwise decode it from local art storage or fetch it.
                bitmap = activity.bitmaps.get(url);
                if (bitmap == null || bitmap.isRecycled()) {
                    if (url.startsWith("https://mirror-art.local/") && activity.enrichment.art != null) {
                        String name = url.substring(url.lastIndexOf('/') + 1);
                        // Only names of 64 lowercase hex characters plus .jpg are read, so the
                        // file always resolves inside the art directory.
                        if (!name.matches("[a-f0-9]{64}\\.jpg")) return;
                        File file = new File(activity.enrichment.art, name);
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                        bounds.inJustDecodeBounds = false;
                        // The sample size doubles until both sides fit in 48; for a 600x400 image,
                        // 16 gives 37x25, while 8 still leaves 75.
                        bounds.inSampleSize = 1;
                        while (bounds.outWidth / bounds.inSampleSize > 48 || bounds.outHeight / bounds.inSampleSize > 48) bounds.inSampleSize *= 2;
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                        // Bitmaps decoded here belong to this job and are recycled in finally; one
                        // taken from activity.bitmaps is never recycled.
                        ownsBitmap = true;
                    } else {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestProperty("User-Agent", MainActivity.UA);
                        if (!referer.isEmpty()) connection.setRequestProperty("Referer", referer);
                        // Any status other than 200 ends the job quietly; finally still
                        // disconnects.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] copied;
                        try (InputStream stream = connection.getInputStream()) {
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = stream.read(buf)) != -1) {
                                // Give up on images larger than 4 MiB.
                                if (buffer.size() + n > 4 * 1024 * 1024) return;
                                buffer.write(buf, 0, n);
                            }
                            copied = buffer.toByteArray();
                        }
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(copied, 0, copied.length, bounds);
                        bounds.inJustDecodeBounds = false;
                        bounds.inSampleSize = 1;
                        while (bounds.outWidth / bounds.inSampleSize > 48 || bounds.outHeight / bounds.inSampleSize > 48) bounds.inSampleSize *= 2;
                        bitmap = BitmapFactory.decodeByteArray(copied, 0, copied.length, bounds);
                        ownsBitmap = true;
                    }
                }
                // Decoding returns null for unreadable data.
                if (bitmap == null) return;
                if (!key.equals(latestKey)) return;
                // Stepping by two over 24x24 samples 144 pixels.
                small = Bitmap.createScaledBitmap(bitmap, 24, 24, true);
                // Accumulate weighted colors into 12 hue bands of 30 degrees each.
                double[] red = new double[12];
                double[] green = new double[12];
                double[] blue = new double[12];
                double[] score = new double[12];
                float[] hsv = new float[3];
                for (int yy = 0; yy < small.getHeight(); yy += 2) for (int xx = 0; xx < small.getWidth(); xx += 2) {
                    int color = small.getPixel(xx, yy);
                    Color.colorToHSV(color, hsv);
                    // Skips mostly transparent or near-black pixels, which would skew the hue
                    // average.
                    if (Color.alpha(color) < 64 || hsv[2] < 0.1f) continue;
                    // Hue runs from 0 to under 360, so 30-degree bands give 0 to 11; the min caps
                    // the index at 11.
                    int band = Math.min(11, (int) (hsv[0] / 30f));
                    // 0.035 keeps low-saturation colors contributing a small
                    // positive weight instead of hitting exact zero.
                    double weight = (hsv[1] * hsv[1] + 0.035) * hsv[2];
                    red[band] += Color.red(color) * weight;
                    green[band] += Color.green(color) * weight;
                    blue[band] += Color.blue(color) * weight;
                    score[band] += weight;
                }
                int primary = 0; for (int band = 1; band < 12; band++) if (score[band] > score[primary]) primary = band;
                int accent = primary; double strongest = -1;
                for (int band = 0; band < 12; band++) {
                    // Distance wraps around the hue circle, so bands 0 and 11 are 1 apart and
                    // cannot be each other's accent.
                    int distance = band - primary; distance = Math.min(Math.abs(distance), 12 - Math.abs(distance));
                    if (distance >= 2 && score[band] > strongest) { accent = band; strongest = score[band]; }
                }
                // An accent under 6% of the primary score is too weak, so both colors use the
                // primary band.
                if (score[accent] < score[primary] * 0.06) accent = primary;
                String[] colors = { color(primary, red, green, blue, score), color(accent, red, green, blue, score) };
                synchronized (cache) { cache.put(url, colors); while (cache.size() > 100) cache.remove(cache.keySet().iterator().next()); }
                send(key, colors);
            } catch (Exception ignored) { } finally {
                pending.remove(key);
                if (connection != null) connection.disconnect();
                // createScaledBitmap can return its source unchanged, and recycling it here would
                // recycle the other bitmap.
                if (small != null && small != bitmap) small.recycle();
                if (ownsBitmap && bitmap != null) bitmap.recycle();
            }
        });
    }

    /**
     * Averages the band's weighted RGB, clamps saturation to 0.08–0.8 and brightness to 0.28–0.7,
     * and returns #RRGGBB; a band with no score yields a fixed fallback color.
     */
    String color(int band, double[] red, double[] green, double[] blue, double[] score) {
        if (score[band] <= 0) return "#35465F";
        float[] hsv = new float[3];
        Color.RGBToHSV((int) (red[band] / score[band]), (int) (green[band] / score[band]), (int) (blue[band] / score[band]), hsv);
        hsv[1] = Math.max(0.08f, Math.min(0.8f, hsv[1]));
        hsv[2] = Math.max(0.28f, Math.min(0.7f, hsv[2]));
        // Masking off alpha keeps the output at exactly six hex digits.
        return String.format(Locale.US, "#%06X", Color.HSVToColor(hsv) & 0xffffff);
    }
}
