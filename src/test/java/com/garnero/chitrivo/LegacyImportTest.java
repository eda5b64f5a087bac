/*
 * Tests that a legacy import file on a fake removable USB volume is merged only into the account
 * it targets, and only once per process. One account signs in and loads its page without receiving
 * the merge. Then the target account loads and receives the browser part through a page script.
 * Its native preferences, AI cache entries and discovery files land in that account's own storage.
 * A second page load must not send the merge again.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The legacy library import (issue 11) from a USB drive, for its one account. */
public class LegacyImportTest extends AppTest {
    /**
     * Prefix of the script that hands the browser part to the page; the && guard makes it do
     * nothing when the page has no such function.
     */
    static final String MERGE = "window.mergeLegacyPersonal&&mergeLegacyPersonal(";

    @Test
    public void theImportOnTheDriveIsMergedOnceForItsAccountOnly() throws Exception {
        LegacyLibraryImport.offered = false; // a new process
        File volume = Files.createTempDirectory("usb").toFile();
        Context app = RuntimeEnvironment.getApplication();
        // Registers the temp directory as a mounted, removable volume owned by this user, so the
        // import file written below is on a storage volume the app can list.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
            "usb", volume, "USB drive", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        JSONObject browser = new JSONObject("{\"luma_list\":[\"nf:81000104\"]}");
        // targetAccount decides which signed-in user gets the merge: the first account below must
        // not get it and the second must.
        Files.write(new File(volume, "Chitrivo-Legacy-Personal-Import.json").toPath(), new JSONObject()
            .put("targetAccount", "legacyuser01")
            .put("native", new JSONObject("{\"nf_saved\":\"81000103,81000101\",\"audio_language\":\"hi\",\"session\":\"old\"}"))
            .put("browser", browser)
            .put("ai", new JSONObject("{\"preview:nf:81000101\":{\"start\":120}}"))
            .put("discovery", new JSONObject("{\"title-ab12.json\":{\"title\":\"Harbor Lights\"}}"))
            .toString().getBytes(StandardCharsets.UTF_8));

        signIn("viewer@example.com");
        MainActivity other = main();
        pageLoaded(other);
        signIn("legacy.user01@example.com");
        MainActivity a = main();
        // The account already saves 81000101, so the merge must add only 81000103, with no
        // duplicate and the existing entry kept first: 81000101,81000103.
        a.prefs.edit().putString("nf_saved", "81000101").commit();
        // Nothing is merged before the page has loaded, and the other account's preferences stay
        // untouched.
        assertFalse(sent(MERGE));
        assertFalse(other.prefs.contains("audio_language"));

        pageLoaded(a);
        assertEquals(browser.toString(), json(script(MERGE), MERGE).toString());
        waitFor("the toast", () -> ShadowToast.showedToast("Old lists, preferences and AI data merged into this account"));
        assertEquals("81000101,81000103", a.prefs.getString("nf_saved", ""));
        assertEquals("hi", a.prefs.getString("audio_language", ""));
        // The old session key in the native part is not carried over.
        assertFalse(a.prefs.contains("session"));
        assertEquals(120, a.ai.cache.get("preview:nf:81000101").getInt("start"));
        // Discovery files go under a per-user directory named by the digest of the signed-in uid.
        File discovery = new File(a.getFilesDir(), "discovery-" + ThumbnailDiskStore.digest(AuthActivity.uid()) + "/discovery/title-ab12.json");
        assertEquals("{\"title\":\"Harbor Lights\"}", new String(Files.readAllBytes(discovery.toPath()), StandardCharsets.UTF_8));

        // Clearing the recorded scripts leaves only what the second load sends. The empty task on
        // the cloud worker and idle() let queued work finish before the final check.
        RecordingWebView.scripts.clear();
        pageLoaded(a);
        a.cloud.worker.submit(() -> {}).get();
        idle();
        assertFalse(sent(MERGE));
    }
}
