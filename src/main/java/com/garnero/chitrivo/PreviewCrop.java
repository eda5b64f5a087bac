/*
 * Computes a zoom factor, capped at 1.4, that crops symmetric black bars from a preview frame. It
 * returns 1 for frames under 20 pixels on a side, pixel arrays that are too short, mostly dark
 * centres, or bars that are too thin or uneven.
 */
package com.garnero.chitrivo;

final class PreviewCrop {
    static float zoom(int[] pixels, int width, int height) {
        if (width < 20 || height < 20 || pixels.length < width * height) return 1f;
        long bright = 0, total = 0;
        for (int y = height / 3; y < height * 2 / 3; y += 2)
            for (int x = width / 4; x < width * 3 / 4; x += 2) {
                // Brightness is the strongest channel, sampled on every second pixel of the middle
                // third of rows and middle half of columns.
                int p = pixels[y * width + x], lightest = Math.max((p >> 16) & 255, Math.max((p >> 8) & 255, p & 255));
                bright += lightest; total++;
            }
        // A mean below 36 means a dark scene, which could otherwise be mistaken for bars.
        if (total == 0 || bright / total < 36) return 1f;
        int top = 0, bottom = 0, left = 0, right = 0;
        while (top < height / 5 && blackRow(pixels, width, height, top)) top++;
        while (bottom < height / 5 && blackRow(pixels, width, height, height - bottom - 1)) bottom++;
        while (left < width / 5 && blackColumn(pixels, width, height, left)) left++;
        while (right < width / 5 && blackColumn(pixels, width, height, width - right - 1)) right++;
        int letterbox = Math.min(top, bottom), pillarbox = Math.min(left, right);
        // Bars must be at least 3 pixels and match within 3. For example, a frame 720 high with
        // 90-pixel bars gives 720 / 540 ≈ 1.33.
        float vertical = letterbox >= 3 && Math.abs(top - bottom) <= 3 ? Math.max(1f, height / (float) (height - letterbox * 2)) : 1f;
        float horizontal = pillarbox >= 3 && Math.abs(left - right) <= 3 ? Math.max(1f, width / (float) (width - pillarbox * 2)) : 1f;
        return Math.min(1.4f, Math.max(vertical, horizontal));
    }
    static boolean dark(int p){ return ((p >> 16) & 255) < 18 && ((p >> 8) & 255) < 18 && (p & 255) < 18; }
    /**
     * A row counts as black when at least 96% of the sampled pixels in its middle 80% have every
     * channel below 18.
     */
    static boolean blackRow(int[] p, int w, int h, int y){ int count = 0, total = 0; for (int x = w / 10; x < w * 9 / 10; x += 2){ total++; if (dark(p[y * w + x])) count++; } return count >= total * .96; }
    static boolean blackColumn(int[] p, int w, int h, int x){ int count = 0, total = 0; for (int y = h / 10; y < h * 9 / 10; y += 2){ total++; if (dark(p[y * w + x])) count++; } return count >= total * .96; }
}
