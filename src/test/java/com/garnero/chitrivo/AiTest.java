/*
 * Robolectric tests of the AI features, driven through the page's Native bridge against the local
 * servers that AppTest starts. They cover: match ranking gated by the suggestions setting and
 * answered from cache on repeat; a discovery session that is saved, reloaded after the activity is
 * recreated, and extended; caption-based preview scene picks, singly and in a batch; the still
 * points a forced preview asks for; and the Settings AI group for an admin versus another account.
 * A per-account daily counter kept in the server state shows which calls reached the cloud.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import local.server.LocalServer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * AppTest supplies sign-in, the activities, the looper helpers and the record of every script sent
 * to the page.
 */
public class AiTest extends AppTest {
    /**
     * Harbor Lights' id with the "nf:" prefix; discovery sessions are saved and reported under
     * this key.
     */
    static final String KEY = "nf:81000101";
    /** What the page's detailOpened() sends for Harbor Lights: its info, the votes and playable titles of its type. */
    static final String MATCHES = "{\"id\":\"81000101\",\"title\":\"Harbor Lights\",\"type\":\"movie\",\"likes\":[],\"dislikes\":[],"
        + "\"candidates\":[{\"id\":\"81000104\",\"title\":\"Night Shift Kitchen\",\"type\":\"movie\"},{\"id\":\"81000103\",\"title\":\"Monsoon Letters\",\"type\":\"movie\"}]}";
    /** The page's discoveryBody(Harbor Lights). */
    static final String DISCOVERY = "{\"title\":{\"id\":\"81000101\",\"title\":\"Harbor Lights\",\"type\":\"movie\",\"year\":\"2021\","
        + "\"story\":\"Two strangers rebuild a seaside cinema one summer.\"},\"preferences\":[],\"candidates\":[]}";

    /** The AI requests the cloud answered for the account today. */
    @SuppressWarnings("unchecked")
    static Map<String, Integer> used() {
        // The counter lives in the local server's shared state and is created on first read; its
        // keys are uid and date, joined by "|".
        return (Map<String, Integer>) LocalServer.state().computeIfAbsent("cloud.ai.used", k -> new ConcurrentHashMap<String, Integer>());
    }

    /**
     * Today's count for the signed-in account, 0 before any request.
     */
    static int used(MainActivity a) { return used().getOrDefault(AuthActivity.uid() + "|" + LocalDate.now(), 0); }

    /**
     * Text of the latest toast, or null when none was shown; the last test relies on the null.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The last script sent to the page that starts with the prefix, waiting for one. */
    static String last(String prefix) {
        // script() waits until some script contains the prefix; the scan below then keeps the last
        // script that starts with it, holding the synchronized list's lock while iterating.
        script(prefix);
        String found = null;
        synchronized (RecordingWebView.scripts) { for (String s : RecordingWebView.scripts) if (s.startsWith(prefix)) found = s; }
        return found;
    }

    @Test
    public void moreLikeThisRanksTheSuppliedCandidatesOnlyWhenOnThenFromTheCache() {
        MainActivity a = library("viewer@example.com");
        MainActivity.UiBridge page = bridge(a);
        int before = used(a);
        // With suggestions off, the request must not even be queued.
        a.prefs.edit().putBoolean("ai_suggestions", false).commit();
        page.aiMatches(MOVIE, MATCHES);
        assertTrue(a.ai.pending.isEmpty());
        a.prefs.edit().putBoolean("ai_suggestions", true).commit();
        page.aiMatches(MOVIE, MATCHES);
        String reply = "window.receiveAiMatches&&receiveAiMatches(\"81000101\",[\"81000103\",\"81000104\"])";
        // The reply lists the two candidates ranked, with Monsoon Letters before Night Shift
        // Kitchen.
        assertEquals(reply, script("receiveAiMatches("));
        assertEquals(before + 1, used(a));
        // Clearing the record makes the next script() wait for a fresh reply and not match the
        // first one.
        RecordingWebView.scripts.clear();
        page.aiMatches(MOVIE, MATCHES);
        assertEquals(reply, script("receiveAiMatches("));
        // The same reply with the count unchanged shows that the cache answered.
        assertEquals(before + 1, used(a));
    }

    @Test
    public void discoveryDuringPlaybackIsSavedReloadedAfterARestartAndExtended() throws Exception {
        MainActivity a = library("viewer@example.com");
        play(a, MOVIE, MOVIE);
        // 601 000 ms passes the ten-minute threshold by one second.
        advance(601_000); // ten minutes watched, discovery's threshold
        assertEquals("window.discoveryWatch&&discoveryWatch(\"nf:81000101\")", script("discoveryWatch("));
        bridge(a).aiDiscover(KEY, DISCOVERY);
        waitFor("discovery", () -> a.discovery.running.isEmpty());
        JSONObject session = a.discovery.load(KEY);
        assertTrue(session.optBoolean("done"));
        assertEquals("[\"Monsoon Letters\"]", session.getJSONArray("queries").toString());
        String found = "window.receiveDiscovery&&receiveDiscovery(\"nf:81000101\",";
        assertTrue(last(found).endsWith(",[\"nf:81000103\"])"));

        // Index 0 is the first MainActivity, because signIn removes its AuthActivity controller;
        // destroying it stands in for the app closing.
        started.get(0).pause().stop().destroy();
        MainActivity again = library("viewer@example.com");
        RecordingWebView.scripts.clear();
        // A new activity for the same account must rebuild the session from storage alone.
        bridge(again).aiLoadDiscovery(KEY, DISCOVERY);
        assertTrue(last(found).endsWith(",[\"nf:81000103\"])"));
        RecordingWebView.scripts.clear();
        bridge(again).aiDiscoverMore(KEY, DISCOVERY);
        waitFor("more", () -> again.discovery.running.isEmpty());
        String more = last(found);
        // Cuts the id list out of the last ",[" … "])" and drops the quotes, leaving
        // comma-separated ids.
        String ids = more.substring(more.lastIndexOf(",[") + 2, more.length() - 2).replace("\"", "");
        assertTrue(ids, ids.startsWith("nf:81000103,")); // pinned first
        // Compared as sets: only the first id's place is fixed.
        assertEquals(ids("nf:81000103,nf:81000104,pv:82000201,hs:83000301"), ids(ids));
    }

    @Test
    public void discoveryPassesASeedCandidateWithoutAnId() throws Exception {
        MainActivity a = library("viewer@example.com");
        bridge(a).aiDiscover(KEY, DISCOVERY.replace("\"candidates\":[]", "\"candidates\":[{\"title\":\"Harbor Nights\"}]"));
        waitFor("discovery", () -> a.discovery.running.isEmpty());
        // a.ai.status is the failure message, so a failed run reports why.
        assertTrue(a.ai.status, a.discovery.load(KEY).optBoolean("done"));
    }

    @Test
    public void subtitleAnalysisPicksTheCardPreviewScenesSinglyAndInABatch() throws Exception {
        MainActivity a = library("viewer@example.com");
        MainActivity.UiBridge page = bridge(a);
        page.analyseSubtitles(MOVIE, "Harbor Lights");
        idle();
        waitFor("the pick", () -> "Caption preview saved for Harbor Lights".equals(toast()));
        assertTrue(page.subtitleAnalysisReady(MOVIE));
        // Harbor Lights' 8 English cues start at 60 s + i·765 s; the longest offered line is the fourth.
        JSONObject pick = a.ai.cache.get("preview:nf:" + MOVIE);
        // The fourth cue, i = 3, starts at 60 + 3 × 765 = 2 355 s.
        assertEquals(2_355_000, pick.getLong("startMs"));
        // The second scene is the next cue, i = 4: 60 + 4 × 765 = 3 120 s.
        assertEquals(3_120_000, pick.getLong("secondStartMs"));

        page.previewVisibility(true);
        page.previewFocus(MOVIE, 96, 120, 640, 360);
        waitFor("the preview", () -> { advance(50); return a.previewVisible; }); // its steps wait on the main looper's clock
        assertTrue(a.previewAiSelected);
        assertEquals(2_355_000, a.previewAiStartMs);
        assertEquals(2, a.previewPlayer.getMediaItemCount()); // the two scenes
        JSONObject state = json(last(STATE), STATE);
        assertTrue(state.getBoolean("previewAiSelected"));
        assertEquals(2_355_000, state.getLong("previewAiStartMs"));

        // A batch over two titles also readies OTHER_MOVIE, which was never analysed singly.
        page.aiCaptionList("[{\"id\":\"81000101\",\"title\":\"Harbor Lights\"},{\"id\":\"81000104\",\"title\":\"Night Shift Kitchen\"}]");
        waitFor("the batch", () -> !a.captionPreview.busy);
        assertTrue(page.subtitleAnalysisReady(OTHER_MOVIE));

        // A title with no downloadable subtitle ends in a message and leaves the analysis not
        // ready.
        page.analyseSubtitles("hs:83000303", "River of Lanterns");
        idle();
        waitFor("the message", () -> "Caption preview: No downloadable subtitle track".equals(toast()));
        assertFalse(page.subtitleAnalysisReady("hs:83000303"));
    }

    @Test
    public void aForcedStillsPreviewNeedsPlaybackThenAsksForThreeStills() {
        MainActivity a = library("viewer@example.com");
        MainActivity.UiBridge page = bridge(a);
        page.aiForcePreview();
        idle();
        // Before any playback the request is refused with a toast.
        assertEquals("Start a title first", toast());
        PlaybackView view = play(a, MOVIE, MOVIE);
        page.aiForcePreview();
        advance(300); // the next playback tick
        // 104 minutes is 6 240 s, so 15, 23 and 31 % give 936, 1 435.2 and 1 934.4 s, each cut
        // down to the 10 s grid as 930, 1 430 and 1 930 s.
        assertEquals("AI preview: preparing three scene pictures", page.aiPreviewStatus());
        // 15, 23 and 31 % of 104 minutes, on the 10 s grid. The host goes no further: its
        // TextureView has no SurfaceTexture, so no still is captured.
        assertEquals(new HashSet<>(Arrays.asList(930_000L, 1_430_000L, 1_930_000L)), view.thumbs.aiPoints);
    }

    @Test
    public void pastTheDailyLimitTheLampShowsLimitAndSettingsShowUsageAndToggles() throws Exception {
        MainActivity a = library("admin@example.com");
        MainActivity.UiBridge page = bridge(a);
        // The admin flag arrives from the server after start-up.
        waitFor("the admin flag", () -> a.prefs.getBoolean("catalog_admin", false));
        String today = AuthActivity.uid() + "|" + LocalDate.now();
        used().put(today, 30); // the day's allowance spent
        // The count lives in the server state and not in the activity, so the finally block
        // removes it even when an assertion fails.
        try {
            page.aiMatches(MOVIE, MATCHES);
            // Past the allowance, the request makes the indicator report "limit".
            waitFor("the lamp", () -> page.aiIndicator().contains("\"limit\""));

            page.options();
            idle();
            SettingsScreen settings = (SettingsScreen) ShadowDialog.getLatestDialog();
            // DOWN and RIGHT open the AI group, and OK turns suggestions off; the page is told
            // through aiConfigChanged().
            press(settings, DOWN, RIGHT, OK);
            assertTrue(sent("aiConfigChanged()"));
            assertFalse(page.aiEnabled());
            press(settings, DOWN, OK);
            assertFalse(page.aiPreviewsEnabled());
            // An admin sees a third row, the usage check, that other accounts lack.
            assertEquals("[AI suggestions: Off, AI previews: Off, Check AI usage and status]", Arrays.toString(settings.rows()));
            press(settings, DOWN, OK);
            assertEquals("Checking AI usage…", toast());
            waitFor("the usage", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog usage = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("AI status", shadowOf(usage).getTitle().toString());
            // The usage dialog opens with today's count against the allowance, 30 of 30.
            assertTrue(shadowOf(usage).getMessage().toString().startsWith("30 / 30 requests used today\n"));
        } finally { used().remove(today); }
    }

    @Test
    public void forOthersTheAiGroupOffersOnlyTheTwoToggles() {
        signIn("viewer@example.com");
        MainActivity a = main();
        bridge(a).options();
        idle();
        SettingsScreen settings = (SettingsScreen) ShadowDialog.getLatestDialog();
        // A fourth row would sit where the two Downs lead; OK there starts no usage check, and
        // both toggles keep their values.
        press(settings, DOWN, RIGHT, DOWN, DOWN, OK);
        assertEquals("[AI suggestions: On, AI previews: Off]", Arrays.toString(settings.rows()));
        assertNull(toast()); // no usage check
    }
}
