/*
 * Shows a full-screen notice that access is disabled, with Retry and Sign out buttons. Retry
 * fetches /v1/me through CloudSync on AccessState's worker and passes the reply to
 * AccessState.observe along with the UID captured before the request. If AccessState.blocked() is
 * then false, it returns to AuthActivity in a cleared task; otherwise, or on a network failure, it
 * updates the message.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class BlockedActivity extends Activity {
    /**
     * Static, so it covers any instance: set in onCreate and cleared in onDestroy.
     */
    static boolean visible;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        visible = true;
        AccessState.opening = false;
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(60, 40, 60, 40);
        container.setBackgroundColor(0xFF0B0C10);

        TextView title = new TextView(this);
        title.setText("Access disabled");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(30);
        container.addView(title);

        TextView description = new TextView(this);
        description.setText("Your access has been disabled. Contact support.");
        description.setTextColor(0xFFB9BCCB);
        description.setTextSize(19);
        description.setPadding(0, 24, 0, 24);
        container.addView(description);

        Button retry = new Button(this);
        retry.setText("Retry access");
        container.addView(retry);

        Button logout = new Button(this);
        logout.setText("Sign out");
        container.addView(logout);

        setContentView(container);
        retry.requestFocus();

        logout.setOnClickListener(view -> AuthActivity.logout(this));

        retry.setOnClickListener(view -> {
            // Disabling the button prevents overlapping requests; both outcomes enable it again.
            retry.setEnabled(false);
            description.setText("Checking account access…");
            // The UID is read on the UI thread before the background call and handed to observe
            // with the reply.
            String requestUid = AccessState.uid();
            AccessState.worker.execute(() -> {
                try {
                    AccessState.observe(CloudSync.request("GET", "/v1/me", null), requestUid);
                    runOnUiThread(() -> {
                        retry.setEnabled(true);
                        if (!AccessState.blocked()) {
                            // AuthActivity sends a signed-in user straight to enter(), so clearing
                            // the task here leads back into the app.
                            startActivity(new Intent(this, AuthActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_TASK));
                            finish();
                        } else {
                            description.setText("Your access is still disabled. "
                                    + "Contact support.");
                        }
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        retry.setEnabled(true);
                        description.setText("Can’t reach Chitrivo. "
                                + "Check your connection and retry.");
                    });
                }
            });
        });
    }

    @Override protected void onDestroy() {
        visible = false;
        super.onDestroy();
    }

    /**
     * Back sends the whole task to the background instead of finishing this activity.
     */
    @Override public void onBackPressed() {
        moveTaskToBack(true);
    }
}
