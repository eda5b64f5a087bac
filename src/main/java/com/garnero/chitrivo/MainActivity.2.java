package com.garnero.chitrivo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService api = Executors.newSingleThreadExecutor();
    final ArrayList<Shelf> shelves = new ArrayList<>();
    final Map<String, JSONObject> detailsCache = new ConcurrentHashMap<>();
    final ArrayList<Card> featured = new ArrayList<>();
    SharedPreferences prefs; ArtworkCache artwork; Screen screen; WebView web; PlaybackView playback;
    String base = "", provider = "nf", imageReferer = "", imageTemplate = "", detailTemplate = "", status = "Connecting to your library…", error = "", page = "all";
    /**
     * generation lets async callbacks drop results from superseded loads. focusVersion does the
     * same for focus-driven detail refreshes.
     */
    int generation = 0, focusVersion = 0; boolean busy = true, authenticated = false, stopped = false, detailOpen = false, playing = false, episodeOverlay = false, webReady = false, webCatalogDirty = true;
    Card opened, crossFocused;
    JSONArray seasons = new JSONArray(); int seasonIndex = 0, episodeRequest = 0, detailButton = 0; boolean episodesLoading = false; String nextEpisodePage = "", nextEpisodeSeason = ""; ArrayList<Card> episodes = new ArrayList<>(); int episodeIndex = -1;
    Runnable focusLoad; volatile long lastMove = 0;

    static class Card { String id = "", title = "", desc = "", art = "", logo = "", rating = "", meta = "", trailer = ""; JSONObject data; }
    static class Shelf { String name; ArrayList<Card> cards = new ArrayList<>(); Shelf(String n) { name = n; } }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        if (!AuthActivity.allowed()) return super.dispatchKeyEvent(e);
        if (playing && playback != null && !episodeOverlay) {
            int key = e.getKeyCode();
            // While video plays with no overlay, these keys are consumed and go to the player
            // controls. Their key-up events are swallowed too.
            if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || key == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (e.getAction() == KeyEvent.ACTION_DOWN) playback.controls.onKeyDown(key, e);
                return true;
            }
        }
        if (webReady && (!playing || episodeOverlay)) {
            int key = e.getKeyCode(); String action = "";
            if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                // Press and release are sent separately. Auto-repeated presses are dropped.
                if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) web.evaluateJavascript("window.nativeKey&&nativeKey('ok-down')", null);
                else if (e.getAction() == KeyEvent.ACTION_UP) web.evaluateJavascript("window.nativeKey&&nativeKey('ok-up')", null);
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_UP) action = "up"; else if (key == KeyEvent.KEYCODE_DPAD_DOWN) action = "down"; else if (key == KeyEvent.KEYCODE_DPAD_LEFT) action = "left"; else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) action = "right"; else if (key == KeyEvent.KEYCODE_BACK) action = "back"; else if (key == KeyEvent.KEYCODE_MENU) action = "menu";
            if (!action.isEmpty()) {
                // A held direction key repeats at most once every 120 ms, but a fresh press always
                // goes through.
                if (e.getAction() == KeyEvent.ACTION_DOWN && (e.getRepeatCount() == 0 || System.currentTimeMillis() - lastMove > 120)) { lastMove = System.currentTimeMillis(); web.evaluateJavascript("window.nativeKey&&nativeKey(" + JSONObject.quote(action) + ")", null); }
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Connect timeout is 9 s and read timeout 14 s. Caller headers are set after the defaults, so
     * a caller header with the same name replaces the default. Any status other than 200 throws.
     * The body is capped at 5242880 bytes (5 × 1024 × 1024) and must parse as a JSON object. The
     * connection is closed even when the request fails.
     */
    JSONObject request(String url, Map<String, String> headers) throws Exception { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); try { c.setConnectTimeout(9000); c.setReadTimeout(14000); c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) Gecko/20100101 Firefox/136.0 /OS.GatuNewTV v1.0"); c.setRequestProperty("X-Requested-With", "NetmirrorNewTV v1.0"); c.setRequestProperty("Cache-Control", "no-cache"); if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue()); int st = c.getResponseCode(); if (st != 200) throw new IOException("The library returned HTTP " + st); ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] b = new byte[8192]; int n; while ((n = in.read(b)) != -1) { if (out.size() + n > 5242880) throw new IOException("Library response is too large"); out.write(b, 0, n); } } return new JSONObject(out.toString("UTF-8")); } finally { c.disconnect(); } }
    /**
     * This throws only when "ott" names one of the three known sources and differs from the
     * expected one. A missing or unrecognised value passes.
     */
    void verifySource(JSONObject body, String expected) throws IOException { String actual = body.optString("ott"); if (Arrays.asList("nf", "pv", "hs").contains(actual) && !actual.equals(expected)) throw new IOException("Source mismatch"); }
    Map<String, String> headers() { Map<String, String> h = new HashMap<>(); h.put("Ott", provider); h.put("Page", page); h.put("Usertoken", token()); h.put("Recentplay", prefs.getString(provider + "_recentplay", "")); h.put("Watchlist", prefs.getString(provider + "_watchlist", "")); return h; }
    /**
     * Same headers as headers(), except Ott is derived from the id rather than the current
     * provider.
     */
    Map<String, String> headersFor(String id) { Map<String, String> h = headers(); h.put("Ott", ProviderCatalog.provider(id, provider)); return h; }
    // Tries each discovery host in turn until one returns a Base64-encoded https base URL.
    void connect() { stopPreview(); busy = true; error = ""; status = "Connecting to your library…"; refresh(); int v = ++generation; api.execute(() -> { String[] hosts = {"https://library-a.example", "https://library-b.example", "https://library-c.example"}; String b = ""; for (String host : hosts) { if (stopped) return; try { JSONObject body = request(host + "/checknewtv.php", null); String decoded = new String(Base64.decode(body.getString("token_hash"), Base64.DEFAULT), "UTF-8"); if (decoded.startsWith("https://")) { b = decoded; break; } } catch (Exception ignored) { } } final String finalBase = b; onUI(() -> { if (v != generation) return; if (finalBase.isEmpty()) { busy = false; error = "We couldn’t connect to your library. Press Menu to retry."; status = "Library unavailable"; refresh(); } else { base = finalBase; loadHome(); } }); }); }
    /**
     * Headers are captured on the UI thread before the background request. The featured shelf
     * always comes first. Category shelves are added only when authenticated. Their ids may arrive
     * as a JSON array or a comma-separated string, and shelves with no cards are dropped. Only
     * "HTTP status" errors put their message in the log.
     */
    void loadHome() { crossFocused = null; busy = true; stopPreview(); if (base.isEmpty()) { connect(); return; } busy = true; error = ""; status = "Loading your library…"; detailOpen = false; int v = ++generation; String url = base + "/newtv/main.php"; Map<String, String> h = headers(); refresh(); api.execute(() -> { try { JSONObject b = request(url, h); verifySource(b, h.get("Ott")); onUI(() -> { if (v != generation) return; busy = false; authenticated = "ok".equals(b.optString("status")); imageReferer = b.optString("img_referer"); imageTemplate = b.optString("imgcdn_h", b.optString("imgcdn")); detailTemplate = b.optString("detailsimgcdn", imageTemplate); featured.clear(); JSONArray s = b.optJSONArray("slider"); if (s != null) for (int i = 0; i < s.length(); i++) { JSONObject o = s.optJSONObject(i); if (o != null) featured.add(card(o)); } webCatalogDirty = true; shelves.clear(); if (!featured.isEmpty()) { Shelf shelf = new Shelf(authenticated ? "Only on your screen" : "Featured"); shelf.cards.addAll(featured); shelves.add(shelf); } if (authenticated) { JSONArray post = b.optJSONArray("post"); if (post != null) for (int i = 0; i < post.length(); i++) { JSONObject o = post.optJSONObject(i); if (o != null) { Shelf shelf = new Shelf(o.optString("cate", "Discover")); JSONArray ids = o.optJSONArray("ids"); if (ids != null) for (int j = 0; j < ids.length(); j++) addId(shelf, ids.optString(j)); else for (String id : o.optString("ids").split(",")) addId(shelf, id); if (!shelf.cards.isEmpty()) shelves.add(shelf); } } } status = authenticated ? "" : "Connect your library to browse and play"; addContinueWatching(); screen.reset(); refresh(); scheduleFocus(); }); } catch (Exception e) { Log.w("LibraryConnection", "Home failed: " + e.getClass().getSimpleName() + (e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith("The library returned HTTP") ? " " + e.getMessage() : "")); onUI(() -> { if (v != generation) return; busy = false; error = "We couldn’t load your library. Press Menu to retry."; refresh(); }); } }); }
    void addId(Shelf s, String raw) { raw = raw.trim(); if (raw.isEmpty()) return; Card c = new Card(); c.id = raw; c.art = poster(imageTemplate, raw); s.cards.add(c); }
    // Image templates mark the id slot with a run of dashes.
    static String poster(String template, String id) { return template.replace("------------------", id); }
    /**
     * Returns the first field that is non-empty, not the text "null", and not a nested object or
     * array. Returns "" if there is none.
     */
    static String str(JSONObject o, String... names) { for (String n : names) { String v = o.optString(n, ""); if (!v.isEmpty() && !v.equals("null") && !v.startsWith("{") && !v.startsWith("[")) return v; } return ""; }
    /**
     * When there is no image field, art falls back to the image template filled with the id. Art
     * and logo are passed to the artwork cache's permit whenever a cache exists.
     */
    Card card(JSONObject o) { Card c = new Card(); c.data = o; c.id = str(o, "id", "main_id", "episode_id"); c.title = str(o, "title", "name", "t", "ep_title"); c.desc = str(o, "desc", "description", "synopsis"); c.art = str(o, "img", "poster", "image"); c.logo = str(o, "namelogo", "name_logo"); c.rating = str(o, "ua", "rating"); c.trailer = str(o, "trailer_url", "preview_url", "teaser_url"); if (c.art.isEmpty()) c.art = poster(imageTemplate, c.id); if (artwork != null) { artwork.permit(c.art); artwork.permit(c.logo); } return c; }
    /**
     * Title, description, logo, art and rating keep their old values when the new field is empty,
     * but the trailer is always overwritten, even with "". Meta skips repeated values; year
     * "2020", ua "13+" and runtime "1h" give "2020   ·   13+   ·   1h".
     */
    void merge(Card c, JSONObject o) { webCatalogDirty = true; c.data = o; String v = str(o, "title", "name"); if (!v.isEmpty()) c.title = v; v = str(o, "desc", "description", "synopsis"); if (!v.isEmpty()) c.desc = v; v = str(o, "namelogo", "name_logo"); if (!v.isEmpty()) c.logo = v; v = str(o, "main_poster", "img", "poster"); if (!v.isEmpty()) c.art = poster(v, ProviderCatalog.raw(c.id)); v = str(o, "ua", "rating"); if (!v.isEmpty()) c.rating = v; c.trailer = str(o, "trailer_url", "preview_url", "teaser_url"); ArrayList<String> meta = new ArrayList<>(); for (String k : new String[]{"year", "ua", "runtime", "duration", "genre"}) { v = str(o, k); if (!v.isEmpty() && !meta.contains(v)) meta.add(v); } c.meta = TextUtils.join("   ·   ", meta); if (artwork != null) { artwork.permit(c.art); artwork.permit(c.logo); } }
    /**
     * Indices are clamped to the last shelf and last card, so a shorter list after a reload does
     * not throw. Returns null when there is nothing to focus.
     */
    Card current() { if (crossFocused != null) return crossFocused; if (shelves.isEmpty()) return null; Shelf s = shelves.get(Math.min(screen.row, shelves.size() - 1)); return s.cards.isEmpty() ? null : s.cards.get(Math.min(screen.item, s.cards.size() - 1)); }
    /**
     * The detail load waits 650 ms after the last focus move, and each move cancels the pending
     * one. It is skipped when signed out or while screen.nav is set.
     */
    void scheduleFocus() { stopPreview(); lastMove = System.currentTimeMillis(); focusVersion++; if (focusLoad != null) ui.removeCallbacks(focusLoad); Card c = current(); int v = focusVersion; if (c != null && authenticated && !screen.nav) { focusLoad = () -> loadDetail(c, false, v); ui.postDelayed(focusLoad, 650); schedulePreview(c); } }
    /**
     * Results are cached under the current provider plus the card id. The response is stamped with
     * the Ott it was requested under. An "otp" status for a title owned by another provider only
     * shows a toast. For the current provider it clears authentication. A background load
     * refreshes the screen only if focus has not moved since it was scheduled.
     */
    void loadDetail(Card c, boolean open, int v) { if (!authenticated) { login(); return; } if (c == null || c.id.isEmpty()) return; JSONObject cached = detailsCache.get(provider + ":" + c.id); if (cached != null) { merge(c, cached); if (open) showDetail(c); refresh(); return; } int g = generation; Map<String, String> h = headersFor(c.id); if (open) { busy = true; refresh(); } api.execute(() -> { try { JSONObject b = request(base + "/newtv/post.php?id=" + URLEncoder.encode(ProviderCatalog.raw(c.id), "UTF-8"), h); verifySource(b, h.get("Ott")); b.put("ott", h.get("Ott")); onUI(() -> { if (g != generation) return; if (open) busy = false; if ("otp".equals(b.optString("status"))) { if (!ProviderCatalog.provider(c.id, provider).equals(provider)) { if (open) toast("Connect this service to open the title"); return; } authenticated = false; if (open) login(); refresh(); return; } if (!"ok".equals(b.optString("status"))) { if (open) toast("Title details are unavailable"); return; } detailsCache.put(provider + ":" + c.id, b); merge(c, b); if (open) showDetail(c); if (v == focusVersion || open) refresh(); }); } catch (Exception e) { onUI(() -> { if (open) { busy = false; toast("Couldn’t load this title. Try again."); } refresh(); }); } }); }
    /**
     * Raising episodeRequest makes any episode fetch still in flight discard its result. If
     * several seasons are marked selected, the last one wins. The selected season is fetched only
     * when the detail data carried no episodes.
     */
    void showDetail(Card c) { stopPreview(); opened = c; detailOpen = true; detailButton = 0; episodeIndex = -1; episodes.clear(); episodeRequest++; episodesLoading = false; seasons = c.data == null ? new JSONArray() : c.data.optJSONArray("season"); if (seasons == null) seasons = new JSONArray(); seasonIndex = 0; for (int i = 0; i < seasons.length(); i++) if (seasons.optJSONObject(i) != null && seasons.optJSONObject(i).optBoolean("selected")) seasonIndex = i; if (c.data != null) { collectEpisodes(c.data.opt("episodes"), c.data.optString("ep_poster"), episodes, 0); episodeCursor(c.data); } if (episodes.isEmpty() && seasons.length() > 0) selectSeason(seasonIndex); refresh(); schedulePreview(c); }
    /**
     * nextPageShow defaults to 1 when nextPage is present and 0 otherwise. An explicit 0 clears
     * both cursor fields.
     */
    void episodeCursor(JSONObject object) { nextEpisodePage = str(object, "nextPage"); nextEpisodeSeason = str(object, "nextPageSeason"); if (object.optInt("nextPageShow", nextEpisodePage.isEmpty() ? 0 : 1) == 0) { nextEpisodePage = ""; nextEpisodeSeason = ""; } }
    String seasonId(int index) { JSONObject o = seasons.optJSONObject(index); return o == null ? "" : str(o, "id"); }
    /**
     * An out-of-range index, no opened card, or a season without an id leaves the current state
     * untouched.
     */
    void selectSeason(int index) { if (index < 0 || index >= seasons.length() || opened == null) return; String id = seasonId(index); if (id.isEmpty()) return; seasonIndex = index; episodes.clear(); episodeIndex = -1; nextEpisodePage = ""; nextEpisodeSeason = ""; fetchEpisodes(id, "", true); }
    /**
     * Only one page request runs at a time. Without a cursor season, the selected season's id is
     * used.
     */
    void loadMoreEpisodes() { if (episodesLoading || nextEpisodePage.isEmpty() || opened == null) return; String season = nextEpisodeSeason.isEmpty() ? seasonId(seasonIndex) : nextEpisodeSeason; if (!season.isEmpty()) fetchEpisodes(season, nextEpisodePage, false); }
    // Stops paging when a page adds nothing new or the server hands back the same cursor.
    void fetchEpisodes(String season, String pageToken, boolean replace) { episodesLoading = true; int expected = ++episodeRequest; Card openedAtRequest = opened; Map<String, String> h = headers(); String url = base + "/newtv/episodes.php?id=" + Uri.encode(season) + (pageToken.isEmpty() ? "" : "&page=" + Uri.encode(pageToken)); refresh(); api.execute(() -> { try { JSONObject b = request(url, h); onUI(() -> { if (expected != episodeRequest || opened != openedAtRequest || !detailOpen) return; episodesLoading = false; if ("otp".equals(b.optString("status"))) { login(); return; } ArrayList<Card> page = new ArrayList<>(); collectEpisodes(b.opt("episodes"), b.optString("ep_poster", openedAtRequest.data.optString("ep_poster")), page, 0); if (replace) episodes.clear(); HashSet<String> seen = new HashSet<>(); for (Card item : episodes) seen.add(item.id); int added = 0; for (Card item : page) if (seen.add(item.id)) { episodes.add(item); added++; } episodeCursor(b); if (added == 0 || !pageToken.isEmpty() && pageToken.equals(nextEpisodePage) && season.equals(nextEpisodeSeason)) nextEpisodePage = ""; Log.i("MirrorEpisodes", "season=" + season + " loaded=" + episodes.size() + " more=" + !nextEpisodePage.isEmpty()); refresh(); }); } catch (Exception e) { onUI(() -> { if (expected != episodeRequest) return; episodesLoading = false; toast("Couldn’t load episodes. Select the season or Load more to retry."); refresh(); }); } }); }
}
