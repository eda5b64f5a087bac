/*
 * Robolectric tests, built on AppTest's helpers, for the account's profile photo and the artwork
 * shown during sign-in. The first test has the page script fetch the photo, then checks that the
 * data URL the bridge gives the page matches the stored file. It then checks the width of the
 * photo in Settings, relaunches MainActivity, and waits for its image executor to finish to show
 * the file was not written again. The second test stores earlier watch time for a series and plays
 * it until enrichment turns downloads on. It then checks that the captured image reaches the
 * welcome step as a JPEG data URL.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The account's profile photo and the sign-in artwork (issue 11). */
public class ProfileTest extends AppTest {
    @Test
    public void thePhotoIsDownloadedOnceAndShownInSettingsAndToThePage() throws Exception {
        signIn("viewer@example.com");
        MainActivity a = main();
        script("refreshProfilePhoto()");
        File photo = ProfilePhoto.file(a);
        // The expected value is built from the file on disk, so the page must get exactly those
        // bytes, Base64-encoded with NO_WRAP so that no line breaks appear inside the URL.
        assertEquals("data:image/png;base64," + Base64.encodeToString(ArtworkCache.read(photo), Base64.NO_WRAP), bridge(a).profilePhoto());
        bridge(a).options();
        // idle() runs the queued work from options(), so the newest dialog is the SettingsScreen
        // before its profile view's width is read.
        idle();
        assertEquals(96, ((SettingsScreen) ShadowDialog.getLatestDialog()).profile.getWidth());

        // Moving the timestamp back an hour gives a value that any rewrite of the photo would
        // replace, so the equality check below shows that the second launch left the file alone.
        long saved = photo.lastModified() - 3_600_000L; // an hour ago
        photo.setLastModified(saved);
        MainActivity again = main();
        // Shutting down the image executor and waiting up to ten seconds for it to end makes sure
        // every task the new activity queued has run before the timestamp is compared.
        again.images.shutdown();
        assertTrue(again.images.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(saved, photo.lastModified());
    }

    @Test
    public void aSeriesWatchedFiftyMinutesLendsItsArtworkToTheWelcomeStep() throws Exception {
        MainActivity a = library("viewer@example.com");
        String uid = AuthActivity.uid();
        // 2,700,000 ms is 45 × 60,000, stored under the same series key that playback adds to.
        a.ai.settings.edit().putLong("watched_nf:81000102", 2_700_000L).commit(); // 45 minutes of earlier episodes
        play(a, "81000102", null);
        // The loop advances one second at a time and stops as soon as downloadEnabled turns true:
        // 2,700,000 + 300,000 ms is 3,000,000 ms, or 50 minutes. The limit of 310 steps leaves ten
        // seconds to spare.
        for (int i = 0; i < 310 && !a.enrichment.downloadEnabled; i++) advance(1000); // 5 minutes more: 50 in all
        File folder = SignInArtwork.folder(a, uid);
        // The test waits until exactly one .ext file is in the account's artwork folder, then
        // takes the .jpg from that folder as the captured image.
        waitFor("the captured artwork", () -> { advance(1000); return folder.listFiles((d, name) -> name.endsWith(".ext")).length == 1; });
        File image = folder.listFiles((d, name) -> name.endsWith(".jpg"))[0];

        // Clearing the recorded scripts means script("welcomeAccount(") can only find the call
        // made by this second sign-in.
        RecordingWebView.scripts.clear();
        signIn("viewer@example.com"); // again, through the welcome step
        String expected = "data:image/jpeg;base64," + Base64.encodeToString(ArtworkCache.read(image), Base64.NO_WRAP);
        // In the expected call every "/" in the data URL is escaped as "\/", the way the URL
        // appears inside the JSON array passed to the page.
        assertEquals("window.welcomeAccount&&welcomeAccount([\"" + expected.replace("/", "\\/") + "\"])", script("welcomeAccount("));
    }
}
