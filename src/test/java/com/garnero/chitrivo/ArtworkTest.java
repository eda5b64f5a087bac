/*
 * Checks how title artwork is chosen, cached, served and drawn, using the app's page bridge and
 * its WebView request handling. Each test calls MainActivity through bridge methods, then reads
 * the scripts the app sent back with data, which cuts the JSON argument out of a named call. Image
 * URLs are fetched with intercept, which hands a GET request to the activity's WebView client as
 * the page's own image load would. drawn lays a view out at 1280 by 720 and draws it on Recording,
 * which collects the text and font family of each drawText call so tests can assert on what the
 * native screens painted.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ArtworkTest extends AppTest {
    /**
     * Home card shared by the home-art test; the assertions expect its id 81000101 to resolve
     * through the TMDB path with awards and enrichment.
     */
    static final String HARBOR = "{\"id\":\"81000101\",\"key\":\"nf:81000101\",\"title\":\"Harbor Lights\",\"year\":\"2021\",\"type\":\"movie\"}";

    /**
     * Sends two cards to prepareHomeArt: HARBOR must come back with source TMDB, a proxied poster
     * and a placed logo. The second card carries its own fallbackPoster and must come back with
     * that poster unchanged and no source. Each returned image must then have a non-empty body
     * through interception. restoreHomeArt must answer from the cache with the same poster that
     * was first returned.
     */
    @Test
    public void homeArtworkComesFromTmdbThroughTheCacheWithAwards() throws Exception {
        signIn("viewer@example.com");
        MainActivity a = main();
        String fallback = "https://library-c.example/img/poster/83000303.jpg";
        String unknown = "{\"id\":\"83000303\",\"key\":\"hs:83000303\",\"title\":\"River of Lanterns\",\"year\":\"2017\",\"type\":\"movie\",\"fallbackPoster\":\"" + fallback + "\"}";
        // The bridge calls below run only after the activity has home shelves.
        waitFor("home rows", () -> !a.shelves.isEmpty());
        bridge(a).prepareHomeArt("[" + HARBOR + "," + unknown + "]");
        JSONObject art = data("homeArtReady(\"81000101\"");
        assertEquals("TMDB", art.getString("source"));
        // The poster is the image address percent-encoded into the url parameter of the wsrv.nl
        // proxy, so only that prefix is checked.
        assertTrue(art.getString("poster"), art.getString("poster").startsWith("https://wsrv.nl/?url=https%3A%2F%2Fimage.tmdb.org%2Ft%2Fp%2Fw500%2Fp910101.jpg"));
        assertTrue(art.toString(), art.has("logoPlacement") && art.getString("logo").contains("l910101en.png"));
        // Each of the three images is fetched as the page would load it, and the test requires a
        // non-empty body for each.
        for (String key : new String[]{"poster", "landscape", "logo"}) assertTrue(key, body(intercept(a, art.getString(key))).length > 0);
        JSONObject own = data("homeArtReady(\"83000303\"");
        // A title with no outside art keeps its own poster and gets no source key.
        assertFalse(own.has("source"));
        assertEquals(fallback, own.getString("poster"));
        assertTrue(body(intercept(a, fallback)).length > 0);
        assertEquals("Best Cinematography · winner (2022) · +1", data("homeAwardsReady(\"81000101\"").getString("award"));
        // Restoring with HARBOR alone must report the poster cached by the prepare call above.
        bridge(a).restoreHomeArt("[" + HARBOR + "]");
        assertEquals(art.getString("poster"), data("homeArtCached(\"81000101\"").getString("poster"));
    }

    /**
     * Plays MOVIE, asks for enrichment of it and queues a second title. It then advances the clock
     * until downloadEnabled turns on, after which the artwork upgrade must be ready and the page
     * told to upgrade during playback. The enriched poster and first cast photo must point at the
     * mirror-art host and be servable. The queued title is delivered later, and pausing draws the
     * first actor's name on the controls. A page reload resends the saved artwork.
     */
    @Test
    public void enrichmentRunsPastTheWorkBudgetAndShowsTheCast() throws Exception {
        MainActivity a = library("viewer@example.com");
        play(a, MOVIE);
        bridge(a).enrich("nf:81000101", "Harbor Lights", "2021", "movie");
        bridge(a).queueEnrichment("[{\"key\":\"nf:81000104\",\"title\":\"Night Shift Kitchen\",\"year\":\"2022\",\"type\":\"movie\"}]");
        // Steps of 1000 ms, at most 310 of them, give up to 310 simulated seconds; the loop stops
        // as soon as downloadEnabled turns on.
        for (int i = 0; i < 310 && !a.enrichment.downloadEnabled; i++) advance(1000);
        assertTrue(a.enrichment.downloadEnabled && bridge(a).artworkUpgradeReady() && sent("upgradeArtworkDuringPlayback()"));
        JSONObject data = data("receiveTitleEnrichment(\"nf:81000101\"");
        String actor = data.getJSONArray("cast").getJSONObject(0).getString("name");
        for (String image : new String[]{data.getString("poster"), data.getJSONArray("cast").getJSONObject(0).getString("photo")}) {
            assertTrue(image, image.startsWith("https://mirror-art.local/"));
            assertTrue(body(intercept(a, image)).length > 0);
        }
        // Each poll advances 300 ms before checking, so the queued title gets clock time to be
        // processed.
        waitFor("the queued title", () -> { advance(300); return sent("receiveTitleEnrichment(\"nf:81000104\""); });
        // After the play/pause key and an idle pass, drawing the controls must produce the actor's
        // name.
        a.playback.controls.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        idle();
        assertTrue(drawn(a.playback.controls).texts.contains(actor));
        // Reloading the page makes the app resend saved artwork, which must hold this title's key
        // and its cast.
        pageLoaded(a);
        String saved = script("receiveSavedArtwork(");
        assertTrue(saved, saved.contains("\"key\":\"nf:81000101\"") && saved.contains(actor));
        // Clearing the recorded scripts ensures the reply checked below comes from the second
        // enrich call.
        RecordingWebView.scripts.clear();
        bridge(a).enrich("nf:81000101", "Harbor Lights", "2021", "movie"); // a stored result is sent at once
        assertTrue(script("receiveTitleEnrichment(\"nf:81000101\"").contains(actor));
    }

    /**
     * Plants a file in title-art before the activity starts, and library() must remove that
     * folder. A card that has only ids gets an empty body until allowDefaultArtwork lists its art
     * URL. An image URL of the TMDB kind is served without being listed and is stored under
     * artwork.root. The folder is then recreated, and it must survive a second main(), so the
     * removal does not repeat.
     */
    @Test
    public void theCacheGateServesApprovedImagesAndTheResetRunsOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File old = new File(app.getFilesDir(), "title-art/old.jpg");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        MainActivity a = library("viewer@example.com");
        assertFalse(old.getParentFile().exists());
        String poster = a.findCard(OTHER_MOVIE).art; // a card of ids only: no home artwork is asked for it
        // Before approval, a response is returned but its body is empty.
        assertEquals(0, body(intercept(a, poster)).length);
        bridge(a).allowDefaultArtwork("[\"" + poster + "\"]"); // as the page does for each picture it shows
        assertTrue(body(intercept(a, poster)).length > 0);
        String approved = "https://image.tmdb.org/t/p/w500/p910101.jpg";
        assertTrue(body(intercept(a, approved)).length > 0);
        // The cache file name is TitleEnrichment.digest of the full URL followed by .jpg.
        assertTrue(new File(a.artwork.root, TitleEnrichment.digest(approved) + ".jpg").isFile());
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        main();
        assertTrue(old.exists());
    }

    /**
     * The primary ambient colour must match the hue of the top-left pixel of the cached image to
     * within 5 degrees; saturation and value are not compared.
     */
    @Test
    public void ambientColoursComeFromTheImage() throws Exception {
        signIn("viewer@example.com");
        MainActivity a = main();
        String url = "https://image.tmdb.org/t/p/w500/p910101.jpg";
        bridge(a).ambient("81000101", url);
        String s = script("receiveMirrorAmbient(");
        // Splitting on double quotes gives the id at index 1 and the next quoted value at index 3,
        // which is read as the primary colour.
        String primary = s.split("\"")[3];
        byte[] image = a.artwork.get(url, "");
        float[] expected = new float[3], got = new float[3];
        Color.colorToHSV(BitmapFactory.decodeByteArray(image, 0, image.length).getPixel(0, 0), expected);
        Color.colorToHSV(Color.parseColor(primary), got);
        assertEquals(s, expected[0], got[0], 5);
    }

    /**
     * Opens the settings dialog during playback and gathers the font families drawn by its
     * SettingsScreen.Screen and by the player controls. Together they must be exactly the three
     * wordmark fonts, so text drawn with a null typeface adds "default" and fails the equality.
     */
    @Test
    public void settingsAndPlayerDrawWithTheThreeFonts() throws Exception {
        MainActivity a = library("viewer@example.com");
        play(a, MOVIE);
        bridge(a).options();
        idle();
        // Searches the latest dialog's decor view for the settings Screen view.
        Set<String> fonts = drawn(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SettingsScreen.Screen.class)).fonts;
        fonts.addAll(drawn(a.playback.controls).fonts);
        assertEquals(Set.of("wordmarks/Inter.ttf", "wordmarks/InterTight.ttf", "wordmarks/Syne.ttf"), fonts);
    }

    /** The JSON argument after the quoted first argument of the first script with that call. */
    static JSONObject data(String call) throws Exception {
        String s = script(call);
        // Example: for the call homeArtReady("81000101" and the script
        // homeArtReady("81000101",{...}), the start index skips the call plus one character, the
        // comma, and the end index stops before the last ')'.
        return new JSONObject(s.substring(s.indexOf(call) + call.length() + 1, s.lastIndexOf(')')));
    }

    /**
     * Builds a GET request for the URL with no headers, not for the main frame, and returns
     * whatever the activity's WebViewClient, taken from the shadow of a.web, answers to
     * shouldInterceptRequest.
     */
    static WebResourceResponse intercept(MainActivity a, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        return shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, request);
    }

    /**
     * Reads the whole response stream; a null response or null data throws a NullPointerException.
     */
    static byte[] body(WebResourceResponse response) throws Exception { return response.getData().readAllBytes(); }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A canvas that keeps each text drawn on it and the font it was drawn with. */
    static final class Recording extends Canvas {
        final List<String> texts = new ArrayList<>();
        /**
         * A TreeSet keeps the family names sorted and without duplicates.
         */
        final Set<String> fonts = new TreeSet<>();
        /**
         * Backed by a 1280 by 720 bitmap, the same size drawn() lays views out at.
         */
        Recording() { super(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)); }
        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // A null typeface is recorded as "default"; otherwise the family name comes from
            // Robolectric's shadow font description.
            fonts.add(paint.getTypeface() == null ? "default" : shadowOf(paint.getTypeface()).getFontDescription().getFamilyName());
        }
    }

    /**
     * Lays the view out at 1280 by 720 before drawing, so a view with no parent still gets a size.
     * Only the drawText(String, float, float, Paint) overload is recorded, so text drawn through
     * other overloads goes unseen.
     */
    static Recording drawn(View view) {
        Recording canvas = new Recording();
        view.layout(0, 0, 1280, 720);
        view.draw(canvas);
        return canvas;
    }
}
