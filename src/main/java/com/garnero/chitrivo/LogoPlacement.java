/*
 * Chooses where a title's logo may sit over its landscape artwork and stores the result on the
 * title as percentages. It shrinks the backdrop to 160x90, takes the mean brightness of the logo's
 * opaque pixels, then scores eight corner boxes by brightness spread and horizontal edge strength.
 * Boxes that are too busy or too close in brightness to the logo are rejected, and the lowest
 * score wins. placementVersion is written in the finally block, so each title is processed once
 * even when artwork is missing or decoding fails.
 */
package com.garnero.chitrivo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.json.JSONObject;

final class LogoPlacement {
    static void apply(MainActivity main, JSONObject title) {
        // A stale placement is removed before the new one is computed, so a failed run leaves
        // none.
        if (title.optInt("placementVersion") == 1) return;
        title.remove("logoPlacement");
        Bitmap background = null;
        Bitmap logo = null;
        try {
            String backgroundName = title.optString("landscape");
            String logoName = title.optString("logo");
            if (backgroundName.isEmpty() || logoName.isEmpty()) return;
            byte[] backgroundBytes = main.artwork.get(backgroundName, "");
            background = BitmapFactory.decodeByteArray(backgroundBytes, 0, backgroundBytes.length);
            if (background == null) return;
            Bitmap scaled = Bitmap.createScaledBitmap(background, 160, 90, true);
            // The original is recycled only when scaling produced a separate bitmap.
            if (scaled != background) background.recycle();
            background = scaled;
            byte[] logoBytes = main.artwork.get(logoName, "");
            logo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
            // 220 is used when the logo cannot be decoded or has no pixel with alpha above 160.
            double logoLight = 220;
            if (logo != null) {
                double total = 0;
                double count = 0;
                // Every fourth pixel in each direction is sampled, using Rec. 709 luma weights.
                for (int y = 0; y < logo.getHeight(); y += 4) for (int x = 0; x < logo.getWidth(); x += 4) {
                    int pixel = logo.getPixel(x, y);
                    if (Color.alpha(pixel) > 160) {
                        total += Color.red(pixel) * 0.2126 + Color.green(pixel) * 0.7152 + Color.blue(pixel) * 0.0722;
                        count++;
                    }
                }
                if (count > 0) logoLight = total / count;
            }
            if (logo != null) logo.recycle();
            logo = null;

            // Pick the calmest corner area of the 160x90 backdrop that still contrasts with the logo.
            int[] widths = {54, 42};
            double bestScore = Double.MAX_VALUE;
            JSONObject best = null;
            // Eight candidates: widths 54 and 42, left edge 8 or 152 minus width (98 or 110), top
            // 7 or 61; with height 22 the lower box ends at 83, inside the 90 rows.
            for (int width : widths) for (int x : new int[]{8, 152 - width}) for (int y : new int[]{7, 61}) {
                int height = 22;
                double total = 0, totalSquares = 0, edges = 0;
                int count = 0;
                for (int py = y; py < y + height; py++) for (int px = x; px < x + width; px++) {
                    int pixel = background.getPixel(px, py);
                    // Column 0 would compare with itself, but every box starts at x 8 or more.
                    int left = background.getPixel(Math.max(0, px - 1), py);
                    double luminance = Color.red(pixel) * 0.2126 + Color.green(pixel) * 0.7152 + Color.blue(pixel) * 0.0722;
                    double previous = Color.red(left) * 0.2126 + Color.green(left) * 0.7152 + Color.blue(left) * 0.0722;
                    total += luminance;
                    totalSquares += luminance * luminance;
                    edges += Math.abs(luminance - previous);
                    count++;
                }
                double mean = total / count;
                // Variance comes from the mean of squares minus the squared mean, floored at zero
                // against rounding.
                double deviation = Math.sqrt(Math.max(0, totalSquares / count - mean * mean));
                double edgeDensity = edges / count;
                double contrast = Math.abs(logoLight - mean);
                if (deviation > 48 || edgeDensity > 18 || contrast < 65) continue;
                // The narrow width adds 7 and the top row adds 2: deviation 10 and edge density 3
                // score 16 wide at the bottom, or 25 narrow at the top.
                double score = deviation + edgeDensity * 2 + (width == 42 ? 7 : 0) + (y == 7 ? 2 : 0);
                if (score < bestScore) {
                    bestScore = score;
                    // Dividing by 1.6 and 0.9 turns 160x90 pixels into percentages: x 98 and width
                    // 54 become 61.25 and 33.75, y 61 and height 22 become about 67.78 and 24.44.
                    best = new JSONObject().put("left", x / 1.6).put("top", y / 0.9).put("width", width / 1.6).put("height", height / 0.9);
                }
            }
            if (best != null) title.put("logoPlacement", best);
        } catch (Exception ignored) {
        } finally {
            if (background != null) background.recycle();
            if (logo != null) logo.recycle();
            // The version is set even after an exception, so titles that fail are not retried.
            try { title.put("placementVersion", 1); } catch (Exception ignored) {}
        }
    }
}
