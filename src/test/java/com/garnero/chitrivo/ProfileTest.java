package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;
import com.google.firebase.auth.FirebaseAuth;
import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import local.server.LocalServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The account's profile photo and the sign-in artwork (issue 11). */
public class ProfileTest extends AppTest {
    @Test
    public void thePhotoIsDownloadedOnceAndShownInSettingsAndToThePage() throws Exception {
        signIn("viewer@example.com");
        MainActivity a = main();
        script("refreshProfilePhoto()");
        File photo = ProfilePhoto.file(a);
        assertEquals("data:image/png;base64," + Base64.encodeToString(ArtworkCache.read(photo), Base64.NO_WRAP), bridge(a).profilePhoto());
        bridge(a).options();
        idle();
        assertEquals(96, ((SettingsScreen) ShadowDialog.getLatestDialog()).profile.getWidth());

        long saved = photo.lastModified() - 3_600_000L; // an hour ago
        photo.setLastModified(saved);
        MainActivity again = main();
        again.images.shutdown();
        assertTrue(again.images.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(saved, photo.lastModified());
    }

    @Test
    @Config(shadows = PlaybackTest.DeviceSurfaceView.class)
    @SuppressWarnings("unchecked")
    public void aSeriesWatchedFiftyMinutesLendsItsArtworkToTheWelcomeStep() throws Exception {
        String uid = signIn("viewer@example.com"), token = "token" + uid;
        ((Set<String>) LocalServer.state().computeIfAbsent("library.tokens", k -> ConcurrentHashMap.newKeySet())).add(token);
        RuntimeEnvironment.getApplication().getSharedPreferences("library_" + uid, 0).edit().putString("session", token).commit();
        MainActivity a = main();
        started.get(0).windowFocusChanged(true);
        waitFor("the library rows", () -> a.authenticated && a.shelves.size() > 1);
        a.ai.settings.edit().putLong("watched_nf:81000102", 2_700_000L).commit(); // 45 minutes of earlier episodes
        PlaybackTest.play(a, "81000102", null);
        for (int i = 0; i < 310 && !a.enrichment.downloadEnabled; i++) advance(1000); // 5 minutes more: 50 in all
        File folder = SignInArtwork.folder(a, uid);
        waitFor("the captured artwork", () -> { advance(1000); return folder.listFiles((d, name) -> name.endsWith(".ext")).length == 1; });
        File image = folder.listFiles((d, name) -> name.endsWith(".jpg"))[0];

        FirebaseAuth.getInstance().signOut();
        AuthActivity.validatedUid = "";
        AuthActivity auth = start(Robolectric.buildActivity(AuthActivity.class));
        ShadowWebView web = shadowOf(auth.authWeb);
        ShadowWebView.LoadDataWithBaseURL p = web.getLastLoadDataWithBaseURL();
        web.performSuccessfulPageLoadClientCallbacks();
        auth.authWeb.loadDataWithBaseURL(p.baseUrl, p.data, p.mimeType, p.encoding, p.historyUrl);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // no analytics
        SignInTest.call(auth, "login");
        String expected = "data:image/jpeg;base64," + Base64.encodeToString(ArtworkCache.read(image), Base64.NO_WRAP);
        assertEquals("window.welcomeAccount&&welcomeAccount([\"" + expected.replace("/", "\\/") + "\"])", script("welcomeAccount("));
    }
}
