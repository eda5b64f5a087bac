/*
 * Builds pill-shaped overlay buttons whose sizes scale from a 1280-pixel-wide reference. On focus
 * the background turns white and the text turns dark.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.Button;

final class PlayerChrome {
    static Button button(Activity activity, String label, Runnable action) {
        // s is the scale factor against 1280 pixels. On a screen 1920 wide, s = 1.5, so the text
        // is 36 px and the padding is 42 px.
        float s = activity.getResources().getDisplayMetrics().widthPixels / 1280f;
        // The minimum sizes are zeroed so that only the scaled padding and text set the button's
        // size.
        Button b = new Button(activity); b.setText(label); b.setAllCaps(false); b.setSingleLine(true); b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * s); b.setMinHeight(0); b.setMinimumHeight(0); b.setMinWidth(0); b.setMinimumWidth(0); int p = (int) (28 * s); b.setPadding(p, 0, p, 0); style(b, false, s); b.setOnFocusChangeListener((v, focus) -> style(b, focus, s)); b.setOnClickListener(v -> action.run()); return b;
    }
    static void style(Button b, boolean focus, float s){ GradientDrawable d = new GradientDrawable(); d.setColor(focus ? Color.WHITE : 0x5524242c); d.setCornerRadius(32 * s); b.setBackground(d); b.setTextColor(focus ? 0xff15151a : Color.WHITE); }
}
