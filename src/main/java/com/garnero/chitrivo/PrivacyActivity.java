/*
 * Builds the privacy and analytics screen in code, with no layout resource: a full-screen scroll
 * view holding a vertical column with a Back button, a title and a long body text. Once the view
 * tree is attached, it records the screen through UsageAnalytics and gives Back the focus.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Full-screen privacy explanation. */
public final class PrivacyActivity extends Activity {
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Hides the status bar for this window; the same flag is passed as value and mask, so only
        // that bit changes.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ScrollView scroll = new ScrollView(this);
        // Stretches the column to at least the visible height even when the text is shorter than
        // the screen.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFF101014);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 32 density-independent pixels to physical pixels; at density 2.0 this gives 64
        // px on every side, truncated by the int cast.
        final int p = (int) (32 * getResources().getDisplayMetrics().density);
        root.setPadding(p, p, p, p);

        // Back only finishes this activity, returning to the previous screen in the task.
        Button back = PlayerChrome.button(this, "‹ Back", this::finish);
        root.addView(back, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(this);
        title.setText("Privacy & Analytics");
        title.setTextColor(Color.WHITE);
        title.setTextSize(30);
        // This padding is raw pixels, not scaled by density like the outer padding.
        title.setPadding(0, 24, 0, 24);
        root.addView(title);
        TextView body = new TextView(this);
        body.setTextColor(0xFFD4D4DB);
        body.setTextSize(20);
        // Adds 8 px of extra space between lines and keeps the normal line-height multiplier of 1.
        body.setLineSpacing(8, 1f);
        body.setText("Analytics is optional. Watching and using AI do not require it.\n\n"
            + "If you allow Analytics, Chitrivo sends Google Analytics information about the screens you visit, "
            + "title and channel names, playback actions, searches, feature use and whether actions succeed. "
            + "This helps us understand which screens people leave and improve the app.\n\n"
            + "Google Analytics also uses a pseudonymous app identifier and technical information such as device "
            + "type and approximate region. We do not attach your account name, email, phone number, password or "
            + "sign-in token. Advertising tracking stays off. We do not collect precise GPS location.\n\n"
            + "Search text can accidentally contain private information. We exclude obvious emails, links and "
            + "phone-like numbers, but these checks are not perfect. Avoid entering personal details into title search.\n\n"
            + "You can change your Analytics choice in Settings → Account → Privacy & Analytics. Turning it off stops "
            + "future optional collection and resets the local Analytics identifier. It does not automatically "
            + "erase previously received reports, which follow the Analytics property’s retention settings.\n\n"
            + "Reports describe consenting app instances, not named account holders. Live reports can be delayed. "
            + "A page exit is not automatically a GA4 bounce; GA4 uses its own session engagement rules.");
        root.addView(body, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The column is the scroll view's single child, since ScrollView holds only one.
        scroll.addView(root);
        setContentView(scroll);
        UsageAnalytics.screen(this, "Privacy & Analytics", "Privacy");
        // Focus is requested after setContentView, so the first key press from a remote or
        // keyboard acts on Back.
        back.requestFocus();
    }
}
