/*
 * Tests for small playback mistakes that gave visibly wrong results: the provider reported when
 * playback stops, OK on the paused screen and its cast panel, seeking on a stream of unknown
 * length, and the quality list in the track menu. The local key() helper sends only a key-down
 * event, straight to MainActivity.dispatchKeyEvent. Each test builds its activity through
 * AppTest's connected() or main() and plays a title before checking the player, the menu or the
 * script sent to the page.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import androidx.media3.common.MediaItem;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Issue 12: plain slips that gave a visibly wrong result. */
public class SlipsTest extends AppTest {
    /**
     * Sends only ACTION_DOWN, with no matching key-up, straight to the activity.
     */
    static void key(MainActivity a, int code) { a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); }

    @Test
    public void stopTellsThePageTheTitleOfItsOwnService() {
        MainActivity a = connected();
        // Asks for the pv catalog and waits until the card keyed pv:82000201 has arrived, so
        // play() can find it.
        bridge(a).catalog(1, "provider-home", "pv", "");
        waitFor("the pv catalog", () -> a.providerCatalog.cards.containsKey("pv:82000201"));
        play(a, "pv:82000201");
        // a.provider still reads "nf" while the pv title plays. The stop report must therefore
        // take the service from the title's own id.
        assertEquals("nf", a.provider);
        // Two Backs end playback. The actorWatchFinished call must carry the pv id.
        key(a, KeyEvent.KEYCODE_BACK); key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(script("actorWatchFinished(").contains("(\"pv:82000201\","));
    }

    @Test
    public void pausedScreenOkResumesAndShowsOnlyTheNewCast() throws Exception {
        MainActivity a = connected();
        PlaybackView p = play(a, "81000101");
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // paused: only "▶ Resume" shows, focused
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right keeps focus on the only button, so centre resumes playback and opens no track
        // menu.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(a.languageMenu);
        assertTrue(p.player.getPlayWhenReady());

        // A 60×90 JPEG is written into the enrichment art folder under the same name that the
        // second cast entry's URL ends with. The test then waits until castPhotos[1] is filled.
        String photo = "ab".repeat(32) + ".jpg";
        ImageIO.write(new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB), "jpg", new File(a.enrichment.art, photo));
        bridge(a).setPauseCast("nf:81000101", "[{\"name\":\"Mira Kapoor\",\"role\":\"Leela\"},"
                + "{\"name\":\"Daniel Reyes\",\"role\":\"Tom\",\"photo\":\"https://mirror-art.local/" + photo + "\"}]");
        waitFor("the second photo", () -> p.castPhotos[1] != null);
        // A one-entry cast replaces the two-entry one. All four slots are rebuilt, so the old
        // second entry's name, role and photo are all cleared.
        bridge(a).setPauseCast("nf:81000101", "[{\"name\":\"Ana Holt\",\"role\":\"Director\"}]");
        idle();
        assertArrayEquals(new String[]{"Ana Holt", null, null, null}, p.castNames);
        assertNull(p.castRoles[1]);
        assertNull(p.castPhotos[1]);
    }

    @Test
    public void seekKeysOnAStreamOfUnknownLengthMoveTenSeconds() {
        signIn("viewer@example.com");
        MainActivity a = main();
        waitFor("the featured row", () -> !a.shelves.isEmpty());
        // An m3u8 URL under /live/ is started directly, giving the stream whose length is not
        // known.
        a.startVideo(a.shelves.get(0).cards.get(0), "https://cloud-service.example/live/1/index.m3u8", "");
        PlaybackView p = a.playback;
        waitFor("the live stream playing", () -> p.player.isPlaying());
        advance(30000);
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND);
        // After 30,000 ms of playback, rewind lands on 20,000 and fast forward returns to 30,000,
        // a ten-second step each way.
        assertEquals(20000, p.player.getCurrentPosition());
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(30000, p.player.getCurrentPosition());
    }

    @Test
    public void trackMenuTicksOneRowForASaved480() {
        MainActivity a = connected();
        // The 480 height is saved before playback starts, so the menu must tick exactly one
        // quality entry, "480p".
        a.prefs.edit().putInt("quality_height", 480).apply();
        play(a, "81000101");
        key(a, KeyEvent.KEYCODE_MENU);
        List<String> ticked = a.languageMenu.quality.stream().filter(c -> c.selected).map(c -> c.name).collect(Collectors.toList());
        assertEquals(List.of("480p"), ticked);
    }

    @Test
    public void trackMenuPicksFromAShorterQualityListAfterTheTracksChange() {
        MainActivity a = connected();
        PlaybackView p = play(a, "81000101");
        key(a, KeyEvent.KEYCODE_MENU);
        TrackMenu menu = a.languageMenu;
        // The test waits until the menu lists five qualities before navigating it.
        waitFor("the tracks", () -> menu.quality.size() == 5);
        press(menu, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, OK); // Quality: Data saver
        // The new item has one 720p variant. The menu's list drops to two entries, and OK must
        // store 720 from that shorter list.
        p.player.setMediaItem(MediaItem.fromUri("https://cloud-service.example/live/1/index.m3u8")); // one 720p variant
        p.player.prepare();
        waitFor("the new tracks", () -> menu.quality.size() == 2);
        press(menu, OK);
        assertEquals(720, a.prefs.getInt("quality_height", 0));
    }
}
