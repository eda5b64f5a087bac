package com.garnero.chitrivo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;

import com.google.firebase.auth.FirebaseAuth;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    String previewStream = "";
    String previewReferer = "";
    /**
     * Marked volatile so that values written on one thread are seen by reads on other threads.
     */
    volatile int previewGeneration = 0;
    boolean previewVisible = false;
    boolean previewSeeking = false;
    boolean previewActive = false;
    boolean previewAiSelected = false;
    long previewAiStartMs = 0L;
    String previewState = "";
    String previewCardId = "";
    boolean previewsEnabled = true;
    CaptionPreview captionPreview;
    ExoPlayer previewPlayer;
    SubtitleView previewCaptions;
    Surface previewSurface;
    TextureView previewView;
    Runnable previewEnd;
    Runnable previewTask;
    Runnable previewTimeout;
    float previewCornerRadius = 0.0F;
    float previewZoom = 1.35F;
    final Map<String, JSONObject> previewLinks = new ConcurrentHashMap<>();
    final Map<String, Long> previewLinkTimes = new ConcurrentHashMap<>();
    long previewSecondWatchedMs = 0L;
    boolean active = true;
    boolean webReady = false;
    String webState = "";
    boolean webCatalogDirty = true;
    long webCatalogRevision = 0L;
    long lastWebCatalogRevision = -1L;
    JSONArray cachedWebRows;
    boolean previewOnScreen = false;
    Rect previewRect = new Rect();
    JSONArray seasons = new JSONArray();
    int seasonIndex = 0;
    int episodeRequest = 0;
    boolean episodesLoading = false;
    String nextEpisodePage = "";
    String nextEpisodeSeason = "";
    int detailButton = 0;
    ArrayList<Card> episodes = new ArrayList<>();
    int episodeIndex = -1;
    volatile long lastMove = 0L;
    boolean previewPaintAcknowledged = false;
    static final int BG = 0xff101014;
    static final int RED = 0xffe50914;
    static final int WHITE = 0xfff6f6f8;
    static final int MUTED = 0xffb7b7c1;
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) Gecko/20100101 Firefox/136.0 /OS.GatuNewTV v1.0";
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService previewApi = Executors.newFixedThreadPool(2);
    final ExecutorService api = Executors.newSingleThreadExecutor();
    final ExecutorService images = Executors.newFixedThreadPool(3);
    final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    final Map<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * The cache is bounded by bitmap bytes, not by entry count: 24 MiB in total.
     */
    final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    final ArrayList<Shelf> shelves = new ArrayList<>();
    final Map<String, JSONObject> detailsCache = new ConcurrentHashMap<>();
    CatalogBridge studio;
    WebView web;
    Screen screen;
    FrameLayout root;
    SharedPreferences prefs;
    DiscoveryPilot discovery;
    FirebaseAuth.AuthStateListener accountListener;
    AiAssist ai;
    ArtworkCache artwork;
    CloudSync cloud;
    Card crossFocused;
    TitleEnrichment enrichment;
    Runnable focusLoad;
    HeroOverlayView heroOverlay;
    HomeArtwork homeArtwork;
    TrackMenu languageMenu;
    Card opened;
    PlaybackView playback;
    LibraryStorage storage;
    AppUpdates updates;
    volatile boolean discoveryPlaybackReady = false;
    String base = "";
    String provider = "nf";
    String imageReferer = "";
    String imageTemplate = "";
    String detailTemplate = "";
    String status = "Connecting to your library\u2026";
    String error = "";
    String page = "all";
    String searchTerm = "";
    int generation = 0;
    int focusVersion = 0;
    int episodeOverlayRequest = 0;
    boolean busy = true;
    boolean authenticated = false;
    boolean stopped = false;
    boolean detailOpen = false;
    boolean playing = false;
    boolean episodeOverlay = false;
    boolean videoCompleted = false;
    volatile boolean artworkUpgradeSafe = false;
    long pendingPlaybackStartMs = -1L;
    boolean pendingHighestQuality = false;
    ArtworkAmbient artworkAmbient = new ArtworkAmbient(this);
    ProviderCatalog providerCatalog = new ProviderCatalog(this);
    String pendingCastKey = "";
    JSONArray pendingCast = new JSONArray();

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Without an allowed session the user is sent to AuthActivity, and none of the setup below
        // runs.
        if (!AuthActivity.allowed()) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Preferences are kept per signed-in uid, so library data from different accounts stays
        // separate.
        prefs = getSharedPreferences("library_" + AuthActivity.uid(), MODE_PRIVATE);
        storage = new LibraryStorage(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ProgressBar loading = new ProgressBar(this);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(72, 72, Gravity.CENTER);
        root.addView(loading, loadingParams);
        setContentView(root);
        // ArtworkReset runs on the api thread. The rest of setup continues on the UI thread only
        // after it finishes, and the spinner stays up meanwhile.
        api.execute(() -> {
            ArtworkReset.run(this);
            onUI(this::finishCreate);
        });
    }

    void finishCreate() {
        // The activity may have been closed while ArtworkReset ran, so setup is abandoned in that
        // case.
        if (isFinishing() || isDestroyed()) return;
        artwork = new ArtworkCache(this);
        ai = new AiAssist(this);
        captionPreview = new CaptionPreview(this);
        discovery = new DiscoveryPilot(this);
        enrichment = new TitleEnrichment(this);
        homeArtwork = new HomeArtwork(this);
        studio = new CatalogBridge(this);
        provider = prefs.getString("provider", "nf");
        previewsEnabled = prefs.getBoolean("autoplay_previews", true);

        // A new root replaces the loading layout, which drops the spinner.
        root = new FrameLayout(this);
        screen = new Screen();
        root.addView(screen);
        setContentView(root);
        accountListener = firebaseAuth -> {
            // On sign-out, preview and playback are stopped before the task is cleared and auth is
            // shown.
            if (firebaseAuth.getCurrentUser() == null) {
                stopPreview();
                if (playing) stopVideo();
                startActivity(new Intent(this, AuthActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        };
        FirebaseAuth.getInstance().addAuthStateListener(accountListener);
        cloud = new CloudSync(this);
        UsageAnalytics.simple(this, "app_open");
        ProfilePhoto.refresh(this);
        initWeb();
        connect();

        updates = new AppUpdates(this);
        updates.startup();

        String liveChannel = getIntent().getStringExtra("live_channel");
        if (liveChannel != null && !liveChannel.isEmpty()) {
            // The extra is removed so that reusing this intent does not open the live channel a
            // second time.
            getIntent().removeExtra("live_channel");
            startActivity(new Intent(this, LiveTvActivity.class)
                    .putExtra("channel_name", liveChannel));
        }
    }

    String token() { return prefs.getString("session", ""); }
    /**
     * Posted work is dropped once the activity is finishing or destroyed.
     */
    void onUI(Runnable r) { ui.post(() -> { if (!isFinishing() && !isDestroyed()) r.run(); }); }
    void refresh() { if (screen != null) screen.invalidate(); syncWeb(); }
    MediaPlayer introPlayer;
    boolean introInProgress = true;
    boolean introPlayed = false;

    void playIntroAudio() {
        if (introPlayed || !active || stopped) return;
        // The flag is set before creating the player, so the jingle is tried only once even if
        // creation fails.
        introPlayed = true;
        try {
            introPlayer = MediaPlayer.create(this, R.raw.intro_jingle);
            if (introPlayer == null) {
                stopIntroAudio();
                return;
            }
            introPlayer.setVolume(0.9f, 0.9f);
            introPlayer.setOnCompletionListener(player -> stopIntroAudio());
            introPlayer.setOnErrorListener((player, what, extra) -> {
                stopIntroAudio();
                return true;
            });
            introPlayer.start();
            Log.i("MirrorUI", "Intro jingle started at beams");
        } catch (Exception e) {
            stopIntroAudio();
        }
    }

    void stopIntroAudio() {
        introInProgress = false;
        // The field is cleared before release, so a second call (for example from both the error
        // and completion paths) does not release the same player twice.
        MediaPlayer p = introPlayer;
        introPlayer = null;
        if (p != null) {
            try { p.release(); } catch (Exception ignored) {}
        }
        // Preview audio is restored only when the preview is painted, visible and fully faded in.
        if (previewPaintAcknowledged && active && previewPlayer != null && previewVisible
                && previewView != null && previewView.getAlpha() >= 0.99f) {
            previewPlayer.setVolume(1f);
        }
    }

    static class Shelf {
        String name;
        ArrayList<Card> cards = new ArrayList<>();
        Shelf(String n) { name = n; }
    }

    static class Card {
        String id = "", title = "", desc = "", art = "", logo = "", rating = "", meta = "", trailer = "";
        JSONObject data;
    }

    void initWeb() {
        // Remote debugging of the page is enabled only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        root.setBackgroundColor(Color.BLACK);
        web = new WebView(this);
        web.setBackgroundColor(0);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        web.setWebChromeClient(new WebChromeClient() {
            // Returning true consumes every page console message, so none reach the default
            // handler.
            @Override public boolean onConsoleMessage(ConsoleMessage message) { return true; }
        });
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.clearCache(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.addJavascriptInterface(new UiBridge(), "Native");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // A reload wipes page state, so the cached state string and the sent revision are
                // cleared, making the next syncWeb send everything.
                webReady = true; webState = ""; lastWebCatalogRevision = -1L;
                enrichment.restoreArtwork();
                if (studio != null) studio.ready();
                syncWeb();
                if (cloud != null) cloud.restoreWeb();
                LegacyLibraryImport.offer(MainActivity.this);
            }
            // Hosts named mirror-art.local are served by enrichment. Remote URLs the artwork cache
            // has not approved get an empty body. Returning null lets the WebView fetch the
            // request itself.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if ("mirror-art.local".equals(request.getUrl().getHost())) {
                    return enrichment.image(request.getUrl().toString());
                }
                String u = request.getUrl().toString();
                String accept = request.getRequestHeaders().get("Accept");
                // Remote requests that the artwork cache has not approved get an empty image.
                if (u.startsWith("http://") || u.startsWith("https://")) {
                    if (!artwork.approved(u)) {
                        return new WebResourceResponse("image/png", null, new ByteArrayInputStream(new byte[0]));
                    }
                }
                if (artwork.allowed(u)) return artwork.response(u);
                return null;
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // initWeb hides screen, so it must run after finishCreate has created screen.
        screen.setVisibility(View.GONE);
        web.loadUrl("file:///android_asset/tv-ui.html");
        web.requestFocus();
    }

    void recordTasteSession(String idValue, long watchedMs, long durationMs) {
        // Sessions shorter than 10 seconds, or with a duration of zero or less, are not recorded.
        if (watchedMs < 10_000L || durationMs <= 0L) return;
        try {
            String key = "taste_sessions_" + provider;
            JSONArray old = new JSONArray(prefs.getString(key, "[]"));
            JSONArray next = new JSONArray();
            next.put(new JSONObject().put("id", ProviderCatalog.raw(idValue))
                    .put("at", System.currentTimeMillis()).put("watchedSeconds", watchedMs / 1000d)
                    .put("durationSeconds", durationMs / 1000d).put("source", "playback"));
            // The new session goes first and at most 119 older ones follow, so the list holds the
            // 120 newest entries, newest first. For example, 120 stored plus 1 new keeps the new
            // one and the first 119 old ones.
            for (int i = 0; i < Math.min(119, old.length()); i++) next.put(old.getJSONObject(i));
            prefs.edit().putString(key, next.toString()).apply();
        } catch (JSONException ignored) {}
    }

    void replyCatalog(int requestId, JSONObject result) {
        // web is read once into a local, so the null check and the call use the same view. A null
        // result is sent to the page as JavaScript null.
        WebView target = web;
        if (target != null)
            target.evaluateJavascript("window.catalogReply&&catalogReply("
                    + requestId + "," + (result == null ? "null" : result.toString()) + ")", null);
    }

    final ArrayList<Card> featured = new ArrayList<>();

    /**
     * Lookup order matters: the provider catalog first, then episodes, the opened title and shelf
     * cards. A scoped id is only built from its raw card as a last resort.
     */
    Card findCard(String id) {
        if (providerCatalog.cards.containsKey(id)) return providerCatalog.cards.get(id);
        for (Card c : episodes) if (c.id.equals(id)) return c;
        if (opened != null && opened.id.equals(id)) return opened;
        for (Shelf s : shelves) for (Card c : s.cards) if (c.id.equals(id)) return c;
        if (ProviderCatalog.scoped(id) && provider.equals(ProviderCatalog.provider(id, provider))) {
            Card source = findCard(ProviderCatalog.raw(id));
            if (source != null) {
                Card scoped = new Card();
                scoped.id = id; scoped.title = source.title; scoped.desc = source.desc;
                scoped.art = source.art; scoped.logo = source.logo; scoped.rating = source.rating;
                scoped.meta = source.meta; scoped.trailer = source.trailer;
                try {
                    // The data is copied through its JSON text, so setting "ott" on the scoped
                    // card leaves the source card's data unchanged.
                    scoped.data = source.data == null ? new JSONObject() : new JSONObject(source.data.toString());
                    scoped.data.put("ott", provider);
                } catch (Exception ignored) {}
                // Caching the scoped card means the next lookup for this id is answered by the
                // first check.
                providerCatalog.cards.put(id, scoped); return scoped;
            }
        }
        return null;
    }

    JSONObject uiCard(Card c) throws Exception {
        JSONObject o = new JSONObject();
        o.put("provider", ProviderCatalog.provider(c.id, c.data == null ? provider : c.data.optString("ott", provider)));
        o.put("id", c.id); o.put("t", c.title.isEmpty() ? "" : c.title);
        o.put("s", c.desc); o.put("poster", c.art); o.put("still", c.art);
        o.put("logo", c.logo); o.put("meta", c.meta); o.put("raw", c.data);
        String type = c.data == null ? "" : c.data.optString("type", "");
        boolean series = "t".equals(type) || "series".equals(type) || "tv".equals(type)
                || (c.data != null && !c.data.optString("series_id").isEmpty());
        boolean movie = "m".equals(type) || "movie".equals(type);
        // A title counts as a series when its type says so or it has a series_id. An untyped title
        // on the "show" page is also a series; everything else is a movie. For example, type "" on
        // page "show" gives "series", and type "m" there gives "movie".
        o.put("type", series || (!movie && type.isEmpty() && "show".equals(page)) ? "series" : "movie");
        o.put("cast", c.data == null ? "" : str(c.data, "cast", "starring"));
        o.put("pos", prefs.getInt("progress_" + ProviderCatalog.provider(c.id, provider) + "_"
                + ProviderCatalog.raw(c.id), 0));
        o.put("dur", prefs.getInt("duration_" + ProviderCatalog.provider(c.id, provider) + "_"
                + ProviderCatalog.raw(c.id), 0));
        return o;
    }

    void syncWeb() {
        if (!webReady || web == null) return;
        try {
            JSONObject state = new JSONObject();
            state.put("busy", busy); state.put("error", error); state.put("detail", detailOpen);
            state.put("preview", previewVisible);
            state.put("previewAiSelected", previewAiSelected);
            state.put("previewAiStartMs", previewAiStartMs);
            // The player is read into a local once so that a change to previewPlayer between the
            // null check and the position read cannot cause a crash. Negative positions are
            // clamped to 0.
            ExoPlayer player = previewPlayer;
            state.put("previewPositionMs", player != null ? Math.max(0L, player.getCurrentPosition()) : 0L);
            state.put("previewId", previewCardId);
            state.put("authenticated", authenticated); state.put("provider", provider);
            state.put("imageTemplate", imageTemplate);
            state.put("detailTemplate", detailTemplate);
            state.put("savedIds", prefs.getString(savedKey(), ""));
            JSONArray recent = new JSONArray(prefs.getString(provider + "_history", "[]"));
            for (int i = 0; i < recent.length(); i++) {
                JSONObject item = recent.optJSONObject(i);
                if (item == null) continue;
                String storedId = item.optString("id");
                item.put("pos", prefs.getInt("progress_" + provider + "_" + storedId, 0));
                item.put("dur", prefs.getInt("duration_" + provider + "_" + storedId, 0));
            }
            state.put("history", recent);
            // Rows are rebuilt only when marked dirty or never built. Each rebuild bumps the
            // revision, and that is how the page tells new rows from old ones.
            if (webCatalogDirty || cachedWebRows == null) {
                JSONArray rows = new JSONArray();
                for (Shelf shelf : shelves) {
                    JSONObject row = new JSONObject(); row.put("title", shelf.name);
                    row.put("wide", shelf.name.equals("Continue Watching"));
                    JSONArray cards = new JSONArray();
                    for (Card card : shelf.cards) cards.put(uiCard(card));
                    row.put("cards", cards); rows.put(row);
                }
                cachedWebRows = rows; webCatalogDirty = false; webCatalogRevision++;
            }
            state.put("catalogRevision", webCatalogRevision);
            // When the page already holds this catalog revision only a patch flag is sent, so
            // unchanged rows are not serialized again. onPageFinished resets
            // lastWebCatalogRevision to -1, which forces full rows after every page load.
            if (lastWebCatalogRevision == webCatalogRevision) state.put("catalogPatch", true);
            else state.put("rows", cachedWebRows);
            if (detailOpen && opened != null) {
                state.put("title", uiCard(opened));
                JSONArray eps = new JSONArray();
                for (Card card : episodes) eps.put(uiCard(card));
                state.put("episodes", eps); state.put("seasons", seasons);
                state.put("seasonIndex", seasonIndex);
                state.put("more", !nextEpisodePage.isEmpty());
                state.put("episodesLoading", episodesLoading);
                state.put("saved", saved().contains(opened.id));
            }
            String encoded = state.toString();
            // Identical state is not pushed twice. The sent revision is recorded only here, so a
            // patch flag is never sent for rows the page never received.
            if (!encoded.equals(webState)) {
                webState = encoded; lastWebCatalogRevision = webCatalogRevision;
                web.evaluateJavascript("window.receiveNative&&receiveNative(" + encoded + ")", null);
            }
        } catch (Exception e) { Log.w("MirrorUI", "UI update failed", e); }
    }

}
