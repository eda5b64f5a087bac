package com.garnero.chitrivo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.webkit.WebView;
import android.widget.FrameLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends Activity {
  static class Shelf { String name; ArrayList<Card> cards=new ArrayList<>(); Shelf(String n){name=n;} }
  static class Card { String id="", title="", desc="", art="", logo="", rating="", meta="", trailer="";
    org.json.JSONObject data; }

  final Handler ui = new Handler(Looper.getMainLooper());
  final ArrayList<Shelf> shelves = new ArrayList<>();
  Screen screen; SharedPreferences prefs; String provider = "nf";
  FrameLayout root; WebView web; PlaybackView playback;
  Card opened; AppUpdates updates;
  boolean authenticated, detailOpen, playing, episodeOverlay, videoCompleted;
  volatile boolean artworkUpgradeSafe;
  long pendingPlaybackStartMs = -1;
  boolean pendingHighestQuality;
  long previewSecondWatchedMs;
  int episodeOverlayRequest;

  final Map<String, org.json.JSONObject> previewLinks = new ConcurrentHashMap<>();
  ExoPlayer previewPlayer; TextureView previewView; String previewStream = "", previewReferer = "";
  volatile int previewGeneration; boolean previewVisible;
  /**
   * Runs on the main thread once a second, starting immediately. It stops itself when the preview
   * generation changes, the player is replaced, the preview is hidden or the WebView is gone, so a
   * stale loop never reports another player's position.
   */
  void startPreviewClock(ExoPlayer player, int generation) {
    ui.post(new Runnable() { public void run() {
      if (generation != previewGeneration || player != previewPlayer || !previewVisible || web == null) return;
      web.evaluateJavascript("window.previewClockTick&&previewClockTick(" + Math.max(0, player.getCurrentPosition()) + ")", null);
      ui.postDelayed(this, 1000);
    }});
  }
  Runnable previewEnd, previewTimeout;
  boolean active = true, webReady, webCatalogDirty = true, previewOnScreen;
  float previewZoom = 1.35f;
  android.graphics.Rect previewRect = new android.graphics.Rect();
  android.widget.FrameLayout.LayoutParams previewLayout() {
    android.graphics.Rect cropped = new android.graphics.Rect(previewRect);
    // With the detail page open, the preview fills the whole root instead of the card's rect. An
    // empty rect yields a 1x1 layout rather than a zero size.
    if (detailOpen) cropped.set(0, 0, root.getWidth(), root.getHeight());
    if (cropped.width() <= 0 || cropped.height() <= 0)
      return new FrameLayout.LayoutParams(1, 1);
    android.widget.FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(cropped.width(), cropped.height());
    params.leftMargin = cropped.left; params.topMargin = cropped.top;
    return params;
  }

  void showLanguages() {
    ExoPlayer inline = previewPlayer;
    if (inline == null) {
      toast("The preview is loading. Audio and subtitle options will be available shortly.");
      return;
    }
    // Cancels the pending preview stop while the options dialog is open. After dismissal the
    // 180-second stop is re-armed only if the same preview is still current.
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
    if (generation != previewGeneration || previewView == null || previewPlayer == null) return;
    try {
      // Samples a fixed 192x108 frame, which is enough for bar detection and cheap to read back.
      android.graphics.Bitmap bitmap = previewView.getBitmap(192, 108);
      if (bitmap == null) return;
      int[] pixels = new int[192 * 108];
      bitmap.getPixels(pixels, 0, 192, 0, 0, 192, 108);
      bitmap.recycle();
      float candidate = PreviewCrop.zoom(pixels, 192, 108);
      // Outside the detail page the estimate is padded by 8% and clamped to 1.35..2, e.g. 1.4
      // becomes 1.512 and 1.9 becomes 2.
      if (!detailOpen) {
        candidate = Math.max(1.35f, Math.min(2f, candidate * 1.08f));
      }
      // Zoom only ever grows here, and only by more than 0.02, so small frame-to-frame differences
      // don't make the crop jitter.
      if (candidate > previewZoom + 0.02f) {
        previewZoom = candidate;
        android.util.Log.i("MirrorPreview", "Removed residual preview bars; zoom=" + candidate);
        VideoSize size = previewPlayer.getVideoSize();
        cropPreview(size.width, size.height);
      }
    } catch (Exception failed) {}
  }

  void cropPreview(int videoWidth, int videoHeight) {
    if (previewView == null || videoWidth <= 0 || videoHeight <= 0) return;
    float viewWidth = previewView.getWidth(), viewHeight = previewView.getHeight();
    if (viewWidth <= 0 || viewHeight <= 0) return;
    // Center-crop scale times the extra zoom. For a 1920x1080 view and 1280x720 video, fit = 1.5 *
    // 1.35 = 2.025. The matrix is relative to the view, so the x scale is 1280 * 2.025 / 1920 =
    // 1.35.
    float fit = Math.max(viewWidth / videoWidth, viewHeight / videoHeight) * previewZoom;
    android.graphics.Matrix matrix = new android.graphics.Matrix();
    matrix.setScale(videoWidth * fit / viewWidth, videoHeight * fit / viewHeight,
        viewWidth / 2f, viewHeight / 2f);
    previewView.setTransform(matrix);
  }

  void promoteWatchedPreview(Card card) {
    if (!active || playing || previewPlayer == null || !previewVisible
        || previewPlayer.getPlaybackState() != Player.STATE_READY) return;
    long position = previewPlayer.getCurrentPosition();
    MediaItem preview = previewPlayer.getCurrentMediaItem();
    // Adds the clip start so the position refers to the full stream, not the clipped preview item.
    if (preview != null) position += preview.clippingConfiguration.startPositionMs;
    String stream = previewStream, referer = previewReferer;
    try {
      String providerCode = ProviderCatalog.provider(card.id, provider);
      // Links are keyed as "provider:rawId". A "_preview_id" different from the title id means the
      // preview came from another item, such as an episode.
      org.json.JSONObject sized = previewLinks.get(providerCode + ":" + ProviderCatalog.raw(card.id));
      String sizedId = sized == null ? ProviderCatalog.raw(card.id)
          : sized.optString("_preview_id", ProviderCatalog.raw(card.id));
      if (!sizedId.equals(ProviderCatalog.raw(card.id))) {
        // Copies the JSON so the original card's data is left untouched. The series id is kept so
        // history and votes still group under the series.
        Card full = card(new org.json.JSONObject(card.data.toString()).put("id", sizedId)
            .put("series_id", ProviderCatalog.raw(card.id)));
        full.title = card.title; full.art = card.art; full.logo = card.logo;
        card = full;
      }
    } catch (Exception ignored) {}
    // Stream and referer were read above, before stopPreview runs.
    pendingPlaybackStartMs = position;
    pendingHighestQuality = true;
    stopPreview();
    startVideo(card, stream, referer);
  }

  void promotePreviewToPlayer(String titleId) {
    if (!active || playing || !detailOpen || opened == null || !opened.id.equals(titleId)
        || previewPlayer == null || !previewVisible || previewPlayer.getPlaybackState() != Player.STATE_READY)
      return;
    // Multi-item previews are never handed over directly. They restart as full playback only after
    // 60 seconds were watched in the second item.
    if (previewPlayer.getMediaItemCount() > 1) {
      if (previewSecondWatchedMs >= 60_000) promoteWatchedPreview(opened);
      return;
    }
    // The live player is handed to PlaybackView. Clearing the field and bumping the generation
    // makes every preview callback treat it as stale, so none of them stops the now-playing video.
    ExoPlayer player = previewPlayer; previewPlayer = null;
    previewGeneration++;
    if (previewEnd != null) ui.removeCallbacks(previewEnd);
    if (previewTimeout != null) ui.removeCallbacks(previewTimeout);
    playing = true; if (web != null) web.evaluateJavascript("window.setFullscreenPlayback&&setFullscreenPlayback(true)", null); videoCompleted = false; episodeOverlay = false;
    playback = new PlaybackView(this, opened, previewStream, previewReferer, player);
    root.addView(playback, new FrameLayout.LayoutParams(-1, -1)); refreshPlaybackVote();
    android.util.Log.i("MirrorPlayer", "Promoted preview at " + player.getCurrentPosition());
  }

  int serviceColor() { return provider.equals("pv") ? 0xFF199AFC : provider.equals("hs") ? 0xFF7362D9 : 0xFFE50936; }

  void startVideo(Card card, String stream, String referer) {
    if (!AccessState.permit()) return; stopIntroAudio();
    // Invalidates any pending episode or actor overlay callbacks.
    episodeOverlayRequest++;
    if (playback != null) { playback.release(); root.removeView(playback); }
    episodeOverlay = false;
    if (web != null) web.evaluateJavascript("window.episodePlaybackStarted&&episodePlaybackStarted()", null);
    playing = true; if (web != null) web.evaluateJavascript("window.setFullscreenPlayback&&setFullscreenPlayback(true)", null); videoCompleted = false;
    playback = new PlaybackView(this, card, stream, referer);
    root.addView(playback, new FrameLayout.LayoutParams(-1, -1)); playback.focusControls(); refreshPlaybackVote();
  }

  void removeContinueWatching(String titleId) {
    webCatalogDirty = true;
    try {
      org.json.JSONArray history = new org.json.JSONArray(prefs.getString(provider + "_history", "[]")), fresh = new org.json.JSONArray(); java.util.HashSet<String> removed = new java.util.HashSet<>(); SharedPreferences.Editor editor = prefs.edit(); removed.add(titleId);
      for (int i = 0; i < history.length(); i++) {
        org.json.JSONObject item = history.optJSONObject(i); if (item == null) continue;
        // Matches the title itself and every entry whose series_id is this title, deleting each
        // entry's progress and duration keys as well.
        if (titleId.equals(item.optString("id")) || titleId.equals(item.optString("series_id"))) { String itemId = item.optString("id"); removed.add(itemId); editor.remove("progress_" + provider + "_" + itemId).remove("duration_" + provider + "_" + itemId); }
        else fresh.put(item);
      }
      editor.remove("progress_" + provider + "_" + titleId).remove("duration_" + provider + "_" + titleId).putString(provider + "_history", fresh.toString()).apply();
      // Shelf cards are matched by every removed id and by series_id, so episodes of the series
      // disappear too.
      for (Shelf shelf : shelves) if (shelf.name.equals("Continue Watching")) shelf.cards.removeIf(card -> removed.contains(card.id) || (card.data != null && titleId.equals(card.data.optString("series_id"))));
      refresh(); toast("Removed from Continue Watching");
    } catch (Exception ignored) { toast("Couldn’t remove this title"); }
  }

  void refreshPlaybackVote() {
    PlaybackView active = playback; if (active == null || web == null) return;
    // Votes target the series when one is set. An empty series_id falls back to the card id.
    String resultId = active.card.data == null ? active.card.id : active.card.data.optString("series_id", active.card.id); if (resultId.isEmpty()) resultId = active.card.id; final String target = resultId;
    // The result arrives JSON-encoded, so the string hide comes with its quotes. Web 2 maps to
    // local 3, 1 to 1, "hide" or -1 to 2, anything else to 0.
    web.evaluateJavascript("window.playbackVote&&playbackVote(" + org.json.JSONObject.quote(target) + ")", result -> { if (playback != active || active.released) return; active.feedbackVote = "2".equals(result) ? 3 : "1".equals(result) ? 1 : ("\"hide\"".equals(result) || "-1".equals(result)) ? 2 : 0; active.controls.invalidate(); });
  }

  void ratePlayingTitle(int vote) {
    PlaybackView active = playback; if (active == null || web == null) return; Card card = active.card;
    String resultId = card.data == null ? card.id : card.data.optString("series_id", card.id); if (resultId.isEmpty()) resultId = card.id; final String target = resultId;
    active.feedbackVote = vote; active.controls.invalidate();
    // Local 3 is sent as 2 and local 2 as "hide", the reverse of the mapping in
    // refreshPlaybackVote.
    web.evaluateJavascript("window.ratePlayingTitle&&ratePlayingTitle(" + org.json.JSONObject.quote(target) + "," + (vote == 2 ? "\"hide\"" : vote == 3 ? "2" : String.valueOf(vote)) + ")", null);
    toast(vote == 3 ? "Loved" : vote == 1 ? "Liked" : vote == -1 ? "Disliked" : "Marked not for me");
  }

  void remember(Card card) {
    webCatalogDirty = true;
    try {
      org.json.JSONArray old = new org.json.JSONArray(prefs.getString(provider + "_history", "[]"));
      org.json.JSONArray next = new org.json.JSONArray();
      org.json.JSONObject row = new org.json.JSONObject();
      row.put("id", card.id); row.put("title", card.title); row.put("desc", card.desc); row.put("img", card.art); row.put("namelogo", card.logo);
      if (card.data != null) for (String key : new String[]{"series_id", "series_title", "season_number", "episode_number", "episode_title", "season_id"}) row.put(key, card.data.opt(key));
      next.put(row);
      // The newest entry goes first and the list is capped at 30. Older entries with the same id,
      // or the same non-empty series_id, are dropped, so one entry per series remains.
      for (int i = 0; i < old.length() && next.length() < 30; i++) { org.json.JSONObject item = old.optJSONObject(i); if (item == null || item.optString("id").equals(card.id)) continue; if (row.optString("series_id").length() > 0 && row.optString("series_id").equals(item.optString("series_id"))) continue; next.put(item); }
      prefs.edit().putString(provider + "_history", next.toString()).apply();
    } catch (Exception ignored) {}
  }

  void addContinueWatching() {
    webCatalogDirty = true;
    if (!authenticated) return;
    try {
      org.json.JSONArray old = new org.json.JSONArray(prefs.getString(provider + "_history", "[]"));
      Shelf row = new Shelf("Continue Watching");
      for (int i = 0; i < old.length(); i++) {
        org.json.JSONObject item = old.optJSONObject(i); if (item == null) continue;
        // Only titles with stored progress above zero are listed.
        if (prefs.getInt("progress_" + provider + "_" + item.optString("id"), 0) > 0) row.cards.add(card(item));
      }
      // Placed second, or first when there are no shelves yet.
      if (!row.cards.isEmpty()) shelves.add(Math.min(1, shelves.size()), row);
    } catch (Exception ignored) {}
  }

  void showEpisodeOverlay() {
    if (playback == null || web == null || episodeOverlay) return;
    // Each request number is checked in both callbacks so that a later start, stop or overlay
    // cancels this one.
    episodeOverlay = true; int request = ++episodeOverlayRequest; PlaybackView source = playback;
    int season = 0, episode = 0;
    if (source.card.data != null) { season = source.card.data.optInt("season_number"); episode = source.card.data.optInt("episode_number"); }
    web.evaluateJavascript("window.openEpisodes&&openEpisodes(true," + season + "," + episode + ")", ignored -> {
      if (request != episodeOverlayRequest || !episodeOverlay || playback != source) return;
      // Controls are hidden and the WebView raised only once the overlay has been drawn, so no
      // empty frame shows over the video.
      web.postVisualStateCallback(request, new WebView.VisualStateCallback() { public void onComplete(long requestId) {
        if (request != episodeOverlayRequest || !episodeOverlay || playback != source || source.released) return;
        source.controlsVisible = false; source.renderCues(); source.controls.invalidate();
        web.bringToFront(); web.requestFocus();
        android.util.Log.i("MirrorUI", "Episode overlay frame ready");
      }});
    });
  }

  void showActorOverlay(String actorName) {
    if (playback == null || web == null || episodeOverlay) return;
    episodeOverlay = true; int request = ++episodeOverlayRequest; PlaybackView source = playback;
    web.evaluateJavascript("window.openActor&&openActor(" + org.json.JSONObject.quote(actorName) + ",true)", ignored -> web.postVisualStateCallback(request, new WebView.VisualStateCallback() { public void onComplete(long requestId) {
      if (request != episodeOverlayRequest || playback != source || source.released) return;
      source.controlsVisible = false; web.bringToFront(); web.requestFocus();
    }}));
  }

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
          + org.json.JSONObject.quote(provider + ":" + ProviderCatalog.raw(resultId)) + "," + playback.workBudget.played + ")", null);
      // playback is cleared before release so in-flight vote callbacks see a mismatch and do
      // nothing.
      PlaybackView source = playback; playback = null; source.release();
      root.removeView(source);
    }
    playing = false; if (web != null) { web.evaluateJavascript("window.setFullscreenPlayback&&setFullscreenPlayback(false)", null); web.requestFocus(); } else screen.requestFocus(); refresh();
    if (web != null) web.evaluateJavascript("window.playbackReturned&&playbackReturned()", null);
  }

  @Override protected void onPause() {
    UsageAnalytics.leave(this, "leave_screen");
    // Preview and full playback are stopped whenever the activity leaves the foreground.
    active = false; stopIntroAudio(); stopPreview(); super.onPause();
    if (playing) stopVideo();
  }
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Muted first, so no audio remains while the preview is being torn down.
    if (!hasFocus && !playing) {
      previewOnScreen = false;
      if (previewPlayer != null) previewPlayer.setVolume(0f);
      stopPreview();
    }
    else if (hasFocus && !playing && webReady && web != null)
      web.evaluateJavascript("window.previewFocusReturned&&previewFocusReturned()", null);
  }
  @Override protected void onResume() {
    super.onResume(); AccessState.check(this, false, () -> {}); if (updates != null) updates.resume();
    // Access is checked on every resume. Without it the activity hands over to AuthActivity and
    // finishes.
    if (!AuthActivity.allowed()) { startActivity(new Intent(this, AuthActivity.class)); finish(); return; }
    active = true; if (web != null) web.evaluateJavascript("window.analyticsResume&&analyticsResume()", null);
    if (screen != null && authenticated && !playing && !detailOpen) scheduleFocus();
  }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 4171 && result == RESULT_OK && data != null && web != null) {
      String tab = data.getStringExtra("tab");
      // Posted to the WebView's queue rather than evaluated inside the activity result callback.
      if (tab != null) web.post(() -> web.evaluateJavascript("window.liveTvReturn&&liveTvReturn(" + org.json.JSONObject.quote(tab) + ")", null));
    }
  }

  void showMyProfile() {
    new AppSettings(this).show();
  }

}
