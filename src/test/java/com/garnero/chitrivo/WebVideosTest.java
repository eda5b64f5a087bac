/*
 * Robolectric tests that drive WebVideosActivity from the catalog page's side and check what the
 * activity does in reply. Each test calls the "Source" JavaScript bridge as the page would, then
 * checks the scripts evaluated back into the catalog WebView, playback of direct links, the
 * wrapper WebView that frames website players, the tagged chrome buttons and their dialogs, and
 * the back key. Robolectric's WebView runs no page, so the tests fire onPageFinished and the
 * evaluateJavascript callbacks themselves.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import androidx.media3.common.Player;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebVideosTest extends AppTest {
    /**
     * A site root, one of its watch pages, and a direct HLS master playlist under the same site.
     */
    static final String SITE = "https://reelix.ac/", WATCH = SITE + "watch/ocean-waves", HLS = SITE + "hls/ocean-waves/master.m3u8";
    /**
     * Two embedded players as the bridge receives them: a JSON array string of name and url
     * objects, in the order the alternatives dialog lists them.
     */
    static final String PLAYERS = "[{\"name\":\"Server 1\",\"url\":\"" + SITE + "embed/ocean-waves/1\"},"
            + "{\"name\":\"Server 2\",\"url\":\"" + SITE + "embed/ocean-waves/2\"}]";

    WebVideosActivity screen() { return start(Robolectric.buildActivity(WebVideosActivity.class)); }

    /**
     * The object the activity registered on the catalog WebView under the name "Source". Calling
     * its methods directly stands in for the page's own JavaScript calls.
     */
    static WebVideosActivity.Bridge source(WebVideosActivity w) {
        return (WebVideosActivity.Bridge) shadowOf(w.catalog).getJavascriptInterface("Source");
    }

    /**
     * Returns null when no button carries the tag, so a test can tell that a piece of chrome is
     * absent.
     */
    static String chrome(WebVideosActivity w, String tag) {
        Button b = w.root.findViewWithTag(tag);
        return b == null ? null : b.getText().toString();
    }

    @Test
    public void theScreenPushesTheSavedSourceAndFetchDeliversTheCatalogOrAnError() {
        // Committed before the activity starts, so the saved URL is already stored when the loaded
        // page reports that it has finished.
        RuntimeEnvironment.getApplication().getSharedPreferences("web_video_sources", 0).edit().putString("url", SITE + "?saved").commit();
        WebVideosActivity w = screen();
        assertTrue(shadowOf(w.catalog).getLastLoadDataWithBaseURL().data.contains("function receivePage("));
        // The shadow WebView loads nothing, so the finished page load that makes the activity push
        // the saved source is triggered by hand.
        shadowOf(w.catalog).getWebViewClient().onPageFinished(w.catalog, "https://chitrivo-sources.local/");
        script("setSource(" + JSONObject.quote(SITE + "?saved") + ")");
        source(w).fetch(SITE);
        String catalog = script("receivePage(\"catalog\"," + JSONObject.quote(SITE));
        // The fetched HTML reaches receivePage as a JSON string literal, which is why its quotes
        // and slashes appear escaped. A trailing empty argument means no error.
        assertTrue(catalog, catalog.contains("href=\\\"\\/watch\\/ocean-waves\\\"") && catalog.endsWith(",\"\")"));
        source(w).fetch("http://reelix.ac/");
        // A plain HTTP address produces an empty page plus the error text, in place of HTML.
        script("receivePage(\"catalog\"," + JSONObject.quote("http://reelix.ac/") + ",\"\",\"Use a public HTTPS URL\")");
        source(w).fetch(HLS);
        // A direct stream URL handed to fetch gets an error that points to play instead.
        script(JSONObject.quote("This URL is not a catalog page. Use a website page or a direct MP4/M3U8 video.") + ")");
    }

    @Test
    public void aDirectLinkOfTheDetailsPagePlaysInTheStandInPlayer() {
        WebVideosActivity w = screen();
        source(w).details(WATCH);
        String details = script("receivePage(\"details\"");
        assertTrue(details, details.contains("href=\\\"\\/hls\\/ocean-waves\\/master.m3u8\\\""));
        source(w).play(HLS, true);
        assertNotNull(w.video);
        waitFor("the stream plays", () -> w.player.getPlaybackState() == Player.STATE_READY);
        assertTrue(w.player.isPlaying());
        long position = w.player.getCurrentPosition();
        // Nothing runs the looper between the two position reads, so the whole difference comes
        // from the seek the key triggers.
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(position + 10_000, w.player.getCurrentPosition());
        assertEquals(View.GONE, w.catalog.getVisibility());
        assertEquals("← Back to videos", chrome(w, "sourceBack"));
    }

    @Test
    public void embeddedPlayersOpenTheFirstAndOtherPlayersListsTheRest() {
        WebVideosActivity w = screen();
        source(w).players(PLAYERS, WATCH);
        // The first entry of the list opens on its own, with no choice offered.
        assertEquals(SITE + "embed/ocean-waves/1", player(w));
        assertEquals("Quality · Audio · CC", chrome(w, "sourceSettings"));
        w.root.findViewWithTag("sourceAlternatives").performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Website players", list.getTitle().toString());
        assertEquals("Server 2", list.getItems()[1].toString());
        // Index 1 of the dialog is the second entry of PLAYERS, so the wrapper now frames Server
        // 2.
        list.clickOnItem(1);
        assertEquals(SITE + "embed/ocean-waves/2", player(w));
    }

    /** The player the embedded wrapper frames, which loads under the watch page with its origin as referrer. */
    static String player(WebVideosActivity w) {
        ShadowWebView.LoadDataWithBaseURL wrapper = shadowOf(w.embed).getLastLoadDataWithBaseURL();
        // The wrapper is loaded under the watch page's URL. With the origin-only referrer meta,
        // the framed player sees the site as its referrer.
        assertEquals(WATCH, wrapper.baseUrl);
        assertTrue(wrapper.data, wrapper.data.contains("<meta name='referrer' content='origin'>"));
        // The (?s) flag lets the match span line breaks. If the wrapper holds no iframe, the whole
        // HTML is returned unchanged, and the caller's assertion fails with that HTML shown.
        return wrapper.data.replaceFirst("(?s).*<iframe src=\"([^\"]*)\".*", "$1");
    }

    @Test
    public void theSettingsButtonAsksThePageAndAppliesTheChosenQuality() throws Exception {
        WebVideosActivity w = screen();
        source(w).players(PLAYERS, WATCH);
        w.root.findViewWithTag("sourceSettings").performClick();
        // The page's part: the controls script's answer for the Reelix player page.
        assertTrue(shadowOf(w.embed).getLastEvaluatedJavascript().endsWith("({\"action\":\"inspect\",\"index\":-1}))"));
        answer(w, "{\"ok\":true,\"quality\":[{\"label\":\"Auto\",\"index\":0},{\"label\":\"720p\",\"index\":1}],"
                + "\"audio\":[],\"captions\":[{\"label\":\"Off\",\"index\":-1}]}");
        ShadowAlertDialog settings = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Video settings", settings.getTitle().toString());
        // The only captions entry is "Off", and choosing this item shows a toast, not a list.
        settings.clickOnItem(2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This website player does not expose captions"));
        settings.clickOnItem(0);
        // Item 1 of the quality list is "720p". Its index 1 goes back to the page in a quality
        // action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(shadowOf(w.embed).getLastEvaluatedJavascript().endsWith("({\"action\":\"quality\",\"index\":1}))"));
        answer(w, "{\"ok\":true}");
        assertEquals("Selection applied", ShadowToast.getTextOfLatestToast());
    }

    /** Hands the embedded page's answer back as evaluateJavascript does: the string, JSON-encoded. */
    static void answer(WebVideosActivity w, String json) {
        // evaluateJavascript passes a script's result to its callback encoded as JSON, so a string
        // the page returns arrives quoted. idle() then runs the dialog or toast the activity
        // posts.
        shadowOf(w.embed).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(json));
        idle();
    }

    @Test
    public void backLeavesThePlayerForTheCatalogThenTheScreen() {
        WebVideosActivity w = screen();
        source(w).players(PLAYERS, WATCH);
        // The first back press only closes the embedded player, and the catalog becomes visible
        // again.
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(w.embed);
        assertNull(w.root.findViewWithTag("sourceBack"));
        assertEquals(View.VISIBLE, w.catalog.getVisibility());
        assertFalse(w.isFinishing());
        // With no player open, back finishes the screen.
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(w.isFinishing());
    }
}
