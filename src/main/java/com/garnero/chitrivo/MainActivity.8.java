package com.garnero.chitrivo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.TextureView;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import androidx.media3.exoplayer.ExoPlayer;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity{
    /**
     * Single thread: network jobs run one at a time, in the order they were submitted.
     */
    final ExecutorService api = Executors.newSingleThreadExecutor();
    final ArrayList<Shelf> shelves = new ArrayList<>();
    final Map<String, JSONObject> detailsCache = new ConcurrentHashMap<>();
    WebView web; Screen screen; ExoPlayer previewPlayer; TextureView previewView; PlaybackView playback; Runnable previewTask;
    SharedPreferences prefs; CloudSync cloud; AiAssist ai; DiscoveryPilot discovery; CatalogBridge studio; Card opened;
    HomeArtwork homeArtwork;
    boolean introInProgress = true; CaptionPreview captionPreview; String base = "", provider = "nf", status = "Connecting to your library…", page = "all";
    int focusVersion = 0; int episodeOverlayRequest = 0;
    /**
     * Volatile because artworkUpgradeReady reads it on the bridge thread.
     */
    boolean detailOpen = false, episodeOverlay = false; volatile boolean artworkUpgradeSafe = false; ProviderCatalog providerCatalog = new ProviderCatalog(this);
    String pendingCastKey = ""; JSONArray pendingCast = new JSONArray();
    boolean previewVisible = false, previewActive = false; String previewCardId = ""; boolean previewsEnabled = true, webReady = false;
    boolean webCatalogDirty = true;
    boolean previewOnScreen = false;
    ArrayList<Card> episodes = new ArrayList<>();
    TitleEnrichment enrichment; ArtworkCache artwork;
    Card crossFocused; boolean previewPaintAcknowledged = false;

    static class Card {
        String id = "", title = "", desc = "", art = "", logo = "", rating = "", meta = "", trailer = "";
        JSONObject data;
    }

    static class Shelf {
        String name; ArrayList<Card> cards = new ArrayList<>();
        Shelf(String value) { name = value; }
    }

    /**
     * Methods below are called by the page on the WebView's JavaScript thread, not the UI thread,
     * so anything touching views or screen state is posted through onUI.
     */
    class UiBridge {
        @JavascriptInterface
        public void requestTitleMedia(String payload) {
            // Looks up the title's trailers off the UI thread and hands the video list to the page.
            if (payload == null || payload.length() > 4000) return;
            onUI(() -> toast("Finding trailers…")); api.execute(() -> { try {
                // Only "series" maps to the "tv" search; every other type, including a missing
                // one, searches movies.
                JSONObject details = new JSONObject(payload); String mediaType = details.optString("type").equals("series") ? "tv" : "movie";
                // Removes one trailing parenthesised suffix, so "Dune (2021)" searches as "Dune".
                String cleanTitle = details.optString("title").replaceAll("\\s*\\([^)]*\\)\\s*$", "").trim();
                JSONArray results = homeArtwork.get("search/" + mediaType + "?query=" + URLEncoder.encode(cleanTitle, "UTF-8"))
                        .optJSONArray("results");
                JSONObject matched = TitleEnrichment.match(results, cleanTitle, details.optString("year"), mediaType);
                JSONArray videos = matched == null ? new JSONArray() : homeArtwork.get(mediaType + "/" + matched.getInt("id") + "/videos")
                        .optJSONArray("results");
                // No match or no results still reaches the page, as an empty list "[]".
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
                // A late acknowledgement for a preview that was replaced, hidden or scrolled away
                // is ignored.
                if (id == null || !id.equals(previewCardId) || !previewVisible || !previewOnScreen) return;
                previewPaintAcknowledged = true;
                // The acknowledgement is recorded even when sound stays off. Volume goes to full
                // only once the view is fully faded in (alpha at least 0.99) and the intro has
                // finished.
                if (previewPlayer != null && previewView != null && previewView.getAlpha() >= 0.99f && !introInProgress) previewPlayer.setVolume(1f);
            });
        }
        @JavascriptInterface public void playerLogo(String title, String url) {
            if (studio != null) studio.rememberLogo(title, url);
        }
        @JavascriptInterface public boolean reminderEnabled(String title) { return LiveReminders.enabled(MainActivity.this, title); }
        @JavascriptInterface public void programmeReminder(String payload) { onUI(() -> LiveReminders.toggle(MainActivity.this, payload)); }
        /**
         * Names of 180 characters or more are ignored.
         */
        @JavascriptInterface public void watchLiveChannel(String name) { if (name != null && name.length() < 180) onUI(() -> startActivity(new Intent(MainActivity.this, LiveTvActivity.class).putExtra("channel_name", name))); }
        @JavascriptInterface public void restoreHomeArt(String data){homeArtwork.restore(data);} 
        @JavascriptInterface public void prepareHomeArtBackground(String data) { homeArtwork.prepare(data, true); }
        @JavascriptInterface public boolean artworkUpgradeReady() { return artworkUpgradeSafe; }
        @JavascriptInterface public boolean subtitleAnalysisReady(String raw) {
            // True once a caption-based analysis for this title is cached.
            String service = ProviderCatalog.provider(raw, provider);
            // Cache keys have the form "preview:<service>:<raw id>".
            JSONObject caption = ai.cache.get("preview:" + service + ":" + ProviderCatalog.raw(raw));
            return caption != null && "captions".equals(caption.optString("method"));
        }
        @JavascriptInterface public void allowDefaultArtwork(String data) {
            // Accepts at most four titles from the page.
            try {
                JSONArray names = new JSONArray(data);
                for (int i = 0; i < Math.min(names.length(), 4); i++) artwork.allowFallback(names.optString(i));
            } catch (Exception ignored) {}
        }
        @JavascriptInterface
        public void configureTmdb() { onUI(() -> ai.tmdbMenu()); }
        @JavascriptInterface public String aiIndicator(){return ai == null ? "{}" : ai.indicator();}
        @JavascriptInterface public void analyticsEvent(String type, String detail){UsageAnalytics.web(MainActivity.this,type,detail);}
        @JavascriptInterface public String accountScope(){return AuthActivity.uid();}
        @JavascriptInterface public void browseActorTitle(String payload) { onUI(() -> {
            stopVideo();
            // JSONObject.quote turns the payload into a JavaScript string literal. The call is
            // skipped if the page has not defined openActorTitleReady.
            web.evaluateJavascript("window.openActorTitleReady&&openActorTitleReady(" + JSONObject.quote(payload) + ")", null);
        }); }
        @JavascriptInterface public void closeEpisodes(){onUI(()->{episodeOverlayRequest++;episodeOverlay=false;if(playback!=null){playback.bringToFront();playback.focusControls();}});} 
        /**
         * Mutes first, then stops, and marks the preview as off screen so open() won't restart it.
         */
        @JavascriptInterface public void cancelPreview(){onUI(()->{previewOnScreen=false;if(previewPlayer!=null)previewPlayer.setVolume(0);stopPreview();});} 
        @JavascriptInterface public void previewVisibility(boolean above){onUI(()->{previewOnScreen=above;if(!above){if(previewPlayer!=null)previewPlayer.setVolume(0);stopPreview();}});} 
        @JavascriptInterface public void viewer(String id){onUI(()->{prefs.edit().putString(savedKey(),id).apply();refresh();});}
        @JavascriptInterface public void launch(String payload) { onUI(() -> { try {
            JSONObject intent = new JSONObject(payload);
            String targetProvider = intent.optString("provider", provider);
            // A launch for a different service than the active one is refused rather than
            // switching services here.
            if (!targetProvider.equals(provider)) { toast("Service changed. Open the title again."); return; }
            Card selected = card(intent); selected.title = intent.optString("title"); selected.art = intent.optString("img"); selected.logo = intent.optString("logo"); selected.data = intent;
            // The episode list is replaced only when the page sends a queue; otherwise the
            // previous list stays.
            JSONArray queue = intent.optJSONArray("episodeQueue"); if (queue != null) { episodes.clear(); collectEpisodes(queue, "", episodes, 0); }
            // resume defaults to true. Passing false deletes the saved "progress_<provider>_<id>"
            // entry, so playback starts from the beginning.
            if (!intent.optBoolean("resume", true)) prefs.edit().remove("progress_" + provider + "_" + selected.id).apply();
            MainActivity.this.play(selected);
        } catch (Exception ignored) { toast("Couldn’t select episode"); } });}
        @JavascriptInterface public void catalog(int requestId, String mode, String id, String page) { onUI(() -> {
            // The provider-catalog modes are handled before the base check, so they work even
            // while base is still empty.
            if (mode.equals("provider-home")) { providerCatalog.load(requestId, id); return; }
            if (mode.equals("search-provider")) { providerCatalog.search(requestId, id, provider); return; }
            if (mode.equals("search-all")) { providerCatalog.search(requestId, id); return; }
            // The remaining modes need a base URL. Without one the page gets a null reply.
            if (base.isEmpty()) { replyCatalog(requestId, null); return; }
            Map<String, String> headers = headersFor(id);
            // Any mode other than details or episodes is treated as a search.
            String endpoint = mode.equals("details") ? "post.php?id=" : mode.equals("episodes") ? "episodes.php?id=" : "search.php?s=";
            String url = base + "/newtv/" + endpoint + Uri.encode(ProviderCatalog.raw(id))
                    + (mode.equals("episodes") && !page.isEmpty() ? "&page=" + Uri.encode(page) : "");
            // Headers are resolved on the UI thread before the request is queued. The Ott header
            // is copied into the reply as "ott". Any failure still answers this requestId with
            // null, so the page is never left waiting.
            api.execute(() -> { try { JSONObject data = request(url, headers); verifySource(data, headers.get("Ott")); data.put("ott", headers.get("Ott")); onUI(() -> {
                if (mode.equals("details") && "ok".equals(data.optString("status"))) {
                    // A details reply for an id not on any shelf adds a new "Discovered" shelf
                    // holding just that card, one shelf per unseen id, and marks the web catalog
                    // for resending.
                    Card target = findCard(id); if (target == null) { target = new Card(); target.id = id; Shelf discovered = new Shelf("Discovered"); discovered.cards.add(target); webCatalogDirty = true; shelves.add(discovered); } merge(target, data);
                    // Keyed as "<provider>:<id>", so the same id under another service is cached
                    // separately.
                    detailsCache.put(provider + ":" + id, data);
                }
                replyCatalog(requestId, data); }); } catch (Exception ignored) { onUI(() -> replyCatalog(requestId, null)); } });
        }); }
        @JavascriptInterface public void ready(){onUI(()->{webReady=true;syncWeb();});}
        /**
         * If the id sits on several shelves, the last match wins for screen.row and screen.item.
         * crossFocused is kept only for provider-scoped ids and cleared otherwise.
         */
        @JavascriptInterface public void focus(String id) { onUI(() -> { Card card = findCard(id); if (card == null) return; crossFocused = ProviderCatalog.scoped(id) ? card : null; detailOpen = false; for (int s=0;s<shelves.size();s++) for (int i=0;i<shelves.get(s).cards.size();i++) if (shelves.get(s).cards.get(i).id.equals(id)) { screen.row=s; screen.item=i; } scheduleFocus(); }); }
        @JavascriptInterface public void open(String id) { onUI(() -> {
            Card card = findCard(id); if (card == null) return;
            // Re-opening the title already shown only restarts its preview when none is pending.
            if (detailOpen && opened != null && opened.id.equals(card.id)) { if (previewsEnabled && previewOnScreen && previewPlayer == null && previewTask == null && !previewActive) schedulePreview(opened); return; }
            // Each open takes a fresh focusVersion.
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
        @JavascriptInterface public void aiLoadDiscovery(String service,String category){if(discovery!=null)discovery.lookup(service,category);}
        @JavascriptInterface public void aiDiscoverMore(String category,String known) { if(prefs.getBoolean("ai_suggestions",true)&&discovery!=null)discovery.more(category,known); }
        @JavascriptInterface public void aiDiscover(String category,String title) { if(prefs.getBoolean("ai_suggestions",true)&&discovery!=null)discovery.start(category,title); }
        @JavascriptInterface public void myProfile(){onUI(()->showMyProfile());}
        @JavascriptInterface public String profilePhoto(){return ProfilePhoto.saved(MainActivity.this);}
        @JavascriptInterface public void cloudSave(String kind,String payload){if(cloud!=null)cloud.web(kind,payload);} 
        @JavascriptInterface public boolean videoPreviewsEnabled(){return previewsEnabled;}
        /**
         * Persisted as "autoplay_previews". Turning previews on while a detail is open treats it
         * as on screen and schedules its preview immediately.
         */
        @JavascriptInterface public void setVideoPreviews(boolean enabled){onUI(()->{previewsEnabled=enabled;prefs.edit().putBoolean("autoplay_previews",enabled).apply();if(!enabled)stopPreview();else if(detailOpen&&opened!=null){previewOnScreen=true;schedulePreview(opened);}refresh();});}
        @JavascriptInterface public void analyseSubtitles(String service,String payload){onUI(()->{if(captionPreview!=null)captionPreview.analyse(service,payload);});}
        @JavascriptInterface public void aiForcePreview() { onUI(() -> { if (playback == null) { toast("Start a title first"); return; } playback.forceAiPreview = true; ai.lastPreviewCheck = 0; ai.status = "Manual AI preview requested"; }); }
        @JavascriptInterface public String aiPreviewStatus() { return ai == null ? "Unavailable" : ai.status; }
        @JavascriptInterface public void aiCaptionList(String payload) { if (captionPreview != null) captionPreview.enqueue(payload); }
        /**
         * An unset preference counts as enabled.
         */
        @JavascriptInterface public boolean aiEnabled() { return prefs.getBoolean("ai_suggestions",true)&&ai!=null&&ai.enabled(); }
        @JavascriptInterface public boolean aiPreviewsEnabled() { return prefs.getBoolean("ai_previews",true)&&ai!=null&&ai.enabled(); }
        @JavascriptInterface public void aiMatches(String service,String payload) { if (ai!=null) ai.matches(service, payload); }
        @JavascriptInterface public void options(){onUI(()->showMyProfile());}
        @JavascriptInterface public String cacheLocation(){File usb=LibraryStorage.usb(MainActivity.this);return usb==null?"USB unavailable — disk caching disabled":usb.getAbsolutePath();}
        @JavascriptInterface public void enrich(String service,String id,String kind,String title) { enrichment.request(service,id,kind,title); }
        @JavascriptInterface public void queueEnrichment(String payload) { enrichment.enqueue(payload); }
        /**
         * Payloads over 65536 characters are dropped. Malformed JSON leaves the previous cast and
         * key unchanged. The cast is stored even with no player, so it is available later.
         */
        @JavascriptInterface public void setPauseCast(String key,String payload){onUI(()->{try{if(payload.length()>65536)return;pendingCastKey=key;pendingCast=new JSONArray(payload);if(playback!=null)playback.setCast(key,pendingCast);}catch(Exception ignored){}});} 
    }

}
