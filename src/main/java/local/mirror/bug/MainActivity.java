/*
 * Runs a TV-style browsing and playback screen. The main interface is a local web page in a
 * WebView, and a canvas-drawn Screen view sits underneath as a fallback. At startup, connect
 * resolves a library base address from a list of endpoints; loadHome then fetches the catalog into
 * shelves of cards. syncWeb pushes the whole UI state to the page as JSON, and the page calls back
 * through the UiBridge methods. Focusing a card schedules a delayed detail fetch and a preview
 * player placed under the transparent page; playing a title adds a PlaybackView. Network work runs
 * on executors, and results return to the main thread through onUI, where counters such as
 * generation, previewGeneration and episodeRequest let stale replies be dropped.
 */
package local.mirror.bug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.SubtitleView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are changed on the main thread. The maps read from worker threads (detailsCache,
 * previewLinks, previewLinkTimes, failed) are concurrent maps, and previewGeneration is volatile
 * for the same reason.
 */
public class MainActivity extends Activity {
    /**
     * Sent as the User-Agent on every library request, every image download and every preview
     * stream request.
     */
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) Gecko/20100101 Firefox/136.0 /OS.SampleBox v1.0";
    /**
     * ARGB colors. BG also fills the native Screen, and several gradients fade to its transparent
     * form 0x00101014.
     */
    static final int BG = 0xFF101014, RED = 0xFFE50914, WHITE = 0xFFF6F6F8, MUTED = 0xFFB7B7C1;

    SharedPreferences prefs;
    LibraryStorage storage;
    AiAssist ai; MediaPlayer introPlayer; CaptionPreview captionPreview; DiscoveryPilot discovery; TitleEnrichment enrichment;
    /**
     * Row JSON last built by syncWeb. It is reused across syncs until a catalog change sets
     * webCatalogDirty.
     */
    JSONArray cachedWebRows;
    /**
     * Main-thread handler for onUI posts, the delayed focus and preview tasks, the preview timers
     * and the preview clock.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two threads for preview link resolution, so preview lookups never wait behind catalog
     * requests queued on api.
     */
    final ExecutorService previewApi = Executors.newFixedThreadPool(2);
    /**
     * A single thread, so catalog, detail, episode, search, login and playback requests run one at
     * a time in submission order.
     */
    final ExecutorService api = Executors.newSingleThreadExecutor();
    /**
     * Up to three image downloads for bitmap() run at once.
     */
    final ExecutorService images = Executors.newFixedThreadPool(3);
    /**
     * URLs with a download in flight. They are added from the main thread and removed from image
     * threads, hence the synchronized wrapper; the set's size also caps how many downloads can be
     * queued.
     */
    final Set<String> pending = Collections.synchronizedSet(new HashSet<>());
    /**
     * Maps a URL to the time its download failed; bitmap() skips that URL for 60 seconds
     * afterwards.
     */
    final Map<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * The capacity is 24 MiB of pixel data because sizeOf reports each bitmap's byte count;
     * without the override the limit would count entries.
     */
    final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    FrameLayout root;
    WebView web;
    HeroOverlayView heroOverlay;
    Screen screen;
    /**
     * Shelves in display order. loadHome, doSearch and myList each replace the whole list and set
     * webCatalogDirty.
     */
    final ArrayList<Shelf> shelves = new ArrayList<>();
    /**
     * Keyed "provider:cardId" using the provider current at fetch time; cleared when the provider
     * changes.
     */
    final Map<String, JSONObject> detailsCache = new ConcurrentHashMap<>();
    final ArrayList<Card> featured = new ArrayList<>();
    /**
     * opened is the title whose detail page is showing. crossFocused is a card focused from a
     * scoped provider catalog, and it takes priority over the Screen cursor in current().
     */
    Card opened, crossFocused; PlaybackView playback; TrackMenu languageMenu; ProviderCatalog providerCatalog = new ProviderCatalog(this); Runnable focusLoad; Surface previewSurface;

    volatile boolean discoveryPlaybackReady=false;

    /**
     * introInProgress keeps a revealed preview muted until the intro sound stops; introPlayed
     * limits the intro to one start per activity instance.
     */
    boolean introInProgress=true;
    boolean introPlayed=false;

    /**
     * Empty until connect resolves a deployment address; loadHome and login fall back to connect
     * while it is empty.
     */
    String base = "";
    String token() { return prefs.getString("session", ""); }
    String provider = "nf", imageReferer = "", imageTemplate = "", detailTemplate = "", status = "Connecting to your library…", error = "", page = "all", searchTerm = "";
    /**
     * generation is bumped by each top-level load (connect, loadHome, doSearch, provider
     * selection) and captured by its request, so only the newest reply is applied. focusVersion
     * and episodeOverlayRequest work the same way for focus-driven detail loads and playback
     * overlays.
     */
    int generation = 0, focusVersion = 0, episodeOverlayRequest = 0; boolean busy = true, authenticated = false, stopped = false, detailOpen = false, playing = false, episodeOverlay = false, videoCompleted = false;

    /**
     * Posts to the main thread and drops the action if the activity is finishing or destroyed, so
     * late worker results never touch a dead UI.
     */
    void onUI(Runnable action) { ui.post(() -> { if (!isFinishing() && !isDestroyed()) action.run(); }); }
    /**
     * Keeps both UIs current: it redraws the fallback Screen and offers the page a new state
     * snapshot, which syncWeb skips when nothing changed.
     */
    void refresh() { if (screen != null) screen.invalidate(); syncWeb(); }

    /**
     * Starts the bundled intro sound once, and only while the activity is active and not stopped.
     * A null player from MediaPlayer.create, an exception, completion and a playback error each
     * end in stopIntroAudio, so after any of them introInProgress is cleared and previews may play
     * sound.
     */
    void playIntroAudio() { if(!introPlayed&&active&&!stopped){ introPlayed=true; try { introPlayer=MediaPlayer.create(this,R.raw.intro_jingle); if(introPlayer==null){stopIntroAudio(); return;} introPlayer.setVolume(0.90f,0.90f); introPlayer.setOnCompletionListener(mp->stopIntroAudio()); introPlayer.setOnErrorListener((mp,what,extra)->{stopIntroAudio(); return true;}); introPlayer.start(); android.util.Log.i("MirrorUI","Intro jingle started at beams"); } catch(Exception error){ stopIntroAudio(); } } }
    /**
     * The field is cleared before release, so a second call, such as the completion listener after
     * onPause, finds nothing to release. Once the intro is over, an already visible preview gets
     * its volume back.
     */
    void stopIntroAudio(){ introInProgress=false; MediaPlayer current=introPlayer; introPlayer=null; if(current!=null){ try{ current.release(); } catch(Exception ignored){} } if(active&&previewPlayer!=null&&previewVisible) previewPlayer.setVolume(1f); }

    /**
     * Preview state. stopPreview and promotion bump previewGeneration; every preview callback
     * captures it and gives up on a mismatch. previewLinks caches resolved stream replies per
     * "provider:rawId", with their fetch times kept in previewLinkTimes.
     */
    ExoPlayer previewPlayer; TextureView previewView; SubtitleView previewCaptions; Runnable previewTask, previewEnd, previewTimeout; float previewCornerRadius=0f; final Map<String, JSONObject> previewLinks = new ConcurrentHashMap<>(); final Map<String, Long> previewLinkTimes = new ConcurrentHashMap<>(); String pendingCastKey=""; JSONArray pendingCast=new JSONArray(); String previewStream = "", previewReferer = ""; volatile int previewGeneration = 0; boolean previewVisible = false, previewSeeking = false, previewActive=false, previewAiSelected=false; long previewAiStartMs=0L; String previewState = "", previewCardId = ""; boolean previewsEnabled = true, active = true, webReady = false; String webState = ""; boolean webCatalogDirty = true; long webCatalogRevision = 0L, lastWebCatalogRevision = -1L; boolean previewOnScreen = false;
    /**
     * Extra zoom applied on top of a plain center-crop. It is reset to 1.35 for each preview and
     * raised by detectPreviewBars when letterbox bars remain.
     */
    float previewZoom=1.35f; final ArtworkAmbient artworkAmbient = new ArtworkAmbient(this);
    /**
     * Card bounds reported by the page, in root view pixels; previewLayout places the home preview
     * there.
     */
    Rect previewRect = new Rect();

    /**
     * Episode state for the detail page. nextEpisodePage and nextEpisodeSeason form the paging
     * cursor, and an empty nextEpisodePage means there are no more pages. episodeRequest numbers
     * each fetch so replies for a closed title or an older season are dropped.
     */
    JSONArray seasons = new JSONArray(); int seasonIndex = 0, episodeRequest = 0; boolean episodesLoading=false; String nextEpisodePage="", nextEpisodeSeason="";
    int detailButton=0; ArrayList<Card> episodes = new ArrayList<>(); int episodeIndex = -1;
    /**
     * Time of the last accepted navigation key. It throttles key repeat and is reset by
     * scheduleFocus.
     */
    long lastMove = 0;

    // Image templates mark the place of the title id with a run of dashes.
    static String poster(String template, String id) { return template.replace("------------------", id); }
    /**
     * Returns the first key whose value is non-empty, is not the text "null", and is not a nested
     * object or array, which optString renders as text starting with "{" or "[". For
     * {"title":"null","name":"Alpha"}, str(o,"title","name") gives "Alpha". When no key qualifies
     * it returns "".
     */
    static String str(JSONObject o, String... keys) { for (String k : keys) { String v = o.optString(k, ""); if (!v.isEmpty() && !v.equals("null") && !v.startsWith("{") && !v.startsWith("[")) return v; } return ""; }

    /**
     * Order matters here. prefs and the helpers exist before any view, the Screen is created
     * before initWeb hides it, and connect runs last so its replies find both views.
     */
    @Override public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        // Fullscreen and keep-screen-on apply for the whole life of the activity.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The provider and the autoplay setting survive restarts through the "library"
        // preferences; the provider defaults to "nf".
        prefs = getSharedPreferences("library", MODE_PRIVATE); storage = new LibraryStorage(this); ai = new AiAssist(this); captionPreview = new CaptionPreview(this); discovery = new DiscoveryPilot(this); enrichment = new TitleEnrichment(this); provider = prefs.getString("provider", "nf"); previewsEnabled = prefs.getBoolean("autoplay_previews", true);
        // The Screen is added first so the WebView that initWeb adds draws above it.
        root = new FrameLayout(this); screen = new Screen(); root.addView(screen); setContentView(root);
        initWeb();
        connect();
    }

    void initWeb() {
        // Remote page debugging is on only for debuggable builds. Console messages from the page
        // go to the log with their line number and are marked as handled.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0); root.setBackgroundColor(0xFF000000); web = new WebView(this); web.setBackgroundColor(0); web.setLayerType(View.LAYER_TYPE_HARDWARE, null); web.setWebChromeClient(new android.webkit.WebChromeClient() { @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage message) { android.util.Log.i("MirrorWeb", message.message() + " line=" + message.lineNumber()); return true; } });
        web.getSettings().setJavaScriptEnabled(true);
        // Lets the page start media without a user gesture.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.getSettings().setDomStorageEnabled(true);
        // No HTTP cache is used and the existing one is cleared, so each launch loads the page and
        // its resources fresh.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.clearCache(true);
        // The page gets no file or content provider access; artwork reaches it through the
        // intercepted host below.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        // The page sees UiBridge as window.Native. Its methods are called off the main thread,
        // which is why most of them post through onUI.
        web.addJavascriptInterface(new UiBridge(), "Native");
        web.setWebViewClient(new WebViewClient() {
            // A finished load marks the page ready and clears webState and lastWebCatalogRevision.
            // The next syncWeb then sends a full payload with rows, even if the state is
            // unchanged.
            @Override public void onPageFinished(WebView view, String url) { webReady = true; webState = ""; lastWebCatalogRevision = -1L; enrichment.restoreArtwork(); syncWeb(); }
            // Artwork for the page is served locally from a synthetic host.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return "mirror-art.local".equals(request.getUrl().getHost()) ? enrichment.image(request.getUrl().toString()) : null; }
        });
        // -1 is MATCH_PARENT for both width and height.
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // The fallback Screen stays hidden while the web page is the interface, and the page takes
        // key focus.
        screen.setVisibility(View.GONE); web.loadUrl("file:///android_asset/tv-ui.html"); web.requestFocus();
    }
    /**
     * Answers a numbered catalog request from the page, where null tells it the request failed.
     * The JSON text is inserted directly into the script as a literal.
     */
    void replyCatalog(int requestId, JSONObject result){ if(web!=null) web.evaluateJavascript("window.catalogReply&&catalogReply("+requestId+","+(result==null?"null":result.toString())+")",null); }

    /**
     * Looks in the provider catalog, then the open title's episodes, then the opened card, then
     * every shelf, and returns the first match or null. An id present in several places therefore
     * resolves to the provider catalog's card.
     */
    Card findCard(String id) {
        if (providerCatalog.cards.containsKey(id)) return providerCatalog.cards.get(id);
        for (Card card : episodes) if (card.id.equals(id)) return card; if (opened != null && opened.id.equals(id)) return opened; for (Shelf shelf : shelves) for (Card card : shelf.cards) if (card.id.equals(id)) return card; return null;
    }
    /**
     * Builds the page's view of a card. The provider comes from the id when the id carries one,
     * else from the card's "ott" value or the current provider. type is "series" only when
     * data.type is "t". Progress and duration come from "progress_<provider>_<rawId>" and
     * "duration_<provider>_<rawId>", defaulting to 0.
     */
    JSONObject uiCard(Card card) throws Exception { JSONObject out = new JSONObject(); out.put("provider", ProviderCatalog.provider(card.id, card.data == null ? provider : card.data.optString("ott", provider))); out.put("id", card.id); out.put("t", card.title.isEmpty() ? "" : card.title); out.put("s", card.desc); out.put("poster", card.art); out.put("still", card.art); out.put("logo", card.logo); out.put("meta", card.meta); out.put("raw", card.data); out.put("type", card.data != null && "t".equals(card.data.optString("type")) ? "series" : "movie"); out.put("cast", card.data != null ? str(card.data, "cast", "starring") : ""); out.put("pos", prefs.getInt("progress_" + ProviderCatalog.provider(card.id, provider) + "_" + ProviderCatalog.raw(card.id), 0)); out.put("dur", prefs.getInt("duration_" + ProviderCatalog.provider(card.id, provider) + "_" + ProviderCatalog.raw(card.id), 0)); return out; }

    /**
     * Sends one complete state snapshot to the page; it does nothing until the page has loaded or
     * reported ready.
     */
    void syncWeb() {
        if (!webReady || web == null) return;
        try { JSONObject state = new JSONObject(); state.put("busy", busy); state.put("error", error); state.put("detail", detailOpen);
            // The preview position is clamped at 0. History entries get their stored progress and
            // duration added to the parsed copy only; the preferences are not rewritten.
            state.put("preview", previewVisible); state.put("previewAiSelected", previewAiSelected); state.put("previewAiStartMs", previewAiStartMs); state.put("previewPositionMs", previewPlayer == null ? 0 : Math.max(0, previewPlayer.getCurrentPosition())); state.put("previewId", previewCardId); state.put("authenticated", authenticated); state.put("provider", provider); state.put("imageTemplate", imageTemplate); state.put("detailTemplate", detailTemplate); state.put("savedIds", prefs.getString(savedKey(), "")); JSONArray savedHistory = new JSONArray(prefs.getString(provider + "_history", "[]"));
            for (int i = 0; i < savedHistory.length(); i++) { JSONObject item = savedHistory.optJSONObject(i); if (item == null) continue; String itemId = item.optString("id"); item.put("pos", prefs.getInt("progress_" + provider + "_" + itemId, 0)); item.put("dur", prefs.getInt("duration_" + provider + "_" + itemId, 0)); } state.put("history", savedHistory);
            // Rows are rebuilt only when the catalog changed; otherwise the page keeps its copy.
            if (webCatalogDirty || cachedWebRows == null) { JSONArray rows = new JSONArray(); for(Shelf shelf:shelves){JSONObject row=new JSONObject();row.put("title",shelf.name);row.put("wide",shelf.name.equals("Continue Watching"));JSONArray cards=new JSONArray();for(Card card:shelf.cards)cards.put(uiCard(card));row.put("cards",cards);rows.put(row);} cachedWebRows = rows; webCatalogDirty = false; webCatalogRevision++; }
            // Each rebuild raises webCatalogRevision, and a page that already holds that revision
            // gets only catalogPatch, with no rows. For example, after loadHome the revision
            // becomes 1 while lastWebCatalogRevision is -1, so the rows are sent. A later sync
            // that only flips busy finds both at 1 and sends just the patch flag.
            state.put("catalogRevision", webCatalogRevision); if (lastWebCatalogRevision == webCatalogRevision) state.put("catalogPatch", true); else state.put("rows", cachedWebRows);
            // Detail fields are added only while a title is open; "more" stays true while a
            // next-page cursor exists.
            if(detailOpen && opened!=null){state.put("title",uiCard(opened)); JSONArray cards=new JSONArray();for(Card card:episodes)cards.put(uiCard(card));state.put("episodes",cards);state.put("seasons",seasons);state.put("seasonIndex",seasonIndex);state.put("more",!nextEpisodePage.isEmpty());state.put("episodesLoading",episodesLoading);state.put("saved",saved().contains(opened.id));}
            // An identical payload is not sent again. lastWebCatalogRevision advances only when
            // something is actually sent, so a skipped send never marks rows as delivered.
            // Failures are logged, and the page keeps its previous state.
            final String payload=state.toString();if(payload.equals(webState))return;webState=payload;lastWebCatalogRevision=webCatalogRevision;web.evaluateJavascript("window.receiveNative&&receiveNative("+payload+")",null);}catch(Exception error){android.util.Log.w("MirrorUI","UI update failed",error);} }

    /**
     * Routes remote keys: full playback takes them first, then the web page, then the default
     * handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // During playback without an overlay, these keys reach the playback controls on key-down
        // only. Every action of them is consumed, so the page never sees a stray key-up.
        if (playing && playback != null && !episodeOverlay) { int code = event.getKeyCode(); if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_REWIND || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { if (event.getAction() == KeyEvent.ACTION_DOWN) playback.controls.onKeyDown(code, event); return true; } }
        // OK sends "ok-down" on the first press and "ok-up" on release, and repeated key-downs are
        // swallowed. Other mapped keys are sent on key-down, and held repeats pass only when 120
        // ms have passed since the last one sent, so holding a direction moves about eight steps a
        // second at most. Unmapped keys fall through.
        if (webReady && (!playing || episodeOverlay)) { int code = event.getKeyCode(); if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0) web.evaluateJavascript("window.nativeKey&&nativeKey('ok-down')",null); else if(event.getAction()==KeyEvent.ACTION_UP) web.evaluateJavascript("window.nativeKey&&nativeKey('ok-up')",null); else return true; return true; } String key=code==KeyEvent.KEYCODE_DPAD_UP?"up":code==KeyEvent.KEYCODE_DPAD_DOWN?"down":code==KeyEvent.KEYCODE_DPAD_LEFT?"left":code==KeyEvent.KEYCODE_DPAD_RIGHT?"right":(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER)?"ok":code==KeyEvent.KEYCODE_BACK?"back":code==KeyEvent.KEYCODE_MENU?"menu":""; if(!key.isEmpty()){if(event.getAction()==KeyEvent.ACTION_DOWN&&(event.getRepeatCount()==0||System.currentTimeMillis()-lastMove>120)){lastMove=System.currentTimeMillis();web.evaluateJavascript("window.nativeKey&&nativeKey("+JSONObject.quote(key)+")",null);}return true;}}
        return super.dispatchKeyEvent(event);
    }

    /**
     * Performs a GET and returns the body parsed as a JSON object. A non-200 status, an oversized
     * body or a body that is not an object each throws.
     */
    JSONObject request(String url, Map<String, String> extra) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 9 s to connect and 14 s per read.
        try { connection.setConnectTimeout(9000); connection.setReadTimeout(14000);
            connection.setRequestProperty("User-Agent", UA); connection.setRequestProperty("X-Requested-With", "DemoClient v1.0"); connection.setRequestProperty("Cache-Control", "no-cache");
            // Extra headers are set after the defaults, so a caller can override any of them.
            if (extra != null) for (Map.Entry<String, String> e : extra.entrySet()) connection.setRequestProperty(e.getKey(), e.getValue());
            int code = connection.getResponseCode(); if (code != 200) throw new IOException("The library returned HTTP " + code);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The size check runs before each write. With 5,240,000 bytes buffered, an 8,192-byte
            // read would pass 5,242,880, so it throws instead.
            try (InputStream in = connection.getInputStream()) { byte[] b = new byte[8192]; int n; while ((n = in.read(b)) != -1) { if (data.size() + n > 5 * 1024 * 1024) throw new IOException("Library response is too large"); data.write(b, 0, n); } }
            return new JSONObject(data.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }
    /**
     * Rejects a reply whose "ott" is one of the three known provider codes but not the requested
     * one; a missing or different value passes.
     */
    void verifySource(JSONObject object, String expected) throws IOException { String actual = object.optString("ott"); if (Arrays.asList("nf", "pv", "hs").contains(actual) && !actual.equals(expected)) throw new IOException("Source mismatch"); }

    /**
     * Same as headers(), but Ott is taken from the card id's provider, so a title from another
     * provider is requested for that provider.
     */
    Map<String, String> headersFor(String id) { Map<String, String> h = headers(); h.put("Ott", ProviderCatalog.provider(id, provider)); return h; }

    /**
     * Headers for the current provider and page. Recentplay and Watchlist come from per-provider
     * preference strings and are empty when unset.
     */
    Map<String, String> headers() { Map<String, String> h = new HashMap<>(); h.put("Ott", provider); h.put("Page", page); h.put("Usertoken", token()); h.put("Recentplay", prefs.getString(provider + "_recentplay", "")); h.put("Watchlist", prefs.getString(provider + "_watchlist", "")); return h; }

    /**
     * Rediscovers the library address. Bumping generation drops replies from any request started
     * before this one.
     */
    void connect() {
        stopPreview(); busy = true; error = ""; status = "Connecting to your library…"; refresh();
        int my = ++generation;
        api.execute(() -> {
            // Each endpoint answers with the library's base address, Base64-encoded.
            String[] endpoints = {"https://backend-one.example", "https://backend-two.example", "https://backend-three.example"}; String resolved = "";
            for (String endpoint : endpoints) { if (stopped) return; try { JSONObject reply = request(endpoint + "/checknewtv.php", null); resolved = new String(Base64.decode(reply.getString("token_hash"), Base64.DEFAULT), "UTF-8"); if (resolved.startsWith("https://")) break; } catch (Exception ignored) {} resolved = ""; }
            final String deployment = resolved;
            // Applies the result only if no newer load has started. An empty result sets an error
            // telling the user to retry from Menu; otherwise the address is stored and the home
            // catalog is loaded.
            onUI(() -> { if (my != generation) return; if (deployment.isEmpty()) { busy = false; error = "We couldn’t connect to your library. Press Menu to retry."; status = "Library unavailable"; refresh(); return; } base = deployment; loadHome(); });
        });
    }

    void loadHome() {
        // Clears cross-catalog focus and any preview before loading. With no address yet, connect
        // runs first and calls loadHome itself on success.
        crossFocused=null;busy=true;stopPreview();
        if (base.isEmpty()) { connect(); return; }
        // Headers and the URL are captured on the main thread, so a provider or page change after
        // this point cannot alter the request.
        busy = true; error = ""; status = "Loading your library…"; detailOpen = false; int my = ++generation; String url = base + "/newtv/main.php"; Map<String, String> h = headers(); refresh();
        api.execute(() -> {
            try { JSONObject response = request(url, h);
                // authenticated is true only for status "ok". Image templates prefer "imgcdn_h"
                // over "imgcdn", and detail artwork falls back to the list template. Slider items
                // become the featured cards.
                onUI(() -> { if (my != generation) return; busy = false; authenticated = "ok".equals(response.optString("status")); imageReferer = response.optString("img_referer"); imageTemplate = response.optString("imgcdn_h", response.optString("imgcdn")); detailTemplate = response.optString("detailsimgcdn", imageTemplate); featured.clear(); JSONArray slider = response.optJSONArray("slider"); if (slider != null) for(int i=0;i<slider.length();i++){JSONObject item=slider.optJSONObject(i); if(item!=null) featured.add(card(item));}
                    // Marks the rows dirty so syncWeb rebuilds them from the new shelves.
                    webCatalogDirty=true;shelves.clear();
                    if (!featured.isEmpty()) { Shelf featuredShelf = new Shelf(authenticated ? "Only on your screen" : "Featured"); featuredShelf.cards.addAll(featured); shelves.add(featuredShelf); }
                    // Category shelves are built only for an authenticated session. "ids" may be a
                    // JSON array or a comma-separated string; blank ids are skipped and empty
                    // shelves are not added.
                    if (authenticated) { JSONArray categories = response.optJSONArray("post"); if (categories != null) for(int i=0;i<categories.length();i++){JSONObject category=categories.optJSONObject(i); if(category==null) continue; Shelf shelf=new Shelf(category.optString("cate","Discover")); JSONArray ids=category.optJSONArray("ids"); if(ids!=null) for(int j=0;j<ids.length();j++) addId(shelf,ids.optString(j)); else for(String id:category.optString("ids").split(",")) addId(shelf,id); if(!shelf.cards.isEmpty()) shelves.add(shelf);} }
                    // Continue Watching is inserted and the Screen cursor returns to the first
                    // card. scheduleFocus then starts the detail load and the preview for that
                    // card.
                    status = authenticated ? "" : "Connect your library to browse and play"; addContinueWatching(); screen.reset(); refresh(); scheduleFocus(); });
            } catch (Exception error) { onUI(() -> { if (my != generation) return; busy = false; this.error = "We couldn’t load your library. Press Menu to retry."; refresh(); }); }
        });
    }

    /**
     * Makes a placeholder card holding only an id and template artwork; merge fills in the rest
     * later.
     */
    void addId(Shelf shelf, String id) { id = id.trim(); if (id.isEmpty()) return; Card card = new Card(); card.id = id; card.art = poster(imageTemplate, id); shelf.cards.add(card); }

    /**
     * Each field takes the first usable key from its list. With no image key, the artwork is built
     * from the list template and the card id.
     */
    Card card(JSONObject o) { Card c = new Card(); c.data = o; c.id = str(o, "id", "main_id", "episode_id"); c.title = str(o, "title", "name", "ep_title"); c.desc = str(o, "desc", "description", "synopsis"); c.art = str(o, "img", "poster", "image"); c.logo = str(o, "namelogo", "name_logo"); c.rating = str(o, "ua", "rating"); c.trailer = str(o, "trailer_url", "preview_url", "teaser_url"); if (c.art.isEmpty()) c.art = poster(imageTemplate, c.id); return c; }

    /**
     * Replaces the card's data, but overwrites title, description, logo and rating only when the
     * detail has a value for them. trailer is always overwritten and can become empty.
     */
    void merge(Card card, JSONObject detail) {
        webCatalogDirty=true;card.data = detail; String title = str(detail, "title", "name"); if (!title.isEmpty()) card.title = title; String desc = str(detail, "desc", "description", "synopsis"); if (!desc.isEmpty()) card.desc = desc; String logo = str(detail, "namelogo", "name_logo"); if (!logo.isEmpty()) card.logo = logo;
        // main_poster is used as a template and filled with the raw id, not the scoped one.
        String artId = str(detail, "main_poster", "img", "poster"); if (!artId.isEmpty()) card.art = poster(artId, ProviderCatalog.raw(card.id)); String rating = str(detail, "ua", "rating"); if (!rating.isEmpty()) card.rating = rating; card.trailer = str(detail, "trailer_url", "preview_url", "teaser_url");
        // Meta joins distinct values in a fixed order. For example, year "2020", ua "16+", runtime
        // "2h" and duration "2h" give "2020   ·   16+   ·   2h", because the second "2h" is
        // skipped.
        ArrayList<String> parts = new ArrayList<>(); for (String key : new String[]{"year", "ua", "runtime", "duration", "genre"}) { String value = str(detail, key); if (!value.isEmpty() && !parts.contains(value)) parts.add(value); } card.meta = TextUtils.join("   ·   ", parts);
    }

    /**
     * Returns the focused card or null; cross-catalog focus wins over the Screen cursor.
     */
    Card current() {
        if(crossFocused!=null) return crossFocused;
        // row and item are clamped because the cursor can point past shelves that were just
        // replaced or shortened.
        if (shelves.isEmpty()) return null; Shelf shelf = shelves.get(Math.min(screen.row, shelves.size() - 1)); return shelf.cards.isEmpty() ? null : shelf.cards.get(Math.min(screen.item, shelf.cards.size() - 1));
    }

    /**
     * Called on every focus change. It stops the current preview and cancels any pending detail
     * load, and focusVersion lets an earlier load's reply tell that focus has since moved.
     */
    void scheduleFocus() {
        stopPreview(); lastMove = System.currentTimeMillis(); focusVersion++; if (focusLoad != null) ui.removeCallbacks(focusLoad); Card focused = current(); int version = focusVersion;
        // With no card, no session or the top navigation focused, nothing is scheduled;
        // focusVersion has already moved on by then.
        if (focused == null || !authenticated || screen.nav) return;
        // The detail fetch waits 650 ms so that scrolling past cards does not request each one.
        // The preview is scheduled at once and applies its own checks.
        focusLoad = () -> loadDetail(focused, false, version); ui.postDelayed(focusLoad, 650);
        schedulePreview(focused);
    }

    /**
     * With open false this is a background prefetch for the focused card. With open true it opens
     * the detail view and reports failures to the user.
     */
    void loadDetail(Card card, boolean open, int version) {
        if (!authenticated) { login(); return; } if (card == null || card.id.isEmpty()) return;
        // A cached detail is merged and shown synchronously, with no request.
        JSONObject cached = detailsCache.get(provider + ":" + card.id); if (cached != null) { merge(card, cached); if (open) showDetail(card); refresh(); return; }
        // The current generation is captured without bumping it. A prefetch therefore cancels
        // nothing, but it is itself dropped if a newer top-level load starts.
        int my = generation; Map<String, String> h = headersFor(card.id); if (open) { busy = true; refresh(); }
        api.execute(() -> {
            try { JSONObject detail = request(base + "/newtv/post.php?id=" + URLEncoder.encode(ProviderCatalog.raw(card.id), "UTF-8"), h);
                verifySource(detail, h.get("Ott"));
                // Stores the provider the request was made for, so later readers of this detail
                // know its source.
                detail.put("ott", h.get("Ott"));
                // "otp" means the session was not accepted. For a title from another provider,
                // only an opening request shows a hint. For the current provider, the session is
                // marked unauthenticated, and login is shown when opening.
                onUI(() -> { if (my != generation) return; if(open) busy = false; if ("otp".equals(detail.optString("status"))) { if(!ProviderCatalog.provider(card.id, provider).equals(provider)) { if(open) toast("Connect this service to open the title"); return; } authenticated = false; if(open) login(); refresh(); return; }
                    // The reply is cached and merged even when focus has moved, but it triggers a
                    // redraw only if it still matches the focus or was opened explicitly.
                    if (!"ok".equals(detail.optString("status"))) { if(open) toast("Title details are unavailable"); return; } detailsCache.put(provider + ":" + card.id, detail); merge(card, detail); if (open) showDetail(card); if (version == focusVersion || open) refresh(); });
            } catch (Exception error) { onUI(() -> { if(open) { busy=false; toast("Couldn’t load this title. Try again."); } refresh(); }); }
        });
    }

    /**
     * Resets all episode state and bumps episodeRequest, so in-flight fetches for the previous
     * title are ignored. The season marked "selected" becomes current; if several are marked, the
     * last one wins. Episodes embedded in the detail are used first; if there are none but seasons
     * exist, the current season is fetched. A full-screen preview is then scheduled for the opened
     * title.
     */
    void showDetail(Card card) { stopPreview(); opened = card; detailOpen = true; detailButton=0; episodeIndex = -1; episodes.clear(); episodeRequest++; episodesLoading=false; seasons = card.data == null ? new JSONArray() : card.data.optJSONArray("season"); if(seasons==null) seasons=new JSONArray(); seasonIndex=0; for(int i=0;i<seasons.length();i++) if(seasons.optJSONObject(i)!=null&&seasons.optJSONObject(i).optBoolean("selected")) seasonIndex=i; if(card.data!=null){collectEpisodes(card.data.opt("episodes"),card.data.optString("ep_poster"),episodes,0);episodeCursor(card.data);} if(episodes.isEmpty()&&seasons.length()>0) selectSeason(seasonIndex); refresh();schedulePreview(card); }

    /**
     * nextPageShow decides whether a next page exists. When it is absent it defaults to 1 if
     * nextPage is non-empty, else 0, and a value of 0 clears the cursor.
     */
    void episodeCursor(JSONObject source){nextEpisodePage=str(source,"nextPage");nextEpisodeSeason=str(source,"nextPageSeason");if(source.optInt("nextPageShow",nextEpisodePage.isEmpty()?0:1)==0){nextEpisodePage="";nextEpisodeSeason="";}}

    String seasonId(int index) { JSONObject season = seasons.optJSONObject(index); return season == null ? "" : str(season, "id"); }
    /**
     * An out-of-range index, no opened title or a season without an id leaves everything
     * unchanged. Otherwise the list and the cursor are cleared and the season's first page is
     * fetched in replace mode.
     */
    void selectSeason(int index) { if (index < 0 || index >= seasons.length()) return; Card card = opened; if (card == null) return; String id = seasonId(index); if (id.isEmpty()) return; seasonIndex = index; episodes.clear(); episodeIndex = -1; nextEpisodePage=""; nextEpisodeSeason=""; fetchEpisodes(id, "", true); }
    /**
     * Continues in the cursor's season when the reply named one, else in the current season. It
     * does nothing while a fetch is running or when no next page exists.
     */
    void loadMoreEpisodes(){if(episodesLoading||nextEpisodePage.isEmpty()||opened==null)return;String season=nextEpisodeSeason.isEmpty()?seasonId(seasonIndex):nextEpisodeSeason;if(season.isEmpty())return;fetchEpisodes(season,nextEpisodePage,false);}
    /**
     * The reply is applied only if it is the newest fetch, for the same opened card, with the
     * detail still open. New episodes are appended after de-duplication by id. Paging stops when a
     * page adds nothing or the reply repeats the requested cursor. For example, asking for page
     * "2" of season "s1" and getting nextPage "2" for "s1" again clears the cursor, so Load more
     * cannot loop.
     */
    void fetchEpisodes(String season, String page, boolean replace) { episodesLoading=true;int my=++episodeRequest; Card card=opened; Map<String,String> h=headers(); String url=base+"/newtv/episodes.php?id="+Uri.encode(season)+(page.isEmpty()?"":"&page="+Uri.encode(page)); refresh(); api.execute(()->{ try{JSONObject response=request(url,h); onUI(()->{ if(my!=episodeRequest||opened!=card||!detailOpen)return;episodesLoading=false; if("otp".equals(response.optString("status"))){login();return;} ArrayList<Card> loaded=new ArrayList<>(); collectEpisodes(response.opt("episodes"),response.optString("ep_poster",card.data.optString("ep_poster")),loaded,0); if(replace)episodes.clear();int added=0;HashSet<String>seen=new HashSet<>();for(Card old:episodes)seen.add(old.id);for(Card episode:loaded)if(seen.add(episode.id)){episodes.add(episode);added++;} episodeCursor(response); if(added==0||(!page.isEmpty()&&page.equals(nextEpisodePage)&&season.equals(nextEpisodeSeason)))nextEpisodePage=""; android.util.Log.i("MirrorEpisodes","season="+season+" loaded="+episodes.size()+" more="+!nextEpisodePage.isEmpty()); refresh(); }); } catch(Exception error){ onUI(()->{ if(my!=episodeRequest)return;episodesLoading=false; toast("Couldn’t load episodes. Select the season or Load more to retry."); refresh();}); }}); }

    /**
     * Walks arrays and objects down to depth 4. An object with an id becomes an episode and its
     * children are not searched; an object without an id has every value searched. Untitled
     * episodes are named by their position in out, so the third one found becomes "Episode 3". A
     * non-empty poster template overrides the episode's artwork.
     */
    void collectEpisodes(Object node, String poster, ArrayList<Card> out, int depth) {
        if (depth > 4) return; if (node instanceof JSONArray) { JSONArray a=(JSONArray)node; for(int i=0;i<a.length();i++) collectEpisodes(a.opt(i),poster,out,depth+1); }
        else if (node instanceof JSONObject) { JSONObject o=(JSONObject)node; String id = str(o, "id", "episode_id", "eid"); if (!id.isEmpty()) { Card episode = card(o); episode.id = id; if (episode.title.isEmpty()) episode.title = "Episode " + (out.size() + 1); if (!poster.isEmpty()) episode.art = poster(poster, id); out.add(episode); } else { Iterator<String> keys=o.keys(); while(keys.hasNext()) collectEpisodes(o.opt(keys.next()),poster,out,depth+1); } }
    }

    /**
     * Asks for a six-digit code and exchanges it for a session token; without an address it runs
     * connect instead.
     */
    void login() {
        // The field accepts digits only, six at most, and starts selected so typing replaces its
        // text.
        stopPreview(); if (base.isEmpty()) { connect(); return; } EditText code=new EditText(this); code.setTextColor(WHITE); code.setSingleLine(); code.setTextSize(24); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});code.setHint("Six-digit code");code.setText("111111"); code.selectAll(); code.setHintTextColor(MUTED); code.setPadding(24,20,24,20);
        LinearLayout wrapper=new LinearLayout(this); wrapper.setPadding(30,10,30,10); wrapper.addView(code, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Connect your library").setMessage("Enter a fresh six-digit code from your streaming provider.").setView(wrapper).setPositiveButton("Continue",null).setNegativeButton("Browse featured",null).create();
        // The click handler is replaced after the dialog is shown, so a click no longer closes the
        // dialog by default and a wrong code can be retried in place. The button is disabled
        // during the request and re-enabled on both the reply and the failure path. Success stores
        // the token as "session" and reloads home.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { String value=code.getText().toString(); if(value.length()!=6){code.setError("Enter all six digits");return;} dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); HashMap<String,String>h=new HashMap<>();h.put("Otp",value); api.execute(()->{try{JSONObject result=request(base+"/newtv/otp.php",h); onUI(()->{dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); if("ok".equals(result.optString("status"))&&!result.optString("usertoken").isEmpty()){prefs.edit().putString("session",result.optString("usertoken")).apply();dialog.dismiss();loadHome();} else code.setError(result.optString("error_msg","That code wasn’t accepted. Try a fresh code."));});}catch(Exception error){onUI(()->{dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);code.setError("Couldn’t verify. Please try again.");});}});}));
        // The dialog takes 48% of the screen width and wraps its height.
        dialog.show(); dialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*0.48),-2); code.requestFocus();
    }

    void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    /**
     * Search needs a session. The field starts with the last term, and the entered text is trimmed
     * before searching.
     */
    void search() { stopPreview(); if(!authenticated){login();return;} EditText input=new EditText(this); input.setSingleLine(); input.setText(searchTerm); input.setTextSize(24); new AlertDialog.Builder(this).setTitle("Search titles").setView(input).setPositiveButton("Search",(dialog,which)->doSearch(input.getText().toString().trim())).setNegativeButton("Cancel",null).show(); }

    /**
     * A blank term is ignored. The reply replaces all shelves with a single results shelf, which
     * is kept even when empty so the status message can explain it.
     */
    void doSearch(String term) { if(term.isEmpty())return; searchTerm=term; busy=true;screen.nav=false; int my=++generation; Map<String,String> h=headers(); refresh(); api.execute(()->{try{JSONObject response=request(base+"/newtv/search.php?s="+URLEncoder.encode(term,"UTF-8"),h); onUI(()->{ if(my!=generation)return; busy=false; if("otp".equals(response.optString("status"))){authenticated=false;login();return;} ArrayList<Card>found=new ArrayList<>();collectSearch(response,found,0); webCatalogDirty=true;shelves.clear(); Shelf result=new Shelf("Results for “" + term + "”");result.cards.addAll(found);shelves.add(result); screen.reset(); status=found.isEmpty()?"No titles found. Try another search.":""; refresh();scheduleFocus();});}catch(Exception error){onUI(()->{busy=false;toast("Search is unavailable. Please try again.");refresh();});}}); }

    /**
     * Collects cards from any nesting down to depth 4, and stops descending once more than 200 are
     * collected. The limit is checked only on entry, so a single array can push the list past it.
     * Objects with an id become full cards. Otherwise a comma-separated "ids" value yields
     * placeholder cards, and nested objects and arrays are searched too.
     */
    void collectSearch(Object node, ArrayList<Card> out, int depth) {
        if (depth > 4 || out.size() > 200) return; if (node instanceof JSONArray) { JSONArray a = (JSONArray) node; for (int i = 0; i < a.length(); i++) collectSearch(a.opt(i), out, depth + 1); }
        else if (node instanceof JSONObject) { JSONObject o = (JSONObject) node; if (!str(o, "id").isEmpty()) out.add(card(o));
            else { String ids=o.optString("ids",""); if(!ids.isEmpty()) for(String id:ids.split(",")){Card card=new Card();card.id=id;card.art=poster(imageTemplate,id);out.add(card);} Iterator<String> keys=o.keys(); while(keys.hasNext()){Object child=o.opt(keys.next()); if(child instanceof JSONArray||child instanceof JSONObject) collectSearch(child,out,depth+1);} }
        }
    }

    /**
     * The indices follow the label order in chooseProvider. 3 to 5 switch the provider to "nf",
     * "pv" or "hs", persist it, reset to the Home tab and reload. 6 asks for a code, 7 reconnects,
     * 8 toggles and persists autoplay previews, 9 opens storage and 10 closes the task.
     */
    void providerMenuAction(int selected, AlertDialog modal) {
        modal.dismiss();
        if (selected >= 3 && selected <= 5) { provider = new String[]{"nf", "pv", "hs"}[selected - 3]; prefs.edit().putString("provider", provider).apply(); page = "all"; screen.tab = 1; detailsCache.clear(); loadHome(); }
        else if (selected == 0) toast("Profiles are managed by your library provider."); else if (selected == 1) toast("Kids profile isn’t available in this library."); else if (selected == 2) toast("Help isn’t available in this preview.");
        else if (selected == 6) login(); else if (selected == 7) connect(); else if (selected == 8) { previewsEnabled = !previewsEnabled; prefs.edit().putBoolean("autoplay_previews", previewsEnabled).apply(); scheduleFocus(); } else if (selected == 9) storage.menu(); else if (selected == 10) finishAndRemoveTask();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel.
     */
    int menuPx(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    GradientDrawable menuShape(int color) { GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(menuPx(12)); return shape; }

    /**
     * labels and glyphs are parallel arrays, and providerMenuAction relies on the same index
     * order, so moving an entry means changing all three.
     */
    void chooseProvider() { stopPreview(); String[] labels = {"Jordan Lee - Switch profiles", "Kids", "Get Help", "Netflix collection", "Prime Video collection", "Disney+ Hotstar collection", "Enter verification code", "Retry connection", previewsEnabled ? "Autoplay previews: On" : "Autoplay previews: Off", "Backup & storage", "Exit Netflix"}; String[] glyphs = {"PS", "K", "?", "N", "prime", "Disney+", "Storage", "Retry", "Play", "USB", "Exit"}; AlertDialog modal = new AlertDialog.Builder(this).create();
        FrameLayout layer = new FrameLayout(this); layer.setBackground(menuShape(0xFF29283B));
        // A white highlight slides behind the focused row.
        View selector = new View(this); selector.setBackground(menuShape(0xFFFFFFFF)); layer.addView(selector, new FrameLayout.LayoutParams(-1, menuPx(43)));
        // The list is added after the selector, so the highlight draws behind the rows.
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(menuPx(8), menuPx(8), menuPx(8), menuPx(8)); list.setBackgroundColor(Color.TRANSPARENT); layer.addView(list, new FrameLayout.LayoutParams(-1, -2));
        ArrayList<View> rows = new ArrayList<>();
        // selected is a per-row copy of i for the listeners below.
        for(int i=0;i<labels.length;i++){ int selected=i; LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(menuPx(12), 0, menuPx(10), 0); row.setFocusable(true); row.setClickable(true); row.setBackground(menuShape(0));
            TextView mark=new TextView(this); mark.setGravity(Gravity.CENTER); mark.setText(glyphs[i]); mark.setTextColor(i == 3 ? RED : WHITE); mark.setTextSize(i == 4 ? 12 : 16); mark.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); row.addView(mark, new LinearLayout.LayoutParams(menuPx(56), -1));
            TextView text=new TextView(this); text.setText(labels[i]); text.setTextColor(WHITE); text.setTextSize(15); text.setTypeface(Typeface.create("sans-serif", i == 0 ? Typeface.BOLD : Typeface.NORMAL)); row.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
            // On focus, the selector takes the row's height (or the planned height before layout)
            // and slides to the row's position in the layer. Focused text turns dark on the white
            // highlight, and the glyph at index 3 is red only while its row is unfocused.
            row.setOnFocusChangeListener((v, focused) -> { if(focused) { FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)selector.getLayoutParams(); params.height=row.getHeight() > 0 ? row.getHeight() : menuPx(selected == 0 ? 48 : 43); selector.setLayoutParams(params); selector.animate().y(list.getTop() + row.getTop()).setDuration(220).start(); } int color=focused?0xFF191922:WHITE; mark.setTextColor(selected==3&&!focused?RED:color); text.setTextColor(color); });
            row.setOnClickListener(view -> providerMenuAction(selected, modal));
            // The first row is 48 dp tall and the rest 43 dp, each followed by a 2 dp gap.
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1, menuPx(i == 0 ? 48 : 43)); params.bottomMargin=menuPx(2); list.addView(row, params); rows.add(row); }
        // The window background is made transparent so the rounded layer shows, and the window is
        // pinned near the top-left corner. Initial focus goes to the third row once the list has
        // been laid out.
        modal.setView(layer); modal.setCanceledOnTouchOutside(true); modal.show(); Window window=modal.getWindow(); if(window!=null){ window.setBackgroundDrawable(new ColorDrawable(0)); window.setLayout(menuPx(340), -2); WindowManager.LayoutParams attributes=window.getAttributes(); attributes.gravity=Gravity.TOP|Gravity.LEFT; attributes.x=menuPx(14); attributes.y=menuPx(18); window.setAttributes(attributes); } list.post(() -> rows.get(2).requestFocus()); }

    String savedKey() { return provider + "_saved"; }
    /**
     * The stored value is a comma-separated list per provider; the ordered set keeps insertion
     * order and drops blanks and duplicates.
     */
    LinkedHashSet<String> saved() { LinkedHashSet<String> set=new LinkedHashSet<>(); for(String id:prefs.getString(savedKey(),"").split(",")) if(!id.isEmpty())set.add(id); return set; }

    /**
     * remove returns false when the id was absent, and the id is then appended; the result is
     * saved in the same format.
     */
    void toggleSave() { if(opened==null)return; LinkedHashSet<String> set=saved(); if(!set.remove(opened.id)) set.add(opened.id); prefs.edit().putString(savedKey(),TextUtils.join(",",set)).apply(); refresh(); }

    /**
     * Shows the saved titles as one shelf of placeholder cards, filling in details already cached
     * for the current provider.
     */
    void myList(){stopPreview();Shelf shelf=new Shelf("My List");for(String id:saved()){Card card=new Card();card.id=id;card.art=poster(imageTemplate,id);JSONObject detail=detailsCache.get(provider+":"+id);if(detail!=null)merge(card,detail);shelf.cards.add(card);}webCatalogDirty=true;shelves.clear();shelves.add(shelf);screen.reset();screen.tab=4;status=shelf.cards.isEmpty()?"Add titles to your list from their details page.":"";refresh();scheduleFocus();}

    void play(Card card) {
        // Resolves a stream link and starts full playback. Only an "ok" status with an http or
        // https link plays. "otp" drops the session and asks for a code, and every other outcome
        // shows a message.
        stopPreview(); if(!authenticated){login();return;} if(card==null)return; busy=true;refresh();int my=generation;Map<String,String> h=headersFor(card.id); api.execute(()->{try{ JSONObject result=request(base+"/newtv/player.php?id="+URLEncoder.encode(ProviderCatalog.raw(card.id),"UTF-8"),h); verifySource(result,h.get("Ott")); onUI(()->{ if(my!=generation)return; busy=false; if("otp".equals(result.optString("status"))){authenticated=false;login();refresh();return;} String stream=result.optString("video_link"); if("ok".equals(result.optString("status"))&&(stream.startsWith("https://")||stream.startsWith("http://"))){ startVideo(card,stream,result.optString("referer")); } else {toast("This title isn’t available for playback right now.");refresh();} });}catch(Exception error){onUI(()->{busy=false;toast("Couldn’t start playback. Try again.");refresh();});}});}

    /**
     * Returns early when nothing is running, so the frequent calls from scheduleFocus do not bump
     * previewGeneration or trigger a refresh. Otherwise it bumps the generation first, so every
     * pending preview callback sees the mismatch. It then cancels the timers and nulls
     * previewPlayer before releasing it, so the player's own listeners see they are no longer
     * current. The video and caption views are removed from the root.
     */
    void stopPreview() { if (previewTask == null && previewEnd == null && previewTimeout == null && previewPlayer == null && previewView == null && !previewActive && !previewVisible && previewState.isEmpty()) return; previewGeneration++; previewAiSelected=false;previewAiStartMs=0L;previewVisible = false; previewSeeking = false; previewActive=false; previewState = ""; if(previewTask!=null){ui.removeCallbacks(previewTask);previewTask=null;} if(previewEnd!=null){ui.removeCallbacks(previewEnd);previewEnd=null;} if(previewTimeout!=null){ui.removeCallbacks(previewTimeout);previewTimeout=null;} if(previewPlayer!=null){ ExoPlayer releasing=previewPlayer; previewPlayer=null; try{releasing.release();}catch(Exception ignored){} android.util.Log.i("MirrorPreview","Preview released; no resume state written"); } if(previewSurface!=null){previewSurface.release();previewSurface=null;} if(previewView!=null){ TextureView releasingView=previewView; previewView=null; root.removeView(releasingView); } if(previewCaptions!=null){root.removeView(previewCaptions);previewCaptions=null;} refresh(); }

    /**
     * A preview may run only when all of these hold. The activity is active and has window focus,
     * and the page reports the preview area on screen. Previews are enabled, a session exists and
     * nothing is playing. The top navigation is not focused and the generation still matches. The
     * card is the same object as the focused or opened one.
     */
    boolean previewAllowed(Card card, int my) { return !stopped && active && hasWindowFocus()&&previewOnScreen && previewsEnabled && authenticated && !playing && (detailOpen || !screen.nav) && my == previewGeneration && (detailOpen ? opened : current()) == card; }

    void schedulePreview(Card card) {
        // previewCardId is recorded even when previews are off, so boundsFor can still match the
        // focused card. The generation captured here is the current one; the preceding stopPreview
        // has already invalidated older work.
        previewCardId = card == null ? "" : card.id; if (!previewsEnabled || !active || playing) return; int my = previewGeneration;
        // Headers and base are captured on the main thread before the work moves to the preview
        // executor.
        previewTask = () -> { previewTask=null; if(!previewAllowed(card,my))return; Map<String,String> h=headersFor(card.id); String base=this.base;
            previewState = "Loading preview…"; refresh(); previewApi.execute(() -> {
                try {
                    // Resolved stream links are reused for two minutes.
                    String previewKey = ProviderCatalog.provider(card.id, provider) + ":" + ProviderCatalog.raw(card.id); JSONObject link = previewLinks.get(previewKey);
                    // A link fetched less than two minutes ago is reused. A missing fetch time
                    // counts as 0, so that link is treated as stale.
                    if (link != null && System.currentTimeMillis() - previewLinkTimes.getOrDefault(previewKey, 0L) < 120_000) {
                        JSONObject cachedLink = link; onUI(() -> { if(previewAllowed(card,my))preparePreview(card,cachedLink.optString("video_link"),cachedLink.optString("referer"),my); }); return;
                    }
                    // Uses the cached detail first, then the card's own data. The detail is
                    // fetched only when neither exists or the one found lacks a "type".
                    JSONObject detail = detailsCache.get(provider + ":" + card.id); if (detail == null) detail = card.data; if (detail == null || !detail.has("type")) detail = request(base + "/newtv/post.php?id=" + Uri.encode(ProviderCatalog.raw(card.id)), h);
                    String playable = ProviderCatalog.raw(card.id);
                    // Series preview their first episode.
                    if ("t".equals(detail.optString("type"))) { playable = firstEpisodeId(detail.opt("episodes")); if (playable.isEmpty()) { JSONArray seasonList = detail.optJSONArray("season"); if (seasonList != null && seasonList.length() > 0) { JSONObject firstSeason = seasonList.optJSONObject(0); if (firstSeason != null) playable = firstEpisodeId(request(base + "/newtv/episodes.php?id=" + Uri.encode(firstSeason.optString("id")), h).opt("episodes")); } }
                        if (playable.isEmpty()) { onUI(() -> { if (my == previewGeneration) {previewState=""; refresh();} }); return; } }
                    // The generation is checked again before the player request, so a preview
                    // abandoned in the meantime does not cost another request.
                    if (my != previewGeneration) return; android.util.Log.i("MirrorPreview", "Resolved preview card=" + card.id + " playable=" + playable);
                    // Records which id was actually resolved (the episode, for a series), so
                    // preparePreview can use it for scene selection.
                    JSONObject result = request(base + "/newtv/player.php?id=" + Uri.encode(playable), h); result.put("_preview_id", playable);
                    // Only successful replies are cached. Past 30 entries the whole cache is
                    // emptied rather than one entry evicted.
                    if ("ok".equals(result.optString("status"))) { if (previewLinks.size() > 30) { previewLinks.clear(); previewLinkTimes.clear(); } previewLinks.put(previewKey, result); previewLinkTimes.put(previewKey, System.currentTimeMillis()); }
                    // A reply that arrives after focus moved is dropped by previewAllowed. A reply
                    // without a usable link just clears the loading label.
                    onUI(() -> { if (!previewAllowed(card, my)) return; String stream = result.optString("video_link"); if ("ok".equals(result.optString("status")) && (stream.startsWith("https://") || stream.startsWith("http://"))) preparePreview(card, stream, result.optString("referer"), my); else { previewState = ""; refresh(); } });
                } catch (Exception ignored) { onUI(() -> { if (my == previewGeneration) { previewState = ""; refresh(); } }); }
            });
        };
        // The short delay lets a burst of focus changes cancel this task through stopPreview
        // before any work starts.
        ui.postDelayed(previewTask, 40);
    }

    /**
     * Returns the id of the first episode in depth-first order, or "". Arrays are searched in
     * index order. An object's own id wins over its nested containers, which are searched in the
     * JSON object's key order. Unlike collectEpisodes, there is no depth limit.
     */
    String firstEpisodeId(Object node) {
        if (node instanceof JSONArray) { JSONArray rows = (JSONArray) node; for (int j = 0; j < rows.length(); j++) { String nested = firstEpisodeId(rows.opt(j)); if (!nested.isEmpty()) return nested; } }
        else if (node instanceof JSONObject) { JSONObject object = (JSONObject) node; String direct = str(object, "id", "episode_id", "eid"); if (!direct.isEmpty()) return direct; Iterator<String> keys = object.keys(); while (keys.hasNext()) { Object value = object.opt(keys.next()); if (value instanceof JSONArray || value instanceof JSONObject) { String nested = firstEpisodeId(value); if (!nested.isEmpty()) return nested; } } }
        return "";
    }

    void preparePreview(Card card, String url, String referer, int my) {
        // The stream and referer are stored so that promotion to full playback can reuse them. On
        // the detail page the video fills the screen with square corners; on home it uses the
        // radius set by the page.
        previewStream = url; previewReferer = referer; previewZoom = 1.35f; if (!previewAllowed(card, my)) return; previewView = new TextureView(this); previewView.setOpaque(false); previewView.setFocusable(false); previewView.setClickable(false); previewView.setOutlineProvider(new ViewOutlineProvider(){public void getOutline(View v,Outline o){o.setRoundRect(0,0,v.getWidth(),v.getHeight(),detailOpen?0f:previewCornerRadius);}}); previewView.setClipToOutline(true);
        // The video sits below the web page, which stays transparent over it.
        FrameLayout.LayoutParams videoLayout = previewLayout(); int insertAt = web != null ? root.indexOfChild(web) : heroOverlay == null ? root.getChildCount() : root.indexOfChild(heroOverlay); root.addView(previewView, insertAt, videoLayout);
        // Captions sit one slot above the video and below the page.
        previewCaptions = new SubtitleView(this); previewCaptions.setFractionalTextSize(0.045f); previewCaptions.setBottomPaddingFraction(0.08f); root.addView(previewCaptions, insertAt + 1, previewLayout()); if (heroOverlay != null && !detailOpen) root.bringChildToFront(heroOverlay);
        try { Map<String, String> headers=new HashMap<>(); headers.put("X-Requested-With", "DemoClient v1.0"); if(!referer.isEmpty())headers.put("Referer",referer);
            // Requests carry the link reply's referer when there is one. The HTTP factory is
            // wrapped by LibraryStorage.cached before use.
            DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent(UA).setDefaultRequestProperties(headers).setConnectTimeoutMs(10_000).setReadTimeoutMs(12_000).setAllowCrossProtocolRedirects(true); DataSource.Factory source = LibraryStorage.cached(this, new DefaultDataSource.Factory(this, http));
            // Preview quality is capped at 854x480 and 900 kbps. Audio and subtitle languages
            // follow the saved preferences, and text tracks stay off unless subtitles are enabled.
            DefaultTrackSelector selector = new DefaultTrackSelector(this); selector.setParameters(selector.buildUponParameters().setMaxVideoSize(854, 480).setMaxVideoBitrate(900_000).setPreferredAudioLanguage(prefs.getString("audio_language", null)).setPreferredTextLanguage(prefs.getString("subtitle_language", null)).setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !prefs.getBoolean("subtitles_enabled", false)));
            // Buffers between 1 and 7 seconds of media and starts playback after 0.5 s (1 s after
            // a rebuffer). It sets an 8 MiB byte target and lets the time limits win over it.
            DefaultLoadControl loading = new DefaultLoadControl.Builder().setBufferDurationsMs(1_000, 7_000, 500, 1_000).setTargetBufferBytes(8 * 1024 * 1024).setPrioritizeTimeOverSizeThresholds(true).build();
            // Decoder fallback lets playback try another decoder when the first fails to
            // initialize. The player starts muted and paused, and the listener below decides when
            // to play and when to unmute. Passing true to setAudioAttributes lets the player
            // handle audio focus.
            androidx.media3.exoplayer.DefaultRenderersFactory renderers=new androidx.media3.exoplayer.DefaultRenderersFactory(this).setEnableDecoderFallback(true);ExoPlayer mediaPlayer = new ExoPlayer.Builder(this,renderers).setTrackSelector(selector).setLoadControl(loading).setMediaSourceFactory(new DefaultMediaSourceFactory(source)).build(); previewPlayer = mediaPlayer; mediaPlayer.setVolume(0f); mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true); mediaPlayer.setVideoTextureView(previewView); mediaPlayer.setPlayWhenReady(false);
            // The provider code before ':' and the resolved id ask ai for a scene start.
            // previewAiStartMs is kept only when ai.selectedScene returns true for the same pair.
            String previewKey = ProviderCatalog.provider(card.id, provider) + ":" + ProviderCatalog.raw(card.id); JSONObject linkDetails = previewLinks.get(previewKey); String playable = linkDetails == null ? ProviderCatalog.raw(card.id) : linkDetails.optString("_preview_id", ProviderCatalog.raw(card.id)); long aiStart=ai==null?0:ai.start(previewKey.substring(0,previewKey.indexOf(':')),playable); previewAiSelected=ai!=null&&ai.selectedScene(previewKey.substring(0,previewKey.indexOf(':')),playable);previewAiStartMs=previewAiSelected?aiStart:0;
            mediaPlayer.addListener(new Player.Listener() {
                // Per-player flags: the start seek happens once, the reveal happens once, and a
                // frame must render after the last seek before the reveal.
                boolean sought = false, revealed = false, targetFrameReady = false;
                long target = 30_000;
                @Override public void onPlaybackStateChanged(int state) {
                    if (!previewAllowed(card, my) || mediaPlayer != previewPlayer) return;
                    // Runs once, at the first ready state.
                    if (state == Player.STATE_READY && !sought) {
                        sought = true;
                        // Without a chosen scene, start a fifth into long titles, else at 30 s.
                        long duration = mediaPlayer.getDuration(); target = aiStart > 0 ? aiStart : (duration > 180_000 ? (long)(duration * 0.20) : 30_000);
                        // The target is capped at one minute before the end and never below 0, so
                        // a 70-second title gets 10,000 ms. A seek happens only when the current
                        // position is more than 3 s away, because setMediaItem already started
                        // near the scene or at 30 s.
                        if (duration > 0) target = Math.min(target, Math.max(0, duration - 60_000)); if (Math.abs(mediaPlayer.getCurrentPosition() - target) > 3_000) { targetFrameReady=false; mediaPlayer.seekTo(target); } mediaPlayer.play(); previewActive=true; android.util.Log.i("MirrorPreview","Preview ready without second seek id=" + card.id);
                    }
                    // Reaching the end removes the preview.
                    if (state == Player.STATE_ENDED) { stopPreview(); }
                }
                // Shows the preview only once a frame near the target position has rendered.
                void reveal() {
                    // The reveal waits until the start seek is done, a frame has rendered, the
                    // position is no more than 3 s before the target, and the player is ready.
                    if (!previewAllowed(card, my) || !sought || !targetFrameReady || revealed || mediaPlayer.getCurrentPosition() < target - 3_000 || mediaPlayer.getPlaybackState() != Player.STATE_READY) return;
                    // Once the preview is visible, the page gets a position tick each second. Bar
                    // detection runs at 250, 1000, 1750 and 2500 ms. Sound stays off until the
                    // intro ends, the startup timeout is cancelled, and the preview removes itself
                    // after three minutes.
                    revealed = true; previewVisible = true; startPreviewClock(mediaPlayer, my); if(previewAiSelected)previewAiStartMs=target; for(int step=0;step<4;step++){int expectedGeneration=my; ui.postDelayed(()->detectPreviewBars(expectedGeneration),250+step*750);} mediaPlayer.setVolume(introInProgress ? 0 : 1); previewState = "Preview · Sound on"; if (previewTimeout != null) { ui.removeCallbacks(previewTimeout); previewTimeout = null; } refresh(); android.util.Log.i("MirrorPreview","Fullscreen preview rendering id=" + card.id + " volume=" + mediaPlayer.getVolume() + " audio_selected=" + mediaPlayer.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO)); previewEnd = () -> { if (my == previewGeneration) stopPreview(); }; ui.postDelayed(previewEnd, 180_000);
                }
                // The first frame marks the target frame as ready, and the reveal runs shortly
                // after so that frame is on screen.
                @Override public void onRenderedFirstFrame() { targetFrameReady = true; ui.postDelayed(() -> reveal(), 60); }
                // The reveal is tried from both callbacks because either one can arrive last.
                @Override public void onIsPlayingChanged(boolean isPlaying) { if (isPlaying) ui.postDelayed(() -> reveal(), 150); }
                // Text cues are moved to 78% of the height, anchored at their bottom edge,
                // centered and 86% wide. Cues without text pass through unchanged.
                @Override public void onCues(CueGroup cueGroup) { if(previewCaptions==null)return; ArrayList<Cue>cues=new ArrayList<>();for(Cue cue:cueGroup.cues)cues.add(cue.text==null?cue:cue.buildUpon().setLine(.78f,Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_END).setPosition(.50f).setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE).setSize(.86f).build());previewCaptions.setCues(cues); }
                // A new video size needs a new crop matrix.
                @Override public void onVideoSizeChanged(VideoSize size) { cropPreview(size.width, size.height); }
                @Override public void onPlayerError(PlaybackException error) {
                    if (my != previewGeneration) return;
                    // The cached link is dropped so the next attempt resolves a fresh one, and the
                    // preview is removed.
                    android.util.Log.i("MirrorPreview","HLS preview error id=" + card.id + " code=" + error.getErrorCodeName()); String previewKey = ProviderCatalog.provider(card.id, provider) + ":" + ProviderCatalog.raw(card.id); previewLinks.remove(previewKey); previewLinkTimes.remove(previewKey); stopPreview();
                }
            });
            // A resized or moved view needs a new crop for the same video; only the current
            // player's view reacts.
            previewView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (mediaPlayer == previewPlayer) cropPreview(mediaPlayer.getVideoSize().width, mediaPlayer.getVideoSize().height); });
            // HLS is detected from the URL path alone, case-insensitively, so a query string after
            // ".m3u8" does not hide it.
            MediaItem.Builder item = new MediaItem.Builder().setUri(previewStream); if (Uri.parse(previewStream).getPath() != null && Uri.parse(previewStream).getPath().toLowerCase(Locale.US).endsWith(".m3u8")) item.setMimeType(MimeTypes.APPLICATION_M3U8);
            // Loading starts at the chosen scene or at 30 s, which often makes the later seek
            // unnecessary.
            mediaPlayer.setMediaItem(item.build(), aiStart > 0 ? aiStart : 30_000); mediaPlayer.prepare();
            previewTimeout = () -> { if (my == previewGeneration && !previewVisible) { android.util.Log.i("MirrorPreview","Preview startup timed out id=" + card.id); stopPreview(); } };
            // A preview that has not become visible within 22 s is removed.
            ui.postDelayed(previewTimeout, 22_000);
        } catch (Exception error) { android.util.Log.i("MirrorPreview","Preview setup failed id=" + card.id + " type=" + error.getClass().getSimpleName()); if (my == previewGeneration) stopPreview(); }
    }

    /**
     * Sends the page the preview position once per second. The loop ends by itself when the
     * generation, the player or the visibility changes, or when the page is gone.
     */
    void startPreviewClock(ExoPlayer player, int my) { ui.post(new Runnable() { @Override public void run() { if (my != previewGeneration || player != previewPlayer || !previewVisible || web == null) return; web.evaluateJavascript("window.previewClockTick&&previewClockTick("+Math.max(0,player.getCurrentPosition())+")",null); ui.postDelayed(this,1000); } }); }

    /**
     * On the detail page the video fills the root; on home it takes previewRect. An empty rect
     * yields a 1x1 view rather than no size at all.
     */
    FrameLayout.LayoutParams previewLayout() {
        Rect rect = new Rect(previewRect); if (detailOpen) rect.set(0, 0, root.getWidth(), root.getHeight());
        if (rect.width() <= 0 || rect.height() <= 0) return new FrameLayout.LayoutParams(1,1);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(rect.width(), rect.height()); layout.leftMargin = rect.left; layout.topMargin = rect.top; return layout;
    }

    void showLanguages() {
        // Cancels the three-minute end timer while the options menu is open. After the menu closes
        // it starts a fresh three-minute timer, if the same preview is still running.
        if (previewPlayer == null) { toast("The preview is loading. Audio and subtitle options will be available shortly."); return; } int my=previewGeneration;if(previewEnd!=null)ui.removeCallbacks(previewEnd);PlaybackOptions menu=new PlaybackOptions(this,previewPlayer);ExoPlayer menuPlayer=previewPlayer;menu.afterDismiss=()->{if(my==previewGeneration&&previewPlayer==menuPlayer){previewEnd=()->{if(my==previewGeneration)stopPreview();};ui.postDelayed(previewEnd,180_000);}};menu.show();
    }

    // Samples a small frame and zooms further in when black bars remain.
    void detectPreviewBars(int my){
        // Samples a 192x108 copy of the frame and asks PreviewCrop for a zoom. On the detail page
        // that zoom is used as is; on home it gets an 8% margin and is clamped to 1.35..2.0. The
        // crop only grows, and only by more than 0.02: a detected 1.5 gives 1.62, which replaces
        // 1.35.
        if(my!=previewGeneration||previewView==null||previewPlayer==null)return;try{Bitmap frame=previewView.getBitmap(192,108);if(frame==null)return;int[]pixels=new int[192*108];frame.getPixels(pixels,0,192,0,0,192,108);frame.recycle();float detected=PreviewCrop.zoom(pixels,192,108);float maximumZoom=detailOpen?detected:Math.max(1.35f,Math.min(2.0f,detected*1.08f));if(maximumZoom>previewZoom+.02f){previewZoom=maximumZoom;android.util.Log.i("MirrorPreview","Removed residual preview bars; zoom="+previewZoom);cropPreview(Math.round(previewPlayer.getVideoSize().width),Math.round(previewPlayer.getVideoSize().height));}
        }catch(Exception ignored){}
    }

    /**
     * Sets a center-crop transform. TextureView stretches the video to fill the view, so the
     * matrix scales each axis back to the video's aspect ratio and then applies previewZoom.
     */
    void cropPreview(int width, int height) {
        if (previewView == null || width <= 0 || height <= 0) return;
        // For example, a 1280x720 view and a 1920x800 video give zoom max(0.667, 0.9)*1.35 =
        // 1.215. x then scales by 1.8225 and y by 1.35 around the view center.
        float viewWidth = previewView.getWidth(), viewHeight = previewView.getHeight(); if(viewWidth<=0||viewHeight<=0) return; float zoom=Math.max(viewWidth/width,viewHeight/height)*previewZoom; Matrix matrix = new Matrix(); matrix.setScale(width*zoom/viewWidth,height*zoom/viewHeight,viewWidth/2f,viewHeight/2f);
        previewView.setTransform(matrix);
    }
    // Hands the running preview player to full playback without restarting the stream.
    void promotePreviewToPlayer(String id){
        // Promotion happens only for the opened title, when its preview is visible and ready and
        // nothing else is playing.
        if(!active||playing||!detailOpen||opened==null||!opened.id.equals(id)||previewPlayer==null||!previewVisible||previewPlayer.getPlaybackState()!=Player.STATE_READY)return;
        // previewPlayer is cleared and the generation bumped before the handoff, so stopPreview
        // and the preview's listeners leave the promoted player alone. The end and timeout timers
        // are cancelled for the same reason.
        ExoPlayer promoted=previewPlayer;previewPlayer=null;previewGeneration++;if(previewEnd!=null)ui.removeCallbacks(previewEnd);if(previewTimeout!=null)ui.removeCallbacks(previewTimeout);playing=true;videoCompleted=false;episodeOverlay=false;playback=new PlaybackView(this,opened,previewStream,previewReferer,promoted);root.addView(playback,new FrameLayout.LayoutParams(-1,-1));refreshPlaybackVote();android.util.Log.i("MirrorPlayer","Promoted preview at "+promoted.getCurrentPosition());
    }

    int serviceColor(){return provider.equals("pv")?0xFF199AFC:provider.equals("hs")?0xFF7362D9:0xFFE50936;}

    /**
     * Any current playback is released before the new one starts. episodeOverlayRequest is bumped
     * so callbacks from an earlier overlay request are ignored.
     */
    void startVideo(Card card, String stream, String referer) { stopIntroAudio();episodeOverlayRequest++;if(playback!=null){playback.release();root.removeView(playback);} episodeOverlay=false;if(web!=null)web.evaluateJavascript("window.episodePlaybackStarted&&episodePlaybackStarted()",null);playing = true; videoCompleted=false; playback = new PlaybackView(this, card, stream, referer); root.addView(playback, new FrameLayout.LayoutParams(-1, -1)); playback.focusControls();refreshPlaybackVote();}

    /**
     * Removes every history entry whose id or series_id matches, along with their progress and
     * duration keys and those of the id itself. It then drops the same cards from the on-screen
     * Continue Watching shelf.
     */
    void removeContinueWatching(String id){webCatalogDirty=true;try{JSONArray history=new JSONArray(prefs.getString(provider+"_history","[]"));JSONArray kept=new JSONArray();HashSet<String>removedGroup=new HashSet<>();SharedPreferences.Editor editor=prefs.edit();removedGroup.add(id);for(int i=0;i<history.length();i++){JSONObject item=history.optJSONObject(i);if(item==null)continue;if(id.equals(item.optString("id"))||id.equals(item.optString("series_id"))){String itemId=item.optString("id");removedGroup.add(itemId);editor.remove("progress_"+provider+"_"+itemId).remove("duration_"+provider+"_"+itemId);}else kept.put(item);}editor.remove("progress_"+provider+"_"+id).remove("duration_"+provider+"_"+id).putString(provider+"_history",kept.toString()).apply();for(Shelf shelf:shelves)if(shelf.name.equals("Continue Watching"))shelf.cards.removeIf(card->removedGroup.contains(card.id)||(card.data!=null&&id.equals(card.data.optString("series_id"))));refresh();toast("Removed from Continue Watching");}catch(Exception error){toast("Couldn’t remove this title");}}
    /**
     * Votes are grouped by series_id when present, else by the card id. The page's reply arrives
     * JSON-encoded: "2" maps to 3, "1" to 1, the quoted string "hide" or "-1" to 2, and anything
     * else to 0. The reply is ignored if playback changed in the meantime.
     */
    void refreshPlaybackVote(){if(playback==null||web==null)return;String group=playback.card.data==null?playback.card.id:playback.card.data.optString("series_id",playback.card.id);if(group.isEmpty())group=playback.card.id;final PlaybackView current=playback;web.evaluateJavascript("window.playbackVote&&playbackVote("+JSONObject.quote(group)+")",result->{if(playback!=current||current.released)return;current.feedbackVote="2".equals(result)?3:"1".equals(result)?1:"\"hide\"".equals(result)||"-1".equals(result)?2:0;current.controls.invalidate();});}
    /**
     * Uses the reverse mapping when telling the page: 2 is sent as "hide", 3 as 2, and other
     * values unchanged.
     */
    void ratePlayingTitle(int vote){if(playback==null||web==null)return;Card card=playback.card;String group=card.data==null?card.id:card.data.optString("series_id",card.id);if(group.isEmpty())group=card.id;playback.feedbackVote=vote;playback.controls.invalidate();web.evaluateJavascript("window.ratePlayingTitle&&ratePlayingTitle("+JSONObject.quote(group)+","+(vote==2?"\"hide\"":vote==3?"2":String.valueOf(vote))+")",null);toast(vote==3?"Loved":vote==1?"Liked":vote==-1?"Disliked":"Marked not for me");}
    /**
     * Puts the card first in the provider's history and keeps at most 30 entries. Older entries
     * with the same id are dropped. When the card has a series_id, entries from the same series
     * are dropped too, so a series appears only once. Any error leaves the history unchanged.
     */
    void remember(Card card) { try { JSONArray old = new JSONArray(prefs.getString(provider + "_history", "[]")); JSONArray next = new JSONArray(); JSONObject item = new JSONObject(); item.put("id", card.id); item.put("title", card.title); item.put("desc", card.desc); item.put("img", card.art); item.put("namelogo", card.logo); if(card.data!=null)for(String key:new String[]{"series_id","series_title","season_number","episode_number","episode_title","season_id"})item.put(key,card.data.opt(key)); next.put(item); for(int i = 0; i < old.length() && next.length() < 30; i++) { JSONObject o = old.optJSONObject(i); if(o!=null&&!o.optString("id").equals(card.id)&&(item.optString("series_id").length()<=0||!item.optString("series_id").equals(o.optString("series_id")))) next.put(o); } prefs.edit().putString(provider + "_history", next.toString()).apply(); } catch (Exception ignored) {} }

    /**
     * Only history entries with stored progress above 0 are shown. The shelf goes at index 1,
     * after the featured row, or first when no other shelf exists.
     */
    void addContinueWatching() { webCatalogDirty=true;if(!authenticated)return; try { JSONArray remembered = new JSONArray(prefs.getString(provider + "_history", "[]")); Shelf shelf = new Shelf("Continue Watching"); for(int i = 0; i < remembered.length(); i++) { JSONObject o = remembered.optJSONObject(i); if(o!=null&&prefs.getInt("progress_"+provider+"_"+o.optString("id"),0)>0) shelf.cards.add(card(o)); } if(!shelf.cards.isEmpty()) shelves.add(Math.min(1,shelves.size()),shelf); } catch (Exception ignored) {} }

    /**
     * Asks the page to open the episode list at the current season and episode. It then waits for
     * a visual state callback, so the WebView is brought forward only once a frame with the
     * overlay is ready. Each step re-checks the request number, the overlay flag and playback, so
     * a closed or replaced overlay does nothing.
     */
    void showEpisodeOverlay() { PlaybackView current = playback; if (current == null || web == null || episodeOverlay) return; episodeOverlay = true; int my = ++episodeOverlayRequest; int season = current.card.data == null ? 0 : current.card.data.optInt("season_number"); int episode = current.card.data == null ? 0 : current.card.data.optInt("episode_number"); web.evaluateJavascript("window.openEpisodes&&openEpisodes(true,"+season+","+episode+")",result->{if(my!=episodeOverlayRequest||!episodeOverlay||playback!=current)return;web.postVisualStateCallback(my,new WebView.VisualStateCallback(){public void onComplete(long frame){if(my!=episodeOverlayRequest||!episodeOverlay||playback!=current||current.released)return;current.controlsVisible=false;current.renderCues();current.controls.invalidate();web.bringToFront();web.requestFocus();android.util.Log.i("MirrorUI","Episode overlay frame ready");}});}); }

    /**
     * Opens the actor page over playback with the same frame wait; at the end only the request
     * number and playback are re-checked.
     */
    void showActorOverlay(String name){PlaybackView current=playback;if(current==null||web==null||episodeOverlay)return;episodeOverlay=true;int my=++episodeOverlayRequest;web.evaluateJavascript("window.openActor&&openActor("+JSONObject.quote(name)+",true)",result->web.postVisualStateCallback(my,new WebView.VisualStateCallback(){public void onComplete(long frame){if(my!=episodeOverlayRequest||playback!=current||current.released)return;current.controlsVisible=false;web.bringToFront();web.requestFocus();}}));}

    /**
     * Reports playback.workBudget.played to the page under "provider:rawGroup" before releasing
     * the player. Focus then returns to the page, or to the Screen when there is no WebView.
     */
    void stopVideo() { episodeOverlayRequest++;episodeOverlay=false;if(playback!=null){String group=playback.card.data==null?playback.card.id:playback.card.data.optString("series_id",playback.card.id);if(group.isEmpty())group=playback.card.id;if(web!=null)web.evaluateJavascript("window.actorWatchFinished&&actorWatchFinished("+JSONObject.quote(provider+":"+ProviderCatalog.raw(group))+","+playback.workBudget.played+")",null);PlaybackView old=playback;playback=null;old.release();root.removeView(old);} playing = false; if(web!=null)web.requestFocus();else screen.requestFocus(); refresh();if(web!=null)web.evaluateJavascript("window.playbackReturned&&playbackReturned()",null);}

    /**
     * Leaving the foreground stops the intro, the preview and any full playback.
     */
    @Override protected void onPause() { active = false; stopIntroAudio(); stopPreview(); super.onPause(); if (playing) stopVideo(); }
    /**
     * Losing window focus, for example to a dialog, mutes and stops the preview. Regaining it
     * while nothing plays notifies the page.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(!hasFocus&&!playing){previewOnScreen=false;if(previewPlayer!=null)previewPlayer.setVolume(0);stopPreview();}else if(hasFocus&&!playing&&webReady&&web!=null)web.evaluateJavascript("window.previewFocusReturned&&previewFocusReturned()",null);}
    /**
     * On resume, focus handling restarts only on the home view with a session.
     */
    @Override protected void onResume() { super.onResume(); active = true; if (screen != null && authenticated && !playing && !detailOpen) scheduleFocus(); }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (storage != null) storage.result(requestCode, resultCode, data); }
    /**
     * Helpers close first, and the bridge is removed before the WebView is destroyed. stopped is
     * set after stopPreview; then pending handler work is dropped and the executors are
     * interrupted.
     */
    @Override protected void onDestroy() { if(captionPreview!=null)captionPreview.close(); if(discovery!=null)discovery.close(); if(ai!=null)ai.close(); providerCatalog.close();if(enrichment!=null)enrichment.close();stopIntroAudio();if(storage!=null)storage.close();if(web!=null){web.removeJavascriptInterface("Native");web.destroy();}stopPreview();stopped=true;ui.removeCallbacksAndMessages(null); api.shutdownNow(); previewApi.shutdownNow(); images.shutdownNow(); bitmaps.evictAll(); super.onDestroy(); }
    /**
     * Back closes playback first, then the detail page, then returns to the Home tab. Only on the
     * Home tab with page "all" does it leave the activity.
     */
    @Override public void onBackPressed() { if (playing) stopVideo(); else if (detailOpen) { stopPreview(); detailOpen = false; if(web!=null)web.setLayerType(View.LAYER_TYPE_HARDWARE, null); episodeRequest++; episodesLoading=false; refresh(); scheduleFocus(); } else if (page.equals("all") && screen.tab == 1) super.onBackPressed(); else { page = "all"; screen.tab = 1; loadHome(); } }

    // Returns a cached image, or starts a background load and returns null for now.
    Bitmap bitmap(String url) {
        // Only https URLs are loaded, and nothing is fetched after destroy.
        if (stopped || url == null || !url.startsWith("https://")) return null;
        // A URL that failed in the last 60 s is skipped, and one already downloading is not queued
        // again. No more than 30 downloads can be pending at once. The referer is captured now
        // because loadHome may change it.
        Bitmap cached = bitmaps.get(url); if (cached != null) return cached; Long failedAt = failed.get(url); if (failedAt != null && System.currentTimeMillis() - failedAt < 60_000) return null; if (!pending.add(url)) return null; if(pending.size()>30){pending.remove(url);return null;} String referer=imageReferer;
        images.execute(() -> {
            HttpURLConnection connection = null;
            try { connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(8000); connection.setReadTimeout(10000); connection.setRequestProperty("User-Agent", UA); if(!referer.isEmpty())connection.setRequestProperty("Referer", referer);
                if (connection.getResponseCode() != 200) throw new IOException(); ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) { byte[] b = new byte[8192]; int n; while ((n = input.read(b)) != -1) { if (data.size() + n > 8 * 1024 * 1024) throw new IOException(); data.write(b, 0, n); } }
                // Bounds are decoded first, then the sample size doubles until the decoded width
                // is at most 1600. A 4000-pixel-wide image decodes at 1/4, giving 1000 pixels. An
                // undecodable body is recorded as a failure.
                byte[] raw = data.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds); bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1; while (bounds.outWidth / bounds.inSampleSize > 1600) bounds.inSampleSize *= 2; Bitmap decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds); if (decoded != null) bitmaps.put(url, decoded); else failed.put(url, System.currentTimeMillis());
            } catch (Exception ignored) { failed.put(url, System.currentTimeMillis()); }
            finally { if(connection!=null)connection.disconnect(); pending.remove(url); onUI(() -> refresh()); }
        });
        return null;
    }

    /**
     * Methods the page calls as window.Native. They run on a WebView thread, so the ones that
     * touch views or activity state post through onUI. The discovery, enrichment, caption, match
     * and ambient calls go straight to their helpers.
     */
    class UiBridge {
        /**
         * Ends playback, then tells the page it may open the actor's title.
         */
        @JavascriptInterface public void browseActorTitle(String name){onUI(()->{stopVideo();web.evaluateJavascript("window.openActorTitleReady&&openActorTitleReady("+JSONObject.quote(name)+")",null);});}
        /**
         * Closes the playback overlay and puts the player back in front with focus.
         */
        @JavascriptInterface public void closeEpisodes() { onUI(() -> { episodeOverlayRequest++; episodeOverlay = false; if(playback!=null){playback.bringToFront(); playback.focusControls();} }); }
        @JavascriptInterface public void cancelPreview() { onUI(() -> {previewOnScreen=false; if(previewPlayer!=null)previewPlayer.setVolume(0); stopPreview();}); }
        @JavascriptInterface public void previewVisibility(boolean visible) { onUI(() -> {previewOnScreen=visible; if(!visible){if(previewPlayer!=null)previewPlayer.setVolume(0);stopPreview();}}); }
        /**
         * Replaces the saved list for the current provider with the given string.
         */
        @JavascriptInterface public void viewer(String id) { onUI(() -> { prefs.edit().putString(savedKey(), id).apply(); refresh(); }); }
        /**
         * A title from another provider is refused. The page-supplied title, image and logo
         * replace the parsed values. With resume false, the stored progress for the card is
         * removed before play.
         */
        @JavascriptInterface public void launch(String json) { onUI(() -> { try { JSONObject object=new JSONObject(json); if(!object.optString("provider",provider).equals(provider)){toast("Service changed. Open the title again.");return;} Card card=card(object); card.title=object.optString("title"); card.art=object.optString("img"); card.logo=object.optString("logo"); card.data=object; if(!object.optBoolean("resume",true))prefs.edit().remove("progress_"+provider+"_"+card.id).apply(); MainActivity.this.play(card); } catch(Exception error){toast("Couldn’t select episode");} }); }
        /**
         * "provider-home" and "search-all" go to ProviderCatalog. Otherwise "details" maps to
         * post.php, "episodes" to episodes.php and any other kind to search.php, with page added
         * only for episodes. A successful details reply is merged into the matching card, or into
         * a new card on a "Discovered" shelf, and then cached.
         */
        @JavascriptInterface public void catalog(int requestId,String kind,String id,String page){onUI(()->{if(kind.equals("provider-home")){providerCatalog.load(requestId,id);return;}if(kind.equals("search-all")){providerCatalog.search(requestId,id);return;}if(base.isEmpty()){replyCatalog(requestId,null);return;}Map<String,String> headers=headersFor(id);String path=kind.equals("details")?"post.php?id=":kind.equals("episodes")?"episodes.php?id=":"search.php?s=";String url=base+"/newtv/"+path+Uri.encode(ProviderCatalog.raw(id))+(kind.equals("episodes")&&!page.isEmpty()?"&page="+Uri.encode(page):"");api.execute(()->{try{JSONObject result=request(url,headers);verifySource(result,headers.get("Ott"));result.put("ott",headers.get("Ott"));onUI(()->{if(kind.equals("details")&&"ok".equals(result.optString("status"))){Card card=findCard(id);if(card==null){card=new Card();card.id=id;Shelf shelf=new Shelf("Discovered");shelf.cards.add(card);webCatalogDirty=true;shelves.add(shelf);}merge(card,result);detailsCache.put(provider+":"+id,result);}replyCatalog(requestId,result);});}catch(Exception error){onUI(()->replyCatalog(requestId,null));}});});}
        @JavascriptInterface public void ready(){onUI(()->{webReady=true;syncWeb();});}
        /**
         * Moves the Screen cursor to the focused id, keeping crossFocused only for scoped ids. If
         * the id appears on several shelves, the last match wins.
         */
        @JavascriptInterface public void focus(String id){onUI(()->{Card card=findCard(id);if(card==null)return;crossFocused=ProviderCatalog.scoped(id)?card:null;detailOpen=false;for(int i=0;i<shelves.size();i++)for(int j=0;j<shelves.get(i).cards.size();j++)if(shelves.get(i).cards.get(j).id.equals(id)){screen.row=i;screen.item=j;}scheduleFocus();});}
        /**
         * Bumping focusVersion marks this open as newer than any pending focus load.
         */
        @JavascriptInterface public void open(String id){onUI(()->loadDetail(findCard(id),true,++focusVersion));}
        @JavascriptInterface public void play(String id){onUI(()->{Card card=findCard(id);if(card!=null)MainActivity.this.play(card);});}
        @JavascriptInterface public void back(){onUI(()->onBackPressed());}
        @JavascriptInterface public void tracks(){onUI(()->showLanguages());}
        @JavascriptInterface public void save(){onUI(()->toggleSave());}
        @JavascriptInterface public void season(int index){onUI(()->selectSeason(index));}
        @JavascriptInterface public void more(){onUI(()->loadMoreEpisodes());}
        @JavascriptInterface public void search(String term){onUI(()->doSearch(term));}
        /**
         * Page tabs 3, 4 and 5 map to Screen tabs 2, 3 and 4, and any other index is Home. Tab 5
         * shows My List; the others reload home filtered to "show", "movie" or "all".
         */
        @JavascriptInterface public void tab(int index){onUI(()->{screen.tab=index==3?2:index==4?3:index==5?4:1;if(index==5)myList();else{page=index==3?"show":index==4?"movie":"all";loadHome();}});}
        @JavascriptInterface public void aiLoadDiscovery(String key,String body){if(discovery!=null)discovery.lookup(key,body);}
        @JavascriptInterface public void aiDiscoverMore(String key,String body){if(discovery!=null)discovery.more(key,body);}
        @JavascriptInterface public void aiDiscover(String key,String body){if(discovery!=null)discovery.start(key,body);}
        @JavascriptInterface public void aiSettings(){onUI(()->ai.menu());}
        @JavascriptInterface public void aiForcePreview(){onUI(()->{if(playback==null){toast("Start a title first");return;}playback.forceAiPreview=true;ai.lastPreviewCheck=0;ai.retryAfter=0;ai.status="Manual AI preview requested";});}
        @JavascriptInterface public String aiPreviewStatus(){return ai==null?"Unavailable":ai.status;}
        @JavascriptInterface public void aiCaptionList(String json){if(captionPreview!=null)captionPreview.enqueue(json);}
        @JavascriptInterface public boolean aiEnabled(){return ai!=null&&ai.enabled();}
        @JavascriptInterface public void aiMatches(String id,String payload){if(ai!=null)ai.matches(id,payload);}
        @JavascriptInterface public void options(){onUI(()->storage.menu());}
        @JavascriptInterface public String cacheLocation(){File usb=LibraryStorage.usb(MainActivity.this);return usb==null?"USB unavailable — disk caching disabled":usb.getAbsolutePath();}
        @JavascriptInterface public void enrich(String key,String title,String year,String type){enrichment.request(key,title,year,type);}
        @JavascriptInterface public void queueEnrichment(String cardsJson){enrichment.enqueue(cardsJson);}
        /**
         * Payloads over 65,536 characters are ignored. The cast is stored in pendingCast and also
         * handed to the current playback.
         */
        @JavascriptInterface public void setPauseCast(String key,String json){onUI(()->{try{if(json.length()>65536)return;pendingCastKey=key;pendingCast=new JSONArray(json);if(playback!=null)playback.setCast(key,pendingCast);}catch(Exception ignored){}});}
        /**
         * Shows the cast as "name — role" lines; malformed JSON shows nothing.
         */
        @JavascriptInterface public void castInfo(String json){onUI(()->{try{JSONArray cast=new JSONArray(json);String[]rows=new String[cast.length()];for(int i=0;i<cast.length();i++){JSONObject actor=cast.getJSONObject(i);rows[i]=actor.optString("name")+(actor.optString("role").isEmpty()?"":" — "+actor.optString("role"));}new AlertDialog.Builder(MainActivity.this).setTitle("Cast").setItems(rows,null).setNegativeButton("Back",null).show();}catch(Exception ignored){}});}
        @JavascriptInterface public void ambient(String key,String artUrl){artworkAmbient.request(key,artUrl);}
        /**
         * The radius is clamped to 0..256 pixels and the outline is recomputed.
         */
        @JavascriptInterface public void previewRadius(float radius){onUI(()->{previewCornerRadius=Math.max(0,Math.min(256,radius));if(previewView!=null)previewView.invalidateOutline();});}
        @JavascriptInterface public void promotePreview(String id){onUI(()->promotePreviewToPlayer(id));}
        @JavascriptInterface public void login(){onUI(MainActivity.this::login);}
        /**
         * Only "nf", "pv" and "hs" are accepted. Bumping generation drops replies for the old
         * provider, and the detail cache is cleared; no home load starts here.
         */
        @JavascriptInterface public void selectProvider(String id) { onUI(() -> { if (!id.equals("nf") && !id.equals("pv") && !id.equals("hs")) return; busy=true;generation++;stopPreview();provider = id; prefs.edit().putString("provider", provider).apply(); page = "all"; detailsCache.clear(); refresh(); }); }
        @JavascriptInterface public void exitApp(){onUI(MainActivity.this::finishAndRemoveTask);}
        @JavascriptInterface public void chooseProvider() { onUI(MainActivity.this::chooseProvider); }
        @JavascriptInterface public void introSound(){onUI(MainActivity.this::playIntroAudio);}
        @JavascriptInterface public void introFinished(){onUI(()->{if(introPlayer==null)stopIntroAudio();});}
        @JavascriptInterface public void backupWeb(String state){onUI(()->storage.browser(state));}
        /**
         * Bounds smaller than 100x60 are ignored. The rect is stored before scheduleFocus so the
         * new preview uses it; as in focus, the last matching shelf position wins.
         */
        @JavascriptInterface public void previewFocus(String id,float left,float top,float width,float height){onUI(()->{Card card=findCard(id);if(card==null||width<100||height<60)return;crossFocused=ProviderCatalog.scoped(id)?card:null;previewRect.set((int)left,(int)top,(int)(left+width),(int)(top+height));detailOpen=false;screen.nav=false;for(int i=0;i<shelves.size();i++)for(int j=0;j<shelves.get(i).cards.size();j++)if(shelves.get(i).cards.get(j).id.equals(id)){screen.row=i;screen.item=j;}scheduleFocus();});}
        /**
         * Moves the running preview only when the bounds belong to the previewed card on home and
         * have actually changed.
         */
        @JavascriptInterface public void boundsFor(String id,float left,float top,float width,float height){onUI(()->{if(detailOpen||!id.equals(previewCardId)||width<100||height<60)return;Rect nextRect=new Rect((int)left,(int)top,(int)(left+width),(int)(top+height));if(previewRect.equals(nextRect))return;previewRect.set(nextRect);if(previewView!=null){previewView.setLayoutParams(previewLayout());if(previewCaptions!=null)previewCaptions.setLayoutParams(previewLayout());}});}
        @JavascriptInterface public void removeContinue(String id){onUI(()->removeContinueWatching(id));}
        /**
         * Stores the bounds without any size check, and resizes the video only on home.
         */
        @JavascriptInterface public void bounds(float left, float top, float width, float height) { onUI(() -> { previewRect.set((int) left, (int) top, (int) (left + width), (int) (top + height)); if (previewView != null && !detailOpen) { previewView.setLayoutParams(previewLayout()); if (previewCaptions != null) previewCaptions.setLayoutParams(previewLayout()); } }); }
    }

    /**
     * A title or an episode. Empty strings mean unknown, and data holds the latest raw JSON for
     * it.
     */
    static class Card { String id="", title="", desc="", art="", logo="", rating="", meta="", trailer=""; JSONObject data; }
    /**
     * A named row of cards in display order.
     */
    static class Shelf { String name; ArrayList<Card> cards = new ArrayList<>(); Shelf(String name) { this.name = name; } }
    /**
     * Draws text and buttons over the preview. update shows the home hero with two buttons.
     * updateTitle shows a title block with actions parsed from JSON, and malformed JSON leaves the
     * action list empty.
     */
    final class HeroOverlayView extends View { final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); final RectF bounds=new RectF(); String meta="", synopsis="", title=""; ArrayList<String>actions=new ArrayList<>(); int focus=-1; boolean visible=false,titleMode=false; HeroOverlayView(){super(MainActivity.this);setFocusable(false);setClickable(false);setLayerType(LAYER_TYPE_HARDWARE,null);} void update(String meta,String synopsis,float left,float top,float width,float height,int focus,boolean visible){titleMode=false;title="";actions.clear();this.meta=meta;this.synopsis=synopsis;bounds.set(left,top,left+width,top+height);this.focus=focus;this.visible=visible;invalidate();} void updateTitle(String title,String meta,String synopsis,String actionsJson,float left,float top,float width,float height,int focus,boolean visible){titleMode=true;this.title=title;this.meta=meta;this.synopsis=synopsis;actions.clear();try{JSONArray rows=new JSONArray(actionsJson);for(int i=0;i<rows.length();i++)actions.add(rows.optString(i));}catch(Exception ignored){}bounds.set(left,top,left+width,top+height);this.focus=focus;this.visible=visible;invalidate();} void clear(){visible=false;titleMode=false;invalidate();}
        /**
         * Greedy word wrap: a word that would overflow starts a new line, and words beyond the
         * maximum line count are dropped. A single word wider than the width still gets a line of
         * its own.
         */
        ArrayList<String> wrapText(String text,float width,float size,int maximum){paint.setTextSize(size);ArrayList<String>lines=new ArrayList<>();StringBuilder line=new StringBuilder();for(String word:text.replaceAll("\\s+"," ").trim().split(" ")){if(word.isEmpty())continue;String candidate=line.length()==0?word:line+" "+word;if(paint.measureText(candidate)>width&&line.length()>0){lines.add(line.toString());line.setLength(0);if(lines.size()>=maximum)break;}if(line.length()>0)line.append(' ');line.append(word);}if(lines.size()<maximum&&line.length()>0)lines.add(line.toString());return lines;}
        /**
         * Sizes scale from a 960x540 reference by the smaller axis. Two radial tints are drawn
         * over the bounds. Synopsis lines are then placed above the buttons, with the meta line
         * above them.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);if(!visible||bounds.isEmpty())return;float unit=Math.min(getWidth()/960f,getHeight()/540f);canvas.save();if(titleMode){drawTitle(canvas,unit);canvas.restore();return;}paint.setShader(new RadialGradient(bounds.left+bounds.width()*.18f,bounds.centerY(),bounds.width()*.58f,new int[]{0,0x35E50914},null,Shader.TileMode.CLAMP));canvas.drawRect(bounds,paint);paint.setShader(new RadialGradient(bounds.right-bounds.width()*.18f,bounds.centerY(),bounds.width()*.58f,new int[]{0,0x302A68DC},null,Shader.TileMode.CLAMP));canvas.drawRect(bounds,paint);paint.setShader(null);float left=bounds.left+18*unit,bottom=bounds.bottom-52*unit,pill=30*unit,synopsisFont=12*unit,lineHeight=16*unit,wrapWidth=Math.min(390*unit,bounds.width()*.58f);ArrayList<String>lines=wrapText(synopsis,wrapWidth,synopsisFont,3);float meta_y=bottom-Math.max(0,lines.size()-1)*lineHeight-20*unit,y=meta_y;paint.setTextSize(synopsisFont);paint.setColor(0xFFFFFFFF);paint.setShadowLayer(3,0,2,0xFF000000);for(int i=0;i<lines.size();i++)canvas.drawText(lines.get(i),left,y+i*lineHeight,paint);paint.setTextSize(11*unit);paint.setColor(0xFFEEEEF2);canvas.drawText(meta,left,meta_y-22*unit,paint);paint.clearShadowLayer();float playRight=80*unit,moreRight=84*unit,gap=8*unit;roundButton(canvas,left,bottom,playRight,pill,lineHeight,focus==0,true,"▶  Play",synopsisFont);roundButton(canvas,left+playRight+gap,bottom,moreRight,pill,lineHeight,focus==1,false,"More Info",synopsisFont);canvas.restore();}
        /**
         * Darkens the left and lower parts of the view. It then stacks up to two title lines, the
         * meta line, up to three synopsis lines and the action pills, and focus picks the white
         * pill.
         */
        void drawTitle(Canvas canvas,float unit){paint.setShader(new LinearGradient(0,0,getWidth()*.68f,0,new int[]{0xE6101014,0xA6101014,0x00101014},new float[]{0,.54f,1},Shader.TileMode.CLAMP));canvas.drawRect(0,0,getWidth(),getHeight(),paint);paint.setShader(new LinearGradient(0,getHeight()*.55f,0,getHeight(),new int[]{0x00101014,0xC8101014},null,Shader.TileMode.CLAMP));canvas.drawRect(0,0,getWidth(),getHeight(),paint);paint.setShader(null);float left=43*unit,y=88*unit,titleSize=31*unit,titleHeight=36*unit,wrapWidth=390*unit;ArrayList<String>titleLines=wrapText(title,wrapWidth,titleSize,2);paint.setColor(0xFFFFFFFF);paint.setTextSize(titleSize);paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));paint.setShadowLayer(4,0,2,0xFF000000);for(int i=0;i<titleLines.size();i++)canvas.drawText(titleLines.get(i),left,y+i*titleHeight,paint);y+=titleLines.size()*titleHeight+12*unit;paint.setTextSize(11*unit);paint.setColor(0xFFEEEEF2);canvas.drawText(meta,left,y,paint);paint.setTextSize(12*unit);paint.setColor(0xFFFFFFFF);ArrayList<String>lines=wrapText(synopsis,wrapWidth,12*unit,3);y=y+26*unit;for(int i=0;i<lines.size();i++)canvas.drawText(lines.get(i),left,y+i*17*unit,paint);paint.clearShadowLayer();y=y+lines.size()*17*unit+22*unit;float width=255*unit,height=29*unit;for(int i=0;i<actions.size();i++){float top=y+i*33*unit;paint.setColor(i==focus?0xFFFFFFFF:0x55202028);canvas.drawRoundRect(left,top,left+width,top+height,16*unit,16*unit,paint);paint.setColor(i==focus?0xFF151519:0xFFFFFFFF);paint.setTextSize(12*unit);paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));canvas.drawText(actions.get(i),left+16*unit,top+height/2-(paint.ascent()+paint.descent())/2,paint);}}
        /**
         * The text baseline is placed so the glyphs are centered vertically. The alignment is
         * restored to left for later drawing.
         */
        void roundButton(Canvas canvas,float x,float y,float width,float height,float radius,boolean selected,boolean primary,String text,float font){paint.setShader(null);paint.setColor(selected?0xFFFFFFFF:(primary?0xCCEEEEF2:0xCC393940));canvas.drawRoundRect(x,y,x+width,y+height,radius,radius,paint);paint.setColor(selected?0xFF151519:0xFFF1F1F4);paint.setTextSize(font);paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));paint.setTextAlign(Paint.Align.CENTER);canvas.drawText(text,x+width/2,y+height/2-(paint.ascent()+paint.descent())/2,paint);paint.setTextAlign(Paint.Align.LEFT);}}

    // Native fallback UI, drawn on a fixed 1280x720 canvas.
    class Screen extends View {
        /**
         * row and item index the Screen cursor. navIndex 0..4 are the header tabs and 5 is the
         * profile box. heroButtons moves focus to the two hero buttons.
         */
        int row=0,item=0,tab=1,navIndex=1;boolean nav=false,heroButtons=false;int heroButton=0;float anim=1f;long animationStart=0;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Canvas canvas;
        Screen(){super(MainActivity.this);setLayerType(LAYER_TYPE_HARDWARE,null);setFocusable(true);setFocusableInTouchMode(true);requestFocus();}
        /**
         * Puts the cursor on the first card of the first shelf.
         */
        void reset(){row=0;item=0;nav=false;heroButtons=false;anim=1;}
        void box(float left,float top,float width,float height,int color,float radius){paint.setShader(null);paint.setColor(color);paint.setStyle(Paint.Style.FILL);canvas.drawRoundRect(left,top,left+width,top+height,radius,radius,paint);} 
        void text(String value,float left,float baseline,float size,int color,boolean bold){paint.setShader(null);paint.setStyle(Paint.Style.FILL);paint.setColor(color);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));paint.setTextSize(size);canvas.drawText(value==null?"":value,left,baseline,paint);} 
        /**
         * Shortens bold text to fit the width, reserving room for the ellipsis.
         */
        String fit(String value,float size,float width){paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));paint.setTextSize(size);if(paint.measureText(value)<=width)return value;return value.substring(0,Math.max(0,paint.breakText(value,true,width-paint.measureText("…"),null)))+"…";}
        /**
         * Strips tags and decodes only &amp;. Each line breaks at the last space when it lies past
         * half the fitted length, else mid-word. The last allowed line ends with an ellipsis when
         * text remains.
         */
        void lines(String value,float left,float top,float size,float width,int maximum,int color){paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));paint.setTextSize(size);String clean=value.replaceAll("<[^>]+>","").replace("&amp;","&");int drawn=0;while(drawn<maximum&&!clean.isEmpty()){int count=paint.breakText(clean,true,width,null);if(count==0)break;int split=count<clean.length()?clean.lastIndexOf(' ',count):count;if(split<=count/2)split=count;String line=clean.substring(0,split).trim();if(drawn==maximum-1&&split<clean.length())line=fit(line+"…",size,width);text(line,left,top+drawn*(size+7),size,color,false);clean=clean.substring(split).trim();drawn++;}}
        void gradient(float left,float top,float width,float height,int start,int end,boolean horizontal){paint.setShader(new LinearGradient(left,top,horizontal?left+width:left,horizontal?top:top+height,start,end,Shader.TileMode.CLAMP));canvas.drawRect(left,top,left+width,top+height,paint);paint.setShader(null);} 
        void fallback(float left,float top,float width,float height){gradient(left,top,width,height,0xFF25252C,0xFF15151C,false);} 
        /**
         * Missing artwork draws the fallback gradient while bitmap() loads it. fit true
         * letterboxes the image inside the area; false fills the area and crops, clipped to it.
         */
        void art(String url,float left,float top,float width,float height,boolean fit){Bitmap image=MainActivity.this.bitmap(url);if(image==null){fallback(left,top,width,height);return;}paint.setShader(null);paint.setColor(WHITE);float scale=fit?Math.min(width/image.getWidth(),height/image.getHeight()):Math.max(width/image.getWidth(),height/image.getHeight());float w=image.getWidth()*scale,h=image.getHeight()*scale;canvas.save();canvas.clipRect(left,top,left+width,top+height);canvas.drawBitmap(image,null,new RectF(left+(width-w)/2,top+(height-h)/2,left+(width+w)/2,top+(height+h)/2),paint);canvas.restore();}
        void focus(float left,float top,float width,float height){paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setColor(WHITE);paint.setStrokeWidth(3);canvas.drawRoundRect(left-3,top-3,left+width+3,top+height+3,7,7,paint);paint.setStyle(Paint.Style.FILL);} 
        void button(String value,float left,float top,float width,boolean active){box(left,top,width,43,active?WHITE:0xBB39393F,5);text(value,left+17,top+28,18,active?0xFF111115:WHITE,true);} 
        /**
         * Everything is drawn in a 1280x720 space scaled to the view. During a home preview the
         * four boxes leave x 610..1230, y 110..459 unpainted, so the video beneath shows through.
         */
        @Override protected void onDraw(Canvas canvas) {
            // While a preview plays, only the area around the video window is painted.
            this.canvas=canvas;canvas.save();canvas.scale(getWidth()/1280f,getHeight()/720f);canvas.drawColor(0,PorterDuff.Mode.CLEAR);if(!previewVisible)canvas.drawColor(BG);else if(!detailOpen){box(0,0,610,720,BG,0);box(610,0,670,110,BG,0);box(1230,110,50,349,BG,0);box(610,459,670,261,BG,0);}Card preview=detailOpen?opened:current();
                // A home preview gets a thin frame around that opening, and the full-screen detail
                // preview only gets darkening gradients. Without a preview, the focused card's art
                // is painted with fades.
                if(preview!=null) {
                    if(previewVisible&&!detailOpen){paint.setStyle(Paint.Style.STROKE);paint.setColor(0xFF494950);paint.setStrokeWidth(2);canvas.drawRect(609,109,1231,460,paint);paint.setStyle(Paint.Style.FILL);}
                    else if(previewVisible){gradient(0,0,1060,720,0xD9101014,0x11101014,true);gradient(0,0,1280,105,0xC9101014,0x00101014,false);gradient(0,370,1280,350,0x00101014,0xCF101014,false);}
                    else{art(preview.art,370,0,910,510,false);gradient(200,0,820,510,BG,0x00101014,true);gradient(0,300,1280,240,0x00101014,BG,false);}
                 }
                else gradient(0,0,1280,720,0xFF191921,BG,false);header();if(detailOpen)drawDetail();else drawHome(preview);
                // The busy overlay is drawn last, over everything. While a cursor animation is
                // less than 180 ms old, another frame is requested.
                if(busy){box(0,0,1280,720,0x77000000,0);box(507,321,266,62,0xEE25252B,12);text("Loading…",589,360,22,WHITE,true);} canvas.restore(); if(animationStart>0&&System.currentTimeMillis()-animationStart<180)postInvalidateOnAnimation(); }
        /**
         * Highlights the focused header item or the active tab.
         */
        void header(){box(45,27,30,30,nav&&navIndex==5?WHITE:0xFF22ACB1,5);text("P",54,50,21,nav&&navIndex==5?BG:WHITE,true);String[]labels={"⌕","Home","Shows","Movies","My List"};int[]x={425,493,599,706,817},width={47,92,95,99,105};for(int i=0;i<5;i++){boolean active=nav&&navIndex==i;if(active||tab==i)box(x[i]-13,26,width[i],34,active?WHITE:0xB52D2D33,20);text(labels[i],x[i],49,i==0?25:18,active?BG:WHITE,active||tab==i);}text("NETFLIX",1093,50,28,RED,true);} 
        /**
         * Shows the focused card's hero text and at most two shelves, starting at the cursor row.
         * The cursor shelf begins one card before the focused one. The focused card is 336 wide
         * and the others 174, and drawing stops past the right edge. The progress bar divides
         * stored progress by duration, taking duration as at least 1.
         */
        void drawHome(Card focused){if(focused!=null){text(authenticated?"N   S E R I E S  &  F I L M S":"F E A T U R E D",57,132,13,0xFFDDDDDF,true);if(!focused.logo.isEmpty()&&bitmap(focused.logo)!=null)art(focused.logo,52,151,405,93,true);else text(fit(focused.title.isEmpty()?"Discover your next watch":focused.title,36,510),56,207,36,WHITE,true);text(fit(focused.meta.isEmpty()?focused.rating:focused.meta,16,510),58,263,16,MUTED,false);lines(focused.desc.isEmpty()?(authenticated?"Explore this title for details and playback.":"Your favorites. A familiar new home. Connect your library to browse and watch."):focused.desc,58,298,19,510,2,0xFFE3E3E8);button(authenticated?"▶  Play":"Connect library",57,354,authenticated?125:186,heroButtons&&heroButton==0);button("ⓘ  More info",authenticated?195:255,354,155,heroButtons&&heroButton==1);} else if(!busy){text("Your next great watch",57,198,43,WHITE,true);lines(error.isEmpty()?status:error,58,251,22,730,3,MUTED);button(base.isEmpty()?"Retry":"Connect library",57,354,190,heroButtons);} if(!error.isEmpty()&&focused!=null)text(error,58,420,16,0xFFFFAAAA,false); if(shelves.isEmpty())return;int first=Math.min(row,shelves.size()-1);float y=447;for(int shelf_index=first;shelf_index<Math.min(first+2,shelves.size());shelf_index++){Shelf shelf=shelves.get(shelf_index);text(shelf.name,57,y-17,22,WHITE,true);if(shelf.cards.isEmpty()){text(status,58,y+35,19,MUTED,false);y+=220;continue;}int index=shelf_index==first?Math.max(0,item-1):0;float card_x=57;for(int card_index=index;card_index<Math.min(index+7,shelf.cards.size());card_index++){Card card=shelf.cards.get(card_index);boolean active=shelf_index==first&&card_index==item;float width=active?336:174;canvas.save();Path path=new Path();path.addRoundRect(new RectF(card_x,y,card_x+width,y+157),5,5,Path.Direction.CW);canvas.clipPath(path);art(card.art,card_x,y,width,157,false);gradient(card_x,y+104,width,53,0,0xB9000000,false);if(!card.title.isEmpty())text(fit(card.title,active?18:12,width-18),card_x+9,y+143,active?18:12,WHITE,true);float progress=prefs.getInt("progress_"+provider+"_"+card.id,0);if(progress>0){box(card_x+8,y+152,width-16,3,0xFF55555A,0);box(card_x+8,y+152,(width-16)*Math.min(1,progress/Math.max(1,prefs.getInt("duration_"+provider+"_"+card.id,1))),3,RED,0);}canvas.restore();if(active&&!nav&&!heroButtons)focus(card_x,y,width,157);card_x+=width+17;if(card_x>1280)break;}y+=222;} if(!authenticated){ box(860,660,363,34,0xDD27272E,17); text("Connect library  ·  Menu for options",878,683,15,WHITE,false);} else { if(previewVisible){box(1034,416,184,29,0x99000000,14);text("Preview · Sound on",1048,436,13,WHITE,false);}text("MENU  Library options",1060,704,12,0xFF9898A3,false); }}
        /**
         * Four buttons indexed by detailButton are active only while no episode is focused
         * (episodeIndex -1). Up to six episodes are shown, starting one before the focused
         * episode.
         */
        void drawDetail(){Card card=opened;if(card==null)return;box(0,81,1280,639,0x44000000,0);if(!card.logo.isEmpty()&&bitmap(card.logo)!=null)art(card.logo,55,126,410,106,true);else text(fit(card.title.isEmpty()?"Title details":card.title,40,720),57,201,40,WHITE,true);text(fit(card.meta,17,850),58,264,17,MUTED,false);lines(card.desc,58,303,20,710,3,WHITE);boolean saved_item=saved().contains(card.id);button("▶  Play",57,401,130,episodeIndex<0&&detailButton==0);button("Audio & Subtitles",202,401,220,episodeIndex<0&&detailButton==1);button(saved_item?"✓  My List":"+  My List",437,401,157,episodeIndex<0&&detailButton==2);button("Back",609,401,110,episodeIndex<0&&detailButton==3);if(episodes.isEmpty()){text("Press OK to play. Back returns to browsing.",58,496,16,MUTED,false);return;}text("Episodes",57,492,24,WHITE,true);int index=Math.max(0,episodeIndex-1);float x=57;for(int i=index;i<Math.min(index+6,episodes.size());i++){Card episode=episodes.get(i);art(episode.art,x,515,213,120,false);if(i==episodeIndex)focus(x,515,213,120);text(fit(episode.title,16,213),x,662,16,WHITE,true);x+=233;}}
        /**
         * Held keys within 90 ms of the last move are ignored. Menu and Back work even while busy;
         * every other key waits.
         */
        @Override public boolean onKeyDown(int key,KeyEvent event){if(event.getRepeatCount()>0&&System.currentTimeMillis()-lastMove<90)return true;lastMove=System.currentTimeMillis();if(key==KeyEvent.KEYCODE_MENU){chooseProvider();return true;} if(key==KeyEvent.KEYCODE_BACK){stopPreview();onBackPressed();return true;} if(busy)return true;
            // Down enters the episode row and Up returns to the buttons. Play on a series with
            // loaded episodes starts the first episode, and button 3 acts as Back.
            if(detailOpen){if(key==KeyEvent.KEYCODE_DPAD_DOWN&&!episodes.isEmpty())episodeIndex=Math.max(0,episodeIndex);else if(key==KeyEvent.KEYCODE_DPAD_UP)episodeIndex=-1;else if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(episodeIndex>=0)episodeIndex=Math.max(0,episodeIndex-1);else detailButton=Math.max(0,detailButton-1);}else if(key==KeyEvent.KEYCODE_DPAD_RIGHT){if(episodeIndex>=0)episodeIndex=Math.min(episodes.size()-1,episodeIndex+1);else detailButton=Math.min(3,detailButton+1);}else if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER){if(episodeIndex>=0)play(episodes.get(episodeIndex));else if(detailButton==0)play(opened.data!=null&&"t".equals(opened.data.optString("type"))&&!episodes.isEmpty()?episodes.get(0):opened);else if(detailButton==1)showLanguages();else if(detailButton==2)toggleSave();else onBackPressed();}refresh();return true;}
            // Up moves from the top shelf to the hero buttons and from there to the header, and
            // Down reverses that. Left and Right wrap across the six header items. OK opens the
            // focused card, or runs login or connect when no session or card exists. After each
            // move the cursor is clamped to existing shelves and cards, the short animation
            // starts, and new focus work is scheduled.
            if(key==KeyEvent.KEYCODE_DPAD_UP){if(heroButtons){heroButtons=false;nav=true;navIndex=tab;} else if(!nav&&row!=0){row--;item=0;} else if(!nav)heroButtons=true;}else if(key==KeyEvent.KEYCODE_DPAD_DOWN){if(nav){nav=false;heroButtons=true;}else if(heroButtons)heroButtons=false;else if(row<shelves.size()-1){row++;item=0;}}else if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(nav)navIndex=navIndex==0?5:navIndex-1;else if(heroButtons)heroButton=0;else item=Math.max(0,item-1);}else if(key==KeyEvent.KEYCODE_DPAD_RIGHT){if(nav)navIndex=navIndex==5?0:Math.min(5,navIndex+1);else if(heroButtons)heroButton=1;else if(!shelves.isEmpty())item=Math.min(shelves.get(row).cards.size()-1,item+1);}else if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER){if(nav){if(navIndex==5)chooseProvider();else{tab=navIndex;if(navIndex==0)search();else if(navIndex==4)myList();else{page=navIndex==2?"show":navIndex==3?"movie":"all";loadHome();}}}else{Card selected=current();if(!authenticated)login();else if(selected==null)connect();else loadDetail(selected,true,++focusVersion);}return true;}else return super.onKeyDown(key,event);if(!shelves.isEmpty()){row=Math.max(0,Math.min(row,shelves.size()-1));item=Math.max(0,Math.min(item,shelves.get(row).cards.size()-1));}animationStart=System.currentTimeMillis();scheduleFocus();refresh();return true;} }
}
