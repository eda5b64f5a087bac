/*
 * Full-screen video playback: the view either builds an ExoPlayer or adopts one that is already
 * running, renders it into a TextureView, and layers a SubtitleView and a canvas-drawn Controls
 * view on top. A 300 ms tick on the activity's UI handler allows background enrichment downloads
 * only during steady playback, asks the web page for discovery, saves resume position and watched
 * time every 30 seconds, warms seek thumbnails and redraws the controls. Seeking has two phases:
 * skip pauses the player and moves a SeekState target while thumbnails preview it, then commitSeek
 * or cancelSeek ends it. Controls keep a row and button focus model for D-pad input and draw in a
 * 1280x720 virtual space. release must run once to persist progress, recycle bitmaps, remove
 * posted callbacks and release the player; the released flag stops the tick, drawing and key
 * handling after that.
 */
package local.mirror.bug;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class PlaybackView extends FrameLayout {
    final MainActivity activity;
    final MainActivity.Card card;
    final ExoPlayer player;
    final TextureView texture;
    final SubtitleView captions;
    final Controls controls;
    /**
     * Pending runnables posted to activity.ui, kept so showControls and release can remove them
     * before they fire.
     */
    Runnable hideTask;
    Runnable seekTask;
    Runnable tick;
    /**
     * discoveryKey is "provider:raw series id" and suffixes the "watched_" setting; discoveryBase
     * is the watched time already stored under it, which is added to workBudget.played whenever
     * the total is checked or saved.
     */
    String discoveryKey = ""; long discoveryBase = 0; boolean forceAiPreview = false;
    /**
     * discoveryRequested and lastDiscoveryAttempt limit discovery calls to one a minute, and
     * lastWarm limits thumbnail prefetch to one every 4 s. castNames and castPhotos hold up to
     * three cast entries by array index, so a name and its photo share a slot.
     */
    boolean discoveryRequested = false; long lastDiscoveryAttempt = 0; long lastWarm = SystemClock.uptimeMillis(); final String[] castNames = new String[3]; final Bitmap[] castPhotos = new Bitmap[3];
    /**
     * released is set once by release(); completed is set on STATE_ENDED so that release deletes
     * the saved progress instead of storing it.
     */
    boolean released;
    boolean completed;
    boolean controlsVisible = true;
    /**
     * Starts true so the spinner shows before the first playback state callback.
     */
    boolean buffering = true;
    /**
     * Records whether playWhenReady was on when a seek began, so cancelSeek resumes only a stream
     * that was playing.
     */
    boolean seekResume = true;
    boolean subtitleCueLogged = false;
    /**
     * lastCues keeps the latest cue group so renderCues can move captions when the controls appear
     * or hide without waiting for new cues. captionLine is the line fraction applied last and is
     * the starting point for the slide animation.
     */
    CueGroup lastCues; float captionLine = 0.90f;
    int controlsRow = 0; // 0 seekbar, 1 buttons, 2 tabs, 4 back, 5 cast
    int button = 0; // 0 back10, 1 play/pause, 2 forward10, 3 episodes, 4 track/audio, 5 quality
    int tab = 0; // 0 More Info, 1 Episodes
    /**
     * lastRepeat limits auto-repeated keys to one every 180 ms, and lastProgressSave limits
     * progress writes to one every 30 s. feedbackVote is passed into the discovery check.
     */
    int feedback = 0; int feedbackVote = 0; long lastRepeat = 0; long lastProgressSave = 0; long seekImageTime = 0; long lastScrubTarget = -1; Bitmap seekImage; Runnable snapshotTask; Runnable scrubTask;
    /**
     * Track a held left/right direction so the seek step can grow with how long the key has been
     * held.
     */
    long holdStart = 0; long lastSeekKeyTime = 0; long seekOverlayUntil = 0; int heldDirection = 0;
    /**
     * Its update result decides whether enrichment downloads may run, and its played total feeds
     * the watched time.
     */
    final PlaybackWorkBudget workBudget = new PlaybackWorkBudget();
    final SeekState seek = new SeekState();
    /**
     * Milliseconds, and 0 until the player reports a length; skip and the progress bar treat 0 as
     * "nothing to seek".
     */
    long duration;
    SeekThumbnails thumbs;

    PlaybackView(MainActivity activity, MainActivity.Card card, String url, String referer) {
        this(activity, card, url, referer, null);
    }

    /**
     * When adopted is non-null, that player is reused as it is. The selector, headers and data
     * source built below only configure a newly built player.
     */
    PlaybackView(MainActivity activity, MainActivity.Card card, String url, String referer, ExoPlayer adopted) {
        super(activity);
        this.activity = activity;
        this.card = card;
        // optString returns the fallback only when the key is missing. A present but empty
        // series_id gives "", so the next line falls back to the card id again.
        String discovery = card.data == null ? card.id : card.data.optString("series_id", card.id);
        if (discovery.isEmpty()) discovery = card.id;
        discoveryKey = activity.provider + ":" + ProviderCatalog.raw(discovery);
        // Restores the watched time accumulated in earlier sessions for the same series or title.
        discoveryBase = activity.ai.settings.getLong("watched_" + discoveryKey, 0);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        texture = new TextureView(activity);
        // -1 is MATCH_PARENT for both dimensions, so the texture fills the view and fitVideo
        // letterboxes inside it.
        addView(texture, new LayoutParams(-1, -1));
        thumbs = new SeekThumbnails(this, url, referer);

        captions = new SubtitleView(activity);
        captions.setStyle(new CaptionStyleCompat(
                Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, Typeface.DEFAULT));
        // Ignores styling embedded in the stream so the user's caption theme always wins;
        // applyCaptionStyle below replaces this initial style.
        captions.setApplyEmbeddedStyles(false);
        captions.setFractionalTextSize(0.037f);
        captions.setBottomPaddingFraction(0.14f);
        addView(captions, new LayoutParams(-1, -1));
        // Controls is added last so it draws above the video and captions, and it takes key focus.
        controls = new Controls();
        addView(controls, new LayoutParams(-1, -1));
        controls.requestFocus();
        applyCaptionStyle();
        // Applies cast data that arrived before this view existed; setCast ignores it when the key
        // belongs to another title.
        setCast(activity.pendingCastKey, activity.pendingCast);

        // These headers go on every HTTP request the player makes. Referer is added only when one
        // was supplied.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Requested-With", "NetmirrorNewTV v1.0");
        if (!referer.isEmpty()) {
            headers.put("Referer", referer);
        }
        // Connect and read timeouts are 10 s and 15 s. Cross-protocol redirects let an http URL
        // redirect to https and back.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) Gecko/20100101 Firefox/136.0 /OS.GatuNewTV v1.0")
                .setDefaultRequestProperties(headers)
                .setConnectTimeoutMs(10000).setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true);
        DefaultTrackSelector selector = new DefaultTrackSelector(activity);
        // Caps video at 1280x720 and applies the stored audio and subtitle language preferences,
        // where null means no preference. Text tracks stay disabled unless subtitles are switched
        // on.
        selector.setParameters(selector.buildUponParameters()
                .setMaxVideoSize(1280, 720)
                .setPreferredAudioLanguage(activity.prefs.getString("audio_language", null))
                .setPreferredTextLanguage(activity.prefs.getString("subtitle_language", null))
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,
                        !activity.prefs.getBoolean("subtitles_enabled", false)));
        // A stored quality height lifts the width cap and limits the height to min(720, wanted).
        // For example, 480 caps at 480p, while 1080 still caps at 720p.
        int wantedHeight = activity.prefs.getInt("quality_height", 0);
        if (wantedHeight > 0) selector.setParameters(selector.buildUponParameters().setMaxVideoSize(Integer.MAX_VALUE, Math.min(720, wantedHeight)));
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(activity)
                .setEnableDecoderFallback(true);
        player = adopted != null ? adopted : new ExoPlayer.Builder(activity, renderers)
                .setTrackSelector(selector)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new DefaultDataSource.Factory(activity, httpFactory)))
                .build();
        player.setVideoTextureView(texture);
        // Passing true lets the player handle audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        player.addListener(new Player.Listener() {
            // An adopted player keeps its current position, so the resume seek on first READY is
            // skipped for it.
            boolean restored = adopted != null;
            @Override public void onRenderedFirstFrame() {
                // An adopted player starts hidden; reveal it once it paints.
                if (adopted == null || released) return;
                // Ends the preview and fades in from the alpha 0 set during adoption.
                activity.stopPreview();
                animate().alpha(1f).setDuration(180).start();
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Downloads stop the moment playback stops; only the tick turns them back on.
                if (!isPlaying) activity.enrichment.downloadEnabled = false;
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (released) return;
                if (state != Player.STATE_READY) activity.enrichment.downloadEnabled = false;
                buffering = state == Player.STATE_BUFFERING;
                if (state == Player.STATE_READY) {
                    // getDuration is negative while the length is unknown, so it is clamped to 0.
                    duration = Math.max(0, player.getDuration());
                    if (!restored) {
                        restored = true;
                        // Progress is stored as an int of milliseconds. It is resumed only when
                        // more than 15 s remain: with a duration of 3,600,000, a saved 3,590,000
                        // fails the 3,585,000 limit and playback starts from the beginning.
                        long resumeAt = activity.prefs.getInt("progress_" + activity.provider + "_" + card.id, 0);
                        if (resumeAt > 0 && resumeAt < duration - 15_000) player.seekTo(resumeAt);
                        Log.i("MirrorPlayer", "Ready id=" + card.id + " duration=" + duration + " audio=" + trackCount(C.TRACK_TYPE_AUDIO) + " subtitles=" + trackCount(C.TRACK_TYPE_TEXT));
                    }
                }
                if (state == Player.STATE_ENDED) {
                    // Marks the title finished before stopping, so release() removes the saved
                    // progress.
                    completed = true;
                    activity.stopVideo();
                }
                controls.invalidate();
            }
            @Override public void onVideoSizeChanged(VideoSize size) {
                fitVideo(size.width, size.height);
            }
            @Override public void onCues(CueGroup cueGroup) {
                // Every cue update is stored and re-laid through renderCues so it follows the
                // controls offset; the log line is written only for the first non-empty group.
                lastCues = cueGroup;
                renderCues();
                if (!cueGroup.cues.isEmpty() && !subtitleCueLogged) {
                    subtitleCueLogged = true;
                    Log.i("MirrorPlayer", "Subtitle cues rendered count=" + cueGroup.cues.size());
                }
            }
            @Override public void onTracksChanged(Tracks tracks) {
                Log.i("MirrorPlayer", "Tracks audio=" + trackCount(C.TRACK_TYPE_AUDIO)
                        + " subtitles=" + trackCount(C.TRACK_TYPE_TEXT));
                controls.invalidate();
            }
            @Override public void onPlayerError(PlaybackException e) {
                Log.e("MirrorPlayer", "Playback error " + e.getErrorCodeName(), e);
                // Any player error ends playback after a toast; there is no retry.
                activity.toast("This stream couldn’t be played. Try another title.");
                activity.stopVideo();
            }
        });
        // fitVideo needs a measured texture, so the transform is recomputed whenever the texture's
        // layout changes.
        texture.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!released) {
                VideoSize size = player.getVideoSize();
                fitVideo(size.width, size.height);
            }
        });

        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        // Only the path is checked, so a query string does not hide the extension; the check
        // ignores case, and a match marks the item as HLS.
        if (Uri.parse(url).getPath() != null && Uri.parse(url).getPath().toLowerCase(Locale.US).endsWith(".m3u8")) {
            item.setMimeType("application/x-mpegURL");
        }
        if (adopted == null) {
            // A new player is prepared here. An adopted one is already prepared, so the view stays
            // invisible and copies the buffering and duration state, because the READY callback
            // may already have fired.
            player.setMediaItem(item.build());
            player.prepare();
        } else {
            setAlpha(0f); buffering = player.getPlaybackState() == Player.STATE_BUFFERING;
            duration = Math.max(0, player.getDuration()); player.setVolume(1f);
        }
        // Runs for both new and adopted players.
        player.play();
        tick = new Runnable() {
            public void run() {
                if (released) return;
                long now = android.os.SystemClock.uptimeMillis();
                // Enrichment downloads may run only while playing, not buffering, with the
                // activity active, no episode overlay and window focus; workBudget decides the
                // final value and accumulates played time.
                activity.enrichment.downloadEnabled = workBudget.update(now, player.isPlaying()
                        && !buffering && activity.active && !activity.episodeOverlay && activity.hasWindowFocus());
                // Discovery readiness combines the total watched time, the vote, play/buffer/seek
                // state and the buffered milliseconds ahead of the playhead, then also needs an
                // active activity with no episode overlay.
                activity.discoveryPlaybackReady = DiscoveryPolicy.eligible(discoveryBase + workBudget.played,
                        feedbackVote, player.isPlaying(), buffering, seek.active,
                        player.getBufferedPosition() - player.getCurrentPosition()) && activity.active
                        && !activity.episodeOverlay;
                // Fires the first time playback is ready and again at most once per 60 s while it
                // stays ready. JSONObject.quote turns the key into a JS string literal so quotes
                // in it can't break the script.
                if (activity.discoveryPlaybackReady && (!discoveryRequested || now - lastDiscoveryAttempt > 60_000)
                        && activity.ai.enabled() && activity.web != null) {
                    discoveryRequested = true; lastDiscoveryAttempt = now;
                    activity.web.evaluateJavascript("window.discoveryWatch&&discoveryWatch(" + JSONObject.quote(discoveryKey) + ")", null);
                }
                activity.enrichment.queue.pump(card);
                if (activity.ai != null) activity.ai.preview(PlaybackView.this);
                // Every 30 s of wall time while playing, saves the watched total, the position and
                // the duration. The position is capped to the int range used by the preference.
                if (now - lastProgressSave > 30_000 && player.isPlaying()) {
                    lastProgressSave = now; activity.ai.settings.edit().putLong("watched_" + discoveryKey, discoveryBase + workBudget.played).apply();
                    long at = player.getCurrentPosition();
                    activity.prefs.edit().putInt("progress_" + activity.provider + "_" + card.id,
                            (int) Math.min(Integer.MAX_VALUE, at)).putInt("duration_" + activity.provider + "_" + card.id, (int) Math.max(0, duration)).apply();
                    activity.remember(card);
                }
                // Warm seek thumbnails around the current position every few seconds while playing.
                if (!seek.active && player.isPlaying() && duration > 0 && now - lastWarm > 4000) {
                    lastWarm = now; thumbs.prefetch(player.getCurrentPosition());
                }
                controls.invalidate();
                // Reposts itself every 300 ms; release removes it, and the released check above
                // ends a pass that was already queued.
                activity.ui.postDelayed(this, 300);
            }
        };
        activity.ui.post(tick);
        // A new player shows the controls. An adopted one starts with them hidden and re-lays any
        // cues at the lower caption line.
        if (adopted == null) showControls();
        else { controlsVisible = false; renderCues(); }
    }

    /**
     * Accepts cast only when key matches this view's discovery key, and takes at most the first
     * three entries. Names are stored at once; photos are decoded on the image executor and handed
     * back on the UI thread.
     */
    void setCast(String key, org.json.JSONArray array) {
        String discovery = card.data == null ? card.id : card.data.optString("series_id", card.id);
        if (discovery.isEmpty()) discovery = card.id;
        if (!(activity.provider + ":" + ProviderCatalog.raw(discovery)).equals(key) || array == null) return;
        for (int i = 0; i < Math.min(3, array.length()); i++) {
            org.json.JSONObject item = array.optJSONObject(i); if (item == null) continue;
            castNames[i] = item.optString("name"); String photo = item.optString("photo");
            // A photo is used only when the art directory exists and the URL uses the expected art
            // prefix.
            if (activity.enrichment.art == null || !photo.startsWith("https://mirror-art.local/")) continue;
            String file = photo.substring(photo.lastIndexOf('/') + 1);
            // The file name must be exactly 64 lowercase hex characters plus ".jpg", so it can't
            // name a path outside the art directory.
            if (!file.matches("[a-f0-9]{64}\\.jpg")) continue;
            File output = new File(activity.enrichment.art, file);
            int slot = i; activity.images.execute(() -> {
                // Two-pass decode: read the bounds, double the power-of-two sample size until the
                // result fits 120x180, then decode. For example, 480x720 gives sample 4, which
                // decodes to 120x180.
                int sample = 1; BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(output.getAbsolutePath(), bounds);
                while (bounds.outWidth / sample > 120 || bounds.outHeight / sample > 180) sample *= 2;
                bounds.inSampleSize = sample; bounds.inJustDecodeBounds = false;
                Bitmap image = BitmapFactory.decodeFile(output.getAbsolutePath(), bounds);
                activity.onUI(() -> {
                    // If the view was released while decoding, the new bitmap is recycled and
                    // dropped. Otherwise it replaces the slot and the previous bitmap is recycled.
                    if (released) { if (image != null) image.recycle(); return; }
                    Bitmap old = castPhotos[slot]; castPhotos[slot] = image;
                    if (old != null && old != image) old.recycle(); controls.invalidate();
                });
            });
        }
        controls.invalidate();
    }

    String currentQuality() {
        Format format = player.getVideoFormat();
        // Prefers the selected format's height and falls back to the rendered video size; "…"
        // means neither is known yet.
        int height = format != null ? format.height : player.getVideoSize().height;
        return height > 0 ? height + "p" : "…";
    }

    int trackCount(int type) {
        int count = 0;
        // Counts only the supported tracks across every group of the given type, so unplayable
        // renditions are excluded.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == type) {
            for (int i = 0; i < group.length; i++) if (group.isTrackSupported(i)) count++;
        }
        return count;
    }

    /**
     * A TextureView stretches frames to its size. This matrix shrinks one axis around the centre
     * to restore the aspect ratio. For example, a 1920x1080 box and 1280x536 video give scale 1.5,
     * an x factor of 1.0 and a y factor of about 0.744, which leaves bands above and below.
     */
    void fitVideo(int width, int height) {
        if (width <= 0 || height <= 0 || texture.getWidth() <= 0 || texture.getHeight() <= 0) return;
        float boxW = texture.getWidth(), boxH = texture.getHeight();
        float scale = Math.min(boxW / width, boxH / height);
        Matrix matrix = new Matrix();
        matrix.setScale(width * scale / boxW, height * scale / boxH, boxW / 2, boxH / 2);
        texture.setTransform(matrix);
    }

    void applyCaptionStyle() {
        int size = activity.prefs.getInt("caption_size", 1);
        String theme = activity.prefs.getString("caption_theme", "light");
        boolean shadow = activity.prefs.getBoolean("caption_shadow", true);
        // "contrast" gives yellow on translucent black, "dark" gives black on near-opaque white,
        // and any other theme gives white on transparent.
        int color = theme.equals("contrast") ? Color.YELLOW : theme.equals("dark") ? Color.BLACK : Color.WHITE;
        int background = theme.equals("dark") ? 0xDDFFFFFF : theme.equals("contrast") ? 0xBB000000 : Color.TRANSPARENT;
        captions.setStyle(new CaptionStyleCompat(color, background, Color.TRANSPARENT,
                shadow ? CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW : CaptionStyleCompat.EDGE_TYPE_NONE,
                Color.BLACK, Typeface.create("sans-serif", Typeface.NORMAL)));
        // Size 0 and 2 select the small and large text; any other stored value uses the middle
        // size.
        captions.setFractionalTextSize(size == 0 ? 0.028f : size == 2 ? 0.046f : 0.036f);
        renderCues();
    }

    // Re-lays the last cues above the visible controls and animates the vertical shift.
    void renderCues() {
        if (lastCues == null) return;
        // The stored position is clamped to 0..2 and picks the resting line. Seeking lifts
        // captions to 0.61 and visible controls to 0.67, but never lower than the resting line.
        // For example, setting 0 with controls shown gives 0.67.
        int setting = Math.max(0, Math.min(2, activity.prefs.getInt("caption_position", 0)));
        float standard = new float[]{0.90f, 0.83f, 0.76f}[setting];
        float line = Math.min(standard, seek.active ? 0.61f : controlsVisible ? 0.67f : standard);
        float previous = captionLine;
        captionLine = line;
        List<Cue> cues = new ArrayList<>();
        for (Cue cue : lastCues.cues) {
            // Only text cues are repositioned; bitmap cues, whose text is null, keep their own
            // layout.
            if (cue.text != null) {
                cue = cue.buildUpon()
                        .setLine(line, Cue.LINE_TYPE_FRACTION)
                        .setLineAnchor(Cue.ANCHOR_TYPE_END)
                        .setPosition(0.5f)
                        .setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE)
                        .setTextAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setSize(.86f)
                        .build();
            }
            cues.add(cue);
        }
        captions.setCues(cues);
        // The new cues appear at once, then are shifted back to where the old line sat and slid
        // into place. Moving from 0.90 to 0.67 on a 1080 px view starts about 248 px lower and
        // animates up over 180 ms.
        float visualDelta = previous - line;
        if (Math.abs(visualDelta) > 0.005f && getHeight() > 0) {
            captions.animate().cancel();
            captions.setTranslationY(visualDelta * getHeight());
            captions.animate().translationY(0).setDuration(180).start();
        }
    }

    void showControls() {
        controlsVisible = true;
        renderCues();
        controls.invalidate();
        // Each call restarts the 4.5 s hide timer. The timer hides the controls only while playing
        // and not seeking, so a paused player keeps them, and hiding returns focus to the seekbar
        // row.
        if (hideTask != null) activity.ui.removeCallbacks(hideTask);
        hideTask = () -> { if (!released && !seek.active && player.isPlaying()) {
            controlsVisible = false; controlsRow = 0; renderCues(); controls.invalidate();
        }};
        activity.ui.postDelayed(hideTask, 4500);
    }

    void focusControls() {
        if (released) return;
        controls.requestFocus();
        showControls();
    }

    void skip(long delta) {
        // Does nothing while the length is unknown.
        if (duration <= 0) return;
        // The first step of a seek freezes playback at the origin, remembers whether it was
        // playing and seeds the thumbnails. Later steps only move the target.
        if (!seek.active) {
            seek.begin(player.getCurrentPosition(), duration);
            seekResume = player.getPlayWhenReady();
            player.pause();
            thumbs.seed(seek.origin);
            Log.i("MirrorPlayer", "Seek main frozen at_ms=" + seek.origin);
        }
        seek.move(delta);
        thumbs.request(seek.target);
        showControls();
        controls.invalidate();
        Log.i("MirrorPlayer", "Seek target_ms=" + seek.target + " main_ms=" + player.getCurrentPosition());
    }

    void commitSeek() {
        if (!seek.active || released) return;
        // The target is copied before seek.end(), and playback always resumes after the jump,
        // whatever seekResume holds.
        long target = seek.target;
        seek.end();
        thumbs.stop();
        player.seekTo(target);
        player.play();
        Log.i("MirrorPlayer", "Seek committed target_ms=" + target);
        showControls();
    }

    void cancelSeek() {
        // The player never moved during the seek, so cancelling only resumes playback if it was
        // playing when the seek began.
        if (!seek.active) return;
        seek.end();
        thumbs.stop(); if (seekResume) player.play();
        showControls();
    }

    void toggle() {
        if (controlsRow == 3) controlsRow = 0;
        // During a seek, the play/pause action commits the seek instead of toggling.
        if (seek.active) { commitSeek(); return; }
        if (player.getPlayWhenReady()) player.pause();
        else player.play();
        showControls();
    }

    void openEpisodes() { activity.showEpisodeOverlay(); }

    void tracks() {
        // Commits any pending seek first so the options dialog acts on the real position.
        if (seek.active) commitSeek();
        showControls();
        new PlaybackOptions(activity, player).show();
    }

    /**
     * Runs once. The position must be read before player.release(), so the player is released
     * last. A finished title has its progress removed; otherwise a non-zero position and the
     * duration are stored and the card is remembered.
     */
    void release() {
        if (released) return;
        released = true;
        activity.ai.settings.edit().putLong("watched_" + discoveryKey, discoveryBase + workBudget.played).apply();
        // Recycles the cast photos; a decode still running is recycled by its own released check.
        for (Bitmap photo : castPhotos) if (photo != null) photo.recycle();
        activity.enrichment.downloadEnabled = false;
        if (thumbs != null) thumbs.release();
        if (hideTask != null) activity.ui.removeCallbacks(hideTask);
        if (seekTask != null) activity.ui.removeCallbacks(seekTask);
        if (tick != null) activity.ui.removeCallbacks(tick);
        if (scrubTask != null) activity.ui.removeCallbacks(scrubTask);
        if (snapshotTask != null) activity.ui.removeCallbacks(snapshotTask); seekImage = null;
        long at = player.getCurrentPosition();
        if (completed) activity.prefs.edit().remove("progress_" + activity.provider + "_" + card.id).apply();
        else if (at > 0) activity.prefs.edit()
                .putInt("progress_" + activity.provider + "_" + card.id, (int) Math.min(Integer.MAX_VALUE, at))
                .putInt("duration_" + activity.provider + "_" + card.id, (int) Math.min(Integer.MAX_VALUE, Math.max(0, duration))).apply();
        if (!completed && at > 0) activity.remember(card);
        player.release();
    }

    String time(long value) {
        // Formats whole seconds, adding hours only from one hour up: 3,725,000 ms becomes
        // "1:02:05" and 59,000 ms becomes "0:59". Negative values show as "0:00".
        long s = Math.max(0, value / 1000);
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Draws the whole overlay in a 1280x720 virtual space scaled to the view and turns D-pad keys
     * into focus moves and actions. The drawing helpers use c, which is set only in onDraw, so
     * they are meant to be called during a draw.
     */
    final class Controls extends View {
        Canvas c; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); int castIndex = 0;
        Controls() { super(activity); setFocusable(true); setFocusableInTouchMode(true); requestFocus(); }

        void text(String value, float x, float y, float size, int color, boolean bold) {
            // The paint is shared, so any gradient shader is cleared before solid text is drawn.
            paint.setShader(null);
            paint.setColor(color); paint.setTextSize(size); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
            c.drawText(value, x, y, paint);
        }

        void rect(float x, float y, float width, float height, int color, float radius) {
            paint.setShader(null);
            paint.setColor(color); c.drawRoundRect(x, y, x + width, y + height, radius, radius, paint);
        }

        /**
         * Vertical fade across the full virtual width, from the top colour to the bottom colour;
         * the shader is removed afterwards.
         */
        void gradient(float y, float height, int top, int bottom) {
            paint.setShader(new LinearGradient(0, y, 0, y + height, top, bottom, Shader.TileMode.CLAMP));
            c.drawRect(0, y, 1280, y + height, paint); paint.setShader(null);
        }

        /**
         * A 148x36 badge split at x+65: pixel height on the left and a class word on the right,
         * with 2160/1080/720 as thresholds and AUTO when the height is unknown. Focus inverts the
         * colours.
         */
        void qualityBadge(float x, float y, boolean focused) {
            Format format = player.getVideoFormat(); int h = format != null ? format.height : player.getVideoSize().height;
            String word = h >= 2160 ? "4K" : h >= 1080 ? "FULL HD" : h >= 720 ? "HD" : h > 0 ? "SD" : "AUTO";
            String pixels = h > 0 ? h + "p" : "Auto";
            int ink = focused ? Color.BLACK : Color.WHITE;
            rect(x, y - 18, 148, 36, focused ? Color.WHITE : 0xFF111116, 6);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(focused ? 3 : 1.5f); paint.setColor(ink);
            c.drawRoundRect(x, y - 18, x + 148, y + 18, 6, 6, paint);
            c.drawLine(x + 65, y - 17, x + 65, y + 17, paint); paint.setStyle(Paint.Style.FILL);
            text(pixels, x + 7, y + 5, 14, ink, true); text(word, x + 73, y + 5, 13, ink, true);
        }

        /**
         * Kind 1 shows pause bars while playWhenReady is on and a play triangle otherwise. Kinds 0
         * and 2 are "10" arcs that start at 200 and 10 degrees to face back and forward, kind 3 is
         * a screen, and any other kind draws the CC box.
         */
        void icon(int kind, float cx, float cy, boolean focused) {
            if (focused) rect(cx - 25, cy - 25, 50, 50, Color.WHITE, 25);
            int ink = focused ? Color.BLACK : Color.WHITE;
            paint.setColor(ink); paint.setStyle(Paint.Style.FILL);
            Path path = new Path();
            if (kind == 1) {
                if (player.getPlayWhenReady()) {
                    rect(cx - 9, cy - 12, 6, 24, ink, 1); rect(cx + 3, cy - 12, 6, 24, ink, 1);
                } else {
                    path.moveTo(cx - 7, cy - 13); path.lineTo(cx + 13, cy); path.lineTo(cx - 7, cy + 13); path.close();
                    c.drawPath(path, paint);
                }
            } else if (kind == 0 || kind == 2) {
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.5f);
                c.drawArc(cx - 13, cy - 14, cx + 13, cy + 12, kind == 0 ? 200 : 10, 280, false, paint);
                paint.setStyle(Paint.Style.FILL); text("10", cx - 9, cy + 6, 12, ink, true);
            } else if (kind == 3) {
                rect(cx - 13, cy - 12, 26, 20, ink, 2);
                rect(cx - 9, cy - 8, 18, 12, focused ? Color.WHITE : Color.BLACK, 1);
                rect(cx - 13, cy + 12, 26, 2, ink, 1);
            } else {
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); c.drawRoundRect(cx - 14, cy - 11, cx + 14, cy + 10, 3, 3, paint);
                paint.setStyle(Paint.Style.FILL); text("CC", cx - 11, cy + 5, 12, ink, true);
            }
        }

        /**
         * Draws a thumb glyph in a 24x24 local box, turned 180 degrees about its centre when down.
         * filled adds a second outline offset by (4, -3).
         */
        void thumb(float x, float y, boolean down, boolean filled, int ink) {
            c.save(); c.translate(x, y);
            if (down) c.rotate(180, 12, 12);
            paint.setColor(ink); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
            paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND);
            if (filled) { c.save(); c.translate(4, -3); thumbPath(); c.restore(); }
            thumbPath(); paint.setStyle(Paint.Style.FILL); c.restore();
        }

        void thumbPath() {
            Path p = new Path();
            p.moveTo(8, 10); p.lineTo(12, 3); p.quadTo(13, 1, 15, 3); p.lineTo(14, 9); p.lineTo(21, 9);
            p.quadTo(23, 9, 22, 12); p.lineTo(20, 20); p.lineTo(8, 20); p.close(); c.drawPath(p, paint);
            c.drawRoundRect(2, 10, 6, 21, 1, 1, paint);
        }

        /**
         * One card per non-empty cast slot down the right edge, 130 units apart. A card is
         * highlighted when the cast row is focused on that index, and the name is cut to what fits
         * in 132 units.
         */
        void drawCast() {
            for (int i = 0; i < 3; i++) {
                String name = castNames[i]; if (name == null || name.isEmpty()) continue;
                float y = 110 + i * 130;
                rect(1080, y, 140, 122, controlsRow == 5 && castIndex == i ? 0x99FFFFFF : 0x55000000, 8);
                if (castPhotos[i] != null) { paint.setColor(Color.WHITE); c.drawBitmap(castPhotos[i], null, new RectF(1118, y + 5, 1182, y + 89), paint); }
                paint.setTextSize(13); String shown = name.substring(0, paint.breakText(name, true, 132, null));
                text(shown, 1150 - paint.measureText(shown) / 2, y + 110, 13, Color.WHITE, true);
            }
        }


        @Override protected void onDraw(Canvas canvas) {
            if (released) return;
            c = canvas;
            // Everything below uses 1280x720 units; the matching restore is on both exit paths.
            canvas.save(); canvas.scale(getWidth() / 1280f, getHeight() / 720f);
            // Buffering spinner, redrawn every frame while buffering.
            if (buffering && !seek.active) {
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(5);
                paint.setColor((activity.serviceColor() & 0xFFFFFF) | 0x44000000); c.drawCircle(640, 360, 23, paint);
                // The arc start advances 0.4 degrees per ms, so it turns once every 900 ms, and
                // the 16 ms redelay keeps it animating while buffering.
                paint.setColor(activity.serviceColor()); c.drawArc(617, 337, 663, 383, (android.os.SystemClock.uptimeMillis() % 900) * .4f, 100, false, paint);
                paint.setStyle(Paint.Style.FILL); postInvalidateDelayed(16);
            }
            boolean paused = !player.getPlayWhenReady() && !seek.active;
            // With controls hidden and playback on, only the spinner is drawn. A paused player
            // still gets the full overlay even after the hide.
            if (!controlsVisible && !seek.active && player.getPlayWhenReady()) { canvas.restore(); return; }
            // Dark bands behind the top bar and the bottom controls.
            gradient(0, 105, 0x66000000, 0);
            gradient(380, 340, 0, 0xD9000000);
            long position = seek.active ? seek.target : player.getCurrentPosition();
            // Progress is clamped to 0..1 and shows the seek target during a seek. The bar drops
            // to y 624 while seeking to make room for the thumbnail strip at 472.
            float progress = duration > 0 ? Math.max(0, Math.min(1, position / (float) duration)) : 0;
            int seekbar = seek.active ? 624 : 580, buttons = 525;
            // Back button in the top-left corner.
            if (!seek.active) {
                boolean selected = controlsRow == 4;
                rect(32, 21, 40, 40, selected ? 0xFFEEEEF2 : 0x6615151B, 20);
                paint.setColor(selected ? 0xFF111111 : Color.WHITE); paint.setStrokeWidth(2.2f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                c.drawLine(61, 41, 43, 41, paint); c.drawLine(43, 41, 51, 33, paint);
                c.drawLine(43, 41, 51, 49, paint);
            }
            if (!seek.active) {
                if (paused) {
                    gradient(160, 440, 0, 0x66000000);
                    // A paused player shows the title logo scaled to fit 500x100 with its bottom
                    // at 312, or the title text cut to 48 characters when no logo bitmap is
                    // available.
                    Bitmap logo = activity.bitmap(card.logo);
                    if (logo != null) {
                        float scale = Math.min(500f / logo.getWidth(), 100f / logo.getHeight());
                        float width = logo.getWidth() * scale, height = logo.getHeight() * scale;
                        paint.setColor(Color.WHITE); c.drawBitmap(logo, null, new RectF(64, 312 - height, 64 + width, 312), paint);
                    } else {
                        String title = card.title.isEmpty() ? "Now playing" : card.title;
                        if (title.length() > 48) title = title.substring(0, 48) + "…";
                        text(title, 64, 305, 42, Color.WHITE, true);
                    }
                }
                drawCast();
                // The row draws buttons 0, 4 and 5, matching the values the left/right handler
                // moves between.
                icon(0, 78, buttons, controlsRow == 1 && button == 0);
                icon(4, 124, buttons, controlsRow == 1 && button == 4);
                qualityBadge(174, buttons, controlsRow == 1 && button == 5);
            }
            rect(64, seekbar, 1152, 4, 0xFF777777, 2);
            rect(64, seekbar, 1152 * progress, 4, 0xFFE50914, 2);
            paint.setColor(Color.WHITE); c.drawCircle(64 + 1152 * progress, seekbar + 2, paused ? 9 : 6, paint);
            text(time(position), 64, seekbar + 27, 14, Color.WHITE, false);
            text(time(Math.max(0, duration - position)), 1135, seekbar + 27, 14, Color.WHITE, false);
            if (seek.active) {
                // Five thumbnails around the seek target, 10 seconds apart; the middle one is outlined.
                long base = thumbs.key(seek.target);
                for (int slot = -2; slot <= 2; slot++) {
                    float left = 64 + (slot + 2) * 231, top = 472; long at = base + slot * 10_000;
                    rect(left, top, 220, 124, 0xCC222222, 3);
                    Bitmap image = at >= 0 && at < duration ? thumbs.get(at) : null;
                    if (image != null) {
                        paint.setColor(Color.WHITE);
                        c.drawBitmap(image, null, new RectF(left, top, left + 220, top + 124), paint);
                    } else if (at >= 0 && at < duration) {
                        text(thumbs.failed ? "Preview unavailable" : "…", left + 60, top + 68, 14, 0xFFBBBBBB, false);
                    }
                    if (slot == 0) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); paint.setColor(Color.WHITE); c.drawRoundRect(left - 2, top - 2, left + 222, top + 126, 4, 4, paint); paint.setStyle(Paint.Style.FILL); }
                    if (at >= 0 && at < duration) text(time(at), left + 9, 586, 12, Color.WHITE, true);
                }
            }
            if (!seek.active) {
                // The Episodes tab is drawn, and can be focused, only for cards with a non-empty
                // series_id.
                boolean series = card.data != null && !card.data.optString("series_id").isEmpty();
                int more = 654; boolean moreOn = controlsRow == 2 && tab == 0;
                rect(64, more, 93, 29, moreOn ? 0xFFFFFFFF : 0x44333333, 6);
                text("More Info", 74, more + 20, 13, moreOn ? 0xFF000000 : 0xFFFFFFFF, true);
                if (series) {
                    boolean episodesOn = controlsRow == 2 && tab == 1;
                    rect(168, more, 87, 29, episodesOn ? 0xFFFFFFFF : 0x44333333, 6);
                    text("Episodes", 178, more + 20, 13, episodesOn ? 0xFF000000 : 0xFFFFFFFF, episodesOn);
                }
                // Label of the focused button in the button row.
                if (controlsRow == 1) {
                    String label = new String[]{"Back 10 seconds", player.getPlayWhenReady() ? "Pause" : "Play",
                            "Forward 10 seconds", "Episodes", "Audio & Subtitles", "Quality"}[button];
                    // The label is placed under the focused button, with x positions fixed per
                    // button and per paused state.
                    text(label, paused ? (button == 4 ? 104 : 64) : (button == 5 ? 1115 : 64 + button * 46), 496, 13, Color.WHITE, false);
                }
            }
            canvas.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (controlsVisible) {
                // Maps the touch to virtual units and hit-tests the back button. Every event
                // inside it is consumed so the following ACTION_UP arrives, and that release stops
                // the video.
                float x = event.getX() * 1280 / getWidth(), y = event.getY() * 720 / getHeight();
                if (x >= 32 && x <= 72 && y >= 21 && y <= 61) {
                    if (event.getAction() == MotionEvent.ACTION_UP) activity.stopVideo();
                    return true;
                }
            }
            return super.onTouchEvent(event);
        }

        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (released) return true;
            // Auto-repeated keys are thinned to one every 180 ms; the first press always passes.
            if (event.getRepeatCount() > 0) {
                long now = android.os.SystemClock.uptimeMillis(); if (now - lastRepeat < 180) return true; lastRepeat = now;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back first cancels a seek, then hides the controls, and only leaves playback
                // when they are already hidden.
                if (seek.active) { cancelSeek(); return true; }
                // Back hides the controls first; with them hidden it leaves playback.
                if (controlsVisible) {
                    controlsVisible = false; renderCues(); invalidate();
                } else activity.stopVideo();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) { tracks(); return true; }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) { toggle(); return true; }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { skip(10000); return true; }
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) { skip(-10000); return true; }
            // In the cast row, up/down moves between the three cast slots, left returns to the
            // Quality button, and select opens the actor overlay for a slot that has a name.
            if (controlsVisible && controlsRow == 5) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    castIndex = Math.max(0, Math.min(2, castIndex + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)));
                    showControls(); return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { controlsRow = 1; button = 5; showControls(); return true; }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (castNames[castIndex] != null) activity.showActorOverlay(castNames[castIndex]); return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // On the back button row, left/right only refreshes the hide timer.
                if (controlsVisible && controlsRow == 4) { showControls(); return true; }
                if (controlsVisible && controlsRow == 2) {
                    boolean series = card.data != null && !card.data.optString("series_id").isEmpty();
                    // Right selects Episodes only for a series; any other left/right selects More
                    // Info.
                    tab = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && series ? 1 : 0;
                    showControls(); invalidate(); return true;
                }
                if (controlsVisible && controlsRow == 1) {
                    // Right from Quality moves into the cast column when there is at least a first
                    // cast name.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && button == 5 && castNames[0] != null) {
                        controlsRow = 5; castIndex = 0; showControls(); return true;
                    }
                    // Right goes 0→4 and 4 or 5→5; left goes 5→4 and anything else →0, so focus
                    // moves only between the drawn buttons.
                    button = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? (button == 0 ? 4 : 5) : (button == 5 ? 4 : 0);
                    showControls(); return true;
                }
                // Seek while the key is held; a new hold starts after a direction change or a 500 ms pause.
                controlsRow = 0; int direction = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
                long now = android.os.SystemClock.uptimeMillis();
                // A new hold starts when the direction flips or 500 ms passes without a seek key.
                // SeekState.step gets the time held so far, so a longer hold can take bigger
                // steps.
                if (heldDirection != direction || now - lastSeekKeyTime > 500) { heldDirection = direction; holdStart = now; }
                lastSeekKeyTime = now; skip(direction * SeekState.step(now - holdStart)); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Down moves the back button to the buttons, the seekbar to the buttons, and the
                // buttons to the tabs only if the controls were already showing. The first press
                // that reveals the controls does not skip a row.
                if (controlsRow == 4) { controlsRow = 1; button = 0; showControls(); return true; }
                boolean wasVisible = controlsVisible; showControls();
                if (!seek.active && controlsRow == 0) { controlsRow = 1; button = 0; }
                else if (wasVisible && controlsRow == 1) { controlsRow = 2; tab = 0; }
                else if (controlsRow != 2) { controlsRow = 1; button = 0; }
                invalidate(); return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up moves tabs to buttons and buttons (or cast) to the seekbar; from the seekbar
                // or the back button it focuses the back button.
                if (controlsRow != 3 && controlsRow != 0 && controlsRow != 4) { showControls(); controlsRow = controlsRow == 2 ? 1 : 0; invalidate(); return true; }
                controlsRow = 4; showControls(); return true;
            }
            // Any other non-select key goes to the default handling.
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                return super.onKeyDown(keyCode, event);
            }
            // Select on the back button, or on the More Info tab, stops the video; the Episodes
            // tab opens the episode overlay.
            if (controlsVisible && controlsRow == 4) { activity.stopVideo(); return true; }
            if (controlsVisible && controlsRow == 2) {
                if (tab == 1) openEpisodes();
                else activity.stopVideo();
                return true;
            }
            if (controlsVisible && controlsRow == 1) {
                if (button == 4) { tracks(); return true; }
                if (button == 0) { skip(-10000); return true; }
                if (button == 2) { skip(10000); return true; }
                if (button == 3) { openEpisodes(); return true; }
                // The Quality button opens PlaybackOptions with the extra true argument, unlike
                // the Audio & Subtitles button.
                if (button == 5) { new PlaybackOptions(activity, player, true).show(); return true; }
            }
            // Select on the seekbar row, or with the controls hidden, toggles play/pause, or
            // commits an active seek.
            toggle(); return true;
        }
    }
}
