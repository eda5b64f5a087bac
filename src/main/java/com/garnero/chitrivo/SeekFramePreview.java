/*
 * Jumps playback by a relative offset, then shows a small still of the landing frame with its
 * time, floating above the matching point of the seek bar. seek clamps and issues the jump,
 * capture polls until the player is ready near the target and copies a 256x144 frame from the
 * video view, and show builds the overlay and removes it after three seconds. All three share the
 * generation counter: each new seek or close bumps it, so polls, copies and hide timers that carry
 * an older token do nothing.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.util.Locale;

final class SeekFramePreview {
    final Activity activity;
    final FrameLayout root;
    final Handler handler = new Handler(Looper.getMainLooper());
    LinearLayout box;
    /**
     * Token of the latest seek, compared against the value captured by every posted callback.
     */
    int generation;

    SeekFramePreview(Activity activity, FrameLayout root) {
        this.activity = activity;
        this.root = root;
    }

    boolean seek(Player player, View surface, long delta) {
        if (player == null || !player.isCurrentMediaItemSeekable() || player.getDuration() <= 0) return false;
        // Stops 100 ms short of the end; e.g. duration 600000, position 595000 and delta +10000
        // give min(599900, 605000) = 599900.
        long target = Math.max(0L, Math.min(player.getDuration() - 100L, player.getCurrentPosition() + delta));
        // The previous preview is removed before jumping so its frame does not linger during the
        // new seek.
        int token = ++generation; hideBox(); player.seekTo(target);
        capture(player, surface, target, token, 0); return true;
    }

    // Polls until the player has settled near the target, then grabs a frame from the video surface.
    void capture(Player player, View surface, long target, int token, int attempt) {
        handler.postDelayed(() -> {
            if (token != generation) return;
            if (player.getPlaybackState() != Player.STATE_READY
                    || Math.abs(player.getCurrentPosition() - target) > 1500L) {
                // Attempts 0 to 15 allow 16 polls, about 2.9 s, after which no preview is shown
                // for this seek.
                if (attempt < 15) capture(player, surface, target, token, attempt + 1);
                return;
            }
            try {
                if (surface instanceof TextureView) {
                    Bitmap bitmap = ((TextureView) surface).getBitmap(256, 144);
                    if (bitmap != null) show(bitmap, target, player.getDuration(), token);
                } else if (surface instanceof SurfaceView && Build.VERSION.SDK_INT >= 26) {
                    Bitmap bitmap = Bitmap.createBitmap(256, 144, Bitmap.Config.ARGB_8888);
                    PixelCopy.request((SurfaceView) surface, bitmap, result -> {
                        if (result == PixelCopy.SUCCESS) show(bitmap, target, player.getDuration(), token);
                        else bitmap.recycle();
                    }, handler);
                }
            } catch (Exception ignored) { }
        }, 180L);
    }

    void show(Bitmap image, long position, long duration, int token) {
        // A frame from a superseded seek is recycled instead of shown.
        if (token != generation) { image.recycle(); return; }
        // unit scales a 1280-wide layout to the screen; a 1920-pixel-wide display gives 1.5.
        hideBox(); float unit = activity.getResources().getDisplayMetrics().widthPixels / 1280f;
        box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xEE101014);
        ImageView view = new ImageView(activity); view.setImageBitmap(image);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        box.addView(view, new LinearLayout.LayoutParams((int) (256 * unit), (int) (144 * unit)));
        TextView label = new TextView(activity);
        // Minutes are not folded into hours: 125000 ms shows 2:05, 3900000 ms shows 65:00.
        label.setText(String.format(Locale.US, "%d:%02d", position / 60000L, (position / 1000L) % 60L));
        label.setTextColor(Color.WHITE); label.setGravity(Gravity.CENTER); label.setTextSize(18f);
        box.addView(label);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        // The left edge tracks position/duration across the root width, kept between 24 units and
        // width minus 280 units; with unit 1.5, width 1920 and the midpoint, (1920 - 384) / 2 =
        // 768.
        lp.bottomMargin = (int) (110 * unit); lp.leftMargin = (int) Math.max(24 * unit,
                Math.min(root.getWidth() - 280 * unit, (root.getWidth() - 256 * unit) * position / duration));
        root.addView(box, lp); handler.postDelayed(() -> { if (token == generation) hideBox(); }, 3000L);
    }

    void hideBox() { if (box != null) { root.removeView(box); box = null; } }
    /**
     * Bumping generation first makes any callback already running ignore itself, then every queued
     * post is dropped.
     */
    void close() { generation++; handler.removeCallbacksAndMessages(null); hideBox(); }
}
