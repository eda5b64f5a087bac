/*
 * Runs the TV app's main screen: a full-screen WebView page handles browsing, while native code
 * fetches catalog JSON from a library host, keeps per-provider history, progress and saved lists
 * in SharedPreferences, plays inline previews with ExoPlayer on a TextureView under the page, and
 * opens full playback in a PlaybackView. Start-up goes onCreate, a background ArtworkReset, then
 * finishCreate, initWeb and connect, whose base URL loadHome needs. State reaches the page through
 * syncWeb, and the page calls back through UiBridge, which hops to the main thread with onUI.
 * Counters such as generation, focusVersion and previewGeneration are bumped when work is
 * superseded, so callbacks holding an older value drop their results.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.SubtitleView;

import com.google.firebase.auth.FirebaseAuth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    /**
     * Stream URL and referer of the preview most recently prepared; promoteWatchedPreview and
     * promotePreviewToPlayer hand these same values to full playback instead of fetching the link
     * again.
     */
    String previewStream = "";
    String previewReferer = "";
    /**
     * Bumped by stopPreview and by promotePreviewToPlayer. Every delayed preview task, player
     * listener, timer and bar-detection pass captures the value it started with and does nothing
     * once it differs. It is volatile because the preview executor threads read it too.
     */
    volatile int previewGeneration = 0;
    /**
     * Set only inside the player listener's reveal step, after the target frame has rendered;
     * syncWeb reports it and Screen.onDraw leaves the preview window unpainted while it is true.
     */
    boolean previewVisible = false;
    boolean previewSeeking = false;
    /**
     * Set once chooseStart has called play; UiBridge.open checks it with previewPlayer and
     * previewTask to tell whether a preview is already under way before scheduling another.
     */
    boolean previewActive = false;
    /**
     * Reported to the page by syncWeb; stopPreview resets both, and reveal replaces the start time
     * with the position that was actually chosen.
     */
    boolean previewAiSelected = false;
    long previewAiStartMs = 0L;
    /**
     * Status text shown for the preview, such as the loading label; stopPreview treats a non-empty
     * value as something still to undo.
     */
    String previewState = "";
    /**
     * Id of the card last passed to schedulePreview, set even when previews are off or the
     * activity is inactive; previewPresented and boundsFor compare page callbacks against it.
     */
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
    /**
     * Corner radius comes from the page, clamped to 0–256 by previewRadius, and is only applied
     * outside the detail view. Zoom restarts at 1.35 for each preview and only grows afterwards
     * through detectPreviewBars.
     */
    float previewCornerRadius = 0.0F;
    float previewZoom = 1.35F;
    /**
     * Player responses keyed by "provider:rawId", with the time each was stored; schedulePreview
     * reuses an entry for two minutes, both maps are cleared together once more than 30 entries
     * exist, and a playback error removes the entry.
     */
    final Map<String, JSONObject> previewLinks = new ConcurrentHashMap<>();
    final Map<String, Long> previewLinkTimes = new ConcurrentHashMap<>();
    /**
     * Reset to zero by preparePreview; promotePreviewToPlayer requires at least 60 000 ms here
     * before a two-item highlight preview may be restarted as full playback.
     */
    long previewSecondWatchedMs = 0L;
    /**
     * False from onPause until onResume; previews, the intro jingle and background AI readiness
     * all require it.
     */
    boolean active = true;
    /**
     * webState holds the last JSON snapshot sent to the page, so syncWeb can skip identical sends;
     * page load clears it so the next snapshot always goes out.
     */
    boolean webReady = false;
    String webState = "";
    /**
     * Catalog rows are rebuilt only while dirty. Each rebuild increments the revision,
     * lastWebCatalogRevision records the revision the page last received, and -1 forces the full
     * rows to be sent again.
     */
    boolean webCatalogDirty = true;
    long webCatalogRevision = 0L;
    long lastWebCatalogRevision = -1L;
    JSONArray cachedWebRows;
    /**
     * previewOnScreen is driven by the page through previewVisibility and cancelPreview and is
     * required by previewAllowed. previewRect is the page's preview tile in root pixel
     * coordinates.
     */
    boolean previewOnScreen = false;
    Rect previewRect = new Rect();
    /**
     * Detail-view season list and selected index; showDetail refills them from the opened card's
     * data.
     */
    JSONArray seasons = new JSONArray();
    int seasonIndex = 0;
    /**
     * Bumped by each episode fetch and whenever the detail view opens or closes, so episode
     * responses for an earlier request are ignored.
     */
    int episodeRequest = 0;
    boolean episodesLoading = false;
    /**
     * Paging cursor for the next episode page and the season it belongs to; an empty page token
     * means no more episodes can be loaded.
     */
    String nextEpisodePage = "";
    String nextEpisodeSeason = "";
    int detailButton = 0;
    ArrayList<Card> episodes = new ArrayList<>();
    /**
     * -1 means native focus is on the detail buttons rather than the episode strip.
     */
    int episodeIndex = -1;
    /**
     * Time of the last handled navigation key. dispatchKeyEvent lets key repeats through at most
     * every 120 ms and Screen.onKeyDown every 90 ms; scheduleFocus also stamps it.
     */
    volatile long lastMove = 0L;
    /**
     * Set when the page reports it painted the current preview; stopPreview clears it, and
     * stopIntroAudio unmutes the preview only while it is set.
     */
    boolean previewPaintAcknowledged = false;
    /**
     * ARGB colours used by the native canvas views and login dialog.
     */
    static final int BG = 0xff101014;
    static final int RED = 0xffe50914;
    static final int WHITE = 0xfff6f6f8;
    static final int MUTED = 0xffb7b7c1;
    /**
     * Sent as the User-Agent on every library request and on the preview's HTTP data source.
     */
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) Gecko/20100101 Firefox/136.0 /OS.GatuNewTV v1.0";
    static final String TAG = "MirrorPreview";
    /**
     * All onUI posts, preview timers and key-driven delays run on this main-thread handler;
     * onDestroy removes everything queued on it.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Preview link lookups get their own two threads so they never queue behind catalog requests
     * on the single api thread, which keeps catalog calls in submission order. Bitmap downloads
     * use three more threads. onDestroy shuts all three pools down.
     */
    final ExecutorService previewApi = Executors.newFixedThreadPool(2);
    final ExecutorService api = Executors.newSingleThreadExecutor();
    final ExecutorService images = Executors.newFixedThreadPool(3);
    /**
     * pending holds bitmap URLs being loaded, so each is fetched once at a time; failed maps a URL
     * to its failure time, and bitmap() refuses to retry it for 60 seconds.
     */
    final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
    final Map<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * The cache budget is counted in bytes because sizeOf returns the bitmap's byte count: 24 MiB
     * holds four 1600x900 ARGB_8888 images of 5 760 000 bytes each, and older entries are evicted
     * first.
     */
    final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    /**
     * Home rows in display order; Screen.row indexes into this list and syncWeb serialises it as
     * the page's rows.
     */
    final ArrayList<Shelf> shelves = new ArrayList<>();
    /**
     * Title detail responses keyed by "provider:id"; every provider switch clears it so details
     * from one service are never merged into another's cards.
     */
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
    /**
     * A provider-scoped card the page focused; current() returns it ahead of the native row and
     * item selection.
     */
    Card crossFocused;
    TitleEnrichment enrichment;
    Runnable focusLoad;
    HeroOverlayView heroOverlay;
    HomeArtwork homeArtwork;
    TrackMenu languageMenu;
    /**
     * Card shown in the detail view; episode fetches, saves and Play all act on it.
     */
    Card opened;
    PlaybackView playback;
    LibraryStorage storage;
    AppUpdates updates;
    volatile boolean discoveryPlaybackReady = false;
    /**
     * Library base URL, empty until connect succeeds; loadHome and login fall back to connect
     * while it is empty.
     */
    String base = "";
    /**
     * Active provider code, persisted under "provider" and sent as the Ott header.
     */
    String provider = "nf";
    String imageReferer = "";
    /**
     * Image URL templates from the home response; poster() puts an id into the marked slot.
     */
    String imageTemplate = "";
    String detailTemplate = "";
    String status = "Connecting to your library\u2026";
    String error = "";
    String page = "all";
    String searchTerm = "";
    /**
     * Bumped by connect, loadHome, doSearch and selectProvider; their background callbacks, and
     * those of loadDetail and playAllowed, drop results captured under an older value.
     */
    int generation = 0;
    /**
     * Bumped by scheduleFocus and when a title is opened; a background detail load refreshes the
     * UI only if the focus has not moved since it began.
     */
    int focusVersion = 0;
    /**
     * Bumped whenever playback starts or stops or an overlay opens or closes, so WebView callbacks
     * from an older overlay request do nothing.
     */
    int episodeOverlayRequest = 0;
    boolean busy = true;
    boolean authenticated = false;
    boolean stopped = false;
    boolean detailOpen = false;
    boolean playing = false;
    boolean episodeOverlay = false;
    boolean videoCompleted = false;
    /**
     * Reported to the page through artworkUpgradeReady; stopVideo resets it.
     */
    volatile boolean artworkUpgradeSafe = false;
    /**
     * Start position and quality flag left by promoteWatchedPreview just before startVideo builds
     * the PlaybackView; -1 means none, and stopVideo resets both.
     */
    long pendingPlaybackStartMs = -1L;
    boolean pendingHighestQuality = false;
    ArtworkAmbient artworkAmbient = new ArtworkAmbient(this);
    ProviderCatalog providerCatalog = new ProviderCatalog(this);
    /**
     * Last cast list the page sent for the pause screen, kept with its key so a PlaybackView
     * created later can be given it.
     */
    String pendingCastKey = "";
    JSONArray pendingCast = new JSONArray();

    /**
     * Shows only a spinner here; the real UI is built in finishCreate after ArtworkReset has run
     * off the main thread.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Without an allowed sign-in the activity hands off to AuthActivity and finishes before
        // touching preferences or views.
        if (!AuthActivity.allowed()) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Preferences are per signed-in user id, so history, progress, saved lists and the session
        // token are kept apart for each account.
        prefs = getSharedPreferences("library_" + AuthActivity.uid(), MODE_PRIVATE);
        storage = new LibraryStorage(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ProgressBar loading = new ProgressBar(this);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(72, 72, Gravity.CENTER);
        root.addView(loading, loadingParams);
        setContentView(root);
        // ArtworkReset is the first job on the single api thread, so it completes before connect's
        // lookup can run there; finishCreate is posted back through onUI, which skips it if the
        // activity finished meanwhile.
        api.execute(() -> {
            ArtworkReset.run(this);
            onUI(this::finishCreate);
        });
    }

    /**
     * Builds the working UI once artwork has been reset; the early return covers an activity
     * closed during the background step.
     */
    void finishCreate() {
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

        // A fresh root replaces the spinner layout; Screen must exist before initWeb, which hides
        // it and adds the WebView above it.
        root = new FrameLayout(this);
        screen = new Screen();
        root.addView(screen);
        setContentView(root);
        // Signing out anywhere stops the preview and any playback, then restarts AuthActivity in a
        // cleared task so no library screen stays behind.
        accountListener = firebaseAuth -> {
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
        // initWeb needs enrichment, studio and artwork already built, because its page-loaded and
        // request-interception callbacks use them; connect then starts resolving the library host.
        initWeb();
        connect();

        updates = new AppUpdates(this);
        updates.startup();

        // The live_channel extra is removed once consumed so that finishCreate running again with
        // the same intent does not reopen Live TV.
        String liveChannel = getIntent().getStringExtra("live_channel");
        if (liveChannel != null && !liveChannel.isEmpty()) {
            getIntent().removeExtra("live_channel");
            startActivity(new Intent(this, LiveTvActivity.class)
                    .putExtra("channel_name", liveChannel));
        }
    }

    /**
     * User token saved by a successful login; empty until then, and sent as the Usertoken header.
     */
    String token() { return prefs.getString("session", ""); }
    /**
     * Every background result reaches the UI through here; the runnable is silently dropped if the
     * activity is finishing or already destroyed.
     */
    void onUI(Runnable r) { ui.post(() -> { if (!isFinishing() && !isDestroyed()) r.run(); }); }
    /**
     * Repaints the native Screen and pushes the current state to the page; syncWeb itself skips
     * sends that would not change anything.
     */
    void refresh() { if (screen != null) screen.invalidate(); syncWeb(); }
    MediaPlayer introPlayer;
    /**
     * introInProgress stays true from launch until stopIntroAudio runs, and the preview is not
     * unmuted while it is set; introPlayed limits the jingle to one play per activity.
     */
    boolean introInProgress = true;
    boolean introPlayed = false;

    /**
     * Plays the jingle once, only while active and not stopped. Every failure path, including a
     * null MediaPlayer.create result, an error callback or an exception, calls stopIntroAudio so
     * introInProgress clears and preview sound is no longer held back.
     */
    void playIntroAudio() {
        if (introPlayed || !active || stopped) return;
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

    /**
     * Ends the jingle and releases its player; completion, error, startVideo, onPause and
     * onDestroy all route through here, and the method tolerates being called with no player.
     */
    void stopIntroAudio() {
        introInProgress = false;
        // The field is cleared before release so a second call from another callback finds null
        // and does not release the same player twice.
        MediaPlayer p = introPlayer;
        introPlayer = null;
        if (p != null) {
            try { p.release(); } catch (Exception ignored) {}
        }
        // Unmutes a preview whose sound was held back only because the jingle was still playing,
        // but only when the page has confirmed painting it and it is fully faded in.
        if (previewPaintAcknowledged && active && previewPlayer != null && previewVisible
                && previewView != null && previewView.getAlpha() >= 0.99f) {
            previewPlayer.setVolume(1f);
        }
    }

    /**
     * Named row of cards; "Continue Watching" is matched by name in syncWeb and
     * removeContinueWatching.
     */
    static class Shelf {
        String name;
        ArrayList<Card> cards = new ArrayList<>();
        Shelf(String n) { name = n; }
    }

    /**
     * Fields default to empty strings so callers test isEmpty without null checks; data holds the
     * raw JSON the card came from, or stays null for id-only cards made by addId, myList and
     * collectSearch.
     */
    static class Card {
        String id = "", title = "", desc = "", art = "", logo = "", rating = "", meta = "", trailer = "";
        JSONObject data;
    }

    /**
     * The preview that posted a PreviewProgressTicker or PreviewVolumeRaiser; the tickers stop once
     * it is no longer current.
     */
    static final class PreviewStarter {
        final MainActivity activity;
        final int generation;
        final ExoPlayer mediaPlayer;
        final Card card;
        PreviewStarter(MainActivity activity, int generation, ExoPlayer mediaPlayer, Card card) {
            this.activity = activity; this.generation = generation; this.mediaPlayer = mediaPlayer; this.card = card;
        }
    }

    /**
     * Configures the page WebView: a transparent background lets the preview TextureView placed
     * beneath it show through, and JavaScript, autoplay without a gesture and DOM storage are
     * enabled. File and content access are off, and the native bridge is registered as "Native".
     * Remote debugging is enabled only when the app is built debuggable.
     */
    void initWeb() {
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        root.setBackgroundColor(Color.BLACK);
        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Returning true marks every page console message as handled, so none is written to the
        // log.
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage message) { return true; }
        });
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.getSettings().setDomStorageEnabled(true);
        // No HTTP cache plus clearing the existing cache means page resources and artwork are
        // requested afresh on each start; cached artwork is served by the interceptor instead.
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.clearCache(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.addJavascriptInterface(new UiBridge(), "Native");
        web.setWebViewClient(new WebViewClient() {
            // On each page load, state is reset so the next syncWeb sends a full snapshot:
            // webState is cleared and the revision marker is set to -1. Then enrichment artwork,
            // the catalog studio, cloud data and the legacy import offer are restored in that
            // order.
            @Override public void onPageFinished(WebView view, String url) {
                webReady = true; webState = ""; lastWebCatalogRevision = -1L;
                enrichment.restoreArtwork();
                if (studio != null) studio.ready();
                syncWeb();
                if (cloud != null) cloud.restoreWeb();
                LegacyLibraryImport.offer(MainActivity.this);
            }
            // Runs off the main thread for every page request. The local art host is answered by
            // enrichment; http and https URLs the artwork cache has not approved get an empty
            // image; allowed URLs are served from the artwork cache; returning null lets the
            // WebView load anything else, such as bundled assets.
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
        // The WebView is added after Screen, so it draws above it; preparePreview later inserts
        // the preview TextureView at the WebView's index, which puts the video beneath the page.
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        screen.setVisibility(View.GONE);
        // Loads the bundled page; its ready and page-finished callbacks set webReady, so syncWeb
        // sends nothing before then.
        web.loadUrl("file:///android_asset/tv-ui.html");
        web.requestFocus();
    }

    /**
     * Records a playback session for the page's taste model. Sessions under 10 s or with unknown
     * duration are skipped; the new entry goes first and at most 119 older ones follow, capping
     * the list at 120. Example: 300 000 ms watched of 1 800 000 is stored as 300.0 and 1800.0
     * seconds.
     */
    void recordTasteSession(String idValue, long watchedMs, long durationMs) {
        if (watchedMs < 10_000L || durationMs <= 0L) return;
        try {
            String key = "taste_sessions_" + provider;
            JSONArray old = new JSONArray(prefs.getString(key, "[]"));
            JSONArray next = new JSONArray();
            next.put(new JSONObject().put("id", ProviderCatalog.raw(idValue))
                    .put("at", System.currentTimeMillis()).put("watchedSeconds", watchedMs / 1000d)
                    .put("durationSeconds", durationMs / 1000d).put("source", "playback"));
            for (int i = 0; i < Math.min(119, old.length()); i++) next.put(old.getJSONObject(i));
            prefs.edit().putString(key, next.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Answers a page catalog request by id, passing the JSON object or the literal null when the
     * lookup failed.
     */
    void replyCatalog(int requestId, JSONObject result) {
        WebView target = web;
        if (target != null)
            target.evaluateJavascript("window.catalogReply&&catalogReply("
                    + requestId + "," + (result == null ? "null" : result.toString()) + ")", null);
    }

    final ArrayList<Card> featured = new ArrayList<>();

    /**
     * Searches provider catalog cards, then episodes, the opened card and all shelves. A
     * provider-scoped id for the current provider that is not found is resolved through its raw id
     * and copied into a new scoped card; its data is deep-copied by a JSON round trip and tagged
     * with "ott", and the copy is cached in providerCatalog.cards so the next lookup hits the
     * first branch.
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
                    scoped.data = source.data == null ? new JSONObject() : new JSONObject(source.data.toString());
                    scoped.data.put("ott", provider);
                } catch (Exception ignored) {}
                providerCatalog.cards.put(id, scoped); return scoped;
            }
        }
        return null;
    }

    /**
     * Serialises a card for the page. The type is "series" for types t, series or tv, for any
     * series_id, or for an untyped card while the show page is loaded; otherwise "movie". Example:
     * a card typed "m" is a movie even on the show page. Position and duration come from saved
     * progress and default to 0.
     */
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
        o.put("type", series || (!movie && type.isEmpty() && "show".equals(page)) ? "series" : "movie");
        o.put("cast", c.data == null ? "" : str(c.data, "cast", "starring"));
        o.put("pos", prefs.getInt("progress_" + provider + "_" + c.id, 0));
        o.put("dur", prefs.getInt("duration_" + provider + "_" + c.id, 0));
        return o;
    }

    /**
     * Builds the complete state snapshot the page renders from. Rows are rebuilt only when the
     * catalog is dirty; when the page already holds the current revision only a catalogPatch flag
     * is sent instead of the rows. The snapshot is sent only if its text differs from the last
     * one, and any failure is logged and skipped.
     */
    void syncWeb() {
        if (!webReady || web == null) return;
        try {
            JSONObject state = new JSONObject();
            state.put("busy", busy); state.put("error", error); state.put("detail", detailOpen);
            state.put("preview", previewVisible);
            state.put("previewAiSelected", previewAiSelected);
            state.put("previewAiStartMs", previewAiStartMs);
            ExoPlayer player = previewPlayer;
            // Read on the main thread from the live preview player; a negative position is
            // reported as 0.
            state.put("previewPositionMs", player != null ? Math.max(0L, player.getCurrentPosition()) : 0L);
            state.put("previewId", previewCardId);
            state.put("authenticated", authenticated); state.put("provider", provider);
            state.put("imageTemplate", imageTemplate);
            state.put("detailTemplate", detailTemplate);
            state.put("savedIds", prefs.getString(savedKey(), ""));
            // History items are decorated with the latest saved progress and duration on every
            // sync, so the page's progress bars follow playback without the history list being
            // rewritten.
            JSONArray recent = new JSONArray(prefs.getString(provider + "_history", "[]"));
            for (int i = 0; i < recent.length(); i++) {
                JSONObject item = recent.optJSONObject(i);
                if (item == null) continue;
                String storedId = item.optString("id");
                item.put("pos", prefs.getInt("progress_" + provider + "_" + storedId, 0));
                item.put("dur", prefs.getInt("duration_" + provider + "_" + storedId, 0));
            }
            state.put("history", recent);
            // Rebuilding all rows re-serialises every card, so it is done only after a change
            // marked the catalog dirty or before the first send.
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
            // The page receives the full rows only when its last received revision differs from
            // the current one, for example right after a reload or a rebuild.
            if (lastWebCatalogRevision == webCatalogRevision) state.put("catalogPatch", true);
            else state.put("rows", cachedWebRows);
            // Detail fields are included only while a title is open, so closing the detail view
            // changes the snapshot and it is sent.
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
            // The revision marker is updated only when a snapshot is actually sent, so the page is
            // never assumed to hold rows it did not receive.
            if (!encoded.equals(webState)) {
                webState = encoded; lastWebCatalogRevision = webCatalogRevision;
                web.evaluateJavascript("window.receiveNative&&receiveNative(" + encoded + ")", null);
            }
        } catch (Exception e) { Log.w("MirrorUI", "UI update failed", e); }
    }

    /**
     * Routes remote keys. During playback without an overlay, the listed keys go to the playback
     * controls on key-down and are consumed on key-up too. When the page is ready and nothing
     * plays, or an overlay shows, OK is sent as separate down and up events and arrows, Back and
     * Menu become page actions. Everything else falls through to the default dispatch and reaches
     * Screen.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // Without an allowed sign-in, key handling is left entirely to the default path.
        if (!AuthActivity.allowed()) return super.dispatchKeyEvent(e);
        if (playing && playback != null && !episodeOverlay) {
            int key = e.getKeyCode();
            if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (e.getAction() == KeyEvent.ACTION_DOWN) playback.controls.onKeyDown(key, e);
                return true;
            }
        }
        if (webReady && (!playing || episodeOverlay)) {
            int key = e.getKeyCode(); String action = "";
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                // Only the first OK down is forwarded, not its repeats, together with the up, so
                // the page can time presses itself.
                if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) web.evaluateJavascript("window.nativeKey&&nativeKey('ok-down')", null);
                else if (e.getAction() == KeyEvent.ACTION_UP) web.evaluateJavascript("window.nativeKey&&nativeKey('ok-up')", null);
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_UP) action = "up"; else if (key == KeyEvent.KEYCODE_DPAD_DOWN) action = "down"; else if (key == KeyEvent.KEYCODE_DPAD_LEFT) action = "left"; else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) action = "right"; else if (key == KeyEvent.KEYCODE_BACK) action = "back"; else if (key == KeyEvent.KEYCODE_MENU) action = "menu";
            if (!action.isEmpty()) {
                // Held arrows repeat at most once per 120 ms: with repeats every 50 ms, only the
                // repeat arriving after 120 ms since the last sent move is forwarded, while every
                // key event is still consumed.
                if (e.getAction() == KeyEvent.ACTION_DOWN && (e.getRepeatCount() == 0 || System.currentTimeMillis() - lastMove > 120)) { lastMove = System.currentTimeMillis(); web.evaluateJavascript("window.nativeKey&&nativeKey(" + JSONObject.quote(action) + ")", null); }
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Performs a GET with 9 s connect and 14 s read timeouts, fixed client headers plus the given
     * ones, and parses the body as a UTF-8 JSON object. Any status other than 200 throws with the
     * status in its message, a body over 5 242 880 bytes throws before it grows further, and the
     * connection is always disconnected.
     */
    JSONObject request(String url, Map<String, String> headers) throws Exception { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); try { c.setConnectTimeout(9000); c.setReadTimeout(14000); c.setRequestProperty("User-Agent", UA); c.setRequestProperty("X-Requested-With", "NetmirrorNewTV v1.0"); c.setRequestProperty("Cache-Control", "no-cache"); if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue()); int st = c.getResponseCode(); if (st != 200) throw new IOException("The library returned HTTP " + st); ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] b = new byte[8192]; int n; while ((n = in.read(b)) != -1) { if (out.size() + n > 5242880) throw new IOException("Library response is too large"); out.write(b, 0, n); } } return new JSONObject(out.toString("UTF-8")); } finally { c.disconnect(); } }
    /**
     * Rejects a response only when it names one of the three provider codes and that code differs
     * from the expected one; a missing or unrecognised "ott" passes.
     */
    void verifySource(JSONObject body, String expected) throws IOException { String actual = body.optString("ott"); if (Arrays.asList("nf", "pv", "hs").contains(actual) && !actual.equals(expected)) throw new IOException("Source mismatch"); }
    /**
     * Standard library headers for the active provider, page and session, including its recently
     * played and watchlist values from preferences.
     */
    Map<String, String> headers() { Map<String, String> h = new HashMap<>(); h.put("Ott", provider); h.put("Page", page); h.put("Usertoken", token()); h.put("Recentplay", prefs.getString(provider + "_recentplay", "")); h.put("Watchlist", prefs.getString(provider + "_watchlist", "")); return h; }
    /**
     * Uses the provider encoded in the id for Ott, so provider-scoped cards are fetched from their
     * own service while other headers stay those of the active provider.
     */
    Map<String, String> headersFor(String id) { Map<String, String> h = headers(); h.put("Ott", ProviderCatalog.provider(id, provider)); return h; }
    // Tries each discovery host in turn until one returns a Base64-encoded https base URL.
    void connect() { stopPreview(); busy = true; error = ""; status = "Connecting to your library…"; refresh(); int v = ++generation; api.execute(() -> { String[] hosts = {"https://library-a.example", "https://library-b.example", "https://library-c.example"}; String b = ""; for (String host : hosts) { if (stopped) return; try { JSONObject body = request(host + "/checknewtv.php", null); String decoded = new String(Base64.decode(body.getString("token_hash"), Base64.DEFAULT), "UTF-8"); if (decoded.startsWith("https://")) { b = decoded; break; } } catch (Exception ignored) { } } final String finalBase = b; onUI(() -> { if (v != generation) return; if (finalBase.isEmpty()) { busy = false; error = "We couldn’t connect to your library. Press Menu to retry."; status = "Library unavailable"; refresh(); } else { base = finalBase; loadHome(); } }); }); }
    /**
     * Reloads the home rows for the active provider and page, falling back to connect when no base
     * URL exists. Authentication follows the response status, the image templates fall back to
     * each other, and slider entries become the first shelf. Only when authenticated are the
     * category shelves added, from ids given as an array or a comma string, dropping empty ones;
     * Continue Watching is then inserted. Failures log the exception class and, for HTTP errors,
     * the status.
     */
    void loadHome() { crossFocused = null; busy = true; stopPreview(); if (base.isEmpty()) { connect(); return; } busy = true; error = ""; status = "Loading your library…"; detailOpen = false; int v = ++generation; String url = base + "/newtv/main.php"; Map<String, String> h = headers(); refresh(); api.execute(() -> { try { JSONObject b = request(url, h); verifySource(b, h.get("Ott")); onUI(() -> { if (v != generation) return; busy = false; authenticated = "ok".equals(b.optString("status")); imageReferer = b.optString("img_referer"); imageTemplate = b.optString("imgcdn_h", b.optString("imgcdn")); detailTemplate = b.optString("detailsimgcdn", imageTemplate); featured.clear(); JSONArray s = b.optJSONArray("slider"); if (s != null) for (int i = 0; i < s.length(); i++) { JSONObject o = s.optJSONObject(i); if (o != null) featured.add(card(o)); } webCatalogDirty = true; shelves.clear(); if (!featured.isEmpty()) { Shelf shelf = new Shelf(authenticated ? "Only on your screen" : "Featured"); shelf.cards.addAll(featured); shelves.add(shelf); } if (authenticated) { JSONArray post = b.optJSONArray("post"); if (post != null) for (int i = 0; i < post.length(); i++) { JSONObject o = post.optJSONObject(i); if (o != null) { Shelf shelf = new Shelf(o.optString("cate", "Discover")); JSONArray ids = o.optJSONArray("ids"); if (ids != null) for (int j = 0; j < ids.length(); j++) addId(shelf, ids.optString(j)); else for (String id : o.optString("ids").split(",")) addId(shelf, id); if (!shelf.cards.isEmpty()) shelves.add(shelf); } } } status = authenticated ? "" : "Connect your library to browse and play"; addContinueWatching(); screen.reset(); refresh(); scheduleFocus(); }); } catch (Exception e) { Log.w("LibraryConnection", "Home failed: " + e.getClass().getSimpleName() + (e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith("The library returned HTTP") ? " " + e.getMessage() : "")); onUI(() -> { if (v != generation) return; busy = false; error = "We couldn’t load your library. Press Menu to retry."; refresh(); }); } }); }
    /**
     * Blank ids, including the empty pieces of a trailing comma, are skipped; the card carries
     * only an id and a templated poster until details are merged.
     */
    void addId(Shelf s, String raw) { raw = raw.trim(); if (raw.isEmpty()) return; Card c = new Card(); c.id = raw; c.art = poster(imageTemplate, raw); s.cards.add(c); }
    // Image templates mark the id slot with a run of dashes.
    static String poster(String template, String id) { return template.replace("------------------", id); }
    /**
     * Returns the value of the first key that holds real text: empty values, the literal "null"
     * and nested objects or arrays are passed over. Example: {"title":"null","name":"Dark"} yields
     * "Dark"; no usable key yields "".
     */
    static String str(JSONObject o, String... names) { for (String n : names) { String v = o.optString(n, ""); if (!v.isEmpty() && !v.equals("null") && !v.startsWith("{") && !v.startsWith("[")) return v; } return ""; }
    /**
     * Builds a card using several key spellings per field, falls back to the image template for
     * art, and permits both art and logo in the artwork cache so the page's requests for them are
     * not blocked; before finishCreate no permits are recorded.
     */
    Card card(JSONObject o) { Card c = new Card(); c.data = o; c.id = str(o, "id", "main_id", "episode_id"); c.title = str(o, "title", "name", "t", "ep_title"); c.desc = str(o, "desc", "description", "synopsis"); c.art = str(o, "img", "poster", "image"); c.logo = str(o, "namelogo", "name_logo"); c.rating = str(o, "ua", "rating"); c.trailer = str(o, "trailer_url", "preview_url", "teaser_url"); if (c.art.isEmpty()) c.art = poster(imageTemplate, c.id); if (artwork != null) { artwork.permit(c.art); artwork.permit(c.logo); } return c; }
    /**
     * Merges a detail response into an existing card: non-empty values replace old ones, but
     * trailer is always overwritten, even with empty. Art comes from the poster template with the
     * raw id. Meta joins distinct year, ua, runtime, duration and genre values; for example year
     * 2021, ua 16+ and runtime 1h 50m give "2021   ·   16+   ·   1h 50m".
     */
    void merge(Card c, JSONObject o) { webCatalogDirty = true; c.data = o; String v = str(o, "title", "name"); if (!v.isEmpty()) c.title = v; v = str(o, "desc", "description", "synopsis"); if (!v.isEmpty()) c.desc = v; v = str(o, "namelogo", "name_logo"); if (!v.isEmpty()) c.logo = v; v = str(o, "main_poster", "img", "poster"); if (!v.isEmpty()) c.art = poster(v, ProviderCatalog.raw(c.id)); v = str(o, "ua", "rating"); if (!v.isEmpty()) c.rating = v; c.trailer = str(o, "trailer_url", "preview_url", "teaser_url"); ArrayList<String> meta = new ArrayList<>(); for (String k : new String[]{"year", "ua", "runtime", "duration", "genre"}) { v = str(o, k); if (!v.isEmpty() && !meta.contains(v)) meta.add(v); } c.meta = TextUtils.join("   ·   ", meta); if (artwork != null) { artwork.permit(c.art); artwork.permit(c.logo); } }
    /**
     * Clamps row and item to the current shelves, so a shorter list after a reload never throws;
     * returns null when there are no shelves or the row is empty.
     */
    Card current() { if (crossFocused != null) return crossFocused; if (shelves.isEmpty()) return null; Shelf s = shelves.get(Math.min(screen.row, shelves.size() - 1)); return s.cards.isEmpty() ? null : s.cards.get(Math.min(screen.item, s.cards.size() - 1)); }
    /**
     * Every focus change stops the preview and cancels the previous pending detail load. While
     * authenticated and not in the nav bar, it schedules the detail fetch 650 ms later and a
     * preview, so skimming quickly across cards only loads the card that focus settles on.
     */
    void scheduleFocus() { stopPreview(); lastMove = System.currentTimeMillis(); focusVersion++; if (focusLoad != null) ui.removeCallbacks(focusLoad); Card c = current(); int v = focusVersion; if (c != null && authenticated && !screen.nav) { focusLoad = () -> loadDetail(c, false, v); ui.postDelayed(focusLoad, 650); schedulePreview(c); } }
    /**
     * Merges cached details at once, otherwise fetches them on the api thread and stamps the
     * response with the Ott used. An "otp" reply for another provider only warns; for the active
     * one it marks the session unauthenticated. Results after a home reload are dropped.
     * Successful details are cached, and a background load refreshes the UI only if focus has not
     * moved since.
     */
    void loadDetail(Card c, boolean open, int v) { if (!authenticated) { login(); return; } if (c == null || c.id.isEmpty()) return; JSONObject cached = detailsCache.get(provider + ":" + c.id); if (cached != null) { merge(c, cached); if (open) showDetail(c); refresh(); return; } int g = generation; Map<String, String> h = headersFor(c.id); if (open) { busy = true; refresh(); } api.execute(() -> { try { JSONObject b = request(base + "/newtv/post.php?id=" + URLEncoder.encode(ProviderCatalog.raw(c.id), "UTF-8"), h); verifySource(b, h.get("Ott")); b.put("ott", h.get("Ott")); onUI(() -> { if (g != generation) return; if (open) busy = false; if ("otp".equals(b.optString("status"))) { if (!ProviderCatalog.provider(c.id, provider).equals(provider)) { if (open) toast("Connect this service to open the title"); return; } authenticated = false; if (open) login(); refresh(); return; } if (!"ok".equals(b.optString("status"))) { if (open) toast("Title details are unavailable"); return; } detailsCache.put(provider + ":" + c.id, b); merge(c, b); if (open) showDetail(c); if (v == focusVersion || open) refresh(); }); } catch (Exception e) { onUI(() -> { if (open) { busy = false; toast("Couldn’t load this title. Try again."); } refresh(); }); } }); }
    /**
     * Opens the detail view from scratch: the episode request counter is bumped so older episode
     * replies are dropped, the season flagged selected is chosen, and episodes embedded in the
     * data are used. If there are none but seasons exist, the selected season is fetched instead.
     */
    void showDetail(Card c) { stopPreview(); opened = c; detailOpen = true; detailButton = 0; episodeIndex = -1; episodes.clear(); episodeRequest++; episodesLoading = false; seasons = c.data == null ? new JSONArray() : c.data.optJSONArray("season"); if (seasons == null) seasons = new JSONArray(); seasonIndex = 0; for (int i = 0; i < seasons.length(); i++) if (seasons.optJSONObject(i) != null && seasons.optJSONObject(i).optBoolean("selected")) seasonIndex = i; if (c.data != null) { collectEpisodes(c.data.opt("episodes"), c.data.optString("ep_poster"), episodes, 0); episodeCursor(c.data); } if (episodes.isEmpty() && seasons.length() > 0) selectSeason(seasonIndex); refresh(); schedulePreview(c); }
    /**
     * nextPageShow defaults to 1 when a page token is present, so only an explicit 0 ends paging
     * early.
     */
    void episodeCursor(JSONObject object) { nextEpisodePage = str(object, "nextPage"); nextEpisodeSeason = str(object, "nextPageSeason"); if (object.optInt("nextPageShow", nextEpisodePage.isEmpty() ? 0 : 1) == 0) { nextEpisodePage = ""; nextEpisodeSeason = ""; } }
    String seasonId(int index) { JSONObject o = seasons.optJSONObject(index); return o == null ? "" : str(o, "id"); }
    /**
     * Ignores out-of-range indexes, a closed detail view and seasons without an id; otherwise the
     * list is cleared and the season's first page is fetched, replacing the list.
     */
    void selectSeason(int index) { if (index < 0 || index >= seasons.length() || opened == null) return; String id = seasonId(index); if (id.isEmpty()) return; seasonIndex = index; episodes.clear(); episodeIndex = -1; nextEpisodePage = ""; nextEpisodeSeason = ""; fetchEpisodes(id, "", true); }
    /**
     * A second call while a page is loading, or when no cursor remains, does nothing; a cursor
     * without its own season pages through the selected one.
     */
    void loadMoreEpisodes() { if (episodesLoading || nextEpisodePage.isEmpty() || opened == null) return; String season = nextEpisodeSeason.isEmpty() ? seasonId(seasonIndex) : nextEpisodeSeason; if (!season.isEmpty()) fetchEpisodes(season, nextEpisodePage, false); }
    // Stops paging when a page adds nothing new or the server hands back the same cursor.
    void fetchEpisodes(String season, String pageToken, boolean replace) { episodesLoading = true; int expected = ++episodeRequest; Card openedAtRequest = opened; Map<String, String> h = headersFor(opened.id); String url = base + "/newtv/episodes.php?id=" + Uri.encode(season) + (pageToken.isEmpty() ? "" : "&page=" + Uri.encode(pageToken)); refresh(); api.execute(() -> { try { JSONObject b = request(url, h); onUI(() -> { if (expected != episodeRequest || opened != openedAtRequest || !detailOpen) return; episodesLoading = false; if ("otp".equals(b.optString("status"))) { login(); return; } ArrayList<Card> page = new ArrayList<>(); collectEpisodes(b.opt("episodes"), b.optString("ep_poster", openedAtRequest.data.optString("ep_poster")), page, 0); if (replace) episodes.clear(); HashSet<String> seen = new HashSet<>(); for (Card item : episodes) seen.add(item.id); int added = 0; for (Card item : page) if (seen.add(item.id)) { episodes.add(item); added++; } episodeCursor(b); if (added == 0 || !pageToken.isEmpty() && pageToken.equals(nextEpisodePage) && season.equals(nextEpisodeSeason)) nextEpisodePage = ""; Log.i("MirrorEpisodes", "season=" + season + " loaded=" + episodes.size() + " more=" + !nextEpisodePage.isEmpty()); refresh(); }); } catch (Exception e) { onUI(() -> { if (expected != episodeRequest) return; episodesLoading = false; toast("Couldn’t load episodes. Select the season or Load more to retry."); refresh(); }); } }); }

    // Walks nested episode data (up to four levels) and turns every object with an episode id into a card.
    void collectEpisodes(Object node, String template, ArrayList<Card> out, int depth) {
        // Recursion stops below four levels of nesting, so deeper episode objects are not
        // collected.
        if (depth > 4) return;
        // Arrays are walked element by element. An object with an episode id becomes a card whose
        // title defaults to its position, so the third card collected without a title is "Episode
        // 3", and whose art uses the template when one is given; objects without an id have every
        // value searched.
        if (node instanceof JSONArray) { JSONArray arr = (JSONArray) node; for (int i=0;i<arr.length();i++) collectEpisodes(arr.opt(i), template, out, depth + 1); }
        else if (node instanceof JSONObject) { JSONObject obj = (JSONObject) node; String id = str(obj, "id", "episode_id", "eid"); if (!id.isEmpty()) { Card c = card(obj); c.id = id; if (c.title.isEmpty()) c.title = "Episode " + (out.size() + 1); if (!template.isEmpty()) c.art = poster(template, id); out.add(c); } else { Iterator<String> it = obj.keys(); while (it.hasNext()) collectEpisodes(obj.opt(it.next()), template, out, depth + 1); } }
    }

    /**
     * Asks for a six-digit code and exchanges it for a session token; without a base URL it
     * connects first. On success the token is saved, the dialog closes and home reloads;
     * rejections and network errors leave the dialog open with an error on the field.
     */
    void login() {
        stopPreview();
        if (base.isEmpty()) { connect(); return; }
        // Numeric keyboard, at most six characters, pre-filled and fully selected so typing
        // replaces it.
        EditText input = new EditText(this); input.setTextColor(WHITE); input.setSingleLine(true); input.setTextSize(24); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); input.setHint("Six-digit code"); input.setText("111111"); input.selectAll(); input.setHintTextColor(MUTED); input.setPadding(24, 20, 24, 20);
        LinearLayout box = new LinearLayout(this); box.setPadding(30, 10, 30, 10); box.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Connect your library").setMessage("Enter a fresh six-digit code from your streaming provider.").setView(box).setPositiveButton("Continue", null).setNegativeButton("Browse featured", null).create();
        // The positive button's listener is installed after showing, replacing the default one, so
        // an invalid code leaves the dialog open instead of dismissing it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = input.getText().toString();
            if (code.length() != 6) { input.setError("Enter all six digits"); return; }
            // The button stays disabled while the code is being checked, so repeated presses
            // cannot send overlapping requests.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); Map<String, String> h = new HashMap<>(); h.put("Otp", code);
            api.execute(() -> { try { JSONObject r = request(base + "/newtv/otp.php", h); onUI(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); if ("ok".equals(r.optString("status")) && !r.optString("usertoken").isEmpty()) { prefs.edit().putString("session", r.optString("usertoken")).apply(); dialog.dismiss(); loadHome(); } else input.setError(r.optString("error_msg", "That code wasn’t accepted. Try a fresh code.")); }); } catch (Exception e) { onUI(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); input.setError("Couldn’t verify. Please try again."); }); } });
        }));
        // The width is set after show(), when the dialog window exists, to 48% of the display
        // width.
        dialog.show(); dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * .48), WindowManager.LayoutParams.WRAP_CONTENT); input.requestFocus();
    }

    void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    /**
     * Unauthenticated users get the login dialog instead; the dialog starts with the previous
     * search term.
     */
    void search() {
        stopPreview();
        if (!authenticated) { login(); return; }
        EditText input = new EditText(this); input.setSingleLine(true); input.setText(searchTerm); input.setTextSize(24);
        new AlertDialog.Builder(this).setTitle("Search titles").setView(input).setPositiveButton("Search", (d, w) -> doSearch(input.getText().toString().trim())).setNegativeButton("Cancel", null).show();
    }

    /**
     * Empty queries are ignored. Results replace every shelf with a single results row; an "otp"
     * reply drops authentication and asks for login, and a reply after a newer generation is
     * ignored.
     */
    void doSearch(String q) {
        if (q.isEmpty()) return; searchTerm = q; busy = true; screen.nav = false; int g = ++generation; Map<String, String> h = headers(); refresh();
        api.execute(() -> { try { JSONObject r = request(base + "/newtv/search.php?s=" + URLEncoder.encode(q, "UTF-8"), h); onUI(() -> { if (g != generation) return; busy = false; if ("otp".equals(r.optString("status"))) { authenticated = false; login(); return; } ArrayList<Card> cards = new ArrayList<>(); collectSearch(r, cards, 0); webCatalogDirty = true; shelves.clear(); Shelf s = new Shelf("Results for “" + q + "”"); s.cards.addAll(cards); shelves.add(s); screen.reset(); status = cards.isEmpty() ? "No titles found. Try another search." : ""; refresh(); scheduleFocus(); }); } catch (Exception e) { onUI(() -> { busy = false; toast("Search is unavailable. Please try again."); refresh(); }); } });
    }

    /**
     * Walks a search response up to four levels deep and stops descending once more than 200 cards
     * were collected. Objects with an id become full cards; otherwise a comma "ids" list yields
     * id-only cards and nested arrays and objects are searched as well.
     */
    void collectSearch(Object node, ArrayList<Card> out, int depth) {
        if (depth > 4 || out.size() > 200) return;
        if (node instanceof JSONArray) { JSONArray arr = (JSONArray) node; for (int i=0;i<arr.length();i++) collectSearch(arr.opt(i), out, depth + 1); }
        else if (node instanceof JSONObject) { JSONObject obj = (JSONObject) node; if (!str(obj,"id").isEmpty()) out.add(card(obj)); else { String list = obj.optString("ids", ""); if (!list.isEmpty()) for (String id : list.split(",")) { Card c = new Card(); c.id = id; c.art = poster(imageTemplate, id); out.add(c); } Iterator<String> it = obj.keys(); while (it.hasNext()) { Object child = obj.opt(it.next()); if (child instanceof JSONArray || child instanceof JSONObject) collectSearch(child, out, depth + 1); } } }
    }

    /**
     * Menu ids 3 to 5 select a provider by offset, for example 4 selects "pv"; 0 to 2 only show
     * notices, 6 logs in, 7 reconnects, 8 toggles and saves autoplay previews, 9 opens storage
     * options and 10 exits.
     */
    void providerMenuAction(int id, AlertDialog d) { d.dismiss(); if (id>=3&&id<=5) { provider=new String[]{"nf","pv","hs"}[id-3]; prefs.edit().putString("provider",provider).apply(); page="all"; screen.tab=1; detailsCache.clear(); loadHome(); } else if(id==0) toast("Profiles are managed by your library provider."); else if(id==1) toast("Kids profile isn’t available in this library."); else if(id==2) toast("Help isn’t available in this preview."); else if(id==6) login(); else if(id==7) connect(); else if(id==8) { previewsEnabled=!previewsEnabled; prefs.edit().putBoolean("autoplay_previews",previewsEnabled).apply(); scheduleFocus(); } else if(id==9) storage.menu(); else if(id==10) finishAndRemoveTask(); }
    /**
     * Converts density-independent units to pixels: at density 2.0, 12 becomes 24.
     */
    int menuPx(float d) { return Math.round(d * getResources().getDisplayMetrics().density); }
    GradientDrawable menuShape(int fill) { GradientDrawable s = new GradientDrawable(); s.setColor(fill); s.setCornerRadius(menuPx(12)); return s; }
    /**
     * Picking a service saves it, returns to the "all" page, clears cached details and reloads
     * home for that provider.
     */
    void chooseProvider() { new AlertDialog.Builder(this).setTitle("Streaming service").setItems(new String[]{"Netflix", "Prime Video", "JioHotstar"}, (d, w) -> { provider = new String[]{"nf", "pv", "hs"}[w]; prefs.edit().putString("provider", provider).apply(); page = "all"; detailsCache.clear(); loadHome(); }).setNegativeButton("Back", null).show(); }
    String savedKey() { return provider + "_saved"; }
    /**
     * Parses the comma-separated saved ids, keeping their order and dropping empties and
     * duplicates.
     */
    LinkedHashSet<String> saved() { LinkedHashSet<String> out = new LinkedHashSet<>(); for (String v : prefs.getString(savedKey(), "").split(",")) if(!v.isEmpty()) out.add(v); return out; }
    /**
     * Toggles membership of the opened title and writes the list back in its original order.
     */
    void toggleSave() { if(opened==null) return; LinkedHashSet<String> s=saved(); if(!s.remove(opened.id)) s.add(opened.id); prefs.edit().putString(savedKey(), TextUtils.join(",", s)).apply(); refresh(); }
    void myList() { stopPreview(); Shelf s=new Shelf("My List"); for(String id:saved()){Card c=new Card(); c.id=id; c.art=poster(imageTemplate,id); JSONObject cached=detailsCache.get(provider+":"+id); if(cached!=null) merge(c,cached); s.cards.add(c);} webCatalogDirty=true; shelves.clear(); shelves.add(s); screen.reset(); screen.tab=4; status=s.cards.isEmpty()?"Add titles to your list from their details page.":""; refresh(); scheduleFocus(); }
    /**
     * Playback always passes AccessState.check first; playAllowed runs only through its callback.
     */
    void play(Card card) { AccessState.check(this, true, () -> playAllowed(card)); }
    void playAllowed(Card card) {
        stopPreview();
        if (!authenticated) { login(); return; }
        // An episode of the opened series, recognised by its series_id matching the opened title's
        // raw id, uses the series' headers so a scoped series is played from its own provider.
        if(card==null) return; busy=true; refresh(); int g=generation; Map<String,String> h=headersFor(opened!=null&&card.data!=null&&ProviderCatalog.raw(opened.id).equals(card.data.optString("series_id"))?opened.id:card.id);
        // Playback starts only for status "ok" with an http or https link; "otp" drops
        // authentication and asks for login, and results after a newer generation are ignored.
        api.execute(() -> { try { JSONObject r=request(base+"/newtv/player.php?id="+URLEncoder.encode(ProviderCatalog.raw(card.id),"UTF-8"),h); verifySource(r,h.get("Ott")); onUI(() -> { if(g!=generation) return; busy=false; if("otp".equals(r.optString("status"))) { authenticated=false; login(); refresh(); return; } String link=r.optString("video_link"); if("ok".equals(r.optString("status"))&&(link.startsWith("https://")||link.startsWith("http://"))) startVideo(card,link,r.optString("referer")); else { toast("This title isn’t available for playback right now."); refresh(); } }); } catch(Exception e){ onUI(()->{busy=false; toast("Couldn’t start playback. Try again."); refresh();}); } });
    }
    /**
     * Fully tears down any preview, releasing the player, Surface and views and cancelling its
     * timers. The paint acknowledgement and fade are always reset; when nothing else is left, it
     * returns early without bumping previewGeneration or refreshing, so repeated calls are cheap.
     */
    void stopPreview() {
        previewPaintAcknowledged = false;
        if (previewView != null) { previewView.animate().cancel(); previewView.setAlpha(1f); }
        if (previewTask == null && previewEnd == null && previewTimeout == null
                && previewPlayer == null && previewView == null && !previewActive && !previewVisible && previewState.isEmpty()) return;
        previewGeneration++; previewAiSelected = false; previewAiStartMs = 0; previewVisible = false; previewSeeking = false; previewActive = false; previewState = "";
        if (previewTask != null) { ui.removeCallbacks(previewTask); previewTask = null; }
        if (previewEnd != null) { ui.removeCallbacks(previewEnd); previewEnd = null; }
        if (previewTimeout != null) { ui.removeCallbacks(previewTimeout); previewTimeout = null; }
        // The player field is cleared before release so callbacks arriving during release see it
        // as no longer current.
        if (previewPlayer != null) { ExoPlayer released = previewPlayer; previewPlayer = null; long releaseStarted = SystemClock.uptimeMillis(); try { released.release(); } catch (Exception ignored) {} Log.i(TAG, "Preview released; no resume state written; release_ms=" + (SystemClock.uptimeMillis()-releaseStarted)); }
        if (previewSurface != null) { previewSurface.release(); previewSurface = null; }
        if (previewView != null) { android.view.TextureView dead = previewView; previewView = null; root.removeView(dead); }
        if (previewCaptions != null) { root.removeView(previewCaptions); previewCaptions = null; }
        refresh();
    }
    /**
     * A preview may proceed only while the activity is active, focused and not stopped, previews
     * are on and visible, the user is signed in, nothing plays, the nav bar is not focused outside
     * detail, the generation is unchanged, and the card is still the very same object focused or
     * opened.
     */
    boolean previewAllowed(Card card, int gen) { return !stopped && active && hasWindowFocus() && previewOnScreen && previewsEnabled && authenticated && !playing && (detailOpen || !screen.nav) && gen==previewGeneration && (detailOpen ? opened : current())==card; }
    /**
     * Resolves a playable link for the card off the main thread, 40 ms after focus, and hands it
     * to preparePreview. Each stage rechecks previewAllowed or the generation, so moving focus
     * cancels the chain without explicit cancellation.
     */
    void schedulePreview(Card card) {
        long t0 = SystemClock.elapsedRealtime(); previewCardId = card == null ? "" : card.id;
        if(!previewsEnabled || !active || playing)return; int g=previewGeneration; previewTask=() -> { previewTask=null; if(!previewAllowed(card,g))return; Map<String,String> h=headersFor(card.id); String b=base; previewState="Loading preview…"; refresh(); previewApi.execute(() -> { try {
            // A movie previews itself; a series uses its first real episode.
            String cacheKey=ProviderCatalog.provider(card.id, provider)+":"+ProviderCatalog.raw(card.id); JSONObject cached=previewLinks.get(cacheKey); if(cached!=null&&System.currentTimeMillis()-previewLinkTimes.getOrDefault(cacheKey,0L)<2*60*1000){onUI(()->{if(previewAllowed(card,g))preparePreview(card,cached.optString("video_link"),cached.optString("referer"),g,t0);});return;}
            // Details come from the cache or the card's own data; only data lacking a "type"
            // triggers a fetch.
            JSONObject detail=detailsCache.get(provider+":"+card.id); if(detail==null) detail=card.data; if(detail==null||!detail.has("type")) detail=request(b+"/newtv/post.php?id="+Uri.encode(ProviderCatalog.raw(card.id)),h);
            // Series (type "t") preview their first episode: one embedded in the details is used,
            // otherwise the first season's episode list is fetched. With no episode found the
            // loading label is cleared and nothing plays.
            String playId=ProviderCatalog.raw(card.id); if("t".equals(detail.optString("type"))) { playId=firstEpisodeId(detail.opt("episodes")); if(playId.isEmpty()){JSONArray seasons=detail.optJSONArray("season");if(seasons!=null&&seasons.length()>0){JSONObject season=seasons.optJSONObject(0);if(season!=null)playId=firstEpisodeId(request(b+"/newtv/episodes.php?id="+Uri.encode(season.optString("id")),h).opt("episodes"));}} if(playId.isEmpty()){onUI(()->{if(g==previewGeneration){previewState="";refresh();}});return;} }
            // The response records which id was played and a duration hint from the details, used
            // later for the start position. Only "ok" responses are cached, and the whole cache is
            // emptied once above 30 entries; back on the main thread the card must still be
            // allowed.
            if(g!=previewGeneration)return; Log.i(TAG,"Preview detail_ms="+(SystemClock.elapsedRealtime()-t0)); Log.i(TAG,"Resolved preview card="+card.id+" playable="+playId); JSONObject r=request(b+"/newtv/player.php?id="+Uri.encode(playId),h); r.put("_preview_id", playId); r.put("_duration_hint_ms", PreviewStart.durationMs(str(detail,"runtime","duration"))); if("ok".equals(r.optString("status"))) { if(previewLinks.size()>30) { previewLinks.clear(); previewLinkTimes.clear(); } previewLinks.put(cacheKey,r); previewLinkTimes.put(cacheKey,System.currentTimeMillis()); } onUI(() -> { if(!previewAllowed(card,g))return; String link=r.optString("video_link"); if("ok".equals(r.optString("status"))&&(link.startsWith("https://")||link.startsWith("http://"))) { Log.i(TAG,"Preview link_ms="+(SystemClock.elapsedRealtime()-t0)); preparePreview(card,link,r.optString("referer"),g,t0); } else { previewState=""; refresh(); } });
        } catch(Exception ignored) { onUI(()->{if(g==previewGeneration){previewState="";refresh();}}); } }); };
        // The short delay lets a burst of focus changes cancel this task through stopPreview
        // before any work starts.
        ui.postDelayed(previewTask, 40);
    }
    /**
     * Depth-first search that returns the first episode id found in arrays or objects, or "" when
     * none exists.
     */
    String firstEpisodeId(Object episodes) {
        if(episodes instanceof JSONArray){JSONArray a=(JSONArray)episodes;for(int i=0;i<a.length();i++){String id=firstEpisodeId(a.opt(i));if(!id.isEmpty())return id;}}
        else if(episodes instanceof JSONObject){JSONObject o=(JSONObject)episodes;String id=str(o,"id","episode_id","eid");if(!id.isEmpty())return id;Iterator<String> it=o.keys();while(it.hasNext()){Object child=o.opt(it.next());if(child instanceof JSONArray||child instanceof JSONObject){String nested=firstEpisodeId(child);if(!nested.isEmpty())return nested;}}}
        return "";
    }

    /**
     * Builds the preview player under the page. The TextureView and caption view are inserted just
     * below the WebView, playback is capped at 854x480 and 1 Mbps with short buffers, and the
     * player starts muted and paused. Listeners then seek to a chosen start, reveal the video once
     * the right frame renders, and hand unmuting to later steps.
     */
    void preparePreview(Card c, String stream, String referer, int gen, long requestStart){
        if(!previewAllowed(c,gen)) return;
        previewStream=stream; previewReferer=referer;
        previewZoom=1.35f;
        previewSecondWatchedMs=0;
        previewView=new TextureView(this);
        previewView.setOpaque(false); previewView.setFocusable(false); previewView.setClickable(false);
        // Rounded corners follow the page tile on the home screen; in the detail view the
        // full-screen preview gets square corners.
        previewView.setOutlineProvider(new ViewOutlineProvider(){@Override public void getOutline(View v, Outline o){o.setRoundRect(0,0,v.getWidth(),v.getHeight(),detailOpen?0f:previewCornerRadius);}});
        previewView.setClipToOutline(true);
        FrameLayout.LayoutParams pp=previewLayout();
        // Inserting at the WebView's index places the video directly beneath the page; the
        // captions at the next index sit between the video and the page.
        int playerIndex=web!=null?root.indexOfChild(web):(heroOverlay==null?root.getChildCount():root.indexOfChild(heroOverlay));
        root.addView(previewView,playerIndex,pp);
        previewCaptions=new SubtitleView(this); previewCaptions.setFractionalTextSize(0.045f); previewCaptions.setBottomPaddingFraction(0.08f);
        root.addView(previewCaptions,playerIndex+1,previewLayout());
        if(heroOverlay!=null&&!detailOpen) root.bringChildToFront(heroOverlay);
        try{
            Map<String,String>h=new HashMap<>(); h.put("X-Requested-With","NetmirrorNewTV v1.0");
            if(!referer.isEmpty()) h.put("Referer",referer);
            // The stream is requested with the same client headers as the library, plus the
            // referer the player response supplied.
            DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent(UA).setDefaultRequestProperties(h).setConnectTimeoutMs(10000).setReadTimeoutMs(12000).setAllowCrossProtocolRedirects(true);
            DefaultTrackSelector ts=new DefaultTrackSelector(this);
            // Forces the lowest bitrate within 480p and 1 Mbps, applies the saved audio and
            // subtitle languages, keeps audio enabled, and shows text only when subtitles are
            // turned on in preferences.
            ts.setParameters(ts.buildUponParameters().setMaxVideoSize(854,480).setMaxVideoBitrate(1_000_000).setForceLowestBitrate(true).setPreferredAudioLanguage(prefs.getString("audio_language",null)).setPreferredTextLanguage(prefs.getString("subtitle_language",null)).setTrackTypeDisabled(C.TRACK_TYPE_AUDIO,false).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,!prefs.getBoolean("subtitles_enabled",false)));
            // Buffers 1 s before playback may start and at most 7 s ahead, 0.5 s to start and 1 s
            // after a stall, within an 8 MiB budget, so a preview starts quickly and wastes little
            // when focus moves.
            DefaultLoadControl lc=new DefaultLoadControl.Builder().setBufferDurationsMs(1000,7000,500,1000).setTargetBufferBytes(8*1024*1024).setPrioritizeTimeOverSizeThresholds(true).build();
            ExoPlayer mp=new ExoPlayer.Builder(this,new DefaultRenderersFactory(this).setEnableDecoderFallback(true)).setTrackSelector(ts).setLoadControl(lc).setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this,http))).build();
            previewPlayer=mp;
            // Starts silent; the true flag makes the player manage audio focus itself.
            mp.setVolume(0); mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true);
            // The player is prepared paused so chooseStart can seek to the chosen start before
            // anything plays.
            mp.setVideoTextureView(previewView); mp.setPlayWhenReady(false);
            String previewProvider=ProviderCatalog.provider(c.id,provider);
            JSONObject cachedLink=previewLinks.get(previewProvider+":"+ProviderCatalog.raw(c.id));
            // For a series this is the episode id schedulePreview stored with the link, so AI and
            // duration lookups use the episode actually playing.
            String previewMediaId=cachedLink==null?ProviderCatalog.raw(c.id):cachedLink.optString("_preview_id",ProviderCatalog.raw(c.id));
            long aiStartMs=(ai!=null&&prefs.getBoolean("ai_previews",true))?ai.start(previewProvider,previewMediaId):0;
            previewAiSelected=prefs.getBoolean("ai_previews",true)&&ai!=null&&ai.selectedScene(previewProvider,previewMediaId);
            previewAiStartMs=previewAiSelected?aiStartMs:0;
            JSONObject found=ai==null?null:ai.cache.get("preview:"+previewProvider+":"+ProviderCatalog.raw(previewMediaId));
            // A second AI scene start, read from the AI cache entry for this title, or 0 when
            // there is none.
            long aiSecondStartMs=found==null?0:found.optLong("secondStartMs",0);
            // Two scenes far enough apart: play a 30 s clip of the first, then continue from the second.
            boolean highlights=aiStartMs>0&&aiSecondStartMs>0&&Math.abs(aiStartMs-aiSecondStartMs)>=30_000;
            // The duration comes from saved playback data, then the link's duration hint, then the
            // card's runtime text.
            long cachedDuration=prefs.getInt("duration_"+previewProvider+"_"+previewMediaId,0);
            if(cachedDuration<=0&&cachedLink!=null) cachedDuration=cachedLink.optLong("_duration_hint_ms",0);
            if(cachedDuration<=0&&c.data!=null) cachedDuration=PreviewStart.durationMs(str(c.data,"runtime","duration"));
            // Without highlights the player starts at the AI scene or at half the known duration:
            // 5 400 000 ms with no AI start gives 2 700 000; highlights start each clipped item at
            // its own beginning.
            long initialPosition=highlights?0L:(aiStartMs>0?aiStartMs:(cachedDuration>0?Math.max(0,cachedDuration/2):0L));
            Log.i(TAG,"Preview prepare_ms="+(SystemClock.elapsedRealtime()-requestStart)+" initial_ms="+initialPosition);
            // Load events are only logged, and only while this preview is still current.
            mp.addAnalyticsListener(new AnalyticsListener(){
                @Override public void onLoadCompleted(EventTime time, LoadEventInfo info, MediaLoadData data){
                    if(gen!=previewGeneration)return;
                    Log.i(TAG,"Preview load type="+data.dataType+" host="+info.uri.getHost()+" bytes="+info.bytesLoaded+" load_ms="+info.loadDurationMs+" elapsed_ms="+(SystemClock.elapsedRealtime()-requestStart));
                }
                @Override public void onLoadError(EventTime time, LoadEventInfo info, MediaLoadData data, IOException e, boolean cancel){
                    if(gen!=previewGeneration)return;
                    Log.i(TAG,"Preview load_error type="+data.dataType+" reason="+e.getClass().getSimpleName()+" cancelled="+cancel);
                }
            });
            mp.addListener(new Player.Listener(){
                // sought makes chooseStart run once, revealed makes reveal run once,
                // targetFrameReady waits for a frame after seeking, and sceneChanging marks the
                // fade between highlight scenes.
                boolean sought=false,revealed=false,targetFrameReady=false,sceneChanging=false;
                long target=30_000;
                // Runs once the duration is known and the preview is still current. The start is
                // clamped to leave at least a minute: duration 90 000 with AI start 50 000 gives
                // max(0, 30 000), so 30 000; a 40 000 ms stream starts at 0. A seek is issued only
                // if more than 3 s off.
                void chooseStart(){
                    if(sought||!previewAllowed(c,gen)||mp!=previewPlayer)return;
                    long d=mp.getDuration();
                    if(d<=0||d==C.TIME_UNSET)return;
                    sought=true;
                    long calculated=highlights?0:(aiStartMs>0?aiStartMs:d/2);
                    target=Math.min(calculated,Math.max(0,d-60_000));
                    if(Math.abs(mp.getCurrentPosition()-target)>3_000){targetFrameReady=false;mp.seekTo(target);}
                    mp.play();
                    previewActive=true;
                    Log.i(TAG,"Preview start selected id="+c.id+" start_ms="+target+" selection="+(aiStartMs>0?"AI":"MIDPOINT"));
                }
                @Override public void onTimelineChanged(Timeline timeline,int reason){chooseStart();}
                // READY can be the first moment the duration is known, so it also triggers
                // chooseStart; reaching the end stops the preview.
                @Override public void onPlaybackStateChanged(int s){
                    if(!previewAllowed(c,gen)||mp!=previewPlayer)return;
                    if(s==Player.STATE_READY)chooseStart();
                    if(s==Player.STATE_ENDED)stopPreview();
                }
                // Shows the preview only after the seek settled: a frame rendered, the position
                // within 3 s of the target, and the player ready. Then the position clock starts,
                // highlights get a progress ticker, four bar-detection passes are scheduled, the
                // volume raiser is posted with a 2 s deadline, the startup timeout is cancelled
                // and an automatic stop is armed.
                void reveal(){
                    if(!previewAllowed(c,gen)||!sought||!targetFrameReady||revealed||mp.getCurrentPosition()<target-3_000||mp.getPlaybackState()!=Player.STATE_READY)return;
                    revealed=true;
                    Log.i(TAG,"Preview first_frame_ms="+(SystemClock.elapsedRealtime()-requestStart));
                    previewVisible=true;
                    startPreviewClock(mp,gen);
                    PreviewStarter starter=new PreviewStarter(MainActivity.this,gen,mp,c);
                    if(highlights)ui.post(new PreviewProgressTicker(starter));
                    if(previewAiSelected)previewAiStartMs=highlights?aiStartMs:target;
                    // The passes run at 250, 1000, 1750 and 2500 ms after reveal, each tied to
                    // this generation.
                    for(int pass=0;pass<4;pass++){final int detect=gen,at=250+pass*750;ui.postDelayed(()->detectPreviewBars(detect),at);}
                    mp.setVolume(0f);
                    long soundReadyBy=SystemClock.uptimeMillis()+2000;
                    ui.post(new PreviewVolumeRaiser(starter,soundReadyBy));
                    previewState="Preview \u00b7 Sound on"; if(previewTimeout!=null){ui.removeCallbacks(previewTimeout); previewTimeout=null;} refresh();
                    Log.i(TAG,"Fullscreen preview rendering id="+c.id+" volume="+mp.getVolume()+" audio_selected="+mp.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
                    previewEnd=()->{if(gen==previewGeneration)stopPreview();};
                    // Any preview stops itself after 180 000 ms, three minutes; showLanguages
                    // pauses and re-arms this timer.
                    ui.postDelayed(previewEnd,180_000);
                }
                // Entering the second highlight item mutes and hides the video so the jump between
                // scenes is not seen.
                @Override public void onMediaItemTransition(MediaItem item,int reason){
                    if(highlights&&mp.getCurrentMediaItemIndex()==1){mp.setVolume(0f);previewAiStartMs=aiSecondStartMs;sceneChanging=true;previewView.animate().cancel();previewView.setAlpha(0f);}
                }
                // After a scene change the video fades back in over 400 ms and is unmuted only if
                // it is still current, on screen and the intro has finished. Every rendered frame
                // marks the target as ready and retries reveal 60 ms later.
                @Override public void onRenderedFirstFrame(){
                    if(sceneChanging&&gen==previewGeneration){sceneChanging=false;previewView.animate().alpha(1f).setDuration(400).withEndAction(()->{if(gen==previewGeneration&&mp==previewPlayer&&previewOnScreen&&!introInProgress)mp.setVolume(1f);}).start();}
                    targetFrameReady=true;
                    ui.postDelayed(()->reveal(),60);
                }
                // Reveal is also retried 150 ms after playback starts, covering a first frame that
                // rendered before the seek settled.
                @Override public void onIsPlayingChanged(boolean playing){if(playing)ui.postDelayed(()->reveal(),150);}
                // Text cues are moved to 78% of the height, centred, at 86% width so they sit
                // inside the preview tile; cues without text, such as bitmap subtitles, keep their
                // own layout.
                @Override public void onCues(CueGroup cues){
                    if(previewCaptions==null)return;
                    ArrayList<Cue>list=new ArrayList<>();
                    for(Cue cue:cues.cues)list.add(cue.text==null?cue:cue.buildUpon().setLine(.78f,Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_END).setPosition(.5f).setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE).setSize(.86f).build());
                    previewCaptions.setCues(list);
                }
                @Override public void onVideoSizeChanged(VideoSize size){Log.i(TAG,"Preview video="+size.width+"x"+size.height);cropPreview(size.width,size.height);}
                // A failed stream removes its cached link, so the next attempt for the title
                // requests a fresh one.
                @Override public void onPlayerError(PlaybackException e){if(gen!=previewGeneration)return; Log.i(TAG,"HLS preview error id="+c.id+" code="+e.getErrorCodeName()); String key=ProviderCatalog.provider(c.id,provider)+":"+ProviderCatalog.raw(c.id); previewLinks.remove(key); previewLinkTimes.remove(key); stopPreview();}
            });
            // Any resize of the view re-applies the crop for the current video size.
            previewView.addOnLayoutChangeListener((view,l,t,r,b,ol,ot,or,ob)->{if(mp==previewPlayer){VideoSize size=mp.getVideoSize();cropPreview(size.width,size.height);}});
            MediaItem.Builder mediaItem=new MediaItem.Builder().setUri(stream);
            // HLS is recognised by the path suffix, case-insensitively, so query parameters after
            // the path do not hide it.
            if(Uri.parse(stream).getPath()!=null&&Uri.parse(stream).getPath().toLowerCase(Locale.US).endsWith(".m3u8")) mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8);
            if(highlights){
                // The argument is in microseconds, so about 3 seconds of the next highlight item
                // are preloaded before the switch.
                mp.setPreloadConfiguration(new ExoPlayer.PreloadConfiguration(3_000_000));
                // Item 0 is the 30 s clip starting at aiStartMs. Item 1 runs from
                // aiSecondStartMs to the end.
                mp.setMediaItems(Arrays.asList(mediaItem.build().buildUpon().setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(aiStartMs).setEndPositionMs(aiStartMs+30_000).build()).build(),mediaItem.build().buildUpon().setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(aiSecondStartMs).build()).build()),0,0);
            }else mp.setMediaItem(mediaItem.build(),initialPosition);
            // Preparation starts loading; with playWhenReady false, nothing plays until
            // chooseStart.
            mp.prepare();
            // If no frame has been revealed within 22 seconds, the preview gives up and is torn
            // down.
            previewTimeout=()->{if(gen==previewGeneration&&!previewVisible){Log.i(TAG,"Preview startup timed out id="+c.id); stopPreview();}}; ui.postDelayed(previewTimeout,22_000);
        }catch(Exception e){Log.i(TAG,"Preview setup failed id="+c.id+" type="+e.getClass().getSimpleName()); if(gen==previewGeneration)stopPreview();}
    }

  /**
   * Sends the preview position to the page once a second; the loop ends by itself once the preview
   * changes, is hidden or the page is gone.
   */
  void startPreviewClock(ExoPlayer player, int generation) {
    ui.post(new Runnable() { public void run() {
      if (generation != previewGeneration || player != previewPlayer || !previewVisible || web == null) return;
      web.evaluateJavascript("window.previewClockTick&&previewClockTick(" + Math.max(0, player.getCurrentPosition()) + ")", null);
      ui.postDelayed(this, 1000);
    }});
  }
  /**
   * Places the preview over the page tile; in the detail view it covers the whole root, and before
   * the page reports a tile it is 1x1 pixel.
   */
  android.widget.FrameLayout.LayoutParams previewLayout() {
    android.graphics.Rect cropped = new android.graphics.Rect(previewRect);
    if (detailOpen) cropped.set(0, 0, root.getWidth(), root.getHeight());
    if (cropped.width() <= 0 || cropped.height() <= 0)
      return new FrameLayout.LayoutParams(1, 1);
    android.widget.FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(cropped.width(), cropped.height());
    params.leftMargin = cropped.left; params.topMargin = cropped.top;
    return params;
  }

  /**
   * Opens audio and subtitle options for the running preview. The three-minute automatic stop is
   * cancelled while the dialog is open and re-armed for a full three minutes on dismissal,
   * provided the same preview is still current.
   */
  void showLanguages() {
    ExoPlayer inline = previewPlayer;
    if (inline == null) {
      toast("The preview is loading. Audio and subtitle options will be available shortly.");
      return;
    }
    int generation = previewGeneration;
    if (previewEnd != null) ui.removeCallbacks(previewEnd);
    PlaybackOptions options = new PlaybackOptions(this, inline);
    options.afterDismiss = () -> {
      if (generation == previewGeneration && previewPlayer == inline) {
        previewEnd = () -> { if (generation == previewGeneration) stopPreview(); };
        ui.postDelayed(previewEnd, 180_000);
      }
    };
    options.show();
  }

  // Samples a small frame of the preview and zooms further when letterbox bars remain.
  void detectPreviewBars(int generation) {
    // Only the current preview with a live player is sampled.
    if (generation != previewGeneration || previewView == null || previewPlayer == null) return;
    try {
      // A 192x108 frame keeps the 16:9 shape. Outside the detail view the suggested zoom gets 8%
      // extra and is clamped to 1.35–2.0: a suggestion of 1.5 becomes 1.62. Only increases of more
      // than 0.02 are applied, so the crop never shrinks back.
      android.graphics.Bitmap bitmap = previewView.getBitmap(192, 108);
      if (bitmap == null) return;
      int[] pixels = new int[192 * 108];
      bitmap.getPixels(pixels, 0, 192, 0, 0, 192, 108);
      // The pixels are copied into the array first, so the sample bitmap can be recycled at once.
      bitmap.recycle();
      float candidate = PreviewCrop.zoom(pixels, 192, 108);
      if (!detailOpen) {
        candidate = Math.max(1.35f, Math.min(2f, candidate * 1.08f));
      }
      if (candidate > previewZoom + 0.02f) {
        previewZoom = candidate;
        android.util.Log.i(TAG, "Removed residual preview bars; zoom=" + candidate);
        VideoSize size = previewPlayer.getVideoSize();
        cropPreview(size.width, size.height);
      }
    } catch (Exception failed) {}
  }

  /**
   * A TextureView stretches video to the view, so the matrix rescales it to cover the view, times
   * the extra zoom, around the centre. Example: view 1280x720, video 1920x800, zoom 1.35: fit is
   * 0.9 × 1.35 = 1.215, giving scales 1.8225 horizontally and 1.35 vertically.
   */
  void cropPreview(int videoWidth, int videoHeight) {
    if (previewView == null || videoWidth <= 0 || videoHeight <= 0) return;
    float viewWidth = previewView.getWidth(), viewHeight = previewView.getHeight();
    if (viewWidth <= 0 || viewHeight <= 0) return;
    float fit = Math.max(viewWidth / videoWidth, viewHeight / videoHeight) * previewZoom;
    android.graphics.Matrix matrix = new android.graphics.Matrix();
    matrix.setScale(videoWidth * fit / viewWidth, videoHeight * fit / viewHeight,
        viewWidth / 2f, viewHeight / 2f);
    previewView.setTransform(matrix);
  }

  /**
   * Restarts a playing highlight preview as full playback at the same absolute position: the
   * current item's clipping start is added, so 75 000 ms into a second item clipped from 600 000
   * gives 675 000. Stream and referer are copied before stopPreview and passed to startVideo,
   * along with the pending start and quality flag.
   */
  void promoteWatchedPreview(Card card) {
    if (!active || playing || previewPlayer == null || !previewVisible
        || previewPlayer.getPlaybackState() != Player.STATE_READY) return;
    long position = previewPlayer.getCurrentPosition();
    MediaItem preview = previewPlayer.getCurrentMediaItem();
    if (preview != null) position += preview.clippingConfiguration.startPositionMs;
    String stream = previewStream, referer = previewReferer;
    pendingPlaybackStartMs = position;
    pendingHighestQuality = true;
    stopPreview();
    startVideo(previewTitle(card), stream, referer);
  }

  /** The card of what the title's preview plays: the title itself, or the episode a series previews. */
  Card previewTitle(Card card) {
    try {
      // When the link was resolved for a different id, the preview played an episode: a copy of
      // the series data gets the episode's id and the series id, keeping the series title and
      // artwork. Any failure, including a card without data, returns the card itself.
      String providerCode = ProviderCatalog.provider(card.id, provider);
      org.json.JSONObject link = previewLinks.get(providerCode + ":" + ProviderCatalog.raw(card.id));
      String previewId = link == null ? ProviderCatalog.raw(card.id)
          : link.optString("_preview_id", ProviderCatalog.raw(card.id));
      if (!previewId.equals(ProviderCatalog.raw(card.id))) {
        Card full = card(new org.json.JSONObject(card.data.toString()).put("id", previewId)
            .put("series_id", ProviderCatalog.raw(card.id)));
        full.title = card.title; full.art = card.art; full.logo = card.logo;
        return full;
      }
    } catch (Exception ignored) {}
    return card;
  }

  /**
   * Hands the running preview of the opened title to full playback. A ready single-item preview
   * keeps its ExoPlayer: the field is cleared first so stopPreview will not release it, and the
   * generation bump silences the preview listeners. A watched highlight preview restarts through
   * promoteWatchedPreview; otherwise Play runs normally.
   */
  void promotePreviewToPlayer(String titleId) {
    if (!active || playing || !detailOpen || opened == null || !opened.id.equals(titleId)) return;
    // Multi-item previews are never handed over directly. They restart as full playback only after
    // 60 seconds were watched in the second item; before that, and with no preview ready, Play plays.
    if (previewPlayer == null || !previewVisible || previewPlayer.getPlaybackState() != Player.STATE_READY
        || previewPlayer.getMediaItemCount() > 1 && previewSecondWatchedMs < 60_000) { play(previewTitle(opened)); return; }
    if (previewPlayer.getMediaItemCount() > 1) { promoteWatchedPreview(opened); return; }
    ExoPlayer player = previewPlayer; previewPlayer = null;
    previewGeneration++;
    if (previewEnd != null) ui.removeCallbacks(previewEnd);
    if (previewTimeout != null) ui.removeCallbacks(previewTimeout);
    playing = true; if (web != null) web.evaluateJavascript("window.setFullscreenPlayback&&setFullscreenPlayback(true)", null); videoCompleted = false; episodeOverlay = false;
    playback = new PlaybackView(this, previewTitle(opened), previewStream, previewReferer, player);
    root.addView(playback, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); refreshPlaybackVote();
    android.util.Log.i("MirrorPlayer", "Promoted preview at " + player.getCurrentPosition());
  }

  /**
   * Accent colour per provider code, with the last value for "nf" and anything else.
   */
  int serviceColor() { return provider.equals("pv") ? 0xFF199AFC : provider.equals("hs") ? 0xFF7362D9 : 0xFFE50936; }

  /**
   * Starts full playback only if AccessState allows it. The jingle is stopped, any previous player
   * is released and removed, and the page is told that episode playback started and it is now
   * full-screen before the new PlaybackView takes focus.
   */
  void startVideo(Card card, String stream, String referer) {
    if (!AccessState.permit()) return; stopIntroAudio();
    episodeOverlayRequest++;
    if (playback != null) { playback.release(); root.removeView(playback); }
    episodeOverlay = false;
    if (web != null) web.evaluateJavascript("window.episodePlaybackStarted&&episodePlaybackStarted()", null);
    playing = true; if (web != null) web.evaluateJavascript("window.setFullscreenPlayback&&setFullscreenPlayback(true)", null); videoCompleted = false;
    playback = new PlaybackView(this, card, stream, referer);
    root.addView(playback, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); playback.focusControls(); refreshPlaybackVote();
  }

  /**
   * Removes a title from Continue Watching along with every history entry whose id or series_id
   * matches, deleting their saved progress and duration; removing a series therefore also drops
   * each of its episodes. The visible shelf is filtered the same way.
   */
  void removeContinueWatching(String titleId) {
    webCatalogDirty = true;
    try {
      org.json.JSONArray history = new org.json.JSONArray(prefs.getString(provider + "_history", "[]")), fresh = new org.json.JSONArray(); java.util.HashSet<String> removed = new java.util.HashSet<>(); SharedPreferences.Editor editor = prefs.edit(); removed.add(titleId);
      for (int i = 0; i < history.length(); i++) {
        org.json.JSONObject item = history.optJSONObject(i); if (item == null) continue;
        if (titleId.equals(item.optString("id")) || titleId.equals(item.optString("series_id"))) { String itemId = item.optString("id"); removed.add(itemId); editor.remove("progress_" + provider + "_" + itemId).remove("duration_" + provider + "_" + itemId); }
        else fresh.put(item);
      }
      editor.remove("progress_" + provider + "_" + titleId).remove("duration_" + provider + "_" + titleId).putString(provider + "_history", fresh.toString()).apply();
      for (Shelf shelf : shelves) if (shelf.name.equals("Continue Watching")) shelf.cards.removeIf(card -> removed.contains(card.id) || (card.data != null && titleId.equals(card.data.optString("series_id"))));
      refresh(); toast("Removed from Continue Watching");
    } catch (Exception ignored) { toast("Couldn’t remove this title"); }
  }

  /**
   * Asks the page for the playing title's vote, using the series id when there is one. The reply
   * arrives JSON-encoded: "2" shows as 3, "1" as 1, the quoted "hide" or "-1" as 2, anything else
   * 0; a reply for playback that has ended or changed is ignored.
   */
  void refreshPlaybackVote() {
    PlaybackView active = playback; if (active == null || web == null) return;
    String resultId = active.card.data == null ? active.card.id : active.card.data.optString("series_id", active.card.id); if (resultId.isEmpty()) resultId = active.card.id; final String target = resultId;
    web.evaluateJavascript("window.playbackVote&&playbackVote(" + org.json.JSONObject.quote(target) + ")", result -> { if (playback != active || active.released) return; active.feedbackVote = "2".equals(result) ? 3 : "1".equals(result) ? 1 : ("\"hide\"".equals(result) || "-1".equals(result)) ? 2 : 0; active.controls.invalidate(); });
  }

  /**
   * Shows the vote at once and reports it to the page: 2 is sent as "hide", 3 as 2, and other
   * votes unchanged.
   */
  void ratePlayingTitle(int vote) {
    PlaybackView active = playback; if (active == null || web == null) return; Card card = active.card;
    String resultId = card.data == null ? card.id : card.data.optString("series_id", card.id); if (resultId.isEmpty()) resultId = card.id;
    active.feedbackVote = vote; active.controls.invalidate();
    web.evaluateJavascript("window.ratePlayingTitle&&ratePlayingTitle(" + org.json.JSONObject.quote(resultId) + "," + (vote == 2 ? "\"hide\"" : vote == 3 ? "2" : String.valueOf(vote)) + ")", null);
    toast(vote == 3 ? "Loved" : vote == 1 ? "Liked" : vote == -1 ? "Disliked" : "Marked not for me");
  }

  /**
   * Puts the card first in this provider's history, dropping older entries with the same id or,
   * for episodes, the same series, so each series appears once. The list holds at most 30 entries.
   */
  void remember(Card card) {
    webCatalogDirty = true;
    try {
      org.json.JSONArray old = new org.json.JSONArray(prefs.getString(provider + "_history", "[]"));
      org.json.JSONArray next = new org.json.JSONArray();
      org.json.JSONObject row = new org.json.JSONObject();
      row.put("id", card.id); row.put("title", card.title); row.put("desc", card.desc); row.put("img", card.art); row.put("namelogo", card.logo);
      if (card.data != null) for (String key : new String[]{"series_id", "series_title", "season_number", "episode_number", "episode_title", "season_id"}) row.put(key, card.data.opt(key));
      next.put(row);
      for (int i = 0; i < old.length() && next.length() < 30; i++) { org.json.JSONObject item = old.optJSONObject(i); if (item == null || item.optString("id").equals(card.id)) continue; if (row.optString("series_id").length() > 0 && row.optString("series_id").equals(item.optString("series_id"))) continue; next.put(item); }
      prefs.edit().putString(provider + "_history", next.toString()).apply();
    } catch (Exception ignored) {}
  }

  /**
   * Only history entries with saved progress above zero are shown. The row goes after the first
   * shelf, or first when there are no shelves, and only when authenticated.
   */
  void addContinueWatching() {
    webCatalogDirty = true;
    if (!authenticated) return;
    try {
      org.json.JSONArray old = new org.json.JSONArray(prefs.getString(provider + "_history", "[]"));
      Shelf row = new Shelf("Continue Watching");
      for (int i = 0; i < old.length(); i++) {
        org.json.JSONObject item = old.optJSONObject(i); if (item == null) continue;
        if (prefs.getInt("progress_" + provider + "_" + item.optString("id"), 0) > 0) row.cards.add(card(item));
      }
      if (!row.cards.isEmpty()) shelves.add(Math.min(1, shelves.size()), row);
    } catch (Exception ignored) {}
  }

  /**
   * Opens the page's episode list over playback at the current season and episode. The page is
   * raised only after a visual-state callback confirms its new frame is painted, and only if the
   * same request and player are still current; setting episodeOverlay first makes key events go to
   * the page.
   */
  void showEpisodeOverlay() {
    if (playback == null || web == null || episodeOverlay) return;
    episodeOverlay = true; int request = ++episodeOverlayRequest; PlaybackView source = playback;
    int season = 0, episode = 0;
    if (source.card.data != null) { season = source.card.data.optInt("season_number"); episode = source.card.data.optInt("episode_number"); }
    web.evaluateJavascript("window.openEpisodes&&openEpisodes(true," + season + "," + episode + ")", ignored -> {
      if (request != episodeOverlayRequest || !episodeOverlay || playback != source) return;
      web.postVisualStateCallback(request, new WebView.VisualStateCallback() { public void onComplete(long requestId) {
        if (request != episodeOverlayRequest || !episodeOverlay || playback != source || source.released) return;
        source.controlsVisible = false; source.renderCues(); source.controls.invalidate();
        web.bringToFront(); web.requestFocus();
        android.util.Log.i("MirrorUI", "Episode overlay frame ready");
      }});
    });
  }

  /**
   * Same flow as the episode overlay, opening the page's actor view instead.
   */
  void showActorOverlay(String actorName) {
    if (playback == null || web == null || episodeOverlay) return;
    episodeOverlay = true; int request = ++episodeOverlayRequest; PlaybackView source = playback;
    web.evaluateJavascript("window.openActor&&openActor(" + org.json.JSONObject.quote(actorName) + ",true)", ignored -> web.postVisualStateCallback(request, new WebView.VisualStateCallback() { public void onComplete(long requestId) {
      if (request != episodeOverlayRequest || playback != source || source.released) return;
      source.controlsVisible = false; web.bringToFront(); web.requestFocus();
    }}));
  }

  /**
   * Ends full playback: the page is told how much of the title was watched, keyed by provider and
   * raw id. The field is cleared before release so nothing treats the player as current, and focus
   * returns to the page, or to Screen without one.
   */
  void stopVideo() {
    artworkUpgradeSafe = false;
    pendingPlaybackStartMs = -1;
    pendingHighestQuality = false;
    episodeOverlayRequest++;
    episodeOverlay = false;
    if (playback != null) {
      String resultId = playback.card.data == null ? playback.card.id : playback.card.data.optString("series_id", playback.card.id);
      if (resultId.isEmpty()) resultId = playback.card.id;
      if (web != null) web.evaluateJavascript("window.actorWatchFinished&&actorWatchFinished("
          + org.json.JSONObject.quote(ProviderCatalog.provider(resultId, provider) + ":" + ProviderCatalog.raw(resultId)) + "," + playback.workBudget.played + ")", null);
      PlaybackView source = playback; playback = null; source.release();
      root.removeView(source);
    }
    playing = false; if (web != null) { web.evaluateJavascript("window.setFullscreenPlayback&&setFullscreenPlayback(false)", null); web.requestFocus(); } else screen.requestFocus(); refresh();
    if (web != null) web.evaluateJavascript("window.playbackReturned&&playbackReturned()", null);
  }

  /**
   * Leaving the screen stops the jingle, any preview and any playback.
   */
  @Override protected void onPause() {
    UsageAnalytics.leave(this, "leave_screen");
    active = false; stopIntroAudio(); stopPreview(); super.onPause();
    if (playing) stopVideo();
  }
  /**
   * Losing window focus, such as a dialog or another app, mutes and stops the preview; regaining
   * it lets the page restart one.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (!hasFocus && !playing) {
      previewOnScreen = false;
      if (previewPlayer != null) previewPlayer.setVolume(0f);
      stopPreview();
    }
    else if (hasFocus && !playing && webReady && web != null)
      web.evaluateJavascript("window.previewFocusReturned&&previewFocusReturned()", null);
  }
  /**
   * Access is rechecked on every resume. A lost sign-in sends the user back to AuthActivity;
   * otherwise the focused card's preview is rescheduled when on the home rows.
   */
  @Override protected void onResume() {
    super.onResume(); AccessState.check(this, false, () -> {}); if (updates != null) updates.resume();
    if (!AuthActivity.allowed()) { startActivity(new Intent(this, AuthActivity.class)); finish(); return; }
    active = true; if (web != null) web.evaluateJavascript("window.analyticsResume&&analyticsResume()", null);
    if (screen != null && authenticated && !playing && !detailOpen) scheduleFocus();
  }
  /**
   * 4171 is the request code liveTv uses; a returned tab name is passed to the page after the
   * current message loop turn.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 4171 && result == RESULT_OK && data != null && web != null) {
      String tab = data.getStringExtra("tab");
      if (tab != null) web.post(() -> web.evaluateJavascript("window.liveTvReturn&&liveTvReturn(" + org.json.JSONObject.quote(tab) + ")", null));
    }
  }

  void showMyProfile() {
    new AppSettings(this).show();
  }

    @Override
    protected void onDestroy() {
        // Removing the auth listener first keeps sign-out handling from running during teardown.
        if (updates != null) updates.close(); if (accountListener != null) FirebaseAuth.getInstance().removeAuthStateListener(accountListener);
        // A null root means onCreate left for AuthActivity before building anything, so there is
        // nothing more to close.
        if (root == null) { super.onDestroy(); return; }

        if (captionPreview != null) captionPreview.close();
        if (discovery != null) discovery.close();
        if (ai != null) ai.close(); providerCatalog.close(); if (homeArtwork != null) homeArtwork.close(); if (studio != null) studio.close(); if (enrichment != null) enrichment.close(); stopIntroAudio();
        if (cloud != null) cloud.close();
        if (web != null) { web.removeJavascriptInterface("Native"); web.destroy(); }

        // Setting stopped makes bitmap() and connect's host loop stop; pending handler callbacks
        // are dropped and executor threads are interrupted before the caches are emptied.
        stopPreview(); stopped = true; ui.removeCallbacksAndMessages(null);
        api.shutdownNow(); previewApi.shutdownNow(); images.shutdownNow(); bitmaps.evictAll(); super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first stops playback, then closes the detail view, and leaves the activity only
        // from the Home tab of the "all" page (or while the start-up spinner shows, before
        // finishCreate has made screen); anywhere else it returns there.
        if (playing) stopVideo();
        else if (detailOpen) { stopPreview(); detailOpen = false; if (web != null) web.setLayerType(View.LAYER_TYPE_HARDWARE, null); episodeRequest++; episodesLoading = false; refresh(); scheduleFocus(); }
        else if (page.equals("all") && (screen == null || screen.tab == 1)) super.onBackPressed();
        else { page = "all"; screen.tab = 1; loadHome(); }
    }

    // Returns a cached bitmap, or starts a background load and returns null until it is ready.
    Bitmap bitmap(String url) {
        // Only https URLs are loaded; a null return always means "not yet", and the finished load
        // triggers a refresh so callers draw again.
        if (stopped || url == null || !url.startsWith("https://")) return null;
        Bitmap found = bitmaps.get(url); if (found != null) return found;
        // A URL that failed less than 60 seconds ago is not retried.
        Long when = failed.get(url); if (when != null && System.currentTimeMillis() - when < 60000) return null;
        // A URL already being loaded is not queued twice, and no more than 30 loads are pending at
        // once.
        if (!pending.add(url)) return null; if (pending.size() > 30) { pending.remove(url); return null; }
        String referer = imageReferer;
        images.execute(() -> {
            try {
                byte[] bytes = artwork.get(url, referer);
                // The first decode reads only the image size, so the sample factor is known before
                // any pixels are allocated.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1;
                // Downsample until the decoded width is at most 1600 pixels.
                while (bounds.outWidth / bounds.inSampleSize > 1600) bounds.inSampleSize *= 2;
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // A failed decode is recorded like a failed download, so it is also skipped for 60
                // seconds.
                if (decoded != null) bitmaps.put(url, decoded); else failed.put(url, System.currentTimeMillis());
            } catch (Exception e) { failed.put(url, System.currentTimeMillis()); }
            finally { pending.remove(url); onUI(() -> refresh()); }
        });
        return null;
    }

    /**
     * Native canvas version of the home and detail screens, hidden once the WebView exists but
     * still holding row, item and tab, which current() and the page callbacks update. tab runs 0
     * to 4 (search, home, shows, movies, list), and navIndex 5 is the profile box.
     */
    class Screen extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Canvas c; int row = 0, item = 0, tab = 1, navIndex = 1, heroButton = 0; boolean nav = false, heroButtons = false; float anim = 1f; long animationStart = 0;
        Screen(){ super(MainActivity.this); setLayerType(View.LAYER_TYPE_HARDWARE,null); setFocusable(true); setFocusableInTouchMode(true); requestFocus(); }
        /**
         * Back to the first card of the first row, focus out of the nav bar and hero buttons.
         */
        void reset(){ row=item=0; nav=heroButtons=false; anim=1f; }
        void box(float x,float y,float w,float h,int color,float r){p.setShader(null);p.setColor(color);p.setStyle(Paint.Style.FILL);c.drawRoundRect(x,y,x+w,y+h,r,r,p);} 
        /**
         * fit truncates a bold string with an ellipsis so it fits the given width, measuring the
         * ellipsis too.
         */
        void text(String s,float x,float y,float size,int color,boolean bold){p.setShader(null);p.setStyle(Paint.Style.FILL);p.setColor(color);p.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));p.setTextSize(size);c.drawText(s==null?"":s,x,y,p);}        String fit(String s,float size,float max){p.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));p.setTextSize(size);if(p.measureText(s)<=max)return s;int n=p.breakText(s,true,max-p.measureText("…"),null);return s.substring(0,Math.max(0,n))+"…";}
        // Wraps plain text (tags stripped) into at most max lines, breaking at spaces where possible.
        void lines(String s,float x,float y,float size,float w,int max,int color){p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));p.setTextSize(size);s=s.replaceAll("<[^>]+>","").replace("&amp;","&");for(int i=0;i<max&&!s.isEmpty();i++){int count=p.breakText(s,true,w,null);if(count==0)break;if(count<s.length()){int space=s.lastIndexOf(' ',count);if(space>count/2)count=space;}String line=s.substring(0,count).trim();if(i==max-1&&count<s.length())line=fit(line+"…",size,w);text(line,x,y+i*(size+7),size,color,false);s=s.substring(count).trim();}}
        /**
         * art crops to cover the box, or fits inside it when asked, and draws a grey gradient
         * while the bitmap is not loaded yet.
         */
        void gradient(float x,float y,float w,float h,int a,int b,boolean horizontal){p.setShader(new LinearGradient(x,y,horizontal?x+w:x,horizontal?y:y+h,a,b,Shader.TileMode.CLAMP));c.drawRect(x,y,x+w,y+h,p);p.setShader(null);}void fallback(float x,float y,float w,float h){gradient(x,y,w,h,0xFF25252C,0xFF15151C,false);} void art(String url,float x,float y,float w,float h,boolean fit){Bitmap b=bitmap(url);if(b==null){fallback(x,y,w,h);return;}p.setShader(null);p.setColor(WHITE);float s=fit?Math.min(w/b.getWidth(),h/b.getHeight()):Math.max(w/b.getWidth(),h/b.getHeight());float dw=b.getWidth()*s,dh=b.getHeight()*s;c.save();c.clipRect(x,y,x+w,y+h);c.drawBitmap(b,null,new RectF(x+(w-dw)/2,y+(h-dh)/2,x+(w+dw)/2,y+(h+dh)/2),p);c.restore();}
        void focus(float x,float y,float w,float h){p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setColor(WHITE);p.setStrokeWidth(3);c.drawRoundRect(x-3,y-3,x+w+3,y+h+3,7,7,p);p.setStyle(Paint.Style.FILL);} void button(String s,float x,float y,float w,boolean focused){box(x,y,w,43,focused?WHITE:0xBB39393F,5);text(s,x+17,y+28,18,focused?0xFF111115:WHITE,true);}
        @Override protected void onDraw(Canvas canvas) {
            // Everything is laid out on a 1280x720 canvas scaled to the view; with a preview showing,
            // only the area around the preview window is painted so the video stays visible.
            c=canvas;c.save();c.scale(getWidth()/1280f,getHeight()/720f);c.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR); boolean full=previewVisible; if(!full)c.drawColor(BG);else if(!detailOpen){box(0,0,610,720,BG,0);box(610,0,670,110,BG,0);box(1230,110,50,349,BG,0);box(610,459,670,261,BG,0);} Card hero=detailOpen?opened:current();
            // On the home screen a 2-pixel grey border frames the hole left for the preview; in
            // the detail view the full-screen video is darkened by gradients so text stays
            // readable. Without a preview the hero art is drawn and faded into the background.
            if(hero!=null){if(previewVisible){if(!detailOpen){p.setStyle(Paint.Style.STROKE);p.setColor(0xFF494950);p.setStrokeWidth(2);c.drawRect(609,109,1231,460,p);p.setStyle(Paint.Style.FILL);}else{gradient(0,0,1060,720,0xD9101014,0x11101014,true);gradient(0,0,1280,105,0xC9101014,0x00101014,false);gradient(0,370,1280,350,0x00101014,0xCF101014,false);} } else {
                art(hero.art,370,0,910,510,false);gradient(200,0,820,510,BG,0x00101014,true);gradient(0,300,1280,240,0x00101014,BG,false);}
            }
            else gradient(0,0,1280,720,0xFF191921,BG,false); header(); if(detailOpen)drawDetail();else drawHome(hero); if(busy){box(0,0,1280,720,0x77000000,0);box(507,321,266,62,0xEE25252B,12);text("Loading…",589,360,22,WHITE,true);} c.restore();if(animationStart>0&&System.currentTimeMillis()-animationStart<180)postInvalidateOnAnimation();
        }
        /**
         * Draws the profile box, five tabs and the brand text; a tab is highlighted when selected
         * or focused in the nav bar.
         */
        void header(){
            box(45,27,30,30,nav&&navIndex==5?WHITE:0xFF22ACB1,5);text("P",54,50,21,nav&&navIndex==5?BG:WHITE,true);
            String[] labels={"⌕","Home","Shows","Movies","My List"};int[] xs={425,493,599,706,817};int[] widths={47,92,95,99,105};for(int i=0;i<5;i++){boolean focused=nav&&navIndex==i;if(focused||tab==i)box(xs[i]-13,26,widths[i],34,focused?WHITE:0xB52D2D33,20);text(labels[i],xs[i],49,i==0?25:18,focused?BG:WHITE,focused||tab==i);}
            text("NETFLIX",1093,50,28,RED,true);
        }

        /**
         * Buttons 0 to 3 are Play, Audio & Subtitles, My List and Back. The episode strip shows up
         * to six episodes starting one before the focused one.
         */
        void drawDetail(){
            Card d=opened; if(d==null)return;
            box(0,81,1280,639,0x44000000,0);
            if(!d.logo.isEmpty()&&bitmap(d.logo)!=null)art(d.logo,55,126,410,106,true); else text(fit(d.title.isEmpty()?"Title details":d.title,40,720),57,201,40,WHITE,true);
            text(fit(d.meta,17,850),58,264,17,MUTED,false);
            lines(d.desc,58,303,20,710,3,WHITE);
            boolean saved=saved().contains(d.id); button("▶  Play",57,401,130,episodeIndex<0&&detailButton==0); button("Audio & Subtitles",202,401,220,episodeIndex<0&&detailButton==1); button((saved?"✓  My List":"+  My List"),437,401,157,episodeIndex<0&&detailButton==2); button("Back",609,401,110,episodeIndex<0&&detailButton==3);
            if(!episodes.isEmpty()){text("Episodes",57,492,24,WHITE,true); int f=Math.max(0,episodeIndex-1);float sx=57;for(int i=f;i<Math.min(f+6,episodes.size());i++){Card ep=episodes.get(i);art(ep.art,sx,515,213,120,false);if(i==episodeIndex)focus(sx,515,213,120);text(fit(ep.title,16,213),sx,662,16,WHITE,true);sx+=233;}}
            else text("Press OK to play. Back returns to browsing.",58,496,16,MUTED,false);
        }

        /**
         * Handles keys for the native screens. Repeats within 90 ms are swallowed, Menu opens the
         * provider chooser, Back stops the preview, and everything else is ignored while busy. In
         * the detail view arrows move between the buttons and the episode strip; on home they move
         * among the nav bar, hero buttons and rows.
         */
        @Override public boolean onKeyDown(int code,KeyEvent e){
            if(e.getRepeatCount()>0&&System.currentTimeMillis()-lastMove<90)return true; lastMove=System.currentTimeMillis();
            if(code==KeyEvent.KEYCODE_MENU){chooseProvider();return true;} if(code==KeyEvent.KEYCODE_BACK){stopPreview();onBackPressed();return true;} if(busy)return true;
            // Play on a series (type "t") with loaded episodes plays the first episode rather than
            // the series card.
            if(detailOpen){if(code==KeyEvent.KEYCODE_DPAD_DOWN&&!episodes.isEmpty())episodeIndex=Math.max(0,episodeIndex); else if(code==KeyEvent.KEYCODE_DPAD_UP)episodeIndex=-1; else if(code==KeyEvent.KEYCODE_DPAD_LEFT){if(episodeIndex>=0)episodeIndex=Math.max(0,episodeIndex-1);else detailButton=Math.max(0,detailButton-1);} else if(code==KeyEvent.KEYCODE_DPAD_RIGHT){if(episodeIndex>=0)episodeIndex=Math.min(episodes.size()-1,episodeIndex+1);else detailButton=Math.min(3,detailButton+1);} else if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER){if(episodeIndex>=0)play(episodes.get(episodeIndex)); else if(detailButton==0)play(opened.data!=null&&"t".equals(opened.data.optString("type"))&&!episodes.isEmpty()?episodes.get(0):opened); else if(detailButton==1)showLanguages(); else if(detailButton==2)toggleSave(); else onBackPressed();} refresh();return true;}
            // Up from the first row goes to the hero buttons and from there into the nav bar; left
            // and right in the nav bar wrap around positions 0 to 5.
            if(code==KeyEvent.KEYCODE_DPAD_UP){if(heroButtons){heroButtons=false;nav=true;navIndex=tab;} else if(!nav&&row==0)heroButtons=true; else if(!nav){row=row-1;item=0;}}
            else if(code==KeyEvent.KEYCODE_DPAD_DOWN){if(nav){nav=false;heroButtons=true;} else if(heroButtons)heroButtons=false; else if(row<shelves.size()-1){row++;item=0;}}
            else if(code==KeyEvent.KEYCODE_DPAD_LEFT){if(nav)navIndex=navIndex==0?5:navIndex-1;else if(!heroButtons)item=Math.max(0,item-1);else heroButton=0;}
            else if(code==KeyEvent.KEYCODE_DPAD_RIGHT){if(nav)navIndex=navIndex==5?0:Math.min(5,navIndex+1);else if(heroButtons)heroButton=1;else if(!shelves.isEmpty())item=Math.min(shelves.get(row).cards.size()-1,item+1);}
            else if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER){if(nav){if(navIndex==5)chooseProvider();else{tab=navIndex;if(tab==0)search();else if(tab==4)myList();else{page=tab==2?"show":tab==3?"movie":"all";loadHome();}}return true;} Card d=current(); if(!authenticated)login(); else if(d==null)connect(); else loadDetail(d,true,++focusVersion); return true;} else return super.onKeyDown(code,e);
            // After any move, row and item are clamped to the current shelves, the focus animation
            // restarts and a new detail load and preview are scheduled.
            if(!shelves.isEmpty()){row=Math.max(0,Math.min(row,shelves.size()-1));item=Math.max(0,Math.min(item,shelves.get(row).cards.size()-1));}animationStart=System.currentTimeMillis();scheduleFocus();refresh();return true;
        }
        /**
         * Draws the hero text and the two shelves starting at the current row, with at most seven
         * cards from one before the focused one; the focused card is 336 wide instead of 174. A
         * progress bar shows progress over duration, clamped to 1 with a duration of at least 1,
         * so 1200 of 2400 fills half.
         */
        void drawHome(Card d){if(d!=null){text(authenticated?"N   S E R I E S  &  F I L M S":"F E A T U R E D",57,132,13,0xffdddddf,true);if(!d.logo.isEmpty()&&bitmap(d.logo)!=null)art(d.logo,52,151,405,93,true);else text(fit(d.title.isEmpty()?"Discover your next watch":d.title,36,510),56,207,36,WHITE,true);text(fit(!d.meta.isEmpty()?d.meta:d.rating,16,510),58,263,16,MUTED,false);lines(d.desc.isEmpty()?(authenticated?"Explore this title for details and playback.":"Your favorites. A familiar new home. Connect your library to browse and watch."):d.desc,58,298,19,510,2,0xffe3e3e8);button(authenticated?"▶  Play":"Connect library",57,354,authenticated?125:186,heroButtons&&heroButton==0);button("ⓘ  More info",authenticated?195:255,354,155,heroButtons&&heroButton==1);}else if(!busy){text("Your next great watch",57,198,43,WHITE,true);lines(error.isEmpty()?status:error,58,251,22,730,3,MUTED);button(base.isEmpty()?"Retry":"Connect library",57,354,190,heroButtons);} if(!error.isEmpty()&&d!=null)text(error,58,420,16,0xffffaaaa,false);if(shelves.isEmpty())return;int first=Math.min(row,shelves.size()-1);float y=447;for(int si=first;si<Math.min(first+2,shelves.size());si++){Shelf s=shelves.get(si);text(s.name,57,y-17,22,WHITE,true);if(s.cards.isEmpty()){text(status,58,y+35,19,MUTED,false);y+=220;continue;}int start=si==first?Math.max(0,item-1):0;float x=57;for(int i=start;i<Math.min(start+7,s.cards.size());i++){Card card=s.cards.get(i);boolean selected=si==first&&i==item;float w=selected?336:174;c.save();Path p=new Path();p.addRoundRect(new RectF(x,y,x+w,y+157),5,5,Path.Direction.CW);c.clipPath(p);art(card.art,x,y,w,157,false);gradient(x,y+104,w,53,0,0xb9000000,false);if(!card.title.isEmpty())text(fit(card.title,selected?18:12,w-18),x+9,y+143,selected?18:12,WHITE,true);int progress=prefs.getInt("progress_"+provider+"_"+card.id,0);if(progress>0){box(x+8,y+152,w-16,3,0xff55555a,0);box(x+8,y+152,(w-16)*Math.min(1,progress/(float)Math.max(1,prefs.getInt("duration_"+provider+"_"+card.id,1))),3,RED,0);}c.restore();if(selected&&!nav&&!heroButtons)focus(x,y,w,157);x+=w+17;if(x>1280)break;}y+=222;}
            if(!authenticated){box(860,660,363,34,0xdd27272e,17);text("Connect library  ·  Menu for options",878,683,15,WHITE,false);}else{if(previewVisible){box(1034,416,184,29,0x99000000,14);text("Preview · Sound on",1048,436,13,WHITE,false);}text("MENU  Library options",1060,704,12,0xff9898a3,false);}}
    }

    /**
     * Methods the page calls through window.Native. They run on a WebView thread, not the main
     * thread, so those that touch views or activity state post through onUI; plain getters read
     * fields directly.
     */
    class UiBridge {
        @JavascriptInterface public String tasteSessions(){return prefs.getString("taste_sessions_"+provider,"[]");}
        @JavascriptInterface public boolean backgroundAiReady(){return active&&!stopped&&authenticated;}
        /**
         * Payloads over 30 000 characters are ignored, and at most the first 30 awards are listed.
         */
        @JavascriptInterface public void awardsInfo(String data){if(data==null||data.length()>30000)return; onUI(()->{try{JSONArray a=new JSONArray(data);StringBuilder s=new StringBuilder();for(int i=0;i<Math.min(30,a.length());i++){JSONObject o=a.getJSONObject(i);s.append(o.optString("name")).append(" · ").append(o.optString("kind")).append(" ").append(o.optString("year")).append("\n\n");}new AlertDialog.Builder(MainActivity.this).setTitle("Awards & nominations").setMessage(s.toString()).setPositiveButton("Back",null).show();}catch(Exception ignored){}});}
        @JavascriptInterface public void liveTv(){onUI(()->{stopPreview();
            // Publishes the page's styles and header to the cache so Live TV can reuse them, then opens it.
            web.evaluateJavascript("(()=>{const h=document.querySelector('#home .topnav'),s=document.querySelector('#home .tab.is-selected');return JSON.stringify({styles:[...document.querySelectorAll('style')].map(x=>x.textContent).join('\\n'),header:h?h.outerHTML:'',root:document.documentElement.getAttribute('style')||'',selectedBackground:s?getComputedStyle(s).backgroundColor:'rgba(255,255,255,.12)'});})()",v->{try{Object r=new JSONTokener(v).nextValue();if(r instanceof String)LibraryStorage.atomic(new File(getCacheDir(),"live-tv-shared-chrome.json"),((String)r).getBytes(StandardCharsets.UTF_8));}catch(Exception ignored){}
                // Live TV is opened with request code 4171, which onActivityResult uses to pass
                // the returned tab back to the page.
                startActivityForResult(new Intent(MainActivity.this,LiveTvActivity.class).putExtra("provider",provider).putExtra("profilePhoto",ProfilePhoto.file(MainActivity.this).getAbsolutePath()),4171);});});}
        /**
         * Keeps only YouTube entries whose key is 6 to 30 characters of letters, digits,
         * underscores or hyphens, up to 30 of them. The chosen video's id is read back from its
         * watch URL and passed to TrailerActivity.
         */
        @JavascriptInterface public void mediaVideos(String data){if(data==null||data.length()>100000)return; onUI(()->{try{JSONArray a=new JSONArray(data);ArrayList<String> labels=new ArrayList<>();ArrayList<String> urls=new ArrayList<>();for(int i=0;i<a.length()&&labels.size()<30;i++){JSONObject o=a.getJSONObject(i);String key=o.optString("key");if(!o.optString("site").equals("YouTube")||!key.matches("[A-Za-z0-9_-]{6,30}"))continue;labels.add(o.optString("type")+" · "+o.optString("name"));urls.add("https://www.youtube.com/watch?v="+key);}if(labels.isEmpty()){toast("No supported trailers or media videos available");return;}
            new AlertDialog.Builder(MainActivity.this).setTitle("Trailers & media videos").setItems(labels.toArray(new String[0]),(d,which)->{stopPreview();try{startActivity(new Intent(MainActivity.this,TrailerActivity.class).putExtra("videoId",Uri.parse(urls.get(which)).getQueryParameter("v")));}catch(Exception ex){toast("Install a compatible video app to watch this trailer");}}).setNegativeButton("Back",null).show();}catch(Exception e){toast("Videos unavailable");}});}
        @JavascriptInterface
        public void requestTitleMedia(String payload) {
            // Looks up the title's trailers off the UI thread and hands the video list to the page.
            if (payload == null || payload.length() > 4000) return;
            // The lookup runs on the api thread; an empty or unmatched result still reaches
            // mediaVideos, which shows the "no trailers" notice.
            onUI(() -> toast("Finding trailers…")); api.execute(() -> { try {
                JSONObject details = new JSONObject(payload); String mediaType = details.optString("type").equals("series") ? "tv" : "movie";
                // A trailing parenthesised part is removed before searching, so "Dune (2021)"
                // searches for "Dune".
                String cleanTitle = details.optString("title").replaceAll("\\s*\\([^)]*\\)\\s*$", "").trim();
                JSONArray results = homeArtwork.get("search/" + mediaType + "?query=" + URLEncoder.encode(cleanTitle, "UTF-8"))
                        .optJSONArray("results");
                JSONObject matched = TitleEnrichment.match(results, cleanTitle, details.optString("year"), mediaType);
                JSONArray videos = matched == null ? new JSONArray() : homeArtwork.get(mediaType + "/" + matched.getInt("id") + "/videos")
                        .optJSONArray("results");
                // mediaVideos posts its own UI work, so calling it from the background thread is
                // enough.
                mediaVideos(videos == null ? "[]" : videos.toString());
            } catch (Exception error) { onUI(() -> toast("Trailers unavailable; please retry")); } });
        }
        @JavascriptInterface public void prepareHomeArt(String payload){homeArtwork.prepare(payload);}
        @JavascriptInterface public boolean isCatalogAdmin(){return prefs.getBoolean("catalog_admin",false);}
        @JavascriptInterface public String centralCatalog(){return CatalogBridge.snapshot(MainActivity.this).toString();}
        @JavascriptInterface public void requestCentralCatalog(){if(studio!=null)studio.request();}
        @JavascriptInterface public void importStudioCatalog(String data){if(studio!=null)studio.importHome(data);} 
        @JavascriptInterface public void previewPresented(String id) {
            // Unmute only when the page confirms it painted the preview that is still current.
            onUI(() -> {
                // A report for a preview that has changed, been hidden or left the screen is
                // ignored.
                if (id == null || !id.equals(previewCardId) || !previewVisible || !previewOnScreen) return;
                previewPaintAcknowledged = true;
                if (previewPlayer != null && previewView != null && previewView.getAlpha() >= 0.99f && !introInProgress) previewPlayer.setVolume(1f);
            });
        }
        @JavascriptInterface public void playerLogo(String title, String url) {
            if (studio != null) studio.rememberLogo(title, url);
        }
        @JavascriptInterface public boolean reminderEnabled(String title) { return LiveReminders.enabled(MainActivity.this, title); }
        @JavascriptInterface public void programmeReminder(String payload) { onUI(() -> LiveReminders.toggle(MainActivity.this, payload)); }
        @JavascriptInterface public void watchLiveChannel(String name) { if (name != null && name.length() < 180) onUI(() -> startActivity(new Intent(MainActivity.this, LiveTvActivity.class).putExtra("channel_name", name))); }
        @JavascriptInterface public void restoreHomeArt(String data){homeArtwork.restore(data);} 
        @JavascriptInterface public void prepareHomeArtBackground(String data) { homeArtwork.prepare(data, true); }
        @JavascriptInterface public boolean artworkUpgradeReady() { return artworkUpgradeSafe; }
        @JavascriptInterface public boolean subtitleAnalysisReady(String id) {
            // True once a caption-based analysis for this title is cached.
            String service = ProviderCatalog.provider(id, provider);
            JSONObject caption = ai.cache.get("preview:" + service + ":" + ProviderCatalog.raw(id));
            return caption != null && "captions".equals(caption.optString("method"));
        }
        @JavascriptInterface public void allowDefaultArtwork(String data) {
            // Accepts at most four URLs from the page.
            try {
                JSONArray urls = new JSONArray(data);
                for (int i = 0; i < Math.min(urls.length(), 4); i++) artwork.allowFallback(urls.optString(i));
            } catch (Exception ignored) {}
        }
        @JavascriptInterface
        public void configureTmdb() { onUI(() -> ai.tmdbMenu()); }
        @JavascriptInterface public String aiIndicator(){return ai == null ? "{}" : ai.indicator();}
        @JavascriptInterface public void analyticsEvent(String type, String detail){UsageAnalytics.web(MainActivity.this,type,detail);}
        @JavascriptInterface public String accountScope(){return AuthActivity.uid();}
        @JavascriptInterface public void browseActorTitle(String payload) { onUI(() -> {
            // Stops playback first, then lets the page open the actor's title.
            stopVideo();
            web.evaluateJavascript("window.openActorTitleReady&&openActorTitleReady(" + JSONObject.quote(payload) + ")", null);
        }); }
        /**
         * Bumping the request makes any pending overlay paint callback do nothing; playback
         * controls take focus again.
         */
        @JavascriptInterface public void closeEpisodes(){onUI(()->{episodeOverlayRequest++;episodeOverlay=false;if(playback!=null){playback.bringToFront();playback.focusControls();}});} 
        /**
         * Muting before teardown silences the audio at once, and the preview stays off until the
         * page reports visibility again.
         */
        @JavascriptInterface public void cancelPreview(){onUI(()->{previewOnScreen=false;if(previewPlayer!=null)previewPlayer.setVolume(0);stopPreview();});} 
        @JavascriptInterface public void previewVisibility(boolean above){onUI(()->{previewOnScreen=above;if(!above){if(previewPlayer!=null)previewPlayer.setVolume(0);stopPreview();}});} 
        /**
         * Replaces this provider's saved list with the given value and refreshes.
         */
        @JavascriptInterface public void viewer(String id){onUI(()->{prefs.edit().putString(savedKey(),id).apply();refresh();});}
        /**
         * Plays a title the page selected. A different provider is refused, an episode queue
         * replaces the loaded episodes, and "resume": false deletes saved progress so playback
         * starts from the beginning.
         */
        @JavascriptInterface public void launch(String payload) { onUI(() -> { try {
            JSONObject intent = new JSONObject(payload);
            String targetProvider = intent.optString("provider", provider);
            if (!targetProvider.equals(provider)) { toast("Service changed. Open the title again."); return; }
            Card selected = card(intent); selected.title = intent.optString("title"); selected.art = intent.optString("img"); selected.logo = intent.optString("logo"); selected.data = intent;
            JSONArray queue = intent.optJSONArray("episodeQueue"); if (queue != null) { episodes.clear(); collectEpisodes(queue, "", episodes, 0); }
            if (!intent.optBoolean("resume", true)) prefs.edit().remove("progress_" + provider + "_" + selected.id).apply();
            MainActivity.this.play(selected);
        } catch (Exception ignored) { toast("Couldn’t select episode"); } });}
        /**
         * Serves page catalog lookups. Provider-home and the two search modes go to
         * ProviderCatalog; other modes need a base URL and use the details, episodes or search
         * endpoint. Successful details are merged into a known card, or into a new "Discovered"
         * shelf so later findCard calls see it, then the reply goes to the page, with null on
         * failure.
         */
        @JavascriptInterface public void catalog(int requestId, String mode, String id, String page) { onUI(() -> {
            if (mode.equals("provider-home")) { providerCatalog.load(requestId, id); return; }
            if (mode.equals("search-provider")) { providerCatalog.search(requestId, id, provider); return; }
            if (mode.equals("search-all")) { providerCatalog.search(requestId, id); return; }
            if (base.isEmpty()) { replyCatalog(requestId, null); return; }
            Map<String, String> headers = headersFor(id);
            String endpoint = mode.equals("details") ? "post.php?id=" : mode.equals("episodes") ? "episodes.php?id=" : "search.php?s=";
            String url = base + "/newtv/" + endpoint + Uri.encode(ProviderCatalog.raw(id))
                    + (mode.equals("episodes") && !page.isEmpty() ? "&page=" + Uri.encode(page) : "");
            api.execute(() -> { try { JSONObject data = request(url, headers); verifySource(data, headers.get("Ott")); data.put("ott", headers.get("Ott")); onUI(() -> {
                if (mode.equals("details") && "ok".equals(data.optString("status"))) {
                    Card target = findCard(id); if (target == null) { target = new Card(); target.id = id; Shelf discovered = new Shelf("Discovered"); discovered.cards.add(target); webCatalogDirty = true; shelves.add(discovered); } merge(target, data);
                    detailsCache.put(provider + ":" + id, data);
                }
                replyCatalog(requestId, data); }); } catch (Exception ignored) { onUI(() -> replyCatalog(requestId, null)); } });
        }); }
        /**
         * The page signals it is ready to receive state; the current snapshot is sent at once.
         */
        @JavascriptInterface public void ready(){onUI(()->{webReady=true;syncWeb();});}
        /**
         * Moves native focus to the page's focused card: scoped ids become crossFocused, and row
         * and item point at the last shelf position holding that id.
         */
        @JavascriptInterface public void focus(String id) { onUI(() -> { Card card = findCard(id); if (card == null) return; crossFocused = ProviderCatalog.scoped(id) ? card : null; detailOpen = false; for (int s=0;s<shelves.size();s++) for (int i=0;i<shelves.get(s).cards.size();i++) if (shelves.get(s).cards.get(i).id.equals(id)) { screen.row=s; screen.item=i; } scheduleFocus(); }); }
        @JavascriptInterface public void open(String id) { onUI(() -> {
            Card card = findCard(id); if (card == null) return;
            // Re-opening the title already shown only restarts its preview when none is pending.
            if (detailOpen && opened != null && opened.id.equals(card.id)) { if (previewsEnabled && previewOnScreen && previewPlayer == null && previewTask == null && !previewActive) schedulePreview(opened); return; }
            // Any other title is loaded and opened, with the focus version bumped so focus-driven
            // refreshes from older loads are skipped.
            loadDetail(card, true, ++focusVersion);
        }); }
        @JavascriptInterface public void play(String id) { onUI(() -> { Card card = findCard(id); if (card != null) MainActivity.this.play(card); }); }
        @JavascriptInterface public void back() { onUI(() -> MainActivity.this.onBackPressed()); }
        @JavascriptInterface public void tracks() { onUI(() -> showLanguages()); }
        @JavascriptInterface public void save() { onUI(() -> toggleSave()); }
        @JavascriptInterface public void season(int value) { onUI(() -> selectSeason(value)); }
        @JavascriptInterface public void more() { onUI(() -> loadMoreEpisodes()); }
        @JavascriptInterface public void search(String value) { onUI(() -> doSearch(value)); }
        // Page tabs 3, 4 and 5 map to shows, movies and My List; anything else is the full home.
        @JavascriptInterface public void tab(int key) { onUI(() -> { screen.tab = key==3?2:key==4?3:key==5?4:1; if(key==5)myList();else {page=key==3?"show":key==4?"movie":"all";loadHome();}}); }
        @JavascriptInterface public void aiLoadDiscovery(String key,String body){if(discovery!=null)discovery.lookup(key,body);}
        @JavascriptInterface public void aiDiscoverMore(String key,String body) { if(prefs.getBoolean("ai_suggestions",true)&&discovery!=null)discovery.more(key,body); }
        @JavascriptInterface public void aiDiscover(String key,String body) { if(prefs.getBoolean("ai_suggestions",true)&&discovery!=null)discovery.start(key,body); }
        @JavascriptInterface public void myProfile(){onUI(()->showMyProfile());}
        @JavascriptInterface public String profilePhoto(){return ProfilePhoto.saved(MainActivity.this);}
        @JavascriptInterface public void cloudSave(String kind,String payload){if(cloud!=null)cloud.web(kind,payload);} 
        @JavascriptInterface public boolean videoPreviewsEnabled(){return previewsEnabled;}
        /**
         * Saves the preference; turning it off stops any preview, and turning it on in the detail
         * view starts one immediately.
         */
        @JavascriptInterface public void setVideoPreviews(boolean enabled){onUI(()->{previewsEnabled=enabled;prefs.edit().putBoolean("autoplay_previews",enabled).apply();if(!enabled)stopPreview();else if(detailOpen&&opened!=null){previewOnScreen=true;schedulePreview(opened);}refresh();});}
        @JavascriptInterface public void analyseSubtitles(String id,String title){onUI(()->{if(captionPreview!=null)captionPreview.analyse(id,title);});}
        @JavascriptInterface public void aiForcePreview() { onUI(() -> { if (playback == null) { toast("Start a title first"); return; } playback.forceAiPreview = true; ai.lastPreviewCheck = 0; ai.status = "Manual AI preview requested"; }); }
        @JavascriptInterface public String aiPreviewStatus() { return ai == null ? "Unavailable" : ai.status; }
        @JavascriptInterface public void aiCaptionList(String payload) { if (captionPreview != null) captionPreview.enqueue(payload); }
        @JavascriptInterface public boolean aiEnabled() { return prefs.getBoolean("ai_suggestions",true)&&ai!=null&&ai.enabled(); }
        @JavascriptInterface public boolean aiPreviewsEnabled() { return prefs.getBoolean("ai_previews",true)&&ai!=null&&ai.enabled(); }
        @JavascriptInterface public void aiMatches(String id,String payload) { if (ai!=null) ai.matches(id, payload); }
        @JavascriptInterface public void options(){onUI(()->showMyProfile());}
        @JavascriptInterface public String cacheLocation(){File usb=LibraryStorage.usb(MainActivity.this);return usb==null?"USB unavailable — disk caching disabled":usb.getAbsolutePath();}
        @JavascriptInterface public void enrich(String key,String title,String year,String type) { enrichment.request(key,title,year,type); }
        @JavascriptInterface public void queueEnrichment(String payload) { enrichment.enqueue(payload); }
        /**
         * Payloads over 65 536 characters are ignored; the list is kept for later playback and
         * also given to a running player.
         */
        @JavascriptInterface public void setPauseCast(String key,String payload){onUI(()->{try{if(payload.length()>65536)return;pendingCast=new JSONArray(payload);pendingCastKey=key;if(playback!=null)playback.setCast(key,pendingCast);}catch(Exception ignored){}});} 
        @JavascriptInterface public void login() { onUI(MainActivity.this::login); }
        @JavascriptInterface public void selectProvider(String service) { onUI(() -> {
            // Only the three known provider codes are accepted; anything else is ignored.
            if (!service.equals("nf") && !service.equals("pv") && !service.equals("hs")) return;
            // The preview is stopped and every cache tied to the old provider is cleared before
            // the new one is saved and its home rows load. Otherwise cards from the previous catalog
            // could show up.
            busy=true; generation++; stopPreview(); provider = service; shelves.clear(); featured.clear(); cachedWebRows=null; webCatalogDirty=true; error=""; detailOpen=false; prefs.edit().putString("provider",provider).apply(); page="all"; detailsCache.clear(); loadHome(); });
        }
        /**
         * Always stores the tile rectangle, but moves an existing preview only outside the detail
         * view, where it is full-screen.
         */
        @JavascriptInterface public void bounds(float x, float y, float w, float h) { onUI(() -> { previewRect.set((int)x,(int)y,(int)(x+w),(int)(y+h)); if (previewView != null && !detailOpen) { previewView.setLayoutParams(previewLayout()); if (previewCaptions != null) previewCaptions.setLayoutParams(previewLayout()); } }); }
        /**
         * Tiles smaller than 100x60 are ignored; otherwise focus moves to the card, the preview
         * rectangle is updated and a new preview is scheduled.
         */
        @JavascriptInterface public void previewFocus(String id, float x, float y, float w, float h) { onUI(() -> {
            Card c = findCard(id); if (c == null || w < 100 || h < 60) return;
            crossFocused = !ProviderCatalog.scoped(id) ? null : c;
            previewRect.set((int)x,(int)y,(int)(x+w),(int)(y+h)); detailOpen=false; screen.nav=false;
            for (int r=0;r<shelves.size();r++) for (int i=0;i<shelves.get(r).cards.size();i++) if (shelves.get(r).cards.get(i).id.equals(id)) { screen.row=r; screen.item=i; }
            scheduleFocus(); }); }
        /**
         * Clamped to 0–256; invalidating the outline applies the new radius to a running preview.
         */
        @JavascriptInterface public void previewRadius(float r) { onUI(() -> { previewCornerRadius = Math.max(0, Math.min(256, r)); if (previewView != null) previewView.invalidateOutline(); }); }
        @JavascriptInterface public void removeContinue(String id) { onUI(() -> removeContinueWatching(id)); }
        /**
         * Moves the preview only for the card it belongs to, comparing raw id and provider
         * separately so scoped and unscoped ids of one title match. Small tiles, the detail view
         * and unchanged rectangles are ignored.
         */
        @JavascriptInterface public void boundsFor(String id, float x, float y, float w, float h) { onUI(() -> {
            if (detailOpen || !ProviderCatalog.raw(id).equals(ProviderCatalog.raw(previewCardId)) || !ProviderCatalog.provider(id, provider).equals(ProviderCatalog.provider(previewCardId, provider)) || w < 100 || h < 60) return;
            Rect next = new Rect((int)x,(int)y,(int)(x+w),(int)(y+h)); if (previewRect.equals(next)) return;
            previewRect.set(next); if (previewView != null) { previewView.setLayoutParams(previewLayout()); if (previewCaptions != null) previewCaptions.setLayoutParams(previewLayout()); }
        }); }
        /**
         * Lists cast names with their roles where given; malformed data shows nothing.
         */
        @JavascriptInterface public void castInfo(String json) { onUI(() -> { try {
            JSONArray cast = new JSONArray(json); String[] items = new String[cast.length()];
            for (int i=0;i<cast.length();i++) { JSONObject c = cast.getJSONObject(i); items[i] = c.optString("name") + (c.optString("role").isEmpty() ? "" : " — " + c.optString("role")); }
            new AlertDialog.Builder(MainActivity.this).setTitle("Cast").setItems(items,null).setNegativeButton("Back",null).show();
        } catch (Exception ignored) {} }); }
        @JavascriptInterface public void ambient(String key, String artUrl) { artworkAmbient.request(key, artUrl); }
        @JavascriptInterface public void chooseProvider() { onUI(MainActivity.this::chooseProvider); }
        @JavascriptInterface public void exitApp() { onUI(MainActivity.this::finishAndRemoveTask); }
        @JavascriptInterface public void introSound() { onUI(MainActivity.this::playIntroAudio); }
        /**
         * Clears introInProgress when the page's intro ends without a jingle playing, so preview
         * sound is not held back forever.
         */
        @JavascriptInterface public void introFinished() { onUI(() -> { if (introPlayer == null) stopIntroAudio(); }); }
        @JavascriptInterface public void promotePreview(String id) { onUI(() -> promotePreviewToPlayer(id)); }
    }

    /**
     * Native overlay that draws hero text over the preview in one of two modes: update shows a
     * caption, synopsis and Play and More Info buttons inside given bounds; updateTitle shows a
     * title block with a list of action tiles across the view. Nothing is drawn until a call makes
     * it visible.
     */
    final class HeroOverlayView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final RectF bounds = new RectF();
        String title = "", meta = "", synopsis = "";
        ArrayList<String> actions = new ArrayList<>();
        int focus = -1; boolean visible=false, titleMode=false;
        HeroOverlayView() { super(MainActivity.this); setFocusable(false); setClickable(false); setLayerType(LAYER_TYPE_HARDWARE,null); }
        void update(String eyebrow, String text, float x, float y, float w, float h, int activeAction, boolean shown) {
            titleMode=false; title=""; actions.clear(); meta = eyebrow; synopsis = text; bounds.set(x, y, x + w, y + h); focus=activeAction; visible=shown; invalidate();
        }
        void updateTitle(String heroTitle, String line, String description, String actionsJson, float x, float y, float w, float h, int activeAction, boolean shown) {
            titleMode=true; title=heroTitle; meta=line; synopsis=description; actions.clear();
            // Malformed action JSON leaves the tile list empty rather than failing.
            try { JSONArray values = new JSONArray(actionsJson); for (int i=0;i<values.length();i++) actions.add(values.optString(i)); } catch (Exception ignored) {}
            bounds.set(x, y, x + w, y + h); focus=activeAction; visible=shown; invalidate();
        }
        void clear() { visible=false; titleMode=false; invalidate(); }
        /**
         * Greedy word wrap. A word that fits joins the current line, a word wider than the limit
         * still gets a line of its own, and once maxLines lines exist the rest is dropped without
         * an ellipsis.
         */
        ArrayList<String> wrapText(String value, float maxWidth, float textSize, int maxLines) {
            paint.setTextSize(textSize); ArrayList<String> lines = new ArrayList<>(); StringBuilder current = new StringBuilder();
            for (String word : value.replaceAll("\\s+", " ").trim().split(" ")) {
                if (word.isEmpty()) continue;
                String candidate = current.length() == 0 ? word : current + " " + word;
                if (paint.measureText(candidate) <= maxWidth || current.length() == 0) { if (current.length() > 0) current.append(' '); current.append(word); }
                else { lines.add(current.toString()); current.setLength(0); if (lines.size() >= maxLines) break; current.append(word); }
            }
            if (lines.size() < maxLines && current.length() > 0) lines.add(current.toString());
            return lines;
        }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas); if (!visible || bounds.isEmpty()) return;
            // Layout is in units of a 960x540 reference, scaled by the smaller ratio so the aspect
            // is kept.
            float scale = Math.min(getWidth()/960f, getHeight()/540f); canvas.save();
            if (titleMode) { drawTitle(canvas, scale); canvas.restore(); return; }
            // Two faint radial glows, red from the left and blue from the right, tint the preview
            // area behind the text.
            paint.setShader(new RadialGradient(bounds.left + bounds.width()*.18f, bounds.centerY(), bounds.width()*.58f, new int[]{0,0x35E50914}, null, Shader.TileMode.CLAMP)); canvas.drawRect(bounds, paint);
            paint.setShader(new RadialGradient(bounds.right - bounds.width()*.18f, bounds.centerY(), bounds.width()*.58f, new int[]{0,0x302A68DC}, null, Shader.TileMode.CLAMP)); canvas.drawRect(bounds, paint);
            paint.setShader(null);
            float left = bounds.left + 18*scale, baseY = bounds.bottom - 52*scale, height = 30*scale, radius=16*scale; float textSize=12*scale, lineHeight=16*scale, width=Math.min(390*scale,bounds.width()*.58f);
            // The synopsis is anchored upward from the buttons: with three lines at a 16 line
            // height, the first starts 32 units above the last, and the last sits 20 units above
            // the buttons.
            ArrayList<String> lines = wrapText(synopsis, width, textSize, 3); float firstLineY = baseY - Math.max(0, lines.size()-1)*lineHeight - 20*scale;
            paint.setTextSize(textSize); paint.setColor(0xFFFFFFFF); paint.setShadowLayer(3,0,2,0xFF000000); for (int i=0;i<lines.size();i++) canvas.drawText(lines.get(i), left, firstLineY + i*lineHeight, paint);
            paint.setTextSize(11*scale); paint.setColor(0xFFEEEEF2); canvas.drawText(meta, left, firstLineY - 22*scale, paint); paint.clearShadowLayer();
            roundButton(canvas, left, baseY, 80*scale, height, radius, focus==0, true, "▶  Play", textSize);
            roundButton(canvas, left + 88*scale, baseY, 84*scale, height, radius, focus==1, false, "More Info", textSize);
            canvas.restore();
        }
        /**
         * Draws a left-to-right and a bottom shade, then up to two title lines, the meta line, up
         * to three synopsis lines and one tile per action, each placed below the previous block.
         */
        void drawTitle(android.graphics.Canvas canvas, float scale) {
            paint.setShader(new LinearGradient(0,0,getWidth()*.68f,0,new int[]{0xE6101014,0xA6101014,0x00101014},new float[]{0,.54f,1},Shader.TileMode.CLAMP)); canvas.drawRect(0,0,getWidth(),getHeight(),paint);
            paint.setShader(new LinearGradient(0,getHeight()*.55f,0,getHeight(),new int[]{0x00101014,0xC8101014},null,Shader.TileMode.CLAMP)); canvas.drawRect(0,0,getWidth(),getHeight(),paint); paint.setShader(null);
            float left = 43*scale, y = 88*scale, titleSize=31*scale, titleLineHeight=36*scale, width=390*scale; ArrayList<String> titleLines=wrapText(title,width,titleSize,2);
            paint.setColor(0xFFFFFFFF); paint.setTextSize(titleSize); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setShadowLayer(4,0,2,0xFF000000);
            for(int i=0;i<titleLines.size();i++) canvas.drawText(titleLines.get(i), left, y + i*titleLineHeight, paint);
            y += titleLines.size()*titleLineHeight;
            paint.setTextSize(11*scale); paint.setColor(0xFFEEEEF2); canvas.drawText(meta,left,y+12*scale,paint);
            paint.setTextSize(12*scale); paint.setColor(0xFFFFFFFF); ArrayList<String> body=wrapText(synopsis,width,12*scale,3); y += 38*scale;
            for (int i=0;i<body.size();i++) canvas.drawText(body.get(i),left,y+i*17*scale,paint); paint.clearShadowLayer(); y += body.size()*17*scale+22*scale;
            float tileWidth=255*scale, tileHeight=29*scale;
            for (int i=0;i<actions.size();i++) {
                float top=y+i*33*scale; paint.setColor(i==focus?0xFFFFFFFF:0x55202028); RectF tile=new RectF(left,top,left+tileWidth,top+tileHeight);
                canvas.drawRoundRect(tile,16*scale,16*scale,paint); paint.setColor(i==focus?0xFF151519:0xFFFFFFFF); paint.setTextSize(12*scale); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                // Subtracting half of ascent plus descent centres the text vertically in the tile.
                canvas.drawText(actions.get(i),left+16*scale,top+tileHeight/2-(paint.ascent()+paint.descent())/2,paint);
            }
        }
        /**
         * Draws a pill button with centred text; the shared paint's alignment is put back to left
         * afterwards because the other drawing code relies on it.
         */
        void roundButton(android.graphics.Canvas canvas, float x, float y, float width, float height, float radius, boolean focused, boolean primary, String label, float textSize) {
            paint.setShader(null);
            paint.setColor(focused ? 0xFFFFFFFF : (primary ? 0xCCEEEEF2 : 0xCC393940)); RectF bounds = new RectF(x, y, x + width, y + height);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setColor(focused ? 0xFF151519 : 0xFFF1F1F4); paint.setTextSize(textSize); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label, bounds.centerX(), bounds.centerY() - (paint.ascent() + paint.descent()) / 2f, paint); paint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
