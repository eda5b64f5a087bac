/*
 * Tests for the trailer lookup and TrailerActivity. requestTitleMedia takes a title as JSON and
 * either opens a list of the title's videos or shows the NO_TRAILERS toast. Choosing an item
 * starts TrailerActivity with a videoId extra, and the activity loads a page carrying that id into
 * its WebView. Inside the activity, remote keys become remote('…') scripts. A player error
 * reported through the TrailerEvents interface shows a message, Menu reloads the page and hides
 * it, and Back finishes the activity.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TrailerTest extends AppTest {
    /**
     * The same text is compared against the toast, so it must match the app's message exactly.
     */
    static final String NO_TRAILERS = "No supported trailers or media videos available";

    @Test
    public void aKnownTitleListsItsVideosAndTheChoiceOpensItsTrailerPage() {
        signIn("viewer@example.com");
        MainActivity a = main();
        bridge(a).requestTitleMedia("{\"type\":\"movie\",\"title\":\"Harbor Lights (2021)\",\"year\":\"2021\"}");
        // The dialog appears asynchronously, after the consent step of the sign-in, so the test
        // waits for it to show.
        waitFor("the videos dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()); // after the sign-in's consent
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Trailers & media videos", shadow.getTitle().toString());
        // Each item reads as the video type, " · ", then its name, in the order the lookup returns
        // them.
        assertEquals("Trailer · Official Trailer", shadow.getItems()[0].toString());
        assertEquals("Clip · First look", shadow.getItems()[1].toString());
        shadow.clickOnItem(0);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(TrailerActivity.class.getName(), intent.getComponent().getClassName());
        // Choosing item 0 starts TrailerActivity with that video's id as the "videoId" extra.
        assertEquals("yt910101T", intent.getStringExtra("videoId"));
        TrailerActivity t = start(Robolectric.buildActivity(TrailerActivity.class, intent));
        String page = shadowOf(t.web).getLastLoadDataWithBaseURL().data;
        // The page passed to loadDataWithBaseURL must embed the id as the player's videoId.
        assertTrue(page, page.contains("videoId:'yt910101T'"));
    }

    @Test
    public void aTitleTmdbDoesNotKnowSaysThereAreNoTrailers() {
        signIn("viewer@example.com");
        MainActivity a = main();
        bridge(a).requestTitleMedia("{\"type\":\"movie\",\"title\":\"River of Lanterns\",\"year\":\"2017\"}");
        // An unknown title gives only the toast; the latest dialog, the one left over from
        // sign-in, is not showing.
        waitFor("the no-trailers message", () -> NO_TRAILERS.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void remoteKeysReachThePageMenuReloadsAndBackReturns() {
        // The activity is started directly with just the extra, with no lookup before it.
        TrailerActivity t = start(Robolectric.buildActivity(TrailerActivity.class,
                new Intent().putExtra("videoId", "yt910101T")));
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("remote('left')", shadowOf(t.web).getLastEvaluatedJavascript());
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("remote('right')", shadowOf(t.web).getLastEvaluatedJavascript());
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("remote('ok')", shadowOf(t.web).getLastEvaluatedJavascript());
        // The page reports a player error; Menu reloads the page, which hides the message.
        ((TrailerActivity.Events) shadowOf(t.web).getJavascriptInterface("TrailerEvents")).error(150);
        idle();
        assertEquals(View.VISIBLE, t.message.getVisibility());
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.GONE, t.message.getVisibility());
        // Menu reloads the page without finishing the activity. Only Back finishes it.
        assertFalse(t.isFinishing());
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(t.isFinishing());
    }
}
