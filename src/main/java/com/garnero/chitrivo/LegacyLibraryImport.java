/*
 * Imports a personal-data backup file from removable storage into the signed-in account, once per
 * process and only for one fixed account. A background task on the cloud worker syncs, finds the
 * backup JSON at the storage volume's root and checks that it names that account. It then hops to
 * the UI thread to merge preferences and hand browser data to the web view. Last, it moves to the
 * AI worker to fill the AI cache and per-user discovery files. A per-user marker in the
 * "legacy_import" preferences stops repeats, but only the web view's callback ever sets it.
 */
package com.garnero.chitrivo;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONObject;

final class LegacyLibraryImport {
    static boolean offered;

    /**
     * Matches on the email's local part, lowercased with dots removed, so "Legacy.User01@host" and
     * "legacyuser01@other" both match; a signed-out user or a user with no email never matches.
     */
    static boolean target() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null && user.getEmail() != null
                && user.getEmail().toLowerCase(Locale.US).split("@")[0]
                        .replace(".", "").equals("legacyuser01");
    }

    static void offer(MainActivity activity) {
        if (offered || !target() || activity.cloud == null) return;
        // The flag is set before the marker check and before any work, so even a failed or skipped
        // attempt is not retried until the process restarts.
        offered = true;
        String uid = AuthActivity.uid();
        SharedPreferences marker =
                activity.getSharedPreferences("legacy_import", android.content.Context.MODE_PRIVATE);
        // The done flag is keyed by a digest of the uid, so each account on the device keeps its
        // own flag.
        String key = "done_" + ThumbnailDiskStore.digest(uid);
        if (marker.getBoolean(key, false)) return;
        activity.cloud.worker.execute(() -> {
            try {
                activity.cloud.sync();
                File root = LibraryStorage.usb(activity);
                if (root == null) return;
                File backup = root;
                // For the usual app-specific path
                // (volume/Android/data/package/files/chitrivo-storage), five parent steps reach
                // the volume root; a shorter path yields null and the import stops.
                for (int i = 0; i < 5 && backup != null; i++) backup = backup.getParentFile();
                if (backup == null) return;
                File source = new File(backup, "Chitrivo-Legacy-Personal-Import.json");
                if (!source.isFile()) return;
                // The read is given a 2 MiB limit (2 * 1024 * 1024 bytes).
                JSONObject imported = new JSONObject(AiAssist.read(new FileInputStream(source), 2 * 1024 * 1024));
                if (!"legacyuser01".equals(imported.optString("targetAccount"))) return;
                activity.onUI(() -> {
                    // Checked again on the UI thread because the user may have signed out,
                    // switched accounts or stopped the activity while the file was read.
                    if (!target() || !AuthActivity.uid().equals(uid) || activity.stopped) return;
                    try {
                        JSONObject nativeValues = imported.optJSONObject("native");
                        SharedPreferences.Editor nativeEditor = activity.prefs.edit();
                        if (nativeValues != null) for (Iterator<String> it = nativeValues.keys();
                                it.hasNext();) {
                            String nativeKey = it.next();
                            if (!BackupPolicy.nativeKey(nativeKey)) continue;
                            Object nativeValue = nativeValues.get(nativeKey);
                            // Saved-list keys are merged rather than replaced: existing "a,b" plus
                            // imported "b,c" gives "a,b,c", since the LinkedHashSet keeps the
                            // current items first and drops duplicates and items with characters
                            // outside the allowed set.
                            if (nativeKey.matches("(nf|pv|hs)_saved")) {
                                LinkedHashSet<String> merged = new LinkedHashSet<>();
                                for (String value : new String[]{
                                        activity.prefs.getString(nativeKey, ""), String.valueOf(nativeValue)})
                                    for (String item : value.split(","))
                                        if (item.matches("[A-Za-z0-9:_-]+")) merged.add(item);
                                nativeEditor.putString(nativeKey, TextUtils.join(",", merged));
                            } else if (!activity.prefs.contains(nativeKey)) {
                                if (nativeValue instanceof Boolean)
                                    nativeEditor.putBoolean(nativeKey, (Boolean) nativeValue);
                                else if (nativeValue instanceof Number)
                                    nativeEditor.putInt(nativeKey, ((Number) nativeValue).intValue());
                                else if (nativeValue instanceof String)
                                    nativeEditor.putString(nativeKey, (String) nativeValue);
                            }
                        }
                        // Edits are applied only after the whole loop, so an exception inside it
                        // discards every preference change.
                        nativeEditor.apply();
                        JSONObject browser = imported.optJSONObject("browser");
                        if (activity.web != null && browser != null)
                            activity.web.evaluateJavascript("window.mergeLegacyPersonal&&mergeLegacyPersonal("
                                    + browser.toString() + ")", value -> {
                                // The done marker depends on the page's merge function returning
                                // true; with no web view or no "browser" section it is never
                                // written, and the import runs again in a later process.
                                if ("true".equals(value)) marker.edit().putBoolean(key, true).apply();
                            });
                        activity.ai.worker.execute(() -> {
                            try {
                                JSONObject ai = imported.optJSONObject("ai");
                                if (ai != null) for (Iterator<String> it = ai.keys();
                                        it.hasNext() && activity.ai.cache.size() < 200;) {
                                    String cacheKey = it.next();
                                    JSONObject cached = ai.optJSONObject(cacheKey);
                                    if (cached != null && (cacheKey.startsWith("preview:")
                                            || cacheKey.startsWith("match:")))
                                        activity.ai.cache.putIfAbsent(cacheKey, cached);
                                }
                                activity.ai.persist();
                                JSONObject discovery = imported.optJSONObject("discovery");
                                File directory = new File(activity.getFilesDir(),
                                        "discovery-" + ThumbnailDiskStore.digest(uid) + "/discovery");
                                directory.mkdirs();
                                if (discovery != null) for (Iterator<String> it = discovery.keys();
                                        it.hasNext();) {
                                    String name = it.next();
                                    // Only names of the form title-<hex>.json or znmd-<hex>.json
                                    // are accepted, which also keeps path separators out of the
                                    // output name.
                                    if (!name.matches("(title|znmd)-[a-f0-9]+\\.json")) continue;
                                    File output = new File(directory, name);
                                    // Existing discovery files are never overwritten; each new one
                                    // is written atomically.
                                    if (!output.exists()) LibraryStorage.atomic(output,
                                            discovery.getJSONObject(name).toString().getBytes("UTF-8"));
                                }
                                activity.onUI(() -> activity.toast(
                                        "Old lists, preferences and AI data merged into this account"));
                            } catch (Exception ignored) {
                                activity.onUI(() -> activity.toast(
                                        "Some old AI data could not be imported; originals kept"));
                            }
                        });
                    } catch (Exception ignored) {
                        activity.toast("Old library import incomplete; original data is safe");
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }
}
