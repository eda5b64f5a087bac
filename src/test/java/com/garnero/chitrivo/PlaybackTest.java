/*
 * Tests full-screen playback, the track menu, series episodes, card and details previews, voting
 * for discovery, and stream failure, using the local server's library. Each test opens the library
 * for one account and starts titles through helpers. It then drives MainActivity with key presses
 * and the page's UiBridge calls, advancing the clock. Checks read the player's selected tracks,
 * the shown text under a view, the app's preferences and the scripts recorded from the WebView.
 * state() picks the last recorded state script containing a given text and parses it.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.List;
import local.server.LocalServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppTest {
    /**
     * Series id; playing it starts episode 81000121, and the next episode is 81000122.
     */
    static final String SERIES = "81000102";

    /** The last state the app sent to the page that contains the text. */
    static JSONObject state(String contains) {
        // The scan holds the scripts' lock so an append from another thread cannot break the
        // iteration. Each match overwrites last, so the latest one wins, and last stays null when
        // nothing matches.
        String last = null;
        synchronized (RecordingWebView.scripts) { for (String s : RecordingWebView.scripts) if (s.startsWith(STATE) && s.contains(contains)) last = s; }
        return json(last, STATE);
    }

    /** The selected tracks of a type: heights for video, languages otherwise. */
    static String chosen(Player player, int type) {
        List<Object> out = new ArrayList<>();
        // Only selected tracks of the requested type count. The result is a list's toString, such
        // as [720] or [en], and [] when nothing is selected.
        for (Tracks.Group g : player.getCurrentTracks().getGroups())
            for (int i = 0; i < g.length; i++) if (g.getType() == type && g.isTrackSelected(i)) out.add(type == C.TRACK_TYPE_VIDEO ? g.getTrackFormat(i).height : g.getTrackFormat(i).language);
        return out.toString();
    }

    /** The text shown on the view or under it, or null when none shows. */
    static TextView shownText(View v) {
        // Searches depth first: the first shown, non-empty TextView in child order is returned.
        if (v instanceof TextView && v.isShown() && ((TextView) v).length() > 0) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) { TextView t = shownText(((ViewGroup) v).getChildAt(i)); if (t != null) return t; }
        return null;
    }

    /** Plays on to 60.5 s, into each title's first subtitle line (60 s to 64 s), and returns the line shown. */
    static TextView firstLine(PlaybackView view) {
        // Advancing by the gap to 60 500 ms puts playback half a second into the first line from
        // wherever the title is now.
        advance(60_500 - view.player.getCurrentPosition());
        waitFor("the first subtitle line", () -> shownText(view) != null);
        return shownText(view);
    }

    static String names(List<TrackMenu.Choice> choices) {
        List<String> out = new ArrayList<>(); for (TrackMenu.Choice c : choices) out.add(c.name); return out.toString();
    }

    @Test
    public void aMovieFromDetailsPlaysAndBackReturnsItToContinueWatching() throws Exception {
        MainActivity a = library("viewer@example.com");
        PlaybackView view = play(a, MOVIE, MOVIE);
        // Starting playback asks the page to go full screen.
        assertTrue(sent("setFullscreenPlayback(true)"));
        advance(60_000); // the controls hide after 10 s of playback
        press(a, BACK);
        // Back releases the player and clears the playing flag. The page's playbackReturned() then
        // lets Home show Continue Watching as the second shelf.
        assertTrue(view.released);
        assertFalse(a.playing);
        script("playbackReturned()");
        bridge(a).tab(1); // the page's Home
        waitFor("Continue Watching", () -> a.shelves.size() > 1 && a.shelves.get(1).name.equals("Continue Watching"));
        JSONObject card = state("Continue Watching").getJSONArray("rows").getJSONObject(1).getJSONArray("cards").getJSONObject(0);
        assertEquals(MOVIE, card.getString("id"));
        // The card's position is at least the 60 s played, and its duration is 104 minutes, that
        // is 6 240 000 ms.
        assertTrue(card.toString(), card.getInt("pos") >= 60_000 && card.getInt("dur") == 104 * 60_000);
        // After removal, the test waits for a state with rows whose history is empty; the row then
        // reads as an empty string.
        JSONObject s = then(() -> bridge(a).removeContinue(MOVIE), o -> o.has("rows") && o.optJSONArray("history").length() == 0);
        assertEquals("", BrowseTest.rows(s).get("Continue Watching")); // the page leaves empty rows out
    }

    @Test
    public void okPausesAndResumesHeldSeekKeysSpeedUpAndASecondPlayResumes() throws Exception {
        MainActivity a = library("viewer@example.com");
        PlaybackView view = play(a, MOVIE, MOVIE);
        // OK toggles an intentional pause, and a second OK resumes.
        press(a, OK);
        assertTrue(view.intentionalPause && !view.player.isPlaying());
        press(a, OK);
        assertTrue(!view.intentionalPause && view.player.isPlaying());
        // Right held for 2.4 s: 10 s steps, then 30 s steps after 2 s.
        long start = view.player.getCurrentPosition(), step = 0;
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, RIGHT));
        // There is the initial press plus twelve repeats, 200 ms apart. The press and repeats 1 to
        // 10 fall within 2 s and step 10 s each, which is 11 steps. Repeats 11 and 12, at 2.2 s
        // and 2.4 s, step 30 s each, so the target is start + 110 s + 60 s.
        for (int repeat = 1; repeat <= 12; repeat++) {
            advance(200);
            long before = view.seek.target;
            a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, RIGHT, repeat));
            step = view.seek.target - before;
            if (repeat == 1) assertEquals(10_000, step);
        }
        assertEquals(30_000, step);
        // Seeking holds the player paused. OK commits the target and resumes from at least there.
        assertTrue(view.seek.active && !view.player.isPlaying());
        long target = view.seek.target;
        assertEquals(start + 11 * 10_000 + 2 * 30_000, target);
        press(a, OK);
        assertFalse(view.seek.active);
        assertTrue(view.player.isPlaying() && view.player.getCurrentPosition() >= target);
        advance(15_000); // the controls hide again
        press(a, BACK);
        // Progress is stored per title under progress_nf_ plus the id. It covers the 15 s played
        // after the seek, and playing the same title again resumes from it.
        long saved = a.prefs.getInt("progress_nf_" + MOVIE, 0);
        assertTrue(saved >= target + 15_000);
        PlaybackView again = play(a, MOVIE, MOVIE);
        assertTrue(again.player.getCurrentPosition() >= saved);
    }

    @Test
    public void theTrackMenuChangesAudioSubtitlesQualityAndCaptionStyleForTheNextTitleToo() {
        MainActivity a = library("viewer@example.com");
        PlaybackView view = play(a, MOVIE, MOVIE);
        ExoPlayer player = view.player;
        // With no choice made, audio is English and no subtitle track is selected.
        assertEquals("[en] []", chosen(player, C.TRACK_TYPE_AUDIO) + " " + chosen(player, C.TRACK_TYPE_TEXT));
        press(a, KeyEvent.KEYCODE_MENU);
        // The menu lists audio, then subtitles ending in an appearance entry, then quality. The
        // presses below move between entries and columns, and the trailing comments name the entry
        // chosen.
        TrackMenu menu = a.languageMenu;
        assertEquals("[English, Hindi]", names(menu.audio));
        assertEquals("[Off, English, Hindi, Subtitle appearance]", names(menu.subtitles));
        assertEquals("[Auto, 1080p, 720p, 480p, Data saver]", names(menu.quality));
        press(menu, DOWN, OK); // audio: Hindi
        assertEquals("[hi]", chosen(player, C.TRACK_TYPE_AUDIO));
        press(menu, RIGHT, DOWN, DOWN, OK); // subtitles: Hindi
        assertEquals("[hi]", chosen(player, C.TRACK_TYPE_TEXT));
        // The escaped text is the first line of the subtitle track just chosen, read at 60.5 s.
        assertEquals("\u092a\u094d\u0930\u094b\u091c\u0947\u0915\u094d\u091f\u0930 \u0905\u092d\u0940 \u092d\u0940 \u091a\u0932\u0924\u093e \u0939\u0948\u0964", firstLine(view).getText().toString());
        press(menu, UP, UP, OK); // Off
        assertEquals("[]", chosen(player, C.TRACK_TYPE_TEXT));
        assertNull(shownText(view));
        press(menu, DOWN, OK); // English
        assertEquals("[en]", chosen(player, C.TRACK_TYPE_TEXT));
        TextView line = firstLine(view);
        assertEquals("The projector still works.", line.getText().toString());
        press(menu, DOWN, DOWN, DOWN, RIGHT, RIGHT, OK); // on to Quality: 720p
        assertEquals("[720]", chosen(player, C.TRACK_TYPE_VIDEO));
        assertEquals("720p", view.currentQuality());
        // Subtitle appearance: Large, Contrast, no drop shadow, position High.
        press(menu, UP, RIGHT, DOWN, DOWN, OK);
        // Choosing Subtitle appearance opens a PlaybackOptions dialog focused on its column at
        // index 2.
        PlaybackOptions options = (PlaybackOptions) ShadowDialog.getLatestDialog();
        assertEquals(2, options.column);
        // These presses pick Large, Contrast, shadow off and High. They are stored as caption_size
        // 2, caption_theme contrast, caption_shadow false and caption_position 2.
        press(options, DOWN, OK, DOWN, DOWN, OK, DOWN, DOWN, OK, DOWN, DOWN, DOWN, OK);
        assertEquals("2 contrast false 2", a.prefs.getInt("caption_size", 1) + " " + a.prefs.getString("caption_theme", "") + " " + a.prefs.getBoolean("caption_shadow", true) + " " + a.prefs.getInt("caption_position", 0));
        assertTrue(view.getHeight() > 0);
        // Size 2 sets the text to 4.6 % of the view height, within one pixel; for a 1080 px view
        // that is about 49.7 px. Contrast shows yellow text, and no shadow means radius 0.
        assertEquals(.046f * view.getHeight(), line.getTextSize(), 1);
        assertEquals(Color.YELLOW, line.getCurrentTextColor());
        assertEquals(0, line.getShadowRadius(), 0);
        advance(4_000);
        assertNull(shownText(view)); // the line ends at 64 s
        press(options, BACK);
        press(a, BACK, BACK);
        assertNull(a.playback);
        // The next title keeps the audio and subtitle languages, the quality and the caption
        // colour, so these choices outlive a single title.
        PlaybackView next = play(a, OTHER_MOVIE, OTHER_MOVIE);
        assertEquals("[hi] [en]", chosen(next.player, C.TRACK_TYPE_AUDIO) + " " + chosen(next.player, C.TRACK_TYPE_TEXT));
        assertEquals("720p", next.currentQuality());
        assertEquals(Color.YELLOW, firstLine(next).getCurrentTextColor());
    }

    @Test
    public void aSeriesOpensTheEpisodeOverlayPlaysTheNextEpisodeAndReturnsAtTheEnd() {
        MainActivity a = library("viewer@example.com");
        // With null as the last argument, the series starts at its first episode.
        PlaybackView first = play(a, SERIES, null);
        assertEquals("81000121", first.card.id);
        press(a, DOWN, RIGHT, RIGHT, OK); // Episodes
        assertTrue(script("openEpisodes(").contains("openEpisodes(true,1,1)")); // the playing episode's season and number
        assertTrue(a.episodeOverlay);
        bridge(a).closeEpisodes(); // the page's Back on its overlay
        idle();
        press(a, UP, UP, OK); // Next episode
        // The next episode gets a new PlaybackView, and the first one's player is released.
        waitFor("the next episode", () -> a.playback != first && a.playback != null && a.playback.player.isPlaying());
        assertEquals("81000122", a.playback.card.id);
        assertTrue(first.released);
        // 46 minutes runs past the episode's end. The end leaves playback, turns full screen off
        // and calls playbackReturned on the page.
        advance(46 * 60_000);
        assertNull(a.playback);
        assertFalse(a.playing);
        assertTrue(sent("setFullscreenPlayback(false)") && sent("playbackReturned()"));
    }

    @Test
    public void aCardPreviewStartsMutedUnmutesStopsOffersLanguagesAndIsPromoted() {
        MainActivity a = library("viewer@example.com");
        MainActivity.UiBridge page = bridge(a);
        page.previewVisibility(true);
        page.previewFocus(MOVIE, 96, 120, 640, 360);
        idle();
        // Focusing a card only schedules the preview task; the player is created once its delay
        // has run.
        assertTrue(a.previewTask != null && a.previewPlayer == null); // not before the delay
        waitFor("the preview", () -> { advance(50); return a.previewVisible; }); // its delays run on the looper's clock
        ExoPlayer preview = a.previewPlayer;
        // The preview view sits below the WebView in root and starts muted.
        assertTrue(a.root.indexOfChild(a.previewView) < a.root.indexOfChild(a.web)); // behind the page
        assertTrue(preview.isPlaying());
        assertEquals(0f, preview.getVolume(), 0);
        // Sound waits for both the page's previewPresented call and introFinished.
        page.previewPresented(MOVIE);
        idle();
        assertEquals(0f, preview.getVolume(), 0); // the intro still runs
        page.introFinished();
        idle();
        assertEquals(1f, preview.getVolume(), 0);
        // Focusing another card stops the old player, which goes idle, and a new one replaces it.
        page.previewFocus(OTHER_MOVIE, 96, 520, 640, 360);
        idle();
        assertEquals(Player.STATE_IDLE, preview.getPlaybackState());
        assertTrue(a.previewPlayer != preview);

        details(a, MOVIE);
        waitFor("the details preview", () -> { advance(50); return a.previewVisible && a.previewCardId.equals(MOVIE); });
        // On the details page, tracks() opens PlaybackOptions in title mode on the preview player,
        // with two audio tracks and three subtitle choices.
        page.tracks();
        idle();
        PlaybackOptions options = (PlaybackOptions) ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing() && options.titleMode);
        assertEquals(2, options.audio.size());
        assertEquals(3, options.text.size()); // Off, English, Hindi
        assertSame(a.previewPlayer, options.player);
        press(options, BACK);
        ExoPlayer running = a.previewPlayer;
        // Promotion hands the same running player to playback, clears the preview player and
        // unmutes.
        page.promotePreview(MOVIE);
        idle();
        assertSame(running, a.playback.player);
        assertTrue(a.playing && running.isPlaying());
        assertNull(a.previewPlayer);
        assertEquals(1f, running.getVolume(), 0);
    }

    @Test
    public void aSeriesPreviewIsPromotedToItsEpisodeAndATwoScenePreviewUnderAMinuteStillPlays() {
        MainActivity a = library("viewer@example.com");
        MainActivity.UiBridge page = bridge(a);
        page.previewVisibility(true);
        details(a, SERIES);
        waitFor("the series preview", () -> { advance(50); return a.previewVisible; });
        ExoPlayer running = a.previewPlayer;
        long at = running.getCurrentPosition();
        page.promotePreview(SERIES); // the page's Play while the title's own preview shows
        idle();
        assertSame(running, a.playback.player);
        // The promoted series preview keeps its position and plays on as episode 81000121. Moving
        // to the next episode therefore saves at least that position for it.
        assertTrue(running.isPlaying() && running.getCurrentPosition() >= at);
        press(a, DOWN, RIGHT, RIGHT, OK); // Episodes
        assertTrue(a.episodeOverlay);
        page.closeEpisodes();
        idle();
        press(a, UP, UP, OK); // Next episode
        waitFor("the next episode", () -> a.playback != null && a.playback.card.id.equals("81000122") && a.playback.player.isPlaying());
        assertTrue(a.prefs.getInt("progress_nf_81000121", 0) >= at);

        press(a, BACK, BACK);
        // Analysing subtitles gives the movie AI scenes. Its details preview then holds two media
        // items, and promotion still starts playback.
        page.analyseSubtitles(MOVIE, "Harbor Lights");
        waitFor("the AI scenes", () -> page.subtitleAnalysisReady(MOVIE));
        details(a, MOVIE);
        waitFor("the two-scene preview", () -> { advance(50); return a.previewVisible && a.previewPlayer.getMediaItemCount() == 2; });
        page.promotePreview(MOVIE);
        waitFor("playback of " + MOVIE, () -> a.playback != null && a.playback.card.id.equals(MOVIE) && a.playback.player.isPlaying());
    }

    @Test
    public void aTitleThePageKeepsAsLovedAsksForDiscoveryAtOnceAndItsSessionIsKeptForTaste() throws Exception {
        MainActivity a = library("viewer@example.com");
        play(a, MOVIE, MOVIE);
        // The callback of the playbackVote script is answered with 2, the page's Loved. A second
        // later the title is sent to discovery without waiting for watch time.
        RecordingWebView.callbacks.get(script("playbackVote(\"81000101\")")).onReceiveValue("2"); // the page's Loved
        advance(1_000);
        assertTrue(sent("discoveryWatch(\"nf:81000101\")")); // unrated, it waits for ten minutes watched
        advance(60_000);
        press(a, BACK);
        JSONObject session = new JSONArray(bridge(a).tasteSessions()).getJSONObject(0);
        // The taste session records the id, the source playback and a 6240 s duration for the
        // 104-minute movie, with at least the 60 s watched.
        assertEquals("81000101 playback 6240.0", session.getString("id") + " " + session.getString("source") + " " + session.getDouble("durationSeconds"));
        assertTrue(session.toString(), session.getDouble("watchedSeconds") >= 60);
    }

    @Test
    public void aStreamThatCannotBePlayedShowsTheToastAndReturnsToBrowsing() {
        MainActivity a = library("viewer@example.com");
        details(a, MOVIE);
        // The streamsDown flag makes the server fail streams; the finally block removes it so
        // later tests stream normally.
        LocalServer.state().put("library.streamsDown", Boolean.TRUE);
        try {
            bridge(a).play(MOVIE);
            waitFor("the stream's error", () -> sent("playbackReturned()"));
        } finally {
            LocalServer.state().remove("library.streamsDown");
        }
        // The failure shows the toast, turns full screen on and then off, and leaves no playback.
        assertEquals("This stream couldn’t be played. Try another title.", ShadowToast.getTextOfLatestToast());
        assertTrue(sent("setFullscreenPlayback(true)") && sent("setFullscreenPlayback(false)"));
        assertNull(a.playback);
        assertFalse(a.playing);
    }
}
