/*
 * Works out how far to zoom a frame held as packed RGB pixels. It first checks that the center is
 * bright enough to judge, then counts dark rows and columns inward from each edge, up to a fifth
 * of the side. A zoom is returned only where the bars are about the same on both opposite sides.
 */
package local.mirror.bug;

final class PreviewCrop {
    // Zoom factor that hides symmetric black bars around a bright enough frame, capped at 1.4.
    static float zoom(int[] pixels, int width, int height) {
        // Frames that are too small, or a pixel array shorter than width * height, get no zoom.
        if (width < 20 || height < 20 || pixels.length < width * height) return 1;
        long bright = 0;
        int samples = 0;
        // Every other pixel in the central region is sampled, taking the brightest channel; an
        // average below 36 counts as too dark to tell bars from picture.
        for (int y = height / 3; y < height * 2 / 3; y += 2)
            for (int x = width / 4; x < width * 3 / 4; x += 2) {
                int c = pixels[y * width + x];
                bright += Math.max(c >> 16 & 255, Math.max(c >> 8 & 255, c & 255));
                samples++;
            }
        if (samples == 0 || bright / samples < 36) return 1;
        int top = 0, bottom = 0, left = 0, right = 0;
        while (top < height / 5 && blackRow(pixels, width, height, top)) top++;
        while (bottom < height / 5 && blackRow(pixels, width, height, height - bottom - 1)) bottom++;
        while (left < width / 5 && blackColumn(pixels, width, height, left)) left++;
        while (right < width / 5 && blackColumn(pixels, width, height, width - right - 1)) right++;
        int v = Math.min(top, bottom);
        int h = Math.min(left, right);
        // Bars must be at least 3 px on each side and differ by at most 3; for example, 90 px bars
        // on a 720-high frame give 720 / 540 ≈ 1.33.
        float vertical = v >= 3 && Math.abs(top - bottom) <= 3 ? Math.max(1f, (float) height / (height - v * 2)) : 1f;
        // The larger of the two factors is used, so one zoom removes both pairs of bars.
        float horizontal = h >= 3 && Math.abs(left - right) <= 3 ? Math.max(vertical, (float) width / (width - h * 2)) : vertical;
        return Math.min(1.4f, horizontal);
    }

    static boolean dark(int c) {
        // A pixel is dark when all three channels are below 18.
        return (c >> 16 & 255) < 18 && (c >> 8 & 255) < 18 && (c & 255) < 18;
    }

    static boolean blackRow(int[] p, int w, int h, int y) {
        int dark = 0, count = 0;
        // The outer tenth at each end is skipped, every other pixel is tested, and the line counts
        // as black when at least 96% of the tested pixels are dark.
        for (int x = w / 10; x < w * 9 / 10; x += 2) {
            count++;
            if (dark(p[y * w + x])) dark++;
        }
        return dark >= count * .96;
    }

    static boolean blackColumn(int[] p, int w, int h, int x) {
        int dark = 0, count = 0;
        for (int y = h / 10; y < h * 9 / 10; y += 2) {
            count++;
            if (dark(p[y * w + x])) dark++;
        }
        return dark >= count * .96;
    }
}
