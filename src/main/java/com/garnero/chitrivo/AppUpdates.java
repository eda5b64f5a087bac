/*
 * Keeps the installed app current by reading a JSON release manifest over HTTPS, fetching the
 * described APK into app-specific external storage with resumable range requests, and checking its
 * size, SHA-256, package name, version code and signing certificates before handing it to the
 * system installer through a FileProvider URI. check starts the flow and either resumes a saved
 * download or fetches the manifest; download and transfer write the file; verifyFile confirms it;
 * installPrompt and install finish it. Network, hashing and file deletion run on one single-thread
 * worker, while flags and dialogs are changed on the UI handler through post. SharedPreferences
 * keys carry a download across restarts, and a generation counter lets clearDownload and close
 * make stale background results drop out.
 */
package com.garnero.chitrivo;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Checks an HTTPS manifest, resumes downloads over HTTPS, verifies SHA-256
 * and APK signer/version/package identity, then asks Android to update in place. */
final class AppUpdates {
    static final String ENDPOINT = "https://updates.example/v1/app/update";
    /**
     * Upper bound of 150 MiB (157,286,400 bytes), applied both to the manifest's declared size and
     * to the bytes actually received.
     */
    static final long MAX_BYTES = 150L * 1024L * 1024L;
    final MainActivity activity;
    final SharedPreferences prefs;
    /**
     * A single thread, so manifest fetches, transfers, hashing and file deletes run in submission
     * order and never overlap.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Held as one instance so removeCallbacks can cancel it before it is reposted, keeping at most
     * one poll queued.
     */
    final Runnable poll = this::pollDownload;
    ProgressDialog progress;
    AlertDialog prompt;
    /**
     * Release JSON currently offered or being downloaded; offer, download, verifyFile and install
     * all read it.
     */
    JSONObject available;
    boolean checking;
    boolean offered;
    boolean downloading;
    boolean verifying;
    /**
     * Volatile because worker loops read it while the UI thread sets it.
     */
    volatile boolean closed;
    /**
     * Bumped by download, clearDownload and close; each background job captures the value at its
     * start and discards its result if the value has since changed.
     */
    volatile long downloadGeneration;
    /**
     * Written by the transfer thread and read by pollDownload to draw the percentage.
     */
    volatile long downloaded;

    AppUpdates(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to 0 if looking up its own package fails, so any valid release (versionCode at
     * least 1) then counts as newer.
     */
    long installedCode() {
        try {
            return code(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * getLongVersionCode exists from API 28; earlier releases only expose the int versionCode.
     */
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Automatic checks wait 12 seconds; resume calls this too, so each return to the app schedules
     * a check, which the 15-minute rule in check then throttles.
     */
    void startup() {
        activity.ui.postDelayed(() -> check(false), 12_000L);
    }

    void check(boolean manual) {
        // Manual checks skip the active-activity test; a check already in flight blocks a second
        // one.
        if (closed || checking || !manual && !activity.active) return;
        // An id above 0 marks a download left from this or an earlier run; download always stores
        // 1.
        long downloadId = prefs.getLong("download_id", -1L);
        if (downloadId > 0) {
            try {
                JSONObject saved = validate(new JSONObject(prefs.getString("download_release", "{}")),
                        activity.getPackageName());
                // The saved release is validated again, and it is only resumed while still newer
                // than the installed version.
                if (saved.getLong("versionCode") > installedCode()) {
                    available = saved;
                    if (!downloading && !verifying) {
                        // A file already at the published size goes straight to verification; a
                        // shorter one restarts download, which resumes from the file's current
                        // length.
                        if (file(saved) != null && file(saved).length() == saved.optLong("sizeBytes")) {
                            if (manual) showProgress();
                            verifyFile();
                        } else download();
                    } else {
                        // Work already running in this session only needs its progress dialog
                        // reattached and refreshed.
                        if (manual) showProgress();
                        pollDownload();
                    }
                    return;
                }
                // Reached when the saved release is no longer newer; the catch below clears the
                // same way when the saved JSON fails to parse or validate.
                clearDownload(true);
            } catch (Exception ignored) { clearDownload(true); }
        }
        long now = System.currentTimeMillis();
        // Automatic checks run at most once per 15 minutes (900,000 ms); last_check is only
        // written after a successful response.
        if (!manual && now - prefs.getLong("last_check", 0L) < 15L * 60_000L) return;
        checking = true;
        if (manual) Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                connection.setConnectTimeout(7_000);
                connection.setReadTimeout(7_000);
                // Redirects are not followed, so any 3xx is not 200 and fails the check.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                JSONObject root;
                try {
                    if (connection.getResponseCode() != 200) throw new IOException("The update service is unavailable. Please try later.");
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            // Limits the manifest body to 32 KiB, tested before each write so an
                            // oversized response is never buffered past the limit.
                            if (output.size() + read > 32_768) throw new IOException("Invalid update response.");
                            output.write(buffer, 0, read);
                        }
                        root = new JSONObject(output.toString("UTF-8"));
                    }
                } finally { connection.disconnect(); }
                if (!root.optBoolean("ok")) throw new IOException("The update service is unavailable.");
                JSONObject release = root.optJSONObject("update");
                // Validating on the worker sends a malformed release into the catch as a failed
                // check; a missing update object means no release.
                if (release != null) validate(release, activity.getPackageName());
                post(() -> {
                    checking = false;
                    prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
                    if (release == null || release.optLong("versionCode") <= installedCode()) {
                        if (manual) message("You’re up to date.");
                        return;
                    }
                    // minSdk defaults to 24, the same lower bound validate accepts.
                    if (release.optInt("minSdk", 24) > Build.VERSION.SDK_INT) {
                        if (manual) message("This update needs a newer Android version. Your current app can still be used.");
                        return;
                    }
                    // offered is reset only when the version code changes, so one release is
                    // offered once per session while a newer one can still be offered.
                    if (available == null || available.optLong("versionCode") != release.optLong("versionCode")) offered = false;
                    available = release;
                    // Later stores the version and a 24-hour deadline; automatic checks stay quiet
                    // for that exact version until the deadline, while manual checks ignore it.
                    if (!manual && (prefs.getLong("later_version", 0L) == release.optLong("versionCode")
                            && System.currentTimeMillis() < prefs.getLong("later_until", 0L))) return;
                    if (manual) offer(); else offerWhenIdle(0);
                });
            } catch (Exception e) {
                post(() -> {
                    checking = false;
                    if (manual) message("Couldn’t check for updates. Check your connection and try again.");
                });
            }
        });
    }

    /**
     * Retries every 4 seconds while the window lacks focus or the user is playing, in a detail
     * view or busy; after 31 tries (about two minutes) it stops until the next check.
     */
    void offerWhenIdle(int attempts) {
        if (closed || offered || available == null || attempts > 30) return;
        if (activity.active && activity.hasWindowFocus() && !activity.playing
                && !activity.detailOpen && !activity.busy) offer();
        else activity.ui.postDelayed(() -> offerWhenIdle(attempts + 1), 4_000L);
    }

    void offer() {
        if (available == null || closed) return;
        offered = true;
        String notes = available.optString("notes").trim();
        // The size line is left out below 1 MiB; for example 5,242,880 bytes shows as 5.0 MB.
        prompt = new AlertDialog.Builder(activity).setTitle("A new update is available")
                .setMessage("Chitrivo " + available.optString("versionName") + "\n"
                        + (available.optLong("sizeBytes") / 1_048_576D < 1 ? ""
                        : String.format(Locale.US, "%.1f MB", available.optLong("sizeBytes") / 1_048_576D))
                        + (notes.isEmpty() ? "" : "\n\n" + notes))
                .setPositiveButton("Update now", (d, w) -> download())
                .setNegativeButton("Later", (d, w) -> prefs.edit()
                        .putLong("later_version", available.optLong("versionCode"))
                        .putLong("later_until", System.currentTimeMillis() + 24L * 3_600_000L)
                        .apply()).create();
        prompt.show();
    }

    File file(JSONObject release) {
        File dir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        // One version code always maps to the same path, which is what lets a partial file be
        // resumed; null when external storage is unavailable.
        return dir == null ? null : new File(dir, "updates/chitrivo-" + release.optLong("versionCode") + ".apk");
    }

    void download() {
        try {
            // Validated again because available may come from prefs as well as the network.
            validate(available, activity.getPackageName());
            File file = file(available);
            if (file == null) throw new IOException("Download storage is unavailable.");
            file.getParentFile().mkdirs();
            JSONObject release = available;
            // The new generation makes any earlier transfer or verification still queued or
            // running discard its result.
            long generation = ++downloadGeneration;
            downloading = true;
            // Seeds the progress display with bytes already on disk from an earlier partial
            // download.
            downloaded = file.isFile() ? file.length() : 0L;
            // download_id and the release JSON let check resume this download after a restart;
            // ready is removed because the file must be verified again.
            prefs.edit().putLong("download_id", 1L).putString("engine", "https")
                    .putString("download_release", release.toString()).remove("ready").apply();
            showProgress();
            pollDownload();
            // The release and file are captured so later changes to available do not affect this
            // transfer.
            worker.execute(() -> transfer(release, file, generation));
        } catch (Exception e) {
            message("Couldn’t start the download. Check storage and connection.");
        }
    }

    void transfer(JSONObject release, File file, long generation) {
        HttpURLConnection connection = null;
        try {
            long expected = release.getLong("sizeBytes");
            long start = file.isFile() ? file.length() : 0L;
            // A file longer than the published size cannot be a prefix of it, so it is deleted and
            // the download starts from zero.
            if (start > expected) {
                if (!file.delete()) throw new IOException("Couldn’t replace the old update file.");
                start = 0L;
            }
            URL url = new URL(release.getString("apkUrl"));
            int code = 0;
            // Redirects are followed by hand so every hop is checked for HTTPS, a host and no user
            // info; at most six requests are made.
            for (int redirects = 0; ; redirects++) {
                // Too many redirects: report the last status code received
                if (redirects >= 6) throw new IOException("The download server is unavailable (HTTP " + code + ").");
                // Checked on every hop so Stop download or close aborts between redirects.
                if (closed || generation != downloadGeneration) throw new InterruptedIOException();
                URI target = url.toURI();
                if (!"https".equalsIgnoreCase(target.getScheme())
                        || target.getUserInfo() != null || target.getHost() == null) {
                    throw new IOException("The download redirected to an unsafe link.");
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(20_000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream");
                // Asks only for the bytes after those on disk, e.g. "bytes=1048576-" for a 1 MiB
                // partial file.
                if (start > 0) connection.setRequestProperty("Range", "bytes=" + start + "-");
                code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null) throw new IOException("The download link is invalid.");
                    // A relative Location is resolved against the current URL.
                    url = new URL(url, location);
                    continue;
                }
                if (code != 200 && code != 206) {
                    throw new IOException("The download server is unavailable (HTTP " + code + ").");
                }
                // A 200 means the server ignored the range and sent the whole file, so the file is
                // overwritten from the start instead of appended.
                boolean append = code == 206 && start > 0;
                if (code == 206) {
                    String range = connection.getHeaderField("Content-Range");
                    // The range must start at the requested offset and end with the published
                    // total; start 1048576 with size 5242880 needs "bytes 1048576-…/5242880".
                    if (range == null || !range.startsWith("bytes " + start + "-")
                            || !range.endsWith("/" + expected)) {
                        throw new IOException("The server returned an invalid download range.");
                    }
                } else start = 0L;
                long length = connection.getContentLengthLong();
                // An unknown length (-1) is allowed; a known one must equal the remaining bytes.
                if (length > 0 && length != expected - start) {
                    throw new IOException("The download size differs from the published update.");
                }
                downloaded = start;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new BufferedOutputStream(new FileOutputStream(file, append), 65_536)) {
                    byte[] buffer = new byte[65_536];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        // Tested per chunk so Stop download, close or shutdownNow end the stream;
                        // the resulting report is dropped by the generation check in the catch's
                        // post.
                        if (closed || generation != downloadGeneration
                                || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        downloaded += read;
                        // Tested before writing, so the file never grows past the published size
                        // or the cap.
                        if (downloaded > expected || downloaded > MAX_BYTES) {
                            throw new IOException("The downloaded file is too large.");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                // A stream that ends early leaves the partial file, so the next attempt resumes
                // from it.
                if (downloaded != expected) throw new IOException("The connection stopped before the download finished.");
                post(() -> {
                    if (generation != downloadGeneration) return;
                    downloading = false;
                    verifyFile();
                });
                return;
            }
        } catch (Exception e) {
            post(() -> {
                if (generation != downloadGeneration) return;
                downloading = false;
                closeProgress();
                message("Download stopped. " + (e.getMessage() == null
                        ? "Check your connection." : e.getMessage()) + " Use Check for app updates to retry.");
            });
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    void showProgress() {
        // A dialog that is still showing is reused rather than stacked.
        if (progress != null && progress.isShowing()) return;
        progress = new ProgressDialog(activity);
        progress.setTitle("Downloading Chitrivo");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        // Stays indeterminate until pollDownload has a size to compute a percentage.
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        // Stopping bumps the generation, clears the saved state and deletes the partial file.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop download", (d, w) -> {
            clearDownload(true);
            closeProgress();
        });
        // Hiding only dismisses the dialog; polling continues in the background at a slower rate.
        progress.setButton(DialogInterface.BUTTON_NEUTRAL, "Hide", (d, w) -> closeProgress());
        progress.show();
    }
    void closeProgress() { if (progress != null) { progress.dismiss(); progress = null; } }

    void pollDownload() {
        // Removing first keeps only one poll pending however often this is called.
        activity.ui.removeCallbacks(poll);
        if (closed || !downloading) return;
        if (progress != null) {
            long size = available == null ? 0 : available.optLong("sizeBytes");
            progress.setIndeterminate(size <= 0);
            // Capped at 99 so the bar never shows complete before verification; 3,000,000 of
            // 6,000,000 bytes shows 50.
            if (size > 0) progress.setProgress((int) Math.min(99, downloaded * 100L / size));
            progress.setMessage("Downloading…");
        }
        // Repeats every 500 ms with a dialog and every 5 s without; the loop ends once transfer's
        // completion or failure clears downloading.
        activity.ui.postDelayed(poll, progress == null ? 5_000L : 500L);
    }

    /**
     * Streams the file in 64 KiB chunks and returns lowercase hex, which verifyFile compares
     * case-insensitively with the manifest.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns the signed byte into 0–255 so negative bytes print as two hex
        // digits.
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Returns SHA-256 fingerprints of the signer certificates, from signingInfo on API 28+ when
     * present and the signatures field otherwise; empty when neither is available.
     */
    static Set<String> certificates(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        Set<String> out = new HashSet<>();
        if (signatures == null) return out;
        for (Signature signature : signatures) {
            out.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return out;
    }

    void verifyFile() {
        if (verifying || closed) return;
        verifying = true;
        if (progress != null) { progress.setMessage("Checking the update…"); progress.setIndeterminate(true); }
        // Captured on the UI thread so the worker checks the release and generation that were
        // current when verification began.
        JSONObject release = available;
        long generation = downloadGeneration;
        worker.execute(() -> {
            try {
                File file = file(release);
                // The cheap size test and the hash against the manifest come before the archive is
                // parsed.
                if (file == null || !file.isFile() || file.length() != release.getLong("sizeBytes")
                        || !digest(file).equalsIgnoreCase(release.getString("sha256"))) {
                    throw new IOException("The download could not be verified. Download it again.");
                }
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                PackageManager pm = activity.getPackageManager();
                PackageInfo candidate = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
                PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
                // The archive must carry this app's package name, exactly the advertised version
                // code, and a code above the installed one.
                if (candidate == null || !activity.getPackageName().equals(candidate.packageName)
                        || code(candidate) != release.getLong("versionCode") || code(candidate) <= code(installed)) {
                    throw new IOException("This file is not the expected newer Chitrivo update.");
                }
                Set<String> installedSigners = certificates(installed);
                // Requires identical signer sets; an empty installed set is rejected so unreadable
                // signatures never count as a match.
                if (installedSigners.isEmpty() || !installedSigners.equals(certificates(candidate))) {
                    throw new IOException("This update was signed with a different key. It cannot replace your app.");
                }
                post(() -> {
                    if (generation != downloadGeneration) return;
                    verifying = false;
                    // ready records that the file on disk passed every check.
                    prefs.edit().putBoolean("ready", true).apply();
                    closeProgress();
                    // After 180 ms the install prompt appears only if the app is still in front
                    // and idle; otherwise a manual check later finds the full-size file and
                    // verifies it again.
                    activity.ui.postDelayed(() -> {
                        if (!closed && activity.active && activity.hasWindowFocus() && !activity.playing && !activity.detailOpen) installPrompt();
                    }, 180L);
                });
            } catch (Exception e) {
                post(() -> {
                    if (generation != downloadGeneration) return;
                    // Any verification failure discards the file and saved state, so the next
                    // attempt downloads from scratch.
                    verifying = false; clearDownload(true); closeProgress();
                    message(e.getMessage() == null ? "The update could not be verified." : e.getMessage());
                });
            }
        });
    }

    void installPrompt() {
        if (closed || available == null) return;
        new AlertDialog.Builder(activity).setTitle("Update downloaded")
                .setMessage("Chitrivo " + available.optString("versionName")
                        + " is verified and ready. Android will ask you to approve installation. Your account and saved data will stay.")
                .setPositiveButton("Install update", (d, w) -> install()).setNegativeButton("Later", null).show();
    }

    void install() {
        try {
            // From API 26 the app needs the per-app install permission; permission_pending lets
            // resume continue the install after the user returns from settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                prefs.edit().putBoolean("permission_pending", true).apply();
                new AlertDialog.Builder(activity).setTitle("Allow Chitrivo updates")
                        .setMessage("On the next Android screen, allow this app to install updates, then return here.")
                        .setPositiveButton("Open settings", (d, w) -> {
                            try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName()))); }
                            catch (Exception ignored) {
                                prefs.edit().remove("permission_pending").apply();
                                message("Open Android Settings → Security → Install unknown apps, and allow Chitrivo.");
                            }
                        }).setNegativeButton("Later", (d, w) -> prefs.edit().remove("permission_pending").apply()).show();
                return;
            }
            File file = file(available);
            if (file == null || !file.isFile()) throw new IOException();
            // The authority is the package name plus ".updates"; the content URI keeps the raw
            // file path away from the installer.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception e) {
            message("Android couldn’t open its installer. Check Install unknown apps in Android settings, then try again.");
        }
    }

    void resume() {
        if (closed) return;
        startup();
        // The flag is removed before trying, so a denied permission leads to no further automatic
        // attempt.
        if (!prefs.getBoolean("permission_pending", false)) return;
        prefs.edit().remove("permission_pending").apply();
        try {
            available = validate(new JSONObject(prefs.getString("download_release", "{}")), activity.getPackageName());
            // When the permission is still missing nothing more happens; the saved release stays
            // in available for a later install.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || activity.getPackageManager().canRequestPackageInstalls()) install();
        } catch (Exception ignored) {}
    }

    void clearDownload(boolean removeFile) {
        ++downloadGeneration;
        downloading = false; verifying = false;
        long id = prefs.getLong("download_id", -1L);
        // DownloadManager entries are removed only when the saved engine is not "https"; download
        // always stores "https".
        if (removeFile && id >= 0 && !"https".equals(prefs.getString("engine", ""))) {
            try { ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id); }
            catch (Exception ignored) {}
        }
        if (removeFile) try {
            File file = file(new JSONObject(prefs.getString("download_release", "{}")));
            // Deleting on the single worker runs the delete only after any running transfer, which
            // the new generation makes stop.
            if (file != null && !worker.isShutdown()) worker.execute(() -> { if (file.isFile()) file.delete(); });
        } catch (Exception ignored) {}
        // Clears every key this class uses except last_check and the Later snooze keys.
        prefs.edit().remove("download_id").remove("download_release").remove("ready")
                .remove("permission_pending").remove("engine").apply();
        activity.ui.removeCallbacks(poll);
    }

    static JSONObject validate(JSONObject release, String packageName) throws Exception {
        if (!packageName.equals(release.optString("packageName"))) {
            throw new IOException("The update belongs to a different app.");
        }
        long code = release.optLong("versionCode", -1L);
        long bytes = release.optLong("sizeBytes", -1L);
        int minSdk = release.optInt("minSdk", 24);
        // Accepted ranges: versionCode 1 to 2,147,483,647, size 1 KiB to 150 MiB, minSdk 24 to
        // 100, and exactly 64 hex digits of SHA-256.
        if (code < 1 || code > Integer.MAX_VALUE || bytes < 1024 || bytes > MAX_BYTES
                || minSdk < 24 || minSdk > 100
                || !release.optString("sha256").matches("[a-fA-F0-9]{64}")) {
            throw new IOException("The update information is incomplete.");
        }
        URI apk = new URI(release.getString("apkUrl"));
        // The APK link must be HTTPS with a host and carry no user info or fragment.
        if (!"https".equalsIgnoreCase(apk.getScheme()) || apk.getHost() == null
                || apk.getUserInfo() != null || apk.getFragment() != null) {
            throw new IOException("The update needs a secure download link.");
        }
        // versionName must be 1 to 80 characters and notes at most 4,000.
        if (release.optString("versionName").isEmpty() || release.optString("versionName").length() > 80
                || release.optString("notes").length() > 4_000) {
            throw new IOException("The release information is invalid.");
        }
        return release;
    }

    void post(Runnable action) {
        // Results arriving after close or while the activity is finishing or destroyed are dropped
        // instead of touching dead views.
        activity.ui.post(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); });
    }

    void message(String text) {
        // Nothing is shown once closed.
        if (!closed) new AlertDialog.Builder(activity).setTitle("App updates").setMessage(text)
                .setPositiveButton("OK", null).show();
    }

    void close() {
        // closed and the new generation make in-flight jobs stop and their posts discard, and
        // shutdownNow interrupts the worker; clearDownload skips queued deletes after this.
        closed = true; ++downloadGeneration; activity.ui.removeCallbacks(poll);
        closeProgress(); if (prompt != null) prompt.dismiss(); worker.shutdownNow();
    }
}
