/*
 * Derives two ambient colours from artwork and hands them to the WebView. request answers from a
 * URL-keyed cache, or queues a task that loads a tiny bitmap and sorts its pixels by hue. The
 * bitmap comes from the shared bitmap cache, a capped HTTPS download or a local art file. The task
 * then picks two distinct hues, which color clamps and send delivers on the UI thread.
 */
package local.mirror.bug;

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
     * Maps URL to the two colours; insertion-ordered, trimmed to 100 entries, and guarded by its
     * own lock.
     */
    final LinkedHashMap<String, String[]> cache = new LinkedHashMap<>();
    /**
     * Key of the newest request; queued tasks compare against it so only current artwork is
     * processed.
     */
    volatile String latestKey = "";
    /**
     * Keys with a task in flight, so repeated requests for one key don't queue duplicates.
     */
    final Set<String> pending = Collections.synchronizedSet(new HashSet<>());
    ArtworkAmbient(MainActivity activity) { this.activity = activity; }

    /**
     * The key goes back with the colours so the page can match them to its artwork; nothing is
     * sent once the activity is stopped.
     */
    void send(String key, String[] colors) { activity.onUI(() -> { if (activity.web == null || activity.stopped) return; activity.web.evaluateJavascript("window.receiveMirrorAmbient&&receiveMirrorAmbient(" + JSONObject.quote(key) + "," + JSONObject.quote(colors[0]) + "," + JSONObject.quote(colors[1]) + ")", null); }); }
    void request(String key, String url) {
        if (key == null || key.length() > 2048 || url == null || !url.startsWith("https://")) return;
        latestKey = key;
        synchronized (cache) { var hit = cache.get(url); if (hit != null) { send(key, hit); return; } }
        if (!pending.add(key)) return;
        String referer = activity.imageReferer;
        activity.images.execute(() -> {
            HttpURLConnection connection = null;
            Bitmap source = null;
            Bitmap scaled = null;
            boolean owned = false;
            try {
                // A newer request replaced this one while it waited in the queue.
                if (!key.equals(latestKey)) return;
                source = activity.bitmaps.get(url);
                // Bitmaps from the shared cache are borrowed: owned stays false, so they are never
                // recycled here.
                if (source == null || source.isRecycled()) {
                    if (!url.startsWith("https://mirror-art.local/") || activity.enrichment.art == null) {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) Gecko/20100101 Firefox/136.0 /OS.ExampleBox v1.0");
                        if (!referer.isEmpty()) connection.setRequestProperty("Referer", referer);
                        if (connection.getResponseCode() != 200) return;
                        byte[] data;
                        // Exceeding 4 MiB (4,194,304 bytes) aborts without sending anything.
                        try (ByteArrayOutputStream output = new ByteArrayOutputStream(); InputStream input = connection.getInputStream()) { byte[] chunk = new byte[8192]; int count; while ((count = input.read(chunk)) != -1) { if (output.size() + count > 4 * 1024 * 1024) return; output.write(chunk, 0, count); } data = output.toByteArray(); }
                        // Doubles inSampleSize until both sides fit in 48; e.g. 600x400 steps 1,
                        // 2, 4, 8, 16 and decodes to roughly 37x25.
                        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, options); options.inJustDecodeBounds = false; options.inSampleSize = 1; while (options.outWidth / options.inSampleSize > 48 || options.outHeight / options.inSampleSize > 48) options.inSampleSize *= 2; source = BitmapFactory.decodeByteArray(data, 0, data.length, options); owned = true;
                    } else {
                        String name = url.substring(url.lastIndexOf('/') + 1);
                        // Only a 64-hex-digit .jpg name is looked up in the art folder.
                        if (!name.matches("[a-f0-9]{64}\\.jpg")) return;
                        File file = new File(activity.enrichment.art, name);
                        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        options.inJustDecodeBounds = false; options.inSampleSize = 1; while (options.outWidth / options.inSampleSize > 48 || options.outHeight / options.inSampleSize > 48) options.inSampleSize *= 2;
                        source = BitmapFactory.decodeFile(file.getAbsolutePath(), options); owned = true;
                    }
                }
                // Rechecked because loading may be slow enough for a newer request to arrive.
                if (source == null || !key.equals(latestKey)) return;
                scaled = Bitmap.createScaledBitmap(source, 24, 24, true);
                // Weighted colour sums per 30-degree hue bin
                double[] rr = new double[12], gg = new double[12], bb = new double[12], ww = new double[12]; float[] hsv = new float[3];
                // Reads every other pixel (144 of 576) and skips faint or near-black ones. Weight
                // (s²+0.035)·v gives a saturated bright pixel 1.035 but a bright grey only 0.035.
                for (int y = 0; y < 24; y += 2) for (int x = 0; x < 24; x += 2) { int pixel = scaled.getPixel(x, y); Color.colorToHSV(pixel, hsv); if (Color.alpha(pixel) < 64 || hsv[2] < 0.10f) continue; int bin = Math.min(11, (int) (hsv[0] / 30.0f)); double weight = (hsv[1] * hsv[1] + 0.035d) * hsv[2]; rr[bin] += Color.red(pixel) * weight; gg[bin] += Color.green(pixel) * weight; bb[bin] += Color.blue(pixel) * weight; ww[bin] += weight; }
                // second is the heaviest bin at least two bins away around the circle; with best
                // 0, bins 1 and 11 are excluded.
                int best = 0; for (int i = 1; i < 12; i++) if (ww[i] > ww[best]) best = i; int second = -1; double secondWeight = -1; for (int i = 0; i < 12; i++) { int diff = i - best; if (Math.min(Math.abs(diff), 12 - Math.abs(diff)) >= 2 && ww[i] > secondWeight) { second = i; secondWeight = ww[i]; } }
                // A second hue under 6% of the main weight collapses to the main colour.
                if (second < 0 || ww[second] < ww[best] * 0.06d) second = best;
                String[] colors = { color(best, rr, gg, bb, ww), color(second, rr, gg, bb, ww) };
                // Evicts the earliest inserted URL, not the least recently read.
                synchronized (cache) { cache.put(url, colors); while (cache.size() > 100) cache.remove(cache.keySet().iterator().next()); }
                send(key, colors);
            } catch (Exception ignored) {
            } finally {
                // Cleared on every exit so a later request for this key can retry.
                pending.remove(key);
                if (connection != null) connection.disconnect();
                // createScaledBitmap can return its input, so scaled is recycled only when it is a
                // separate bitmap.
                if (scaled != null && scaled != source) scaled.recycle();
                if (owned && source != null) source.recycle();
            }
        });
    }
    /**
     * Averages the bin's RGB, then clamps saturation to 0.08–0.80 and brightness to 0.28–0.70; an
     * empty bin yields a fixed fallback colour.
     */
    String color(int bin, double[] rr, double[] gg, double[] bb, double[] ww) { double weight = ww[bin]; if (weight <= 0) return "#35465F"; float[] hsv = new float[3]; int red = (int) (rr[bin] / weight), green = (int) (gg[bin] / weight), blue = (int) (bb[bin] / weight); Color.RGBToHSV(red, green, blue, hsv); hsv[1] = Math.max(0.08f, Math.min(0.80f, hsv[1])); hsv[2] = Math.max(0.28f, Math.min(0.70f, hsv[2])); return String.format(Locale.US, "#%06X", 0xFFFFFF & Color.HSVToColor(hsv)); }
}
