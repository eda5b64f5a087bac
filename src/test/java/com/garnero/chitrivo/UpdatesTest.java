package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import java.io.File;
import java.util.Map;
import local.server.LocalServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** App updates (issue 11) against the updates replacement; its file is no real APK, so the test gives Android's reading of it. */
public class UpdatesTest extends AppTest {
    final Map<String, Object> state = LocalServer.state();

    @After
    public void resetServer() {
        state.remove("updates.versionCode");
        state.remove("updates.wrongHash");
        state.remove("updates.stopAfter");
    }

    @Test
    public void upToDateThenAWrongHashIsRefused() {
        state.put("updates.versionCode", 1);
        MainActivity a = home();
        a.updates.check(true); // Settings → Check for app updates
        assertEquals("You’re up to date.", message("You’re up to date."));
        state.remove("updates.versionCode");
        state.put("updates.wrongHash", true);
        a.updates.check(true);
        click("A new update is available", AlertDialog.BUTTON_POSITIVE);
        assertEquals("The download could not be verified. Download it again.", message("The download could not be verified. Download it again."));
        waitFor("the file removed", () -> !a.updates.file(a.updates.available).exists());
    }

    @Test
    public void theAutomaticCheckOffersResumesVerifiesAndOpensTheInstaller() throws Exception {
        MainActivity a = home();
        started.get(0).windowFocusChanged(true);
        PackageManager pm = a.getPackageManager();
        PackageInfo installed = shadowOf(pm).getInternalMutablePackageInfo(a.getPackageName());
        installed.signatures = new Signature[]{new Signature("0a1b2c")}; // signed, as on a device
        state.put("updates.stopAfter", 100_000);
        advance(12_000);
        click("A new update is available", AlertDialog.BUTTON_POSITIVE); // Update now
        JSONObject release = a.updates.available;
        File apk = a.updates.file(release);
        message("Download stopped. ");
        assertEquals(100_000, apk.length());
        state.put("updates.stopAfter", 100_000);
        a.updates.check(true);
        message("Download stopped. ");
        assertEquals(200_000, apk.length()); // resumed with Range: appended, not restarted

        // What Android reads from the archive: this package, the release's code, the same signer.
        PackageInfo archive = new PackageInfo();
        archive.packageName = a.getPackageName();
        archive.setLongVersionCode(release.getLong("versionCode"));
        archive.signatures = installed.signatures;
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        a.updates.check(true);
        waitFor("verified", () -> a.updates.prefs.getBoolean("ready", false));
        assertEquals(release.getLong("sizeBytes"), apk.length());
        advance(200);
        click("Update downloaded", AlertDialog.BUTTON_POSITIVE); // Install update
        click("Allow Chitrivo updates", AlertDialog.BUTTON_POSITIVE); // Open settings
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(pm).setCanRequestPackageInstalls(true); // allowed there, then back
        started.get(0).pause().resume();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.garnero.chitrivo.updates/updates/updates/chitrivo-2.apk", install.getData().toString());
        assertFalse(a.updates.prefs.getBoolean("permission_pending", false));
    }

    /** MainActivity for a signed-in account with its home rows loaded. */
    MainActivity home() {
        signIn("viewer@example.com");
        MainActivity a = main();
        waitFor("home rows", () -> !a.shelves.isEmpty() && !a.busy);
        return a;
    }

    /** Waits for the app's dialog with that title and presses a button. */
    static void click(String title, int button) {
        waitFor(title, () -> dialog() != null && title.equals(shadowOf(dialog()).getTitle().toString()));
        dialog().getButton(button).performClick();
        idle();
    }

    /** Waits for an "App updates" message starting with the text, returns it and closes it. */
    static String message(String start) {
        waitFor(start, () -> dialog() != null && dialog().isShowing() && shadowOf(dialog()).getMessage().toString().startsWith(start));
        String text = shadowOf(dialog()).getMessage().toString();
        dialog().dismiss();
        return text;
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
}
