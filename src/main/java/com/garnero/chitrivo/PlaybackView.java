/*
 * Full-screen video playback view that either builds its own ExoPlayer or adopts a running one,
 * letterboxes a SurfaceView, and overlays a SubtitleView and a hand-drawn Controls view laid out
 * on a 1280x720 design grid. Player listeners restore the saved position on the first READY state
 * and hold playback paused until seek thumbnails are prepared. A tick posted to a.ui every 300 ms
 * samples decoding, sets background-work flags, triggers page scripts and saves progress every 30
 * s. D-pad keys drive a seek preview: playback pauses, an exact seek runs 180 ms after the last
 * step, a PixelCopy frame is shown, and the seek is then committed or cancelled. Every callback
 * checks released, so release() must run once to cancel posted work, persist progress and free the
 * player.
 */
package com.garnero.chitrivo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the player for one title; most fields below are shared between the listeners, the 300 ms
 * tick and the Controls view, and all run on a.ui.
 */
final class PlaybackView extends FrameLayout {
    final MainActivity a;
    final MainActivity.Card card;
    final SurfaceView videoSurface;
    /**
     * Seek-preview thumbnail helper. It is stopped whenever frames drop or a manual seek starts,
     * and it must be prepared before first playback starts.
     */
    SeekThumbnails thumbs;
    final SubtitleView captions;
    final ExoPlayer player;
    PlaybackDiagnostics diagnostics;
    Runnable tick;
    /**
     * Key under which total watched time is stored as "watched_" + key: provider plus the raw
     * series id, or the card id when there is no series.
     */
    String discoveryKey = "";
    /**
     * discoveryBase is watched milliseconds from earlier sessions; workBudget.played is added to
     * it. lastRepeat throttles repeated keys to one per 120 ms. seekImageTime is the player
     * position of the captured preview frame.
     */
    long discoveryBase = 0, lastRepeat = 0, seekImageTime = 0;
    /**
     * Four parallel cast slots filled by setCast; a null name means the slot is empty.
     */
    final String[] castNames = new String[4], castRoles = new String[4];
    final Bitmap[] castPhotos = new Bitmap[4];
    /**
     * released makes every posted task and callback a no-op. seekResume remembers whether playback
     * was running when the seek began, so cancelSeek can restore it. subtitleCueLogged limits the
     * cue log line to one per view.
     */
    boolean released = false, completed = false, controlsVisible = true, buffering = true, seekResume = true, subtitleCueLogged = false;
    /**
     * Handles kept so a pending callback can be removed before it is re-posted, and again in
     * release().
     */
    Runnable hideTask, seekTask, scrubTask;

        /**
         * Starts a new player for the URL instead of adopting one.
         */
        PlaybackView(MainActivity activity, MainActivity.Card card, String url, String referer) { this(activity, card, url, referer, null); }

        /**
         * Builds the views before the player so the surface and subtitle view exist when listeners
         * fire. Preferences and one-shot pending values on the activity are read and cleared here.
         */
        PlaybackView(MainActivity a, MainActivity.Card c, String url, String referer, ExoPlayer adopted) { super(a); this.a = a; card = c;
            // Example: provider "pv" with a series_id of "s1" gives a key of "pv:" + raw("s1"). An
            // empty series_id falls back to the card id.
            String sid = card.data==null ? card.id : card.data.optString("series_id", card.id); discoveryKey = a.provider + ":" + ProviderCatalog.raw(sid.isEmpty() ? card.id : sid); discoveryBase = a.ai.settings.getLong("watched_" + discoveryKey, 0L); setBackgroundColor(0xff000000); setFocusable(true); UsageAnalytics.screen(a, card.title + " Watch Page", "Watch");
            // The logo may not be cached yet, so titleLogo can stay null here; Controls.logo()
            // retries from the bitmap cache at draw time.
            String logo = a.studio == null ? card.logo : a.studio.logo(card); titleLogoUrl = logo; if (logo != null && !logo.isEmpty()) { a.artwork.permit(titleLogoUrl); a.artwork.allowFallback(titleLogoUrl); titleLogo = a.bitmap(titleLogoUrl); }
            // Embedded stream styles are ignored so the user caption settings always win;
            // applyCaptionStyle below replaces this initial style.
            videoSurface = new SurfaceView(a); addView(videoSurface, new LayoutParams(-1, -1, Gravity.CENTER)); thumbs = new SeekThumbnails(this, url, referer); captions = new SubtitleView(a); captions.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, Typeface.DEFAULT)); captions.setApplyEmbeddedStyles(false); captions.setFractionalTextSize(.037f); captions.setBottomPaddingFraction(.14f);
            // Controls is added last so it draws above the video and captions and takes key focus.
            // Cast data is applied only if the pending key matches this title.
            addView(captions, new LayoutParams(-1,-1)); controls = new Controls(); addView(controls, new LayoutParams(-1,-1)); controls.requestFocus(); applyCaptionStyle(); setCast(a.pendingCastKey, a.pendingCast); HashMap<String,String> headers = new HashMap<>();
            // referer must not be null, since isEmpty() is called on it; an empty referer sends no
            // Referer header.
            headers.put("X-Requested-With", "NetmirrorNewTV v1.0"); if (!referer.isEmpty()) headers.put("Referer", referer);
            // Connect timeout 10 s and read timeout 15 s. Redirects may switch between http and
            // https.
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent(MainActivity.UA).setDefaultRequestProperties(headers).setConnectTimeoutMs(10_000).setReadTimeoutMs(15_000).setAllowCrossProtocolRedirects(true);
            DefaultTrackSelector selector = new DefaultTrackSelector(a);
            // Subtitle tracks stay disabled unless subtitles_enabled is set. A null language
            // preference leaves the choice to the selector.
            selector.setParameters(selector.buildUponParameters().setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE).setPreferredAudioLanguage(a.prefs.getString("audio_language", null)).setPreferredTextLanguage(a.prefs.getString("subtitle_language", null)).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !a.prefs.getBoolean("subtitles_enabled", false)));
            // The highest-quality request is a one-shot flag, cleared as soon as it is read. A
            // quality_height of 0 means no cap.
            int maxH = a.prefs.getInt("quality_height", 0); boolean highest = a.pendingHighestQuality; a.pendingHighestQuality = false;
            // Highest mode forces the top supported bitrate. Otherwise, for example,
            // quality_height 720 caps video height at 720 while leaving width unbounded.
            if (highest) selector.setParameters(selector.buildUponParameters().setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE).setMaxVideoBitrate(Integer.MAX_VALUE).setForceHighestSupportedBitrate(true)); else if (maxH > 0) selector.setParameters(selector.buildUponParameters().setMaxVideoSize(Integer.MAX_VALUE, maxH));
            // An adopted player keeps its own renderers and sources. Only its track-selector
            // parameters are replaced, and only when it uses a DefaultTrackSelector.
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(a).setEnableDecoderFallback(true); player = adopted != null ? adopted : new ExoPlayer.Builder(a, renderers).setTrackSelector(selector).setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(a, http))).build(); if (adopted != null && adopted.getTrackSelector() instanceof DefaultTrackSelector) ((DefaultTrackSelector) adopted.getTrackSelector()).setParameters(selector.getParameters());
            // Any dropped-frame report stops thumbnail work and turns off artwork upgrades and
            // enrichment downloads. The tick turns them back on only through workBudget.
            player.addAnalyticsListener(new AnalyticsListener() { @Override public void onDroppedVideoFrames(EventTime event, int count, long elapsedMs) { lastVideoDropMs=SystemClock.uptimeMillis(); thumbs.stop(); a.artworkUpgradeSafe=false; a.enrichment.downloadEnabled=false; Log.i("ChitrivoPlayback","dropped_frames="+count+" elapsed_ms="+elapsedMs); }
                @Override public void onVideoDecoderInitialized(EventTime event, String decoder, long init, long elapsed) { Log.i("ChitrivoPlayback","decoder="+decoder+" init_ms="+elapsed); }
                @Override public void onVideoInputFormatChanged(EventTime event, Format format, DecoderReuseEvaluation evaluation) { Log.i("ChitrivoPlayback","video="+format.width+"x"+format.height+" fps="+format.frameRate); } });
            // Frame-rate switching is allowed only when seamless, so a display mode change cannot
            // blank the picture.
            player.setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS); player.setVideoSurfaceView(videoSurface); diagnostics=new PlaybackDiagnostics(player,"SurfaceView");
            // The true flag lets the player manage audio focus itself.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true); player.addListener(new Player.Listener() {
                // An adopted player is already positioned, so the saved-progress restore on READY
                // is skipped for it.
                boolean restored = adopted != null;
                // During a seek preview each new frame is snapshotted. An adopted player's view
                // fades in from the alpha 0 set in the constructor, and the preview is stopped.
                @Override public void onRenderedFirstFrame() { if (seek.active) captureSeekFrame(); else thumbs.seedFallback(); if (adopted != null && !released) { a.stopPreview(); animate().alpha(1f).setDuration(180).start(); } }
                // On the first time playing, progress is written as at least 1 ms so the title
                // counts as started even at position 0. Any stop of playback turns off enrichment
                // downloads.
                @Override public void onIsPlayingChanged(boolean playing){ if (playing && !analyticsStarted) { analyticsStarted=true; a.prefs.edit().putInt("progress_"+a.provider+"_"+card.id,(int)Math.max(1,player.getCurrentPosition())).putInt("duration_"+a.provider+"_"+card.id,(int)Math.max(0,player.getDuration())).apply(); a.remember(card); a.syncWeb(); UsageAnalytics.media(a,"video_start",card.id,card.data!=null&&!card.data.optString("series_id").isEmpty()?"episode":"movie",a.provider,-1); } if(!playing)a.enrichment.downloadEnabled=false; }
                // The start position is a pending one-shot value when it is 0 or more, otherwise
                // the saved progress. It is applied only when above 0 and more than 15 s before
                // the end: with a duration of 600000, a start of 590000 is ignored and playback
                // begins at 0. ENDED sets completed, so release() deletes the saved progress.
                @Override public void onPlaybackStateChanged(int state){ if(released)return; if(state!=Player.STATE_READY)a.enrichment.downloadEnabled=false; buffering=state==Player.STATE_BUFFERING; if (state==Player.STATE_READY){ duration=Math.max(0,player.getDuration()); if(!restored){restored=true;long start=a.pendingPlaybackStartMs>=0?a.pendingPlaybackStartMs:a.prefs.getInt("progress_"+a.provider+"_"+card.id,0);a.pendingPlaybackStartMs=-1;if(start>0&&start<duration-15000)player.seekTo(start);Log.i("MirrorPlayer","Ready id="+card.id+" duration="+duration+" audio="+trackCount(C.TRACK_TYPE_AUDIO)+" subtitles="+trackCount(C.TRACK_TYPE_TEXT));}
                    // Stay paused until the seek thumbnails are prepared, then start playback.
                    if(!thumbs.startupPrepared){thumbs.prepareBeforePlayback(player.getCurrentPosition(),()->{if(!released&&!intentionalPause)player.play();});}} if (state==Player.STATE_ENDED){ UsageAnalytics.media(a,"video_complete",card.id,"video",a.provider,-1); completed=true; a.stopVideo(); } controls.invalidate(); }
                // Each cue group is stored so it can be re-laid out when controls appear or hide.
                // A player error stops the view after showing a toast.
                @Override public void onVideoSizeChanged(VideoSize size){ fitVideo(size.width,size.height); } @Override public void onCues(CueGroup cues){ lastCues=cues; renderCues();if(!cues.cues.isEmpty()&&!subtitleCueLogged){subtitleCueLogged=true;Log.i("MirrorPlayer","Subtitle cues rendered count="+cues.cues.size());}} @Override public void onTracksChanged(Tracks tracks){ Log.i("MirrorPlayer","Tracks audio="+trackCount(C.TRACK_TYPE_AUDIO)+" subtitles="+trackCount(C.TRACK_TYPE_TEXT)); controls.invalidate(); } @Override public void onPlayerError(PlaybackException error){ Log.e("MirrorPlayer","Playback error "+error.getErrorCodeName(),error); a.toast("This stream couldn’t be played. Try another title."); a.stopVideo(); } });
            // fitVideo needs a nonzero view size, so it runs again after every layout change.
            addOnLayoutChangeListener((v,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{ if(!released) { VideoSize s=player.getVideoSize(); fitVideo(s.width,s.height); } });
            // Only the URL path is checked for ".m3u8", case-insensitively, so query strings do
            // not hide HLS. The player is then paused in both paths, so play() runs only from the
            // thumbnail-ready callbacks.
            MediaItem.Builder item = new MediaItem.Builder().setUri(url); if (Uri.parse(url).getPath() != null && Uri.parse(url).getPath().toLowerCase(Locale.US).endsWith(".m3u8")) item.setMimeType(MimeTypes.APPLICATION_M3U8); if (adopted == null) { player.setMediaItem(item.build()); player.prepare(); } else { setAlpha(0f); buffering=player.getPlaybackState()==Player.STATE_BUFFERING; duration=Math.max(0,player.getDuration()); player.setVolume(1f); } player.pause(); if(player.getPlaybackState()==Player.STATE_READY) thumbs.prepareBeforePlayback(player.getCurrentPosition(),()->{if(!released&&!intentionalPause)player.play();});
            // Runs every 300 ms until released; sampleVideo itself throttles to once per 5 s.
            tick = new Runnable() { public void run() { if(released)return; long wallNow=SystemClock.uptimeMillis(); sampleVideo(wallNow); diagnostics.sample(seek.active,controlsVisible);
                // Background work is allowed only while video plays without buffering in a
                // focused, active window with no episode overlay. workBudget decides when that has
                // held long enough.
                a.artworkUpgradeSafe=a.enrichment.downloadEnabled=workBudget.update(wallNow, player.isPlaying()&&!buffering&&a.active&&!a.episodeOverlay&&a.hasWindowFocus());
                // The artwork script runs at most every 30 s. The discovery script runs once when
                // eligible, then at most every 60 s. Progress and watched time are saved every 30
                // s while playing, with the position capped at Integer.MAX_VALUE. Sign-in artwork
                // is captured once total watched time reaches 3,000,000 ms, which is 50 minutes.
                // Controls redraw only when something on screen can change.
                if(a.artworkUpgradeSafe&&wallNow-lastArtworkUpgrade>30_000&&a.web!=null){lastArtworkUpgrade=wallNow;a.web.evaluateJavascript("window.upgradeArtworkDuringPlayback&&upgradeArtworkDuringPlayback()",null);} a.enrichment.queue.pump(card);a.discoveryPlaybackReady=DiscoveryPolicy.eligible(discoveryBase+workBudget.played,feedbackVote,player.isPlaying(),buffering,seek.active,player.getBufferedPosition()-player.getCurrentPosition())&&a.active&&!a.episodeOverlay;if(a.discoveryPlaybackReady&&(!discoveryRequested||wallNow-lastDiscoveryAttempt>60000)&&a.ai.enabled()&&a.web!=null){discoveryRequested=true;lastDiscoveryAttempt=wallNow;a.web.evaluateJavascript("window.discoveryWatch&&discoveryWatch("+JSONObject.quote(discoveryKey)+")",null);}if(a.ai!=null&&forceAiPreview)a.ai.preview(PlaybackView.this); if(wallNow-lastProgressSave>30_000&&player.isPlaying()){ lastProgressSave=wallNow; a.ai.settings.edit().putLong("watched_" + discoveryKey, discoveryBase + workBudget.played).apply(); a.prefs.edit().putInt("progress_"+a.provider+"_"+card.id,(int)Math.min(Integer.MAX_VALUE,player.getCurrentPosition())).putInt("duration_"+a.provider+"_"+card.id,(int)Math.max(0,duration)).apply(); a.remember(card); if(discoveryBase+workBudget.played>=3_000_000L)SignInArtwork.capture(a,card); } if(controlsVisible||buffering||seek.active||intentionalPause) controls.invalidate(); a.ui.postDelayed(this,300); } };
            // A new player shows controls at once. An adopted one starts with them hidden and lays
            // out captions at the lower line.
            a.ui.post(tick); if(adopted==null)showControls(); else {controlsVisible=false; renderCues();}
        }

        /**
         * Returns early unless the requested key matches this title's key and cast is non-null.
         * Otherwise each of the four slots is cleared and its old photo recycled. A photo loads
         * only from the local art directory, for a name of 64 lowercase hex digits plus ".jpg", so
         * no path parts are accepted. Decoding halves the size until it fits 120x180: 1000x1500
         * ends at sample size 16, giving 62x93. A photo arriving after release is recycled.
         */
        void setCast(String requested, JSONArray cast) { String sid = card.data==null ? card.id : card.data.optString("series_id", card.id); if (!(a.provider + ":" + ProviderCatalog.raw(sid.isEmpty() ? card.id : sid)).equals(requested) || cast == null) return; for (int i=0;i<4;i++){castNames[i]=castRoles[i]=null;if(castPhotos[i]!=null){castPhotos[i].recycle();castPhotos[i]=null;}JSONObject p=cast.optJSONObject(i);if(p==null)continue;castNames[i]=p.optString("name");castRoles[i]=p.optString("role");String uri=p.optString("photo");if(a.enrichment.art!=null&&uri.startsWith("https://mirror-art.local/")){String name=uri.substring(uri.lastIndexOf('/')+1);if(name.matches("[a-f0-9]{64}\\.jpg")){File file=new File(a.enrichment.art,name);int slot=i;a.images.execute(()->{BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getAbsolutePath(),bounds);int scale=1;while(bounds.outWidth/scale>120||bounds.outHeight/scale>180)scale*=2;bounds.inJustDecodeBounds=false;bounds.inSampleSize=scale;Bitmap photo=BitmapFactory.decodeFile(file.getAbsolutePath(),bounds);a.onUI(()->{if(released){if(photo!=null)photo.recycle();return;}Bitmap old=castPhotos[slot];castPhotos[slot]=photo;if(old!=null&&old!=photo)old.recycle();controls.invalidate();});});}}}controls.invalidate(); }

        /**
         * Prefers the decoder format height and falls back to the rendered video size; returns "…"
         * while neither is known.
         */
        String currentQuality(){ Format format=player.getVideoFormat(); int h=format!=null?format.height:player.getVideoSize().height; return h>0?h+"p":"…"; }

        /**
         * Counts only tracks the device can play, summed over every group of the given type.
         */
        int trackCount(int type) { int count=0; for (Tracks.Group group:player.getCurrentTracks().getGroups()) if (group.getType()==type) for (int i=0;i<group.length;i++) if (group.isTrackSupported(i)) count++; return count; }

        // Letterbox the surface to the video's display aspect ratio.
        void fitVideo(int width,int height){ if(width<=0||height<=0||getWidth()<=0||getHeight()<=0)return; float ratio=width*Math.max(0.01f,player.getVideoSize().pixelWidthHeightRatio)/height; int w=getWidth(); int h=Math.round(w/ratio); if(h>getHeight()){h=getHeight();w=Math.round(h*ratio);} LayoutParams params=(LayoutParams)videoSurface.getLayoutParams(); if(params.width!=w||params.height!=h){params.width=w;params.height=h;params.gravity=Gravity.CENTER;videoSurface.setLayoutParams(params);} }

        // Control rows: 0 seek bar, 1 buttons, 4 back, 6 next episode.
        int controlsRow=0,button=0,tab=0,feedback=0,feedbackVote=0,heldDirection=0; long lastSeekKeyTime=0,holdStart=0;
        /**
         * A press more than 500 ms after the last one, or in the other direction, restarts the
         * hold timer, so SeekState.step goes back to its smallest jump.
         */
        private static final long SEEK_HOLD_SUSTAIN_MS=500L;
        /**
         * seekFrameTarget is the target a preview frame was requested for, or -1. lastVideoDropMs
         * is the uptime of the latest frame drop.
         */
        long seekFrameTarget=-1,seekOverlayUntil=0,lastVideoDropMs=0;
        /**
         * workBudget.played is milliseconds actually played and feeds watched time and analytics.
         * duration is cached from READY so drawing and seeking need no player query.
         */
        final PlaybackWorkBudget workBudget=new PlaybackWorkBudget(); boolean analyticsStarted=false,intentionalPause=false,nextCancelled=false,discoveryRequested=false,forceAiPreview=false; long duration=0, nextStarted=0, lastProgressSave=0,lastWarm=SystemClock.uptimeMillis(),lastDiscoveryAttempt=0,lastArtworkUpgrade=0; long lastVideoSample=0;int sampledDropped=0,sampledRendered=0; final SeekState seek=new SeekState(); long lastScrubTarget=-1; Runnable snapshotTask; Bitmap seekImage;
        /**
         * Everything is drawn in 1280x720 design units. g is valid only during onDraw.
         * explicitControls is set when the user moves into a control row, which changes the knob
         * and what left and right do.
         */
        final class Controls extends View { Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Canvas g; boolean explicitControls=false;
            /**
             * Focus is needed so D-pad and media keys reach onKeyDown.
             */
            Controls(){super(PlaybackView.this.a);setFocusable(true);setFocusableInTouchMode(true);requestFocus();}
            /**
             * The shader is cleared first because gradient and the spinner leave one on the shared
             * paint.
             */
            void text(String s,float x,float y,float sp,int c,boolean bold){p.setShader(null);p.setColor(c);p.setTextSize(sp);p.setTypeface(UiFonts.get(a,"Inter",bold));g.drawText(s,x,y,p);}
            void rect(float x,float y,float w,float h,int c,float r){p.setShader(null);p.setColor(c);g.drawRoundRect(x,y,x+w,y+h,r,r,p);}
            /**
             * Badge labels follow height: 2160 and up is "4K", 1080 "FULL HD", 720 "HD", any other
             * positive height "SD", and unknown is "AUTO".
             */
            void gradient(float y,float h,int top,int bottom){p.setShader(new LinearGradient(0,y,0,y+h,top,bottom,Shader.TileMode.CLAMP));g.drawRect(0,y,1280,y+h,p);p.setShader(null);} void qualityBadge(float x,float y,boolean selected){Format f=player.getVideoFormat();int h=f!=null?f.height:player.getVideoSize().height;String quality=h>=2160?"4K":h>=1080?"FULL HD":h>=720?"HD":h>0?"SD":"AUTO";String dim=h>0?h+"p":"Auto";int fg=selected?Color.BLACK:Color.WHITE;rect(x,y-18,148,36,selected?Color.WHITE:0xff111116,6);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(selected?3:1.5f);p.setColor(fg);g.drawRoundRect(x,y-18,x+148,y+18,6,6,p);g.drawLine(x+65,y-17,x+65,y+17,p);p.setStyle(Paint.Style.FILL);text(dim,x+7,y+5,14,fg,true);text(quality,x+73,y+5,13,fg,true);}
            /**
             * Icon ids: 1 shows pause or play from playWhenReady, 0 and 2 are 10-second arcs, 3 is
             * the episodes screen, and any other id draws a CC box.
             */
            void icon(int id,float cx,float cy,boolean selected){if(selected)rect(cx-25,cy-25,50,50,Color.WHITE,25);int c=selected?Color.BLACK:Color.WHITE;p.setColor(c);p.setStyle(Paint.Style.FILL);
                // The bars or triangle follow playWhenReady, not isPlaying, so the icon changes as
                // soon as toggle() runs.
                if(id==1){ if(player.getPlayWhenReady()){rect(cx-9,cy-12,6,24,c,1);rect(cx+3,cy-12,6,24,c,1);}else{Path t=new Path();t.moveTo(cx-7,cy-13);t.lineTo(cx+13,cy);t.lineTo(cx-7,cy+13);t.close();g.drawPath(t,p);}}
                else if(id==0||id==2){p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2.5f);g.drawArc(cx-13,cy-14,cx+13,cy+12,id==0?200:10,280,false,p);p.setStyle(Paint.Style.FILL);text("10",cx-9,cy+6,12,c,true);}
                else if(id==3){rect(cx-13,cy-12,26,20,c,2);rect(cx-9,cy-8,18,12,selected?Color.WHITE:Color.BLACK,1);rect(cx-13,cy+12,26,2,c,1);}else{p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2);g.drawRoundRect(cx-14,cy-11,cx+14,cy+10,3,3,p);p.setStyle(Paint.Style.FILL);centerText("CC",cx,cy,12,c,true);} }
            /**
             * Draws a thumbs icon in a 24-unit box, turned 180° about its centre for the down
             * version. filled adds a second outline offset by (4,-3).
             */
            void thumb(float x,float y,boolean down,boolean filled,int color){g.save();g.translate(x,y);if(down)g.rotate(180,12,12);p.setColor(color);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.8f);p.setStrokeJoin(Paint.Join.ROUND);p.setStrokeCap(Paint.Cap.ROUND);if(filled){g.save();g.translate(4,-3);thumbPath();g.restore();} thumbPath();p.setStyle(Paint.Style.FILL);g.restore();} void thumbPath(){Path path=new Path();path.moveTo(8,10);path.lineTo(12,3);path.quadTo(13,1,15,3);path.lineTo(14,9);path.lineTo(21,9);path.quadTo(23,9,22,12);path.lineTo(20,20);path.lineTo(8,20);path.close();g.drawPath(path,p);g.drawRoundRect(2,10,6,21,1,1,p);}
            /**
             * Fills up to three cards in the right column, highlighted when row 5 and castIndex
             * match. Names are cut to fit 132 units.
             */
            void drawCast(){for (int i=0;i<3;i++) { String name = castNames[i]; if (name == null || name.isEmpty()) continue; float y=110f+i*130f; rect(1080,y,140,122,controlsRow==5&&castIndex==i?0x99ffffff:0x55000000,8); Bitmap photo=castPhotos[i]; if(photo!=null){p.setColor(Color.WHITE);g.drawBitmap(photo,null,new RectF(1118,y+5,1182,y+89),p);} p.setTextSize(13); String shown=name.substring(0,p.breakText(name,true,132,null)); text(shown,1150-p.measureText(shown)/2,y+110,13,Color.WHITE,true);}} int castIndex=0;
            /**
             * A title counts as an episode when its data has a non-empty series_id.
             */
            boolean series(){ return card.data!=null&&!card.data.optString("series_id").isEmpty(); }
            /**
             * A null text draws nothing.
             */
            void wrap(String text,float x,float y,float width,int maximumLines,int size){if(text==null)text="";
                // Breaks at the last space before the width limit and trims each piece. An
                // ellipsis marks cut text on the final allowed line. Lines sit 1.45 × size apart,
                // so size 17 gives about 24.65 units.
                p.setTextSize(size); int line=0; while(line<maximumLines&&!text.isEmpty()){int end=p.breakText(text,true,width,null);if(end<=0)break;if(end<text.length()){int space=text.lastIndexOf(' ',end);if(space>0)end=space;}String draw=text.substring(0,end).trim();text=text.substring(end).trim();if(line==maximumLines-1&&!text.isEmpty())draw+="…";text(draw,x,y+line*size*1.45f,size,Color.WHITE,false);line++;}}
            /**
             * Focused when row 4; the 43x43 box at (64,24) matches the back touch target in
             * onTouchEvent.
             */
            void back(){boolean focused=controlsRow==4;if(focused)rect(64,24,43,43,0x24ffffff,22);p.setColor(Color.WHITE);p.setStrokeWidth(2.4f);g.drawLine(92,45,78,45,p);g.drawLine(78,45,84,39,p);g.drawLine(78,45,84,51,p);}
            /**
             * An unfocused pill is icon-only at 43 units; a focused one is 80 plus the label
             * width. Palettes and seek accents depend on the provider code, with a default for any
             * other provider.
             */
            float pillWidth(String label,boolean focused){p.setTypeface(UiFonts.get(a,"Inter",true));p.setTextSize(16);return focused?80+p.measureText(label):43;} int[] loadingPalette(){String provider=ProviderCatalog.provider(card.id,a.provider);if("pv".equals(provider))return new int[]{0xff177bce,0xff0078f8,0xff0f171e,0xffffffff,0xff177bce};if("hs".equals(provider))return new int[]{0xff136878,0xff101c50,0xff0f1014,0xffffffff,0xff136878};return new int[]{0xffe50914,0xffb20710,0xff221014,0xffffffff,0xffe50914};}int seekAccent(){String provider=ProviderCatalog.provider(card.id,a.provider);return "pv".equals(provider)?0xff91bde8:"hs".equals(provider)?0xff85b7c0:0xffff939b;}
            /**
             * Scales the logo to fit the box while keeping its aspect ratio. It returns false when
             * no bitmap is cached, so the caller draws the title text instead.
             */
            boolean logo(float x,float y,float width,float height){if(titleLogo==null&&titleLogoUrl!=null&&!titleLogoUrl.isEmpty())titleLogo=a.bitmaps.get(titleLogoUrl);if(titleLogo==null)return false;float scale=Math.min(width/titleLogo.getWidth(),height/titleLogo.getHeight());p.setShader(null);p.setColor(Color.WHITE);p.setAlpha(255);g.drawBitmap(titleLogo,null,new RectF(x,y,x+titleLogo.getWidth()*scale,y+titleLogo.getHeight()*scale),p);return true;}
            /**
             * Shifting by half of ascent plus descent centres the glyphs on y. Pill 5 draws an
             * "HD" box in place of a normal icon.
             */
            void centerText(String value,float x,float y,float size,int color,boolean bold){p.setTypeface(UiFonts.get(a,"Inter",bold));p.setTextSize(size);float width=p.measureText(value);Paint.FontMetrics m=p.getFontMetrics();text(value,x-width/2,y-(m.ascent+m.descent)/2,size,color,bold);} void pill(int id,float x,float y,String label,boolean focused){float w=pillWidth(label,focused);if(focused)rect(x,y-22,w,43,Color.WHITE,22);if(id==5){int c=focused?Color.BLACK:Color.WHITE;p.setColor(c);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(3);g.drawRoundRect(x+7,y-10,x+37,y+10,3,3,p);p.setStyle(Paint.Style.FILL);centerText("HD",x+22,y,13,c,true);}else icon(id,x+22,y,focused);if(focused)text(label,x+49,y+6,16,Color.BLACK,true);}
            /**
             * Scales the canvas so all drawing below uses 1280x720 design units at any view size.
             */
            @Override protected void onDraw(Canvas canvas){if(released)return;g=canvas;g.save();g.scale(getWidth()/1280f,getHeight()/720f);
                // The spinner schedules its own redraw every 50 ms. (uptime % 1200) × 0.3 gives
                // one full turn every 1.2 s.
                if(buffering&&!seek.active){p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(4);p.setColor(0xff333338);g.drawArc(607,327,673,393,0,360,false,p);int[] colors=loadingPalette();p.setShader(new SweepGradient(640,360,colors,null));g.save();g.rotate((SystemClock.uptimeMillis()%1200)*.3f,640,360);g.drawArc(607,327,673,393,-90,300,false,p);g.restore();p.setShader(null);p.setStyle(Paint.Style.FILL);postInvalidateDelayed(50);}
                // The pause screen shows only for a user pause, never while a seek is in progress.
                boolean paused=intentionalPause&&!seek.active;if((controlsVisible||seek.active||intentionalPause)){
                // The pause screen shows the logo or title, meta, description and up to four
                // circular cast photos. Otherwise top and bottom gradients are drawn, and the
                // bottom one grows while seeking.
                if(paused){rect(0,0,1280,720,0x33000000,0);gradient(547,173,0,0x99000000);text("YOU'RE WATCHING",64,145,15,0xffd0d0d6,true);if(!logo(64,161,450,71))wrap(card.title,64,190,587,2,37);if(!card.meta.isEmpty()&&!card.meta.contains(card.title))text(card.meta,64,244,18,0xffd0d0d6,false);wrap(card.desc,64,287,587,2,17);boolean hasCast=false;for(String name:castNames)if(name!=null&&!name.isEmpty())hasCast=true;if(hasCast){text(series()?"In this series":"In this movie",64,370,16,Color.WHITE,true);for(int i=0;i<4;i++)if(castNames[i]!=null){float cx=64+i*145+43;Bitmap photo=castPhotos[i];if(photo!=null){g.save();Path clip=new Path();clip.addCircle(cx,427,42,Path.Direction.CW);g.clipPath(clip);p.setColor(Color.WHITE);g.drawBitmap(photo,null,new RectF(cx-42,385,cx+42,469),p);g.restore();}wrap(castNames[i],cx-62,495,125,1,15);if(castRoles[i]!=null&&!castRoles[i].isEmpty())wrap("as "+castRoles[i],cx-62,520,125,1,13);}}}else{gradient(0,133,0xb3000000,0);gradient(seek.active?347:507,seek.active?373:213,0,0xe6000000);if(!seek.active){if(!logo(123,31,360,45))wrap(card.title,123,65,900,1,19);}}
                // The next-episode pill moves up to y 355 while seeking. The bar is 980 units from
                // x 150 and shows the seek target during a seek, with the origin drawn lighter. A
                // preview frame is drawn only if taken within 1.5 s of the target; its left edge
                // is clamped to 64..960, so progress 0.5 puts it at 512.
                if(nextCard()!=null){boolean focused=controlsRow==6;float y=seek.active?355:547;g.save();g.translate(0,y-547);rect(1020,547,196,43,focused?Color.WHITE:0x99000000,22);int c=focused?Color.BLACK:Color.WHITE;p.setColor(c);p.setStrokeWidth(2.5f);g.drawLine(1039,568,1055,568,p);g.drawLine(1048,561,1055,568,p);g.drawLine(1048,575,1055,568,p);text("Next episode",1067,575,16,c,true);g.restore();}back();long shown=seek.active?seek.target:player.getCurrentPosition();float progress=duration>0?Math.max(0f,Math.min(1f,shown/(float)duration)):0;rect(150,610,980,seek.active?5.3f:4,0x4dffffff,2);if(seek.active&&duration>0)rect(150,610,Math.min(1f,seek.origin/(float)duration)*980,5.3f,0x8cffffff,2);rect(150,610,progress*980,seek.active?5.3f:4,MainActivity.RED,2);p.setColor(Color.WHITE);g.drawCircle(150+progress*980,612,(controlsRow==0&&explicitControls)?10:seek.active?9.3f:7.3f,p);if(controlsRow==0&&explicitControls){p.setColor(Color.BLACK);g.drawCircle(150+progress*980,612,5,p);}text(time(Math.max(0,shown)),64,617,16,Color.WHITE,false);text(time(Math.max(0,duration)),1170,617,16,Color.WHITE,false);if(seek.active){float left=Math.max(64,Math.min(960,150+progress*980-128));if(seekImage!=null&&Math.abs(seekImageTime-seek.target)<=1500){p.setColor(Color.WHITE);g.drawBitmap(seekImage,null,new RectF(left,426,left+256,570),p);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2.7f);rect(left,426,256,144,Color.WHITE,8);p.setStyle(Paint.Style.FILL);}}
                else if(paused){boolean focused=controlsRow==1;rect(565,640,150,43,focused?Color.WHITE:0x99000000,22);text("▶  Resume",590,668,16,focused?Color.BLACK:Color.WHITE,true);}
                else{int[] ids=series()?new int[]{1,4,3,5}:new int[]{1,4,5};String[] labels=series()?new String[]{"Pause","Audio & subtitles","Episodes","Video Quality"}:new String[]{"Pause","Audio & subtitles","Video Quality"};float sum=0;for(int i=0;i<ids.length;i++)sum+=pillWidth(labels[i],controlsRow==1&&button==ids[i])+14;float cx=(1280-sum+14)/2,y=662;for(int i=0;i<ids.length;i++){boolean focused=controlsRow==1&&button==ids[i];pill(ids[i],cx,y,labels[i],focused);cx+=pillWidth(labels[i],focused)+14;}}}
            // Undoes the design-unit scale.
            g.restore(); }
            /**
             * Only the next-episode pill and back arrow take touches, and only while controls are
             * shown. The action fires on ACTION_UP, and other actions are consumed.
             */
            @Override public boolean onTouchEvent(MotionEvent e){ if(!controlsVisible)return super.onTouchEvent(e);float x=e.getX()*1280f/getWidth(),y=e.getY()*720f/getHeight();if(nextCard()!=null&&x>=1020&&x<=1216&&y>=(seek.active?355:547)&&y<=(seek.active?398:590)){if(e.getAction()==MotionEvent.ACTION_UP)playNext();return true;}if(x>=64&&x<=107&&y>=24&&y<=67){if(e.getAction()==MotionEvent.ACTION_UP)a.stopVideo();return true;}return super.onTouchEvent(e);}
            /**
             * Branch order matters. Row 6 and up-navigation come first. Left and right then seek
             * directly unless the pause screen or explicit controls are showing. Down commits a
             * seek and moves to the buttons. Back cancels a seek, then hides controls, then exits.
             * Media keys jump 10 s, clamped to 0..duration. While controls are hidden, any D-pad
             * key only reveals the button row. Repeats faster than 120 ms are dropped.
             */
            @Override public boolean onKeyDown(int key,KeyEvent event){ if(released)return true; if((controlsVisible||seek.active)&&key==KeyEvent.KEYCODE_DPAD_UP){explicitControls=true;if(controlsRow==1)controlsRow=0;else if(controlsRow==0&&nextCard()!=null)controlsRow=6;else controlsRow=4;showControls();return true;} if(key==KeyEvent.KEYCODE_DPAD_DOWN&&controlsRow==6){controlsRow=0;explicitControls=true;showControls();return true;} if((key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER)&&controlsRow==6){playNext();return true;} if(key==KeyEvent.KEYCODE_DPAD_LEFT&&controlsRow==6){controlsRow=0;explicitControls=true;showControls();return true;} if((key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER)&&controlsRow==0&&explicitControls&&!seek.active){skip(0);return true;} if((key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT)&&!((intentionalPause||explicitControls)&&!seek.active&&controlsVisible)){if(event.getRepeatCount()>0){long now=SystemClock.uptimeMillis();if(now-lastRepeat<120)return true;lastRepeat=now;}controlsRow=0;int direction=key==KeyEvent.KEYCODE_DPAD_RIGHT?1:-1;long now=SystemClock.uptimeMillis();if(heldDirection!=direction||now-lastSeekKeyTime>SEEK_HOLD_SUSTAIN_MS){heldDirection=direction;holdStart=now;}lastSeekKeyTime=now;skip(direction*SeekState.step(now-holdStart));return true;} if(key==KeyEvent.KEYCODE_DPAD_DOWN){if(seek.active)commitSeek();explicitControls=true;controlsRow=1;button=1;showControls();return true;} if(key==KeyEvent.KEYCODE_BACK||key==KeyEvent.KEYCODE_DPAD_UP)explicitControls=false; if(nextStarted>0){if((key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER)&&controlsRow==6){playNext();return true;}if(key==KeyEvent.KEYCODE_BACK||key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT){nextCancelled=true;nextStarted=0;}} if(key==KeyEvent.KEYCODE_BACK){if(seek.active)cancelSeek();else if(controlsVisible&&!intentionalPause){controlsVisible=false;renderCues();invalidate();}else a.stopVideo();return true;} if(key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||key==KeyEvent.KEYCODE_SPACE){toggle();return true;} if(key==KeyEvent.KEYCODE_MEDIA_REWIND||key==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD){player.seekTo(Math.max(0,Math.min(duration>0?duration:Long.MAX_VALUE,player.getCurrentPosition()+(key==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD?10000:-10000))));return true;} if(!controlsVisible&&!seek.active&&(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT||key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER)){controlsRow=1;button=1;showControls();return true;}if(event.getRepeatCount()>0){long now=SystemClock.uptimeMillis();if(now-lastRepeat<120)return true;lastRepeat=now;}if(key==KeyEvent.KEYCODE_MENU){tracks();return true;}if(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT){if(controlsRow==1&&!seek.active){int[] ids=series()?new int[]{1,4,3,5}:new int[]{1,4,5};int index=0;for(int i=0;i<ids.length;i++)if(ids[i]==button)index=i;button=ids[Math.max(0,Math.min(ids.length-1,index+(key==KeyEvent.KEYCODE_DPAD_RIGHT?1:-1)))];showControls();}else if(controlsRow==0||seek.active){
                        // In the button row, left and right move through the ids, clamped at both
                        // ends. In row 0 or during a seek they step the seek with hold
                        // acceleration. Center commits a seek, or acts on the focused row or
                        // button.
                        int direction=key==KeyEvent.KEYCODE_DPAD_RIGHT?1:-1;long now=SystemClock.uptimeMillis();if(heldDirection!=direction||now-lastSeekKeyTime>SEEK_HOLD_SUSTAIN_MS){heldDirection=direction;holdStart=now;}lastSeekKeyTime=now;skip(direction*SeekState.step(now-holdStart));}return true;}if(key==KeyEvent.KEYCODE_DPAD_UP){if(!seek.active)controlsRow=controlsRow==1?0:(controlsRow!=0||player.isPlaying()||nextCard()==null?4:6);showControls();return true;}if(key==KeyEvent.KEYCODE_DPAD_DOWN){if(!seek.active){controlsRow=controlsRow!=4?1:0;if(controlsRow==1)button=1;}showControls();return true;}if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER){explicitControls=false;if(seek.active)commitSeek();else if(controlsRow==6)playNext();else if(controlsRow==4)a.stopVideo();else if(controlsRow==0||button==1||intentionalPause)toggle();else if(button==4)tracks();else if(button==3)openEpisodes();else if(button==5){TrackMenu menu=new TrackMenu(a,player);menu.column=2;menu.show();}return true;}return super.onKeyDown(key,event);} } final Controls controls; Bitmap titleLogo; String titleLogoUrl="";
        /**
         * captionLine is the last line fraction used, so renderCues can animate from it.
         */
        CueGroup lastCues; float captionLine=.9f;
        /**
         * Size setting 0 gives 0.028, 2 gives 0.046, and anything else 0.036 of the view height.
         * An unknown theme uses the light colours.
         */
        void applyCaptionStyle() { int size=a.prefs.getInt("caption_size",1);String theme=a.prefs.getString("caption_theme","light");boolean shadow=a.prefs.getBoolean("caption_shadow",true); int fg=theme.equals("contrast")?Color.YELLOW:theme.equals("dark")?Color.BLACK:Color.WHITE,bg=theme.equals("dark")?0xddffffff:theme.equals("contrast")?0xbb000000:Color.TRANSPARENT; captions.setStyle(new CaptionStyleCompat(fg,bg,Color.TRANSPARENT,shadow?CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW:CaptionStyleCompat.EDGE_TYPE_NONE,Color.BLACK,Typeface.create("sans-serif",Typeface.NORMAL))); captions.setFractionalTextSize(size==0?.028f:size==2?.046f:.036f); renderCues(); }
        // Lift subtitles above visible controls and animate the shift.
        void renderCues(){ if(lastCues==null)return; int setting=Math.max(0,Math.min(2,a.prefs.getInt("caption_position",0))); float preset=new float[]{.90f,.83f,.76f}[setting]; float next=Math.min(preset,seek.active?.61f:controlsVisible?.67f:preset); float from=captionLine; captionLine=next; ArrayList<Cue> cues=new ArrayList<>(); for(Cue cue:lastCues.cues) cues.add(cue.text!=null?cue.buildUpon().setLine(next,Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_END).setPosition(.5f).setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE).setTextAlignment(Layout.Alignment.ALIGN_CENTER).setSize(.86f).build():cue); captions.setCues(cues); float distance=from-next; if(Math.abs(distance)>.005f&&getHeight()>0){captions.animate().cancel();captions.setTranslationY(distance*getHeight());captions.animate().translationY(0).setDuration(180).start();} }
        /**
         * Each call restarts the 10-second hide timer. Controls hide only while playing and not
         * seeking, so they stay up when paused.
         */
        void showControls() { controlsVisible=true; renderCues(); controls.invalidate(); if(hideTask!=null)a.ui.removeCallbacks(hideTask); hideTask=()->{if(!released&&!seek.active&&player.isPlaying()){controlsVisible=false;controlsRow=0;renderCues();controls.invalidate();}};a.ui.postDelayed(hideTask,10000); }

        /**
         * The first step records the origin and the play state, then pauses. Each step cancels the
         * pending seek, so rapid presses issue one exact seek 180 ms after the last. That frame
         * triggers captureSeekFrame. Nothing happens while duration is 0.
         */
        void focusControls(){if(!released){controls.requestFocus();showControls();}} void skip(long delta) { if(duration<=0)return;if(!seek.active){seek.begin(player.getCurrentPosition(),duration);seekResume=player.getPlayWhenReady();player.pause();thumbs.stop();}seek.move(delta);seekImage=null;seekFrameTarget=seek.target;if(seekTask!=null)a.ui.removeCallbacks(seekTask);final long requested=seek.target;seekTask=()->{if(!released&&seek.active&&seek.target==requested){player.setSeekParameters(SeekParameters.EXACT);player.seekTo(requested);Log.i("MirrorPlayer","Seek preview requested_ms="+requested);}};a.ui.postDelayed(seekTask,180);showControls();controls.invalidate(); }

        /**
         * Waits 65 ms for the frame to settle. The frame is skipped if the target moved, the
         * player is not READY, or the position is more than 1.5 s off. Late bitmaps are recycled.
         */
        void captureSeekFrame(){ final long requested=seek.target; if(snapshotTask!=null)a.ui.removeCallbacks(snapshotTask); snapshotTask=()->{ if(released||!seek.active||seek.target!=requested||player.getPlaybackState()!=Player.STATE_READY||Math.abs(player.getCurrentPosition()-requested)>1500)return; snapshotFrame(256,144,bitmap->{ if(bitmap==null)return; if(released||!seek.active||seek.target!=requested){bitmap.recycle();return;} seekImage=bitmap;seekImageTime=player.getCurrentPosition();controls.invalidate();Log.i("MirrorPlayer","Seek preview rendered_ms="+seekImageTime+" requested_ms="+requested);});}; a.ui.postDelayed(snapshotTask,65); }
        /**
         * Compares cumulative decoder counters with the previous sample. New drops during normal
         * playback turn off thumbnail and background work, the same as the dropped-frames
         * listener.
         */
        void sampleVideo(long wallNow){if(wallNow-lastVideoSample<5_000)return;lastVideoSample=wallNow;DecoderCounters counters=player.getVideoDecoderCounters();if(counters==null)return;counters.ensureUpdated();int dropped=counters.droppedBufferCount,rendered=counters.renderedOutputBufferCount;if(dropped>sampledDropped&&player.isPlaying()&&!seek.active){lastVideoDropMs=wallNow;thumbs.stop();a.artworkUpgradeSafe=false;a.enrichment.downloadEnabled=false;}Format format=player.getVideoFormat();Log.i("ChitrivoPlayback","sample_rendered="+Math.max(0,rendered-sampledRendered)+" dropped="+Math.max(0,dropped-sampledDropped)+" fps="+(format==null?-1:format.frameRate)+" buffering="+buffering+" seek="+seek.active);sampledDropped=dropped;sampledRendered=rendered;}
        /**
         * The surface must be valid. The copy arrives on a.ui, and on failure or release the
         * bitmap is recycled and the consumer gets null.
         */
        void snapshotFrame(int width,int height,Consumer<Bitmap> consumer){if(released||!videoSurface.getHolder().getSurface().isValid()){consumer.accept(null);return;}Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);try{PixelCopy.request(videoSurface,bitmap,result->{Bitmap copy=bitmap;if(released||result!=PixelCopy.SUCCESS){copy.recycle();copy=null;}consumer.accept(copy);},a.ui);}catch(Exception e){bitmap.recycle();consumer.accept(null);Log.w("ChitrivoPerf","frame_copy_unavailable="+e.getClass().getSimpleName());}}
        /**
         * Cancels the pending preview seek and snapshot, then seeks exactly to the target. It
         * always resumes playback and clears a user pause.
         */
        void commitSeek(){ if(!seek.active||released)return; long target=seek.target;if(seekTask!=null)a.ui.removeCallbacks(seekTask);if(snapshotTask!=null)a.ui.removeCallbacks(snapshotTask);seek.end();thumbs.stop();seekImage=null;intentionalPause=false;player.setSeekParameters(SeekParameters.EXACT);player.seekTo(target);player.play();Log.i("MirrorPlayer","Seek committed target_ms="+target);showControls(); }

        /**
         * Returns to the position held before the seek, and resumes only if playback was running
         * then.
         */
        void cancelSeek(){ if(!seek.active)return; long origin=seek.origin; if(seekTask!=null)a.ui.removeCallbacks(seekTask);if(snapshotTask!=null)a.ui.removeCallbacks(snapshotTask);seek.end();thumbs.stop();seekImage=null;player.setSeekParameters(SeekParameters.EXACT);player.seekTo(origin);if(seekResume)player.play();showControls(); }

        /**
         * A seek in progress is committed instead. Pausing sets intentionalPause, which keeps the
         * pause screen up and stops the startup callback from calling play().
         */
        void toggle() { if(controlsRow==3)controlsRow=0; if(seek.active){commitSeek();return;} if(player.getPlayWhenReady()){UsageAnalytics.media(a,"video_pause",card.id,"video",a.provider,-1);intentionalPause=true;player.pause();}else{intentionalPause=false;player.play();} controlsRow=1;button=1;showControls(); }

        /**
         * Matches by raw id. The loop stops one before the end, so the last episode, or a title
         * not in the list, gives null.
         */
        MainActivity.Card nextCard(){for(int i=0;i<a.episodes.size()-1;i++)if(ProviderCatalog.raw(a.episodes.get(i).id).equals(ProviderCatalog.raw(card.id)))return a.episodes.get(i+1);return null;}

        /**
         * Copies the next episode's data and fills in series and season fields, defaulting
         * episode_number to its 1-based list position. A JSON failure is ignored and playback
         * still starts.
         */
        void playNext(){MainActivity.Card next=nextCard();if(next==null)return;try{JSONObject d=next.data==null?new JSONObject():new JSONObject(next.data.toString());String sid=card.data==null?"":card.data.optString("series_id");d.put("series_id",sid.isEmpty()&&a.opened!=null?a.opened.id:sid).put("series_title",card.data==null?card.title:card.data.optString("series_title",card.title)).put("episode_title",next.title).put("episode_number",d.optInt("episode_number",a.episodes.indexOf(next)+1)).put("season_number",d.optInt("season_number",card.data==null?1:card.data.optInt("season_number",1))).put("season_id",d.optString("season_id",card.data==null?"":card.data.optString("season_id")));next.data=d;}catch(Exception ignored){}nextCancelled=true;nextStarted=0;a.play(next);}

        void openEpisodes(){a.showEpisodeOverlay();}

        /**
         * A pending seek is committed before the track menu opens over the player.
         */
        void tracks() { if(seek.active)commitSeek(); showControls(); new TrackMenu(a,player).show(); }

        /**
         * Reads durations and positions before player.release(), which must come last. Watched
         * time is saved, posted work is cancelled, and progress is deleted after completion or
         * saved when the position is above 0. A second call returns at once.
         */
        void release(){ if(released)return; a.recordTasteSession(discoveryKey,workBudget.played,player.getDuration());UsageAnalytics.leave(a,"leave_watch");if(analyticsStarted)UsageAnalytics.media(a,"watch_duration",card.id,"video",a.provider,workBudget.played/1000);released=true;a.ai.settings.edit().putLong("watched_" + discoveryKey, discoveryBase + workBudget.played).apply();for(Bitmap photo:castPhotos)if(photo!=null)photo.recycle();a.enrichment.downloadEnabled=false;if(thumbs!=null)thumbs.release();if(hideTask!=null)a.ui.removeCallbacks(hideTask);if(seekTask!=null)a.ui.removeCallbacks(seekTask);if(tick!=null)a.ui.removeCallbacks(tick);if(scrubTask!=null)a.ui.removeCallbacks(scrubTask);if(snapshotTask!=null)a.ui.removeCallbacks(snapshotTask);seekImage=null; long position=player.getCurrentPosition();if(completed)a.prefs.edit().remove("progress_"+a.provider+"_"+card.id).apply();else if(position>0){a.prefs.edit().putInt("progress_"+a.provider+"_"+card.id,(int)Math.min(Integer.MAX_VALUE,position)).putInt("duration_"+a.provider+"_"+card.id,(int)Math.min(Integer.MAX_VALUE,Math.max(0,duration))).apply();a.remember(card);}player.release(); }
        /**
         * Formats milliseconds as m:ss or h:mm:ss: 65000 gives "1:05", 3725000 gives "1:02:05",
         * and negatives show "0:00".
         */
        String time(long value){long s=Math.max(0,value/1000);return s>=3600?String.format(Locale.US,"%d:%02d:%02d",s/3600,s/60%60,s%60):String.format(Locale.US,"%d:%02d",s/60,s%60);}
}
