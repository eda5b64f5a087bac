/*
 * Tests for the settings screen. Each one reaches a row by passing a path of remote keys to
 * AppTest's open() or key(), then acts on the AlertDialog that row opens through Robolectric's
 * shadows. The rows pass their results on in different ways: some write SharedPreferences, some
 * show toasts, and some talk to the page through evaluated JavaScript and its callback. The
 * assertions check each of these. Every test signs in with its own account before building
 * MainActivity, so preferences stored by one test cannot change the rows another test reads.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.google.firebase.auth.FirebaseAuth;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    @Test
    public void accountRows() {
        signIn("settings.account@example.com");
        MainActivity a = main();
        // The first account row hands off to the page through Taste.open() and closes the settings
        // screen instead of opening a dialog.
        SettingsScreen s = open(a, RIGHT, OK);
        assertFalse(s.isShowing());
        assertTrue(sent("Taste.open()"));

        // Cloud sync status: SyncTest.settingsShowsSyncedThenOffline.
        s = open(a, RIGHT, DOWN, DOWN, OK);
        // The privacy row opens a consent dialog. Its positive button stores allowed=true in
        // UsageAnalytics' preferences, and that value is read only after idle() has run the
        // click's work.
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Want to help improve the app?", shadowOf(privacy).getTitle().toString());
        privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(UsageAnalytics.prefs(a).getBoolean("allowed", false));

        // key() drives the already open screen s, moving down to the update row. That row closes
        // the screen and shows a toast.
        key(s, DOWN, OK); // Check for app updates
        assertFalse(s.isShowing());
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());

        // Sign out must clear the Firebase user, finish MainActivity and start AuthActivity as the
        // next activity.
        open(a, RIGHT, DOWN, DOWN, DOWN, DOWN, OK); // Sign out
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(a.isFinishing());
        assertEquals(AuthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storageRowsAndBackFromCacheSizeReturnsToTheSameScreen() {
        signIn("settings.storage@example.com");
        MainActivity a = main();
        SettingsScreen s = open(a, DOWN, DOWN, RIGHT, OK);
        AlertDialog storage = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button of the storage dialog returns to settings. The count check shows
        // that exactly one SettingsScreen is showing afterwards, not a second copy stacked on the
        // first.
        storage.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SettingsScreen).count());
        assertTrue(s.isShowing());

        key(s, OK);
        // Item 1 of the storage dialog opens the size list, and item 2 of that list sets the
        // limit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Change cache size
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 2 GB
        // 2L << 30 is 2,147,483,648 bytes, which is 2048 MB, the same number the first row's label
        // shows.
        assertEquals(2L << 30, a.artwork.limit());
        assertEquals("Cache size: 2048 MB", s.rows()[0]);

        key(s, DOWN, OK);
        // Choosing external storage with no writable drive only shows a toast. The
        // "artwork_external" preference stays unset, so the default false is read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // External USB, with no drive
        assertEquals("Connect a writable USB drive first", ShadowToast.getTextOfLatestToast());
        assertFalse(a.prefs.getBoolean("artwork_external", false));

        // The location dialog is kept so that waitFor can tell when a newer dialog, the usage
        // summary, has replaced it as the latest. That dialog appears asynchronously.
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        key(s, DOWN, OK);
        waitFor("the usage dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != location);
        AlertDialog usage = ShadowAlertDialog.getLatestAlertDialog();
        // The usage message must end with the 2048 MB limit set earlier in this test.
        assertTrue(shadowOf(usage).getMessage().toString().endsWith(" MB / 2048 MB · oldest images removed automatically. Android may reclaim cached images."));
        usage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing finishes off the UI thread, so the test waits for the toast instead of
        // asserting right away.
        waitFor("the cleared toast", () -> "Artwork cleared; history and preferences preserved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void browseLanguagesAsksThePageAndSetsTheChosenMode() throws Exception {
        signIn("settings.language@example.com");
        MainActivity a = main();
        open(a, DOWN, DOWN, DOWN, RIGHT, OK);
        // The row asks the page for its mode through evaluateJavascript. The test then acts as the
        // page and answers "2" through the stored callback, and that index becomes the checked
        // list item.
        assertEquals("window.getBrowseLanguageMode?.()", shadowOf(a.web).getLastEvaluatedJavascript());
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, languages.getListView().getCheckedItemPosition());
        // Clicking item 3 must send that index back to the page and close the dialog.
        shadowOf(languages).clickOnItem(3);
        assertEquals("window.setBrowseLanguageMode?.(3)", shadowOf(a.web).getLastEvaluatedJavascript());
        assertFalse(languages.isShowing());
        // The page's allowed() keeps a titled card when its raw.lang is among the mode's: Hindi keeps Monsoon Letters alone.
        waitFor("the featured titles", () -> sent("Monsoon Letters"));
        List<String> hindi = new ArrayList<>();
        JSONArray cards = PlaybackTest.state("Monsoon Letters").getJSONArray("rows").getJSONObject(0).getJSONArray("cards");
        // Collects the titles of cards whose raw.lang is "hi". optString returns "" when lang is
        // missing, so those cards are skipped.
        for (int i = 0; i < cards.length(); i++) if ("hi".equals(cards.getJSONObject(i).getJSONObject("raw").optString("lang"))) hindi.add(cards.getJSONObject(i).getString("t"));
        assertEquals(List.of("Monsoon Letters"), hindi);
    }

    @Test
    public void signInArtworkDialogShowsBothToggles() {
        signIn("settings.artwork@example.com");
        MainActivity a = main();
        // appearance() is called directly rather than reached through the key path.
        new AppSettings(a).appearance();
        AlertDialog artwork = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(artwork.getListView().isShown());
        // Item 0 switches on "remember" in the "signin_appearance" preferences.
        shadowOf(artwork).clickOnItem(0);
        assertTrue(a.getSharedPreferences("signin_appearance", 0).getBoolean("remember", false));
    }

    @Test
    public void shareShowsTheQrCode() {
        signIn("settings.share@example.com");
        MainActivity a = main();
        open(a, DOWN, DOWN, DOWN, DOWN, RIGHT, OK);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share Chitrivo", shadowOf(share).getTitle().toString());
        // The QR ImageView is the first child of the dialog's custom view. A non-null bitmap shows
        // that the code was drawn.
        ImageView qr = (ImageView) ((ViewGroup) shadowOf(share).getView()).getChildAt(0);
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
    }
}
