/*
 * Builds the app's settings dialogs on top of MainActivity, using its prefs, AI helper, artwork
 * cache and executors directly. Each method opens one dialog, and each choice is saved to
 * SharedPreferences at once with apply. Network and file work runs on activity.ai.worker or
 * activity.images, and its outcome is posted back with activity.onUI, since dialogs and toasts
 * must be shown on the UI thread.
 */
package com.garnero.chitrivo;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class AppSettings {
    final MainActivity activity;

    AppSettings(MainActivity activity) { this.activity = activity; }

    void show() { new SettingsScreen(activity).show(); }

    void account() {
        new AlertDialog.Builder(activity).setTitle("Account")
                .setItems(new String[]{"Preferences & ratings", "Sync: " + (activity.cloud == null ? "waiting" : activity.cloud.status), "Sign out"}, (dialog, which) -> {
                    if (which == 0 && activity.web != null) activity.web.evaluateJavascript("Taste.open()", null);
                    if (which == 2) AuthActivity.logout(activity);
                })
                .setNegativeButton("Back", (dialog, which) -> show()).show();
    }

    void share() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // The square QR side is the smaller of 320 dp in pixels and half the screen width; at
        // density 2 on a 1920-pixel-wide screen that is min(640, 960) = 640.
        int size = Math.min((int) (320 * activity.getResources().getDisplayMetrics().density),
                activity.getResources().getDisplayMetrics().widthPixels / 2);
        ImageView qr = new ImageView(activity);
        try (InputStream input = activity.getAssets().open("share-chitrivo.png")) {
            qr.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException unavailable) { activity.toast("QR code unavailable"); return; }
        qr.setContentDescription("QR code for the Chitrivo download website");
        content.addView(qr, new LinearLayout.LayoutParams(size, size));
        TextView address = new TextView(activity);
        address.setText("app-download.example");
        address.setGravity(Gravity.CENTER);
        address.setPadding(16, 12, 16, 12);
        content.addView(address);
        new AlertDialog.Builder(activity).setTitle("Share Chitrivo")
                .setMessage("Scan with your phone camera to open the download page.")
                .setView(content).setPositiveButton("Done", null).show();
    }

    /**
     * A missing key counts as on, so both AI features start enabled.
     */
    boolean flag(String key) { return activity.prefs.getBoolean(key, true); }

    void ai() {
        String[] keys = {"ai_suggestions", "ai_previews"};
        new AlertDialog.Builder(activity).setTitle("AI assistance")
                .setMultiChoiceItems(new String[]{"AI suggestions", "AI preview selection"},
                        new boolean[]{flag(keys[0]), flag(keys[1])}, (dialog, which, checked) -> {
                            // which indexes keys in the same order as the labels, so each tap
                            // saves its own toggle and then tells the AI helper the config
                            // changed.
                            activity.prefs.edit().putBoolean(keys[which], checked).apply();
                            activity.ai.notifyConfig();
                        })
                .setNeutralButton("Check status", (dialog, which) -> status())
                .setPositiveButton("Done", null).show();
    }

    void status() {
        // Usage is fetched only when the catalog_admin pref is true, and it defaults to false.
        if (!activity.prefs.getBoolean("catalog_admin", false)) {
            activity.toast("AI usage is available to app admins");
            return;
        }
        activity.toast("Checking AI usage…");
        activity.ai.worker.execute(() -> {
            // This text stays if the request throws, since every exception is swallowed below.
            String message = "Could not check AI usage. Check your connection and backend configuration.";
            try {
                JSONObject usage = CloudSync.request("GET", "/v1/ai/usage", null);
                String limit = usage.optBoolean("unlimited", false) ? "No account daily limit"
                        : usage.optInt("used") + " / " + usage.optInt("limit", 30) + " requests used today";
                message = limit + "\n" + activity.ai.status;
            } catch (Exception ignored) {}
            // Copied to a final local so the UI lambda can capture it.
            final String result = message;
            activity.onUI(() -> new AlertDialog.Builder(activity).setTitle("AI status")
                    .setMessage(result).setPositiveButton("OK", null).show());
        });
    }

    void art() { activity.toast("Artwork is supplied by your library or manually set in Studio."); }

    void storage() {
        new AlertDialog.Builder(activity).setTitle("Cache storage")
                .setItems(new String[]{"View usage / clear artwork", "Change cache size"}, (dialog, which) -> {
                    if (which == 0) activity.artwork.menu();
                    else {
                        // Sizes in bytes: 750 << 20 is 750 MiB, and 1, 2 and 5 << 30 are GiB,
                        // matching the labels in order.
                        long[] limits = {750L << 20, 1L << 30, 2L << 30, 5L << 30};
                        int current = 0;
                        // Picks the row whose size equals the stored limit; with no match the
                        // first row, 750 MB, is preselected.
                        for (int i = 0; i < limits.length; i++) if (activity.artwork.limit() == limits[i]) current = i;
                        new AlertDialog.Builder(activity).setTitle("Cache size")
                                .setSingleChoiceItems(new String[]{"750 MB", "1 GB", "2 GB", "5 GB"}, current, (d, choice) -> {
                                    activity.prefs.edit().putLong("artwork_cache_limit", limits[choice]).apply();
                                    // The trim runs on the images executor, not on the UI thread.
                                    activity.images.execute(() -> activity.artwork.trim(0L));
                                    d.dismiss();
                                }).setNegativeButton("Cancel", null).show();
                    }
                }).setNegativeButton("Back", null).show();
    }

    void location() {
        new AlertDialog.Builder(activity).setTitle("Save cache to")
                .setSingleChoiceItems(new String[]{"This device", "External USB"},
                        activity.prefs.getBoolean("artwork_external", false) ? 1 : 0, (dialog, which) -> {
                            // Choosing USB with no writable drive keeps the dialog open and the
                            // saved location unchanged.
                            if (which == 1 && LibraryStorage.usb(activity) == null) activity.toast("Connect a writable USB drive first");
                            else {
                                activity.prefs.edit().putBoolean("artwork_external", which == 1).apply();
                                dialog.dismiss();
                                // The location is only saved here; the message tells the user a
                                // restart is needed for it to take effect.
                                activity.toast("Cache location saved. Reopen Chitrivo to apply. Your lists and ratings stay with your account.");
                            }
                        }).setNegativeButton("Cancel", null).show();
    }

    void backup(boolean restore) {
        // Both directions need a writable USB drive; without one nothing is started.
        File usb = LibraryStorage.usb(activity);
        if (usb == null) { activity.toast("Connect a writable USB drive first"); return; }
        activity.toast(restore ? "Restoring artwork…" : "Backing up artwork…");
        activity.images.execute(() -> {
            try {
                // source is chosen before destination is reassigned: backup reads artwork.root
                // into usb/artwork-backup, and restore reads usb/artwork-backup into artwork.root.
                File destination = new File(usb, "artwork-backup"), source = restore ? destination : activity.artwork.root;
                if (!restore) destination.mkdirs(); else destination = activity.artwork.root;
                // Only plain files named as 64 lowercase hex characters plus .jpg are copied;
                // anything else in the folder is skipped.
                File[] files = source.listFiles(file -> file.isFile() && file.getName().matches("[a-f0-9]{64}\\.jpg"));
                // A null listing, such as a missing backup folder on restore, is turned into the
                // failure toast.
                if (files == null) throw new IOException();
                int copied = 0;
                for (File file : files) {
                    byte[] bytes = ArtworkCache.read(file);
                    File target = new File(destination, file.getName());
                    // Restore writes through the artwork cache, while backup writes directly to
                    // the drive with LibraryStorage.atomic.
                    if (restore) activity.artwork.write(target, bytes);
                    else {
                        // Keep 128 MB free on the drive after each file.
                        if (destination.getUsableSpace() < bytes.length + ArtworkCache.RESERVE) throw new IOException();
                        LibraryStorage.atomic(target, bytes);
                    }
                    copied++;
                }
                int total = copied;
                activity.onUI(() -> activity.toast(total + " artwork files " + (restore ? "restored" : "backed up") + ". Account data and secrets excluded."));
            } catch (Exception error) { activity.onUI(() -> activity.toast("Artwork operation failed. Check USB space and connection.")); }
        });
    }

    void appearance() {
        // These two toggles live in their own preferences file, not in activity.prefs; remember
        // defaults to off and personalise to on.
        SharedPreferences appearance = activity.getSharedPreferences("signin_appearance", android.content.Context.MODE_PRIVATE);
        // The warning is in the title: a message would take the place of the toggles.
        new AlertDialog.Builder(activity).setTitle("Artwork on this TV: remembered artwork can reveal viewing history to anyone using it")
                .setMultiChoiceItems(new String[]{"Remember artwork before sign-in", "Personalise after sign-in"},
                        new boolean[]{appearance.getBoolean("remember", false), appearance.getBoolean("personalise", true)},
                        (dialog, which, checked) -> appearance.edit().putBoolean(which == 0 ? "remember" : "personalise", checked).apply())
                .setNeutralButton("Clear remembered artwork", (dialog, which) -> {
                    // Clearing runs at once from the button callback, whatever the toggles above
                    // are set to.
                    SignInArtwork.clear(activity); activity.toast("Remembered sign-in artwork cleared");
                }).setPositiveButton("Done", null).show();
    }
}
