/*
 * Runs browsing end to end against LocalServer: sign-in and OTP, tabs and provider switching,
 * details with seasons and paged episodes, search through the page, the native dialog and the
 * catalog call, My List, the intro jingle, keys and back navigation. Most steps go through then,
 * which pairs an action with a predicate on the page-state JSON and yields a state for the
 * assertions. The helpers here turn that state into comparable values. rows maps each row title to
 * its comma-joined card ids, all unions every row's ids, and reply parses the catalogReply JSON
 * for one request number.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import local.server.LocalServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class BrowseTest extends AppTest {
    /**
     * library.offline is set in the shared server state for this test only. It is removed in
     * finally, so later tests see a reachable library even when an assertion fails.
     */
    @Test
    public void anUnreachableLibrarySendsTheErrorText() {
        LocalServer.state().put("library.offline", Boolean.TRUE);
        try {
            signIn("viewer@example.com");
            // Waits for a state with a non-empty error and checks its exact text, including the
            // curly apostrophe.
            JSONObject s = then(this::main, o -> !o.optString("error").isEmpty());
            assertEquals("We couldn’t connect to your library. Press Menu to retry.", s.optString("error"));
        } finally { LocalServer.state().remove("library.offline"); }
    }

    /**
     * Before OTP, the home state has one Featured row. The wrong code 000000 puts the server's
     * message on the input as its error. The right code gives an authenticated state with four
     * rows in this exact order, which the LinkedHashMap from rows preserves.
     */
    @Test
    public void libraryOtpShowsTheServersMessageThenTheSignedInRows() {
        signIn("viewer@example.com");
        MainActivity a = main();
        JSONObject s = then(() -> {}, o -> o.has("rows") && !o.optBoolean("busy"));
        assertEquals(map("Featured", "81000101,81000102,81000103"), rows(s));
        EditText input = otp(a, "000000");
        waitFor("the server's message", () -> input.getError() != null);
        assertEquals("Invalid code. Request a new code and try again.", input.getError().toString());
        s = then(() -> otp(a, "482916"), o -> o.optBoolean("authenticated") && o.has("rows"));
        assertEquals(map("Only on your screen", "81000101,81000102,81000103", "Top Rated", "81000102,81000103,81000101,81000104",
            "New Releases", "81000102,81000104,81000101,81000103", "All Titles", "81000101,81000102,81000103,81000104"), rows(s));
    }

    /**
     * Tabs 3 and 4 are compared as id sets, because all drops both order and row grouping; tab 5
     * is My List, empty at first. Picking the dialog's second item gives provider pv, and
     * selectProvider("hs") switches directly; each provider has its own four ids.
     */
    @Test
    public void tabsAndTheProviderSwitchLoadTheMatchingRows() {
        MainActivity a = connected();
        MainActivity.UiBridge page = bridge(a);
        assertEquals(ids("81000102"), all(then(() -> page.tab(3), BrowseTest::loaded)));
        assertEquals(ids("81000101,81000103,81000104"), all(then(() -> page.tab(4), BrowseTest::loaded)));
        assertEquals(map("My List", ""), rows(then(() -> page.tab(5), BrowseTest::loaded)));
        // chooseProvider opens an alert dialog, and idle lets it show before the shadow clicks
        // item 1.
        JSONObject s = then(() -> { page.chooseProvider(); idle(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); }, BrowseTest::loaded);
        assertEquals("pv", s.optString("provider"));
        assertEquals(ids("82000201,82000202,82000203,82000204"), all(s));
        s = then(() -> page.selectProvider("hs"), BrowseTest::loaded);
        assertEquals("hs", s.optString("provider"));
        assertEquals(ids("83000301,83000302,83000303,83000304"), all(s));
    }

    /**
     * Series 81000102 opens with two seasons, three episodes and more set. more brings the list to
     * five and clears the flag, and season(1) swaps in that season's first three. Opening movie
     * 81000101 gives empty seasons and episodes.
     */
    @Test
    public void detailsOpenASeriesChangeSeasonLoadMoreAndOpenAMovie() throws Exception {
        MainActivity.UiBridge page = bridge(connected());
        JSONObject s = then(() -> page.open("81000102"), o -> o.optBoolean("detail") && o.optJSONArray("episodes").length() > 0);
        assertEquals("The Quiet Circuit", s.getJSONObject("title").optString("t"));
        assertEquals(2, s.getJSONArray("seasons").length());
        assertEquals(Arrays.asList("81000121", "81000122", "81000123"), cards(s.getJSONArray("episodes")));
        assertTrue(s.optBoolean("more"));
        s = then(page::more, o -> o.optJSONArray("episodes").length() == 5);
        assertFalse(s.optBoolean("more"));
        s = then(() -> page.season(1), o -> o.optInt("seasonIndex") == 1 && !o.optBoolean("episodesLoading"));
        assertEquals(Arrays.asList("81000131", "81000132", "81000133"), cards(s.getJSONArray("episodes")));
        assertTrue(s.optBoolean("more"));
        // The predicate checks the title id, because the previous series state also has detail
        // set.
        s = then(() -> page.open("81000101"), o -> o.has("title") && "81000101".equals(o.optJSONObject("title").optString("id")));
        assertEquals("Harbor Lights", s.getJSONObject("title").optString("t"));
        assertEquals(0, s.getJSONArray("seasons").length());
        assertEquals(0, s.getJSONArray("episodes").length());
    }

    @Test
    public void searchThroughThePageTheNativeDialogAndTheCatalog() throws Exception {
        MainActivity a = connected();
        MainActivity.UiBridge page = bridge(a);
        assertEquals(map("Results for “circuit”", "81000102"), rows(then(() -> page.search("circuit"), BrowseTest::loaded)));
        JSONObject s = then(() -> {
            a.search(); // what the native screen's search tab opens
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(d).getView()).setText("monsoon");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }, BrowseTest::loaded);
        assertEquals(map("Results for “monsoon”", "81000103"), rows(s));

        // Each catalog call carries a request number, and reply uses that number to find the
        // matching catalogReply script. Card ids here are prefixed with the provider and a colon.
        page.catalog(1, "search-all", "nora", "");
        JSONObject r = reply(1);
        assertEquals(3, r.optInt("servicesResponded"));
        // The search-all cards from the three services are compared as a set, so their order does
        // not matter.
        assertEquals(ids("pv:82000201,pv:82000204,hs:83000304"), new HashSet<>(cards(r.getJSONArray("cards"))));
        page.catalog(2, "search-provider", "circuit", "");
        assertEquals(Arrays.asList("nf:81000102"), cards(reply(2).getJSONArray("cards")));
        page.catalog(3, "provider-home", "hs", "");
        assertEquals(Arrays.asList("hs:83000301", "hs:83000302", "hs:83000303"), cards(reply(3).getJSONArray("rows").getJSONObject(0).getJSONArray("cards")));
        page.catalog(4, "details", "pv:82000202", "");
        r = reply(4);
        assertEquals("Border Town Radio", r.optString("title"));
        assertEquals("pv", r.optString("ott"));
        page.catalog(5, "episodes", "81000112", "2");
        assertEquals(Arrays.asList("81000124", "81000125"), cards(reply(5).getJSONArray("episodes")));
    }

    /**
     * A series found through search-all and details: once details replies ok, opening the prefixed
     * id shows three episodes, and more brings four. An episode from the first page and one from
     * season index 1 must each start playing with that card.
     */
    @Test
    public void aSeriesFromAllServicesSearchShowsMoreEpisodesAndSeasonTwoAndPlaysTheirEpisodes() throws Exception {
        MainActivity a = connected();
        MainActivity.UiBridge page = bridge(a);
        page.catalog(1, "search-all", "radio", "");
        assertEquals(Arrays.asList("pv:82000202"), cards(reply(1).getJSONArray("cards")));
        page.catalog(2, "details", "pv:82000202", ""); // the page's openCard, then Native.open on "ok"
        assertEquals("ok", reply(2).optString("status"));
        then(() -> page.open("pv:82000202"), o -> o.optBoolean("detail") && o.optJSONArray("episodes").length() == 3);
        JSONObject s = then(page::more, o -> !o.optBoolean("episodesLoading"));
        assertEquals(Arrays.asList("82000221", "82000222", "82000223", "82000224"), cards(s.getJSONArray("episodes")));
        assertEquals("82000224", play(a, "82000224").card.id);
        press(a, BACK, BACK);
        s = then(() -> page.season(1), o -> o.optInt("seasonIndex") == 1 && !o.optBoolean("episodesLoading"));
        assertEquals(Arrays.asList("82000231", "82000232", "82000233"), cards(s.getJSONArray("episodes")));
        assertEquals("82000231", play(a, "82000231").card.id);
    }

    @Test
    public void myListSavesUnsavesAndShowsOnItsTab() {
        MainActivity.UiBridge page = bridge(connected());
        then(() -> page.open("81000101"), o -> o.optBoolean("detail") && o.has("title"));
        // save toggles: the first call saves 81000101, the second empties the list, and the third
        // saves it again, so tab 5 lists it. After viewer, the saved ids read exactly the list
        // passed in.
        assertEquals("81000101", then(page::save, o -> o.optBoolean("saved")).optString("savedIds"));
        assertEquals("", then(page::save, o -> o.has("saved") && !o.optBoolean("saved")).optString("savedIds"));
        then(page::save, o -> o.optBoolean("saved"));
        then(page::back, o -> !o.optBoolean("detail"));
        assertEquals(map("My List", "81000101"), rows(then(() -> page.tab(5), BrowseTest::loaded)));
        assertEquals("81000103,81000104", then(() -> page.viewer("81000103,81000104"), o -> true).optString("savedIds"));
    }

    @Test
    public void theIntroJinglePlaysOnce() {
        // Gives the shadow player a 1500 ms duration for the jingle's resource URI, so advancing
        // 2000 ms runs past its end and introPlayer is released. A second introSound must not
        // create a new player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.garnero.chitrivo/" + R.raw.intro_jingle),
            new ShadowMediaPlayer.MediaInfo(1500, 0));
        signIn("viewer@example.com");
        MainActivity a = main();
        bridge(a).introSound();
        idle();
        MediaPlayer player = a.introPlayer;
        assertNotNull(player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        advance(2000);
        assertNull(a.introPlayer);
        bridge(a).introSound();
        idle();
        assertNull(a.introPlayer);
    }

    /**
     * Key presses become nativeKey calls, and OK is sent as separate down and up halves. Back
     * leads from details to the rows and from tab 4 to the four home ids. The activity must not
     * finish before exitApp and must finish after it.
     */
    @Test
    public void keysReachThePageAndBackLeadsFromDetailsHomeAndOut() {
        MainActivity a = connected();
        MainActivity.UiBridge page = bridge(a);
        key(a, DOWN, OK, BACK, KeyEvent.KEYCODE_MENU);
        // Quoting differs by key: down, back and menu use double quotes, while the OK halves use
        // single quotes.
        for (String k : new String[]{"\"down\"", "'ok-down'", "'ok-up'", "\"back\"", "\"menu\""}) assertTrue(k, sent("nativeKey(" + k + ")"));
        then(() -> page.open("81000102"), o -> o.optBoolean("detail") && o.has("title"));
        then(page::back, o -> !o.optBoolean("detail"));
        then(() -> page.tab(4), BrowseTest::loaded);
        assertEquals(ids("81000101,81000102,81000103,81000104"), all(then(page::back, BrowseTest::loaded)));
        assertFalse(a.isFinishing());
        page.exitApp();
        idle();
        assertTrue(a.isFinishing());
    }

    /**
     * Only create() runs, so screen is still null; back at that point must finish the activity
     * without throwing.
     */
    @Test
    public void backWhileTheStartUpSpinnerShowsLeavesWithoutACrash() {
        signIn("viewer@example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        started.add(controller);
        MainActivity a = controller.create().get();
        assertNull("the spinner still shows", a.screen);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * A state counts as loaded once it has rows and busy is false or absent.
     */
    static boolean loaded(JSONObject state) { return state.has("rows") && !state.optBoolean("busy"); }

    static JSONObject reply(int request) {
        // The prefix includes the request number and the comma after it, so reply(1) does not
        // match a reply to request 10 or 11.
        String prefix = "window.catalogReply&&catalogReply(" + request + ",";
        return json(script(prefix), prefix);
    }

    /** Each row's title and its card ids, comma-separated. */
    static Map<String, String> rows(JSONObject state) {
        Map<String, String> out = new LinkedHashMap<>();
        JSONArray rows = state.optJSONArray("rows");
        for (int i = 0; i < rows.length(); i++)
            out.put(rows.optJSONObject(i).optString("title"), String.join(",", cards(rows.optJSONObject(i).optJSONArray("cards"))));
        return out;
    }

    static List<String> cards(JSONArray cards) {
        List<String> out = new ArrayList<>();
        // Keeps card order; a card with no id adds an empty string.
        for (int i = 0; i < cards.length(); i++) out.add(cards.optJSONObject(i).optString("id"));
        return out;
    }

    static HashSet<String> all(JSONObject state) {
        // Merges all rows into one set, so duplicates across rows and row order are lost.
        HashSet<String> out = new HashSet<>();
        for (String ids : rows(state).values()) out.addAll(ids(ids));
        return out;
    }

    static Map<String, String> map(String... pairs) {
        Map<String, String> out = new LinkedHashMap<>();
        // Consecutive arguments pair up as key then value; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < pairs.length; i += 2) out.put(pairs[i], pairs[i + 1]);
        return out;
    }
}
