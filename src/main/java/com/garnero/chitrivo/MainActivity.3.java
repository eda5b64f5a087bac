package com.garnero.chitrivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final String TAG = "MirrorPreview";

    static class Shelf { String name; ArrayList<Card> cards = new ArrayList<>(); Shelf(String n){name=n;} }
    static class Card { String id="", title="", desc="", art="", logo="", rating="", meta="", trailer=""; JSONObject data; }

    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService api = Executors.newSingleThreadExecutor();
    final ArrayList<Shelf> shelves = new ArrayList<>();
    final Map<String, JSONObject> detailsCache = new ConcurrentHashMap<>();
    SharedPreferences prefs;
    FrameLayout root;
    Screen screen;
    LibraryStorage storage;
    String base = "", provider = "nf", imageTemplate = "", status = "Connecting to your library…", page = "all", searchTerm = "";
    int generation = 0;
    boolean busy = true, authenticated = false, stopped = false, detailOpen = false, playing = false;
    Card opened;

    // Preview autoplay.
    final ExecutorService previewApi = Executors.newFixedThreadPool(2);
    ExoPlayer previewPlayer;
    android.view.TextureView previewView;
    SubtitleView previewCaptions;
    android.view.Surface previewSurface;
    Runnable previewTask, previewEnd, previewTimeout;
    final Map<String, JSONObject> previewLinks = new ConcurrentHashMap<>();
    final Map<String, Long> previewLinkTimes = new ConcurrentHashMap<>();
    volatile int previewGeneration = 0; boolean previewVisible = false, previewSeeking = false, previewActive = false, previewAiSelected = false;
    String previewState = ""; String previewCardId = ""; long previewAiStartMs = 0;
    boolean previewsEnabled = true;
    boolean active = true, webCatalogDirty = true, previewOnScreen = false, previewPaintAcknowledged = false;

    // Walks nested episode data (up to four levels) and turns every object with an episode id into a card.
    void collectEpisodes(Object node, String template, ArrayList<Card> out, int depth) {
        // Nesting deeper than four levels is ignored, so a deeply wrapped episode list yields no
        // cards rather than recursing without limit.
        if (depth > 4) return;
        // An object that carries an episode id becomes a card and its children are not searched;
        // only id-less objects are descended into.
        if (node instanceof JSONArray) { JSONArray arr = (JSONArray) node; for (int i=0;i<arr.length();i++) collectEpisodes(arr.opt(i), template, out, depth + 1); }
        else if (node instanceof JSONObject) { JSONObject obj = (JSONObject) node; String id = str(obj, "id", "episode_id", "eid"); if (!id.isEmpty()) { Card c = card(obj); c.id = id; if (c.title.isEmpty()) c.title = "Episode " + (out.size() + 1); if (!template.isEmpty()) c.art = poster(template, id); out.add(c); } else { Iterator<String> it = obj.keys(); while (it.hasNext()) collectEpisodes(obj.opt(it.next()), template, out, depth + 1); } }
    }

    void login() {
        stopPreview();
        if (base.isEmpty()) { connect(); return; }
        // The digit-only input type and the six-character filter keep the field within the length
        // the Continue handler accepts.
        EditText input = new EditText(this); input.setTextColor(0xFFF6F6F8); input.setSingleLine(true); input.setTextSize(24); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); input.setHint("Six-digit code"); input.setText("111111"); input.selectAll(); input.setHintTextColor(0xFFB7B7C1); input.setPadding(24, 20, 24, 20);
        LinearLayout box = new LinearLayout(this); box.setPadding(30, 10, 30, 10); box.addView(input, new LinearLayout.LayoutParams(-1, -2));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Connect your library").setMessage("Enter a fresh six-digit code from your streaming provider.").setView(box).setPositiveButton("Continue", null).setNegativeButton("Browse featured", null).create();
        // The click listener is attached once the dialog is shown because the button does not
        // exist before then. Replacing the default listener keeps the dialog open when the code is
        // rejected.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = input.getText().toString();
            if (code.length() != 6) { input.setError("Enter all six digits"); return; }
            // The button stays disabled until the request returns, so repeated presses cannot send
            // several codes. Both the success and failure paths re-enable it on the UI thread.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); Map<String, String> h = new HashMap<>(); h.put("Otp", code);
            api.execute(() -> { try { JSONObject r = request(base + "/newtv/otp.php", h); onUI(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); if ("ok".equals(r.optString("status")) && !r.optString("usertoken").isEmpty()) { prefs.edit().putString("session", r.optString("usertoken")).apply(); dialog.dismiss(); loadHome(); } else input.setError(r.optString("error_msg", "That code wasn’t accepted. Try a fresh code.")); }); } catch (Exception e) { onUI(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); input.setError("Couldn’t verify. Please try again."); }); } });
        }));
        // The width is a fraction of the screen width, for example 1920 px * .48 = 921 px.
        dialog.show(); dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * .48), -2); input.requestFocus();
    }

    void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    void search() {
        stopPreview();
        if (!authenticated) { login(); return; }
        EditText input = new EditText(this); input.setSingleLine(true); input.setText(searchTerm); input.setTextSize(24);
        new AlertDialog.Builder(this).setTitle("Search titles").setView(input).setPositiveButton("Search", (d, w) -> doSearch(input.getText().toString().trim())).setNegativeButton("Cancel", null).show();
    }

    void doSearch(String q) {
        // Bumping generation makes any earlier load or search drop its result when it arrives.
        if (q.isEmpty()) return; searchTerm = q; busy = true; screen.nav = false; int g = ++generation; Map<String, String> h = headers(); refresh();
        api.execute(() -> { try { JSONObject r = request(base + "/newtv/search.php?s=" + URLEncoder.encode(q, "UTF-8"), h); onUI(() -> { if (g != generation) return; busy = false; if ("otp".equals(r.optString("status"))) { authenticated = false; login(); return; } ArrayList<Card> cards = new ArrayList<>(); collectSearch(r, cards, 0); webCatalogDirty = true; shelves.clear(); Shelf s = new Shelf("Results for “" + q + "”"); s.cards.addAll(cards); shelves.add(s); screen.reset(); status = cards.isEmpty() ? "No titles found. Try another search." : ""; refresh(); scheduleFocus(); }); } catch (Exception e) { onUI(() -> { busy = false; toast("Search is unavailable. Please try again."); refresh(); }); } });
    }

    void collectSearch(Object node, ArrayList<Card> out, int depth) {
        // The size cap is only checked on entry, so one comma-separated "ids" list can still push
        // the total past 200.
        if (depth > 4 || out.size() > 200) return;
        if (node instanceof JSONArray) { JSONArray arr = (JSONArray) node; for (int i=0;i<arr.length();i++) collectSearch(arr.opt(i), out, depth + 1); }
        else if (node instanceof JSONObject) { JSONObject obj = (JSONObject) node; if (!str(obj,"id").isEmpty()) out.add(card(obj)); else { String list = obj.optString("ids", ""); if (!list.isEmpty()) for (String id : list.split(",")) { Card c = new Card(); c.id = id; c.art = poster(imageTemplate, id); out.add(c); } Iterator<String> it = obj.keys(); while (it.hasNext()) { Object child = obj.opt(it.next()); if (child instanceof JSONArray || child instanceof JSONObject) collectSearch(child, out, depth + 1); } } }
    }

    /**
     * Menu ids 3 to 5 index the provider codes, so id 4 selects "pv". Switching provider clears
     * cached details because their keys belong to the old provider.
     */
    void providerMenuAction(int id, AlertDialog d) { d.dismiss(); if (id>=3&&id<=5) { provider=new String[]{"nf","pv","hs"}[id-3]; prefs.edit().putString("provider",provider).apply(); page="all"; screen.tab=1; detailsCache.clear(); loadHome(); } else if(id==0) toast("Profiles are managed by your library provider."); else if(id==1) toast("Kids profile isn’t available in this library."); else if(id==2) toast("Help isn’t available in this preview."); else if(id==6) login(); else if(id==7) connect(); else if(id==8) { previewsEnabled=!previewsEnabled; prefs.edit().putBoolean("autoplay_previews",previewsEnabled).apply(); scheduleFocus(); } else if(id==9) storage.menu(); else if(id==10) finishAndRemoveTask(); }
    /**
     * Converts dp to px, for example 12 dp at density 2.0 gives 24 px.
     */
    int menuPx(float d) { return Math.round(d * getResources().getDisplayMetrics().density); }
    GradientDrawable menuShape(int fill) { GradientDrawable s = new GradientDrawable(); s.setColor(fill); s.setCornerRadius(menuPx(12)); return s; }
    void chooseProvider() { new AlertDialog.Builder(this).setTitle("Streaming service").setItems(new String[]{"Netflix", "Prime Video", "JioHotstar"}, (d, w) -> { provider = new String[]{"nf", "pv", "hs"}[w]; prefs.edit().putString("provider", provider).apply(); page = "all"; detailsCache.clear(); loadHome(); }).setNegativeButton("Back", null).show(); }
    String savedKey() { return provider + "_saved"; }
    /**
     * Splitting an empty preference yields one empty string, which is skipped, so an unsaved list
     * gives an empty set.
     */
    LinkedHashSet<String> saved() { LinkedHashSet<String> out = new LinkedHashSet<>(); for (String v : prefs.getString(savedKey(), "").split(",")) if(!v.isEmpty()) out.add(v); return out; }
    /**
     * A failed remove means the id was absent, so the same call either adds or removes it. The set
     * keeps insertion order for My List.
     */
    void toggleSave() { if(opened==null) return; LinkedHashSet<String> s=saved(); if(!s.remove(opened.id)) s.add(opened.id); prefs.edit().putString(savedKey(), TextUtils.join(",", s)).apply(); refresh(); }
    void myList() { stopPreview(); Shelf s=new Shelf("My List"); for(String id:saved()){Card c=new Card(); c.id=id; c.art=poster(imageTemplate,id); JSONObject cached=detailsCache.get(provider+":"+id); if(cached!=null) merge(c,cached); s.cards.add(c);} webCatalogDirty=true; shelves.clear(); shelves.add(s); screen.reset(); screen.tab=4; status=s.cards.isEmpty()?"Add titles to your list from their details page.":""; refresh(); scheduleFocus(); }
    void play(Card card) { AccessState.check(this, true, () -> playAllowed(card)); }
    void playAllowed(Card card) {
        stopPreview();
        if (!authenticated) { login(); return; }
        // The current generation is captured without bumping it, so the playback result is dropped
        // only if another load starts meanwhile.
        if(card==null) return; busy=true; refresh(); int g=generation; Map<String,String> h=headersFor(card.id);
        // Only http or https links are handed to the player; any other status or scheme shows the
        // unavailable toast.
        api.execute(() -> { try { JSONObject r=request(base+"/newtv/player.php?id="+URLEncoder.encode(ProviderCatalog.raw(card.id),"UTF-8"),h); verifySource(r,h.get("Ott")); onUI(() -> { if(g!=generation) return; busy=false; if("otp".equals(r.optString("status"))) { authenticated=false; login(); refresh(); return; } String link=r.optString("video_link"); if("ok".equals(r.optString("status"))&&(link.startsWith("https://")||link.startsWith("http://"))) startVideo(card,link,r.optString("referer")); else { toast("This title isn’t available for playback right now."); refresh(); } }); } catch(Exception e){ onUI(()->{busy=false; toast("Couldn’t start playback. Try again."); refresh();}); } });
    }
    void stopPreview() {
        // The paint flag and alpha are reset before the early return, so they are cleared even
        // when there is nothing else to tear down.
        previewPaintAcknowledged = false;
        if (previewView != null) { previewView.animate().cancel(); previewView.setAlpha(1f); }
        // When no preview work or view exists, this returns early so the generation is not bumped
        // and no refresh is triggered.
        if (previewTask == null && previewEnd == null && previewTimeout == null
                && previewPlayer == null && previewView == null && !previewActive && !previewVisible && previewState.isEmpty()) return;
        // Bumping previewGeneration makes background work already queued for the old preview
        // discard its result.
        previewGeneration++; previewAiSelected = false; previewAiStartMs = 0; previewVisible = false; previewSeeking = false; previewActive = false; previewState = "";
        if (previewTask != null) { ui.removeCallbacks(previewTask); previewTask = null; }
        if (previewEnd != null) { ui.removeCallbacks(previewEnd); previewEnd = null; }
        if (previewTimeout != null) { ui.removeCallbacks(previewTimeout); previewTimeout = null; }
        // The field is cleared before release so a re-entrant stop cannot release the same player
        // twice. Release errors are ignored so teardown continues.
        if (previewPlayer != null) { ExoPlayer released = previewPlayer; previewPlayer = null; long releaseStarted = SystemClock.uptimeMillis(); try { released.release(); } catch (Exception ignored) {} Log.i(TAG, "Preview released; no resume state written; release_ms=" + (SystemClock.uptimeMillis()-releaseStarted)); }
        if (previewSurface != null) { previewSurface.release(); previewSurface = null; }
        if (previewView != null) { android.view.TextureView dead = previewView; previewView = null; root.removeView(dead); }
        if (previewCaptions != null) { root.removeView(previewCaptions); previewCaptions = null; }
        refresh();
    }
    /**
     * The card must be the very object currently focused, or the opened card while details are
     * shown. A stale card therefore never starts a preview.
     */
    boolean previewAllowed(Card card, int gen) { return !stopped && active && hasWindowFocus() && previewOnScreen && previewsEnabled && authenticated && !playing && (detailOpen || !screen.nav) && gen==previewGeneration && (detailOpen ? opened : current())==card; }
    void schedulePreview(Card card) {
        long t0 = SystemClock.elapsedRealtime(); previewCardId = card == null ? "" : card.id;
        // g is taken when the preview is scheduled, so any stopPreview before the task runs
        // invalidates it.
        if(!previewsEnabled || !active || playing)return; int g=previewGeneration; previewTask=() -> { previewTask=null; if(!previewAllowed(card,g))return; Map<String,String> h=headersFor(card.id); String b=base; previewState="Loading preview…"; refresh(); previewApi.execute(() -> { try {
            // A movie previews itself; a series uses its first real episode.
            String cacheKey=ProviderCatalog.provider(card.id, provider)+":"+ProviderCatalog.raw(card.id); JSONObject cached=previewLinks.get(cacheKey); if(cached!=null&&System.currentTimeMillis()-previewLinkTimes.getOrDefault(cacheKey,0L)<2*60*1000){onUI(()->{if(previewAllowed(card,g))preparePreview(card,cached.optString("video_link"),cached.optString("referer"),g,t0);});return;}
            // Cached detail is only trusted if it has a "type"; otherwise post.php is asked,
            // because type decides movie versus series.
            JSONObject detail=detailsCache.get(provider+":"+card.id); if(detail==null) detail=card.data; if(detail==null||!detail.has("type")) detail=request(b+"/newtv/post.php?id="+Uri.encode(ProviderCatalog.raw(card.id)),h);
            // When no episode id can be found at the top level or in the first season, the loading
            // state is cleared and nothing plays.
            String playId=ProviderCatalog.raw(card.id); if("t".equals(detail.optString("type"))) { playId=firstEpisodeId(detail.opt("episodes")); if(playId.isEmpty()){JSONArray seasons=detail.optJSONArray("season");if(seasons!=null&&seasons.length()>0){JSONObject season=seasons.optJSONObject(0);if(season!=null)playId=firstEpisodeId(request(b+"/newtv/episodes.php?id="+Uri.encode(season.optString("id")),h).opt("episodes"));}} if(playId.isEmpty()){onUI(()->{if(g==previewGeneration){previewState="";refresh();}});return;} }
            // Only "ok" responses are cached. Past 30 entries the whole cache and its timestamps
            // are emptied together, so the two maps stay in step.
            if(g!=previewGeneration)return; Log.i(TAG,"Preview detail_ms="+(SystemClock.elapsedRealtime()-t0)); Log.i(TAG,"Resolved preview card="+card.id+" playable="+playId); JSONObject r=request(b+"/newtv/player.php?id="+Uri.encode(playId),h); r.put("_preview_id", playId); r.put("_duration_hint_ms", PreviewStart.durationMs(str(detail,"runtime","duration"))); if("ok".equals(r.optString("status"))) { if(previewLinks.size()>30) { previewLinks.clear(); previewLinkTimes.clear(); } previewLinks.put(cacheKey,r); previewLinkTimes.put(cacheKey,System.currentTimeMillis()); } onUI(() -> { if(!previewAllowed(card,g))return; String link=r.optString("video_link"); if("ok".equals(r.optString("status"))&&(link.startsWith("https://")||link.startsWith("http://"))) { Log.i(TAG,"Preview link_ms="+(SystemClock.elapsedRealtime()-t0)); preparePreview(card,link,r.optString("referer"),g,t0); } else { previewState=""; refresh(); } });
        } catch(Exception ignored) { onUI(()->{if(g==previewGeneration){previewState="";refresh();}}); } }); };
        // The short delay lets a quick focus change cancel the task through removeCallbacks before
        // any request is made.
        ui.postDelayed(previewTask, 40);
    }
    /**
     * The search is depth-first and returns the first id found in document order, or "" when there
     * is none.
     */
    String firstEpisodeId(Object episodes) {
        if(episodes instanceof JSONArray){JSONArray a=(JSONArray)episodes;for(int i=0;i<a.length();i++){String id=firstEpisodeId(a.opt(i));if(!id.isEmpty())return id;}}
        else if(episodes instanceof JSONObject){JSONObject o=(JSONObject)episodes;String id=str(o,"id","episode_id","eid");if(!id.isEmpty())return id;Iterator<String> it=o.keys();while(it.hasNext()){Object child=o.opt(it.next());if(child instanceof JSONArray||child instanceof JSONObject){String nested=firstEpisodeId(child);if(!nested.isEmpty())return nested;}}}
        return "";
    }

}
