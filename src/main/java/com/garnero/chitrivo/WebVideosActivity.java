/*
 * Hosts a catalog page built from bundled HTML in a WebView whose script calls the Bridge to fetch
 * website pages, pass along player choices and start playback. Fetches run one at a time on a
 * single worker thread, follow redirects by hand, and are handed back through receivePage only if
 * no newer fetch has started. Playback uses either ExoPlayer for direct media URLs or a second
 * WebView that wraps an embedded player in an iframe, with tagged buttons laid over it. Key events
 * show the buttons, seek, or send commands to an injected control script, and closePlayer tears
 * down whichever player is open and shows the catalog again.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class WebVideosActivity extends Activity {
    /**
     * Callback for webCommand, given the JSON object that the injected control script returned.
     */
    interface ControlResult {
        void receive(JSONObject result);
    }

    /**
     * catalog lives as long as the activity, while embed, player and video are set only while a
     * player is open; whether they are null is how dispatchKeyEvent, setChrome and closePlayer
     * tell which mode is active.
     */
    WebView catalog, embed; ExoPlayer player; PlayerView video; FrameLayout root; SeekFramePreview seekFrame;
    /**
     * hideChrome is posted with a delay by armChrome; closed is set in onDestroy so replies that
     * arrive late are dropped.
     */
    final Handler chromeHandler = new Handler(Looper.getMainLooper()); final Runnable hideChrome = () -> setChrome(false); volatile boolean closed;
    /**
     * generation is bumped by each fetch and by onDestroy, and is compared in reply, so only the
     * newest fetch's result reaches the page.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(); int generation;
    /**
     * playerChoices holds up to 12 entries from Bridge.players, each of which passed checked;
     * watchPage becomes the base URL of the embed wrapper page.
     */
    JSONArray playerChoices = new JSONArray(); String watchPage = "https://reelix.ac/";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        root = new FrameLayout(this); root.setBackgroundColor(0xFF101014); setContentView(root);
        catalog = new WebView(this); catalog.setBackgroundColor(0xFF101014);
        catalog.getSettings().setJavaScriptEnabled(true); catalog.getSettings().setDomStorageEnabled(true);
        catalog.getSettings().setAllowFileAccess(false); catalog.getSettings().setAllowContentAccess(false);
        // Exposes the Bridge to the catalog page's script under the name Source.
        catalog.addJavascriptInterface(new Bridge(), "Source");
        catalog.setWebViewClient(new WebViewClient() {
            // Returning true blocks every navigation, so the catalog never leaves the bundled page
            // and must reach websites through the Bridge.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @Override public void onPageFinished(WebView view, String url) {
                // Restores the source URL last saved by Bridge.fetch, falling back to the default
                // on first run.
                String source = getSharedPreferences("web_video_sources", MODE_PRIVATE).getString("url", "https://reelix.ac/");
                catalog.evaluateJavascript("setSource(" + JSONObject.quote(source) + ")", null);
            }
        });
        root.addView(catalog, new FrameLayout.LayoutParams(-1, -1));
        try {
            String page = AiAssist.read(getAssets().open("web-videos.html"), 300000);
            // The bundled page is given an https base URL; if the asset cannot be read, the
            // activity finishes.
            catalog.loadDataWithBaseURL("https://chitrivo-sources.local/", page, "text/html", "UTF-8", null);
        } catch (Exception e) { finish(); }
    }

    static URL checked(String raw) throws Exception {
        URL url = new URL(raw);
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null) throw new IOException("Use a public HTTPS URL");
        return url;
    }

    void reply(String purpose, String url, String html, String error, int expected) {
        // Runs on the UI thread and drops the reply if the activity is closed or a newer fetch
        // started: fetch A takes generation 1, fetch B takes 2, and A's later reply with expected
        // 1 is discarded.
        runOnUiThread(() -> { if (!closed && expected == generation) catalog.evaluateJavascript("receivePage("
            + JSONObject.quote(purpose) + "," + JSONObject.quote(url) + "," + JSONObject.quote(html) + "," + JSONObject.quote(error) + ")", null); });
    }
    void fetch(String raw, String purpose) {
        // Called on the UI thread, so generation is only changed and read there.
        final int expected = ++generation;
        worker.execute(() -> {
            try {
                // Redirects are followed by hand so every hop is checked again as a public HTTPS URL.
                URL url = checked(raw); String html = ""; for (int i = 0; i < 5; i++) {
                    // Each pass makes one request; a 3xx continues to the next pass, and five
                    // passes that all redirect leave html empty.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
                    connection.setRequestProperty("User-Agent", MainActivity.UA);
                    try { int code = connection.getResponseCode(); if (code >= 300 && code < 400) {
                        // The Location header is resolved against the current URL, so relative
                        // redirects work, and the new target must pass checked again.
                        url = checked(new URL(url, connection.getHeaderField("Location")).toString()); continue; }
                        if (code != 200) throw new IOException("Website returned " + code);
                        // The content type must contain "html" in any case; media and other types
                        // are turned away with a message.
                        String mime = connection.getContentType(); if (mime == null || !mime.toLowerCase().contains("html"))
                            throw new IOException("This URL is not a catalog page. Use a website page or a direct MP4/M3U8 video.");
                        // A limit of 3 MiB is passed to AiAssist.read for the page body.
                        html = AiAssist.read(connection.getInputStream(), 3 * 1024 * 1024); break;
                    } finally { connection.disconnect(); } }
                // An empty html after the loop is reported as too many redirects.
                if (html.isEmpty()) throw new IOException("Too many redirects");
                // Reports the final URL after redirects, so the page can resolve links against it.
                reply(purpose, url.toString(), html, "", expected);
            } catch (Exception error) { reply(purpose, raw, "", error.getMessage() == null ? "Could not fetch this page" : error.getMessage(), expected); }
        });
    }

    void openPlayer(String raw, boolean direct) {
        // Any open player is closed first, so only one player is on screen at a time.
        try { URL url = checked(raw); closePlayer(); catalog.setVisibility(View.GONE);
            seekFrame = new SeekFramePreview(this, root);
            if (direct) {
                player = new ExoPlayer.Builder(this).build(); video = new PlayerView(this); video.setPlayer(player);
                video.setControllerShowTimeoutMs(10000); video.setKeepScreenOn(true); root.addView(video, new FrameLayout.LayoutParams(-1, -1));
                player.addListener(new Player.Listener() { @Override public void onPlayerError(PlaybackException error) {
                    Toast.makeText(WebVideosActivity.this, "This video could not play. Press Back to return.", Toast.LENGTH_LONG).show(); } });
                // Playback starts at once; errors only show a toast, leaving Back to close the
                // player.
                player.setMediaItem(MediaItem.fromUri(raw)); player.prepare(); player.play(); video.requestFocus();
            } else {
                embed = new WebView(this); embed.setBackgroundColor(0xFF000000); embed.getSettings().setJavaScriptEnabled(true);
                embed.getSettings().setDomStorageEnabled(true); embed.getSettings().setAllowFileAccess(false);
                embed.getSettings().setAllowContentAccess(false); embed.getSettings().setMediaPlaybackRequiresUserGesture(false);
                embed.setWebChromeClient(new WebChromeClient()); embed.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView view, String page) {
                        // Hides native controls on video elements in the wrapper page once it
                        // loads.
                        view.evaluateJavascript("document.querySelectorAll('video').forEach(v=>{v.controls=false;v.setAttribute('playsinline','');});", null); }
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Top-level navigations are blocked when the target fails checked or has a
                        // different host than the player URL; for player.example, a jump to
                        // other.example is cancelled, while subframe loads are not filtered here.
                        try { return request.isForMainFrame() && !checked(request.getUrl().toString()).getHost().equals(url.getHost()); }
                        catch (Exception error) { return true; } }
                    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        if (request.isForMainFrame()) Toast.makeText(WebVideosActivity.this, "Player could not load. Try another player or press Back.", Toast.LENGTH_LONG).show(); }
                    @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // Certificate errors cancel the load instead of proceeding.
                        handler.cancel(); Toast.makeText(WebVideosActivity.this, "A player connection has a certificate error. Try another player.", Toast.LENGTH_LONG).show(); }
                });
                root.addView(embed, new FrameLayout.LayoutParams(-1, -1));
                // The player URL is HTML-escaped before being placed in the iframe src attribute.
                String html = "<!doctype html><meta name='viewport' content='width=device-width,initial-scale=1'><meta name='referrer' content='origin'><style>html,body,iframe{margin:0;width:100%;height:100%;border:0;background:black}</style><iframe src=\"" + TextUtils.htmlEncode(raw)
                    + "\" allow='autoplay; encrypted-media; fullscreen; picture-in-picture' allowfullscreen referrerpolicy='origin'></iframe>";
                // The wrapper's base URL is the page the players came from, so the player gets its origin as referrer.
                embed.loadDataWithBaseURL(watchPage, html, "text/html", "UTF-8", null); embed.requestFocus();
                // The tag lets setChrome and closePlayer find this button without keeping a field
                // for it.
                Button settings = PlayerChrome.button(this, "Quality · Audio · CC", this::webSettings); settings.setTag("sourceSettings");
                settings.setText("Quality · Audio · CC"); settings.setOnClickListener(view -> webSettings());
                FrameLayout.LayoutParams settingsParams = new FrameLayout.LayoutParams(-2, 96);
                settingsParams.gravity = Gravity.RIGHT | Gravity.BOTTOM; settingsParams.setMargins(24, 24, 24, 24); root.addView(settings, settingsParams);
            }
            Button back = PlayerChrome.button(this, "‹ Back to videos", this::closePlayer); back.setTag("sourceBack");
            back.setText("← Back to videos"); back.setOnClickListener(view -> closePlayer());
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(-2, 96);
            backParams.gravity = Gravity.LEFT | Gravity.TOP; backParams.setMargins(24, 24, 24, 24);
            root.addView(back, backParams);
            // The alternatives button appears only for embedded players when more than one choice
            // exists.
            if (!direct && playerChoices.length() > 1) { Button players = PlayerChrome.button(this, "Other players", () -> {}); players.setTag("sourceAlternatives");
                players.setText("Other players");
                players.setOnClickListener(view -> { String[] labels = new String[playerChoices.length()];
                    for (int i = 0; i < labels.length; i++) { JSONObject item = playerChoices.optJSONObject(i);
                        // Entries without a name get a 1-based label, such as "Player 2" for index
                        // 1.
                        labels[i] = item.optString("name", "Player " + (i + 1)); }
                    new AlertDialog.Builder(this).setTitle("Website players").setItems(labels, (dialog, which) ->
                        openPlayer(playerChoices.optJSONObject(which).optString("url"), false)).setNegativeButton("Cancel", null).show(); });
                FrameLayout.LayoutParams playersParams = new FrameLayout.LayoutParams(-2, 96);
                playersParams.gravity = Gravity.RIGHT | Gravity.TOP; playersParams.setMargins(24, 24, 24, 24); root.addView(players, playersParams); }
            armChrome();
        } catch (Exception error) { Toast.makeText(this, "This player URL is not supported", Toast.LENGTH_LONG).show(); closePlayer(); }
    }
    void setChrome(boolean visible) {
        // Shows or hides the three tagged buttons; a tag with no matching view is skipped.
        for (String tag : new String[]{"sourceBack", "sourceAlternatives", "sourceSettings"}) { View chrome = root.findViewWithTag(tag); if (chrome != null) chrome.setVisibility(visible ? View.VISIBLE : View.GONE); }
        // On hide, focus goes back to the playback view so D-pad keys reach the branches in
        // dispatchKeyEvent.
        if (!visible) { if (embed != null) embed.requestFocus(); else if (video != null) { video.hideController(); video.requestFocus(); } }
        if (embed != null) webCommand(visible ? "chromeShow" : "chromeHide", -1, result -> {});
    }
    /**
     * The pending hide is removed before posting, so only one is queued and each key press
     * restarts the 10 second countdown.
     */
    void armChrome() { chromeHandler.removeCallbacks(hideChrome); chromeHandler.postDelayed(hideChrome, 10000); }
    /**
     * Each part is null-checked, so with nothing open this only shows the catalog; the player is
     * released before its view is removed, and the embed is removed from the layout before being
     * destroyed.
     */
    void closePlayer() { chromeHandler.removeCallbacks(hideChrome); if (seekFrame != null) { seekFrame.close(); seekFrame = null; } if (player != null) { player.release(); player = null; } if (video != null) { root.removeView(video); video = null; } if (embed != null) { root.removeView(embed); embed.destroy(); embed = null; } View s = root.findViewWithTag("sourceSettings"); if (s != null) root.removeView(s); View p = root.findViewWithTag("sourceAlternatives"); if (p != null) root.removeView(p); View b = root.findViewWithTag("sourceBack"); if (b != null) root.removeView(b); if (catalog != null) { catalog.setVisibility(View.VISIBLE); catalog.requestFocus(); } }
    void webCommand(String action, int index, ControlResult result) {
        if (embed == null) return;
        // The control script is read from assets on each call and applied as a function to a JSON
        // object holding action and index.
        try { String script = AiAssist.read(getAssets().open("web-video-controls.js"), 20000);
            JSONObject arguments = new JSONObject().put("action", action).put("index", index);
            // evaluateJavascript hands back the stringified result as a JSON string literal, so
            // JSONTokener first decodes that literal and the text is then parsed as an object; a
            // script returning undefined yields "null", which fails to parse and shows a toast.
            embed.evaluateJavascript("JSON.stringify((" + script + ")(" + arguments.toString() + "))", value -> {
                try { JSONObject parsed = new JSONObject(new JSONTokener(value).nextValue().toString());
                    Log.i("WebVideoControl", parsed.toString()); result.receive(parsed); }
                catch (Exception error) { Toast.makeText(this, "Website controls are not available yet", Toast.LENGTH_SHORT).show(); }
            });
        } catch (Exception error) { Toast.makeText(this, "Could not load video controls", Toast.LENGTH_SHORT).show(); }
    }
    void controlWebVideo(String action) {
        // For forward with to 125.7, the toast reads "Forward · 125s"; any action other than
        // toggle or forward is labelled Rewind, and a result without ok shows its reason.
        webCommand(action, -1, result -> Toast.makeText(this, result.optBoolean("ok")
            ? (action.equals("toggle") ? (result.optBoolean("paused") ? "Paused" : "Playing")
                : (action.equals("forward") ? "Forward" : "Rewind") + " · " + (int)result.optDouble("to") + "s")
            : result.optString("reason"), Toast.LENGTH_SHORT).show());
    }
    void webSettings() {
        // The inspect result carries quality, audio and captions arrays whose entries have a label
        // and an index.
        webCommand("inspect", -1, result -> {
            if (!result.optBoolean("ok")) { Toast.makeText(this, result.optString("reason"), Toast.LENGTH_LONG).show(); return; }
            new AlertDialog.Builder(this).setTitle("Video settings").setItems(new String[]{"Video Quality", "Audio", "Captions"}, (dialog, which) -> {
                String category = which == 0 ? "quality" : which == 1 ? "audio" : "captions"; JSONArray choices = result.optJSONArray(category);
                // A captions list with a single entry is treated as having no tracks to pick.
                if (choices == null || choices.length() == 0 || (category.equals("captions") && choices.length() == 1)) {
                    Toast.makeText(this, "This website player does not expose " + category + " tracks. Use its on-screen settings.", Toast.LENGTH_LONG).show(); return; }
                String[] labels = new String[choices.length()]; for (int i = 0; i < labels.length; i++) labels[i] = choices.optJSONObject(i).optString("label");
                new AlertDialog.Builder(this).setTitle(which == 0 ? "Video Quality" : which == 1 ? "Audio" : "Captions").setItems(labels, (inner, selected) ->
                    webCommand(category, choices.optJSONObject(selected).optInt("index"), response -> Toast.makeText(this,
                        response.optBoolean("ok") ? "Selection applied" : response.optString("reason"), Toast.LENGTH_SHORT).show())).setNegativeButton("Cancel", null).show();
            }).setNegativeButton("Close", null).show(); });
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press while a player is open shows the buttons and restarts the hide timer.
        if ((embed != null || player != null) && event.getAction() == KeyEvent.ACTION_DOWN) { setChrome(true); armChrome(); }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back closes the player if one is open and otherwise leaves the activity; either way
            // the event is consumed.
            if (embed == null && player == null) finish(); else closePlayer(); return true;
        }
        // Left and right seek by 10 seconds through the preview helper, and the key is consumed
        // only when seek returns true.
        if (player != null && video != null && video.hasFocus() && event.getAction() == KeyEvent.ACTION_DOWN
            && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
            && seekFrame != null && seekFrame.seek(player, video.getVideoSurfaceView(), event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? -10000L : 10000L)) return true;
        if (embed != null && embed.hasFocus() && event.getAction() == KeyEvent.ACTION_DOWN) { int code = event.getKeyCode();
            // Down or Menu opens the settings dialog for the embedded player.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_MENU) { webSettings(); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // Left, right, center and play/pause map to back, forward and toggle commands for
                // the page's video.
                controlWebVideo(code == KeyEvent.KEYCODE_DPAD_LEFT ? "back" : code == KeyEvent.KEYCODE_DPAD_RIGHT ? "forward" : "toggle"); return true; }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * The embed is loaded with about:blank to stop its playback but stays on screen, so after
     * resuming it shows blank until closed or replaced.
     */
    @Override protected void onPause() { super.onPause(); if (player != null) player.pause(); if (embed != null) { embed.onPause(); embed.loadUrl("about:blank"); } }
    /**
     * Setting closed and bumping generation make any reply still queued get dropped; shutdownNow
     * interrupts a running fetch; the interface is removed before the catalog is destroyed.
     */
    @Override protected void onDestroy() { closed = true; generation++; worker.shutdownNow(); closePlayer(); if (catalog != null) { catalog.removeJavascriptInterface("Source"); catalog.destroy(); } super.onDestroy(); }

    /**
     * Called from the page's script off the UI thread, so each method posts its work to the UI
     * thread.
     */
    final class Bridge {
        /**
         * The URL is saved only after passing checked; a rejected URL replies with the current
         * generation so the error still reaches the page.
         */
        @JavascriptInterface public void fetch(String url) { runOnUiThread(() -> { try { checked(url); getSharedPreferences("web_video_sources", MODE_PRIVATE).edit().putString("url", url).apply(); WebVideosActivity.this.fetch(url, "catalog"); } catch (Exception e) { reply("catalog", url, "", e.getMessage(), generation); } }); }
        /**
         * Detail fetches are not saved as the source and are checked inside fetch.
         */
        @JavascriptInterface public void details(String url) { runOnUiThread(() -> WebVideosActivity.this.fetch(url, "details")); }
        @JavascriptInterface public void play(String url, boolean direct) { runOnUiThread(() -> openPlayer(url, direct)); }
        /**
         * The source page URL must pass checked before it becomes the embed's base URL, and
         * playerChoices is replaced before the loop.
         */
        @JavascriptInterface public void players(String choicesJson, String pageUrl) { runOnUiThread(() -> { try { checked(pageUrl); watchPage = pageUrl; JSONArray input = new JSONArray(choicesJson); playerChoices = new JSONArray();
            // Only the first 12 entries are kept; one entry failing checked stops the loop,
            // leaving only the entries already added, and shows the toast.
            for (int i = 0; i < Math.min(12, input.length()); i++) { JSONObject item = input.getJSONObject(i); checked(item.getString("url")); playerChoices.put(item); }
            // The first kept choice opens at once; the rest stay available through the
            // alternatives button.
            if (playerChoices.length() > 0) openPlayer(playerChoices.getJSONObject(0).getString("url"), false);
        } catch (Exception e) { Toast.makeText(WebVideosActivity.this, "No supported embedded player was found", Toast.LENGTH_LONG).show(); } }); }
        /**
         * Lets the page close the activity from its own back control.
         */
        @JavascriptInterface public void back() { runOnUiThread(WebVideosActivity.this::finish); }
    }
}
