package com.garnero.chitrivo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;
import android.widget.FrameLayout;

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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static class Card { String id="",title="",desc="",art="",logo="",rating="",meta="",trailer=""; JSONObject data; }

    FrameLayout root; WebView web;
    SharedPreferences prefs;
    AiAssist ai;
    final Handler ui=new Handler(Looper.getMainLooper());
    boolean introInProgress=true;
    String provider="nf";
    boolean detailOpen=false;
    long previewSecondWatchedMs=0;
    Runnable previewEnd;
    float previewCornerRadius=0f;
    final Map<String,JSONObject> previewLinks=new ConcurrentHashMap<>();
    final Map<String,Long> previewLinkTimes=new ConcurrentHashMap<>();
    String previewStream="", previewReferer="";
    volatile int previewGeneration=0;
    boolean previewVisible=false, previewActive=false, previewAiSelected=false;
    long previewAiStartMs=0;
    ExoPlayer previewPlayer;
    SubtitleView previewCaptions;
    Runnable previewTimeout;
    TextureView previewView; HeroOverlayView heroOverlay;
    String previewState="";
    boolean active=true, previewOnScreen=false; float previewZoom=1.35f;
    boolean previewPaintAcknowledged=false;

    /**
     * Builds a muted preview player on a new TextureView for card c. Every callback compares its
     * captured gen with previewGeneration and does nothing once they differ, so a superseded
     * preview cannot touch shared state.
     */
    void preparePreview(Card c, String stream, String referer, int gen, long requestStart){
        previewStream=stream; previewReferer=referer;
        previewZoom=1.35f;
        previewSecondWatchedMs=0;
        if(!previewAllowed(c,gen)) return;
        previewView=new TextureView(this);
        previewView.setOpaque(false); previewView.setFocusable(false); previewView.setClickable(false);
        previewView.setOutlineProvider(new ViewOutlineProvider(){@Override public void getOutline(View v, Outline o){o.setRoundRect(0,0,v.getWidth(),v.getHeight(),detailOpen?0f:previewCornerRadius);}});
        previewView.setClipToOutline(true);
        FrameLayout.LayoutParams pp=previewLayout();
        // Inserts the preview below the web view, or below heroOverlay when there is no web view,
        // so those stay drawn on top. Captions go one slot above the video.
        int playerIndex=web!=null?root.indexOfChild(web):(heroOverlay==null?root.getChildCount():root.indexOfChild(heroOverlay));
        root.addView(previewView,playerIndex,pp);
        previewCaptions=new SubtitleView(this); previewCaptions.setFractionalTextSize(0.045f); previewCaptions.setBottomPaddingFraction(0.08f);
        root.addView(previewCaptions,playerIndex+1,previewLayout());
        if(heroOverlay!=null&&!detailOpen) root.bringChildToFront(heroOverlay);
        try{
            Map<String,String>h=new HashMap<>(); h.put("X-Requested-With","NetmirrorNewTV v1.0");
            if(!referer.isEmpty()) h.put("Referer",referer);
            DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:136.0) Gecko/20100101 Firefox/136.0 /OS.GatuNewTV v1.0").setDefaultRequestProperties(h).setConnectTimeoutMs(10000).setReadTimeoutMs(12000).setAllowCrossProtocolRedirects(true);
            DefaultTrackSelector ts=new DefaultTrackSelector(this);
            // Preview quality is capped at 854x480 and 1 Mbps, and the lowest bitrate is forced.
            // Text tracks stay disabled unless subtitles_enabled is set.
            ts.setParameters(ts.buildUponParameters().setMaxVideoSize(854,480).setMaxVideoBitrate(1_000_000).setForceLowestBitrate(true).setPreferredAudioLanguage(prefs.getString("audio_language",null)).setPreferredTextLanguage(prefs.getString("subtitle_language",null)).setTrackTypeDisabled(C.TRACK_TYPE_AUDIO,false).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,!prefs.getBoolean("subtitles_enabled",false)));
            // Short buffers (start after 1 s, hold up to 7 s, resume after 0.5 s or 1 s) keep
            // start-up quick. Time thresholds take priority over the 8 MiB byte target.
            DefaultLoadControl lc=new DefaultLoadControl.Builder().setBufferDurationsMs(1000,7000,500,1000).setTargetBufferBytes(8*1024*1024).setPrioritizeTimeOverSizeThresholds(true).build();
            ExoPlayer mp=new ExoPlayer.Builder(this,new DefaultRenderersFactory(this).setEnableDecoderFallback(true)).setTrackSelector(ts).setLoadControl(lc).setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this,http))).build();
            previewPlayer=mp;
            // Playback starts silent. Volume is raised only by the unmute poll below or by the
            // scene-change fade.
            mp.setVolume(0); mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true);
            mp.setVideoTextureView(previewView); mp.setPlayWhenReady(false);
            String servicePreview=ProviderCatalog.provider(c.id,provider);
            JSONObject cachedLink=previewLinks.get(servicePreview+":"+ProviderCatalog.raw(c.id));
            // A cached link may carry its own _preview_id, and that id then keys the AI scene and
            // duration lookups.
            String previewMediaId=cachedLink==null?ProviderCatalog.raw(c.id):cachedLink.optString("_preview_id",ProviderCatalog.raw(c.id));
            long scanStartedMs=(ai!=null&&prefs.getBoolean("ai_previews",true))?ai.start(servicePreview,previewMediaId):0;
            previewAiSelected=prefs.getBoolean("ai_previews",true)&&ai!=null&&ai.selectedScene(servicePreview,previewMediaId);
            previewAiStartMs=previewAiSelected?scanStartedMs:0;
            JSONObject found=ai==null?null:ai.cache.get("preview:"+servicePreview+":"+ProviderCatalog.raw(previewMediaId));
            long secondScanStartMs=found==null?0:found.optLong("secondStartMs",0);
            // Two scenes far enough apart: play a 30 s clip of the first, then continue from the second.
            boolean highlights=scanStartedMs>0&&secondScanStartMs>0&&Math.abs(scanStartedMs-secondScanStartMs)>=30_000;
            // Duration fallback order is the stored duration, then the link hint, then the card's
            // runtime or duration field.
            long cachedDuration=prefs.getInt("duration_"+servicePreview+"_"+previewMediaId,0);
            if(cachedDuration<=0&&cachedLink!=null) cachedDuration=cachedLink.optLong("_duration_hint_ms",0);
            if(cachedDuration<=0&&c.data!=null) cachedDuration=PreviewStart.durationMs(str(c.data,"runtime","duration"));
            // In highlights mode the clipping sets the start, so the position is 0. Otherwise the
            // AI scene start is used, or else half the duration, e.g. 5_400_000 ms gives 2_700_000
            // ms.
            long initialPosition=highlights?0L:(scanStartedMs>0?scanStartedMs:(cachedDuration>0?Math.max(0,cachedDuration/2):0L));
            Log.i("MirrorPreview","Preview prepare_ms="+(SystemClock.elapsedRealtime()-requestStart)+" initial_ms="+initialPosition);
            mp.addAnalyticsListener(new AnalyticsListener(){
                @Override public void onLoadCompleted(EventTime time, LoadEventInfo info, MediaLoadData data){
                    if(gen!=previewGeneration)return;
                    Log.i("MirrorPreview","Preview load type="+data.dataType+" host="+info.uri.getHost()+" bytes="+info.bytesLoaded+" load_ms="+info.loadDurationMs+" elapsed_ms="+(SystemClock.elapsedRealtime()-requestStart));
                }
                @Override public void onLoadError(EventTime time, LoadEventInfo info, MediaLoadData data, IOException e, boolean cancel){
                    if(gen!=previewGeneration)return;
                    Log.i("MirrorPreview","Preview load_error type="+data.dataType+" reason="+e.getClass().getSimpleName()+" cancelled="+cancel);
                }
            });
            mp.addListener(new Player.Listener(){
                boolean sought=false,revealed=false,targetFrameReady=false,sceneChanging=false;
                // This placeholder applies only until chooseStart runs, and reveal cannot pass
                // before then because sought is false.
                long target=30_000;
                void chooseStart(){
                    // Both onTimelineChanged and STATE_READY call this, and sought makes it run
                    // once per player.
                    if(sought||!previewAllowed(c,gen)||mp!=previewPlayer)return;
                    long d=mp.getDuration();
                    if(d<=0||d==C.TIME_UNSET)return;
                    sought=true;
                    long calculated=highlights?0:(scanStartedMs>0?scanStartedMs:d/2);
                    // Keeps at least 60 s before the end. For d=90_000, a midpoint of 45_000 is
                    // capped to 30_000. Any video shorter than 60 s starts at 0.
                    target=Math.min(calculated,Math.max(0,d-60_000));
                    // No seek happens when the initial position is already within 3 s. After a
                    // seek, targetFrameReady is cleared so reveal waits for a frame rendered at
                    // the new position.
                    if(Math.abs(mp.getCurrentPosition()-target)>3_000){targetFrameReady=false;mp.seekTo(target);}
                    mp.play();
                    previewActive=true;
                    Log.i("MirrorPreview","Preview start selected id="+c.id+" start_ms="+target+" selection="+(scanStartedMs>0?"AI":"MIDPOINT"));
                }
                @Override public void onTimelineChanged(Timeline timeline,int reason){chooseStart();}
                @Override public void onPlaybackStateChanged(int s){
                    if(!previewAllowed(c,gen)||mp!=previewPlayer)return;
                    if(s==Player.STATE_READY)chooseStart();
                    if(s==Player.STATE_ENDED)stopPreview();
                }
                void reveal(){
                    // Shows the preview only once, after a frame has rendered, playback is ready
                    // and the position is within 3 s of target.
                    if(!previewAllowed(c,gen)||!sought||!targetFrameReady||revealed||mp.getCurrentPosition()<target-3_000||mp.getPlaybackState()!=Player.STATE_READY)return;
                    revealed=true;
                    Log.i("MirrorPreview","Preview first_frame_ms="+(SystemClock.elapsedRealtime()-requestStart));
                    previewVisible=true;
                    startPreviewClock(mp,gen);
                    if(highlights)ui.post(new Runnable(){boolean faded=false; long sample=SystemClock.uptimeMillis(); @Override public void run(){
                        if(gen!=previewGeneration||mp!=previewPlayer||!previewVisible)return;
                        // Each tick adds at most 500 ms, so a delayed handler cannot credit a long
                        // gap as watched time.
                        long now=SystemClock.uptimeMillis(); long delta=Math.max(0,Math.min(500,now-sample)); sample=now;
                        if(mp.getCurrentMediaItemIndex()==1&&mp.isPlaying()&&active&&previewOnScreen)previewSecondWatchedMs+=delta;
                        // After 60 s of the second scene watched while active and on screen, the
                        // preview is promoted and this loop ends.
                        if(mp.getCurrentMediaItemIndex()==1&&previewSecondWatchedMs>=60_000&&active&&previewOnScreen){promoteWatchedPreview(c);return;}
                        // In the 30 s first clip, this starts a 150 ms fade at 29_600 ms, just
                        // before the clip ends.
                        if(mp.getCurrentMediaItemIndex()==0&&mp.getCurrentPosition()>=29_600&&!faded){faded=true;previewView.animate().alpha(.15f).setDuration(150).start();}
                        ui.postDelayed(this,150);
                    }});
                    if(previewAiSelected)previewAiStartMs=highlights?scanStartedMs:target;
                    // Black-bar detection runs four times, at 250, 1000, 1750 and 2500 ms, in case
                    // the first frames are not representative.
                    for(int pass=0;pass<4;pass++){final int detect=gen,at=250+pass*750;ui.postDelayed(()->detectPreviewBars(detect),at);}
                    mp.setVolume(0f);
                    // Unmuting is polled every 60 ms for up to 2 s. If the conditions are never
                    // met in that window, the preview stays silent.
                    long soundReadyBy=SystemClock.uptimeMillis()+2000;
                    ui.post(new Runnable(){@Override public void run(){
                        if(gen!=previewGeneration||mp!=previewPlayer||!previewVisible)return;
                        if(previewPaintAcknowledged&&!introInProgress&&previewOnScreen&&previewView!=null&&previewView.getAlpha()>=.99f&&mp.isPlaying()){mp.setVolume(1f);return;}
                        if(SystemClock.uptimeMillis()<soundReadyBy)ui.postDelayed(this,60);
                    }});
                    // Once the preview is visible, the 22 s start-up timeout no longer applies.
                    previewState="Preview \u00b7 Sound on"; if(previewTimeout!=null){ui.removeCallbacks(previewTimeout); previewTimeout=null;} refresh();
                    Log.i("MirrorPreview","Fullscreen preview rendering id="+c.id+" volume="+mp.getVolume()+" audio_selected="+mp.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
                    previewEnd=()->{if(gen==previewGeneration)stopPreview();};
                    // Every preview is stopped after 180 s at most.
                    ui.postDelayed(previewEnd,180_000);
                }
                @Override public void onMediaItemTransition(MediaItem item,int reason){
                    // On entering the second scene, sound is muted and the view hidden. The next
                    // first frame then fades it in and restores volume.
                    if(highlights&&mp.getCurrentMediaItemIndex()==1){mp.setVolume(0f);previewAiStartMs=secondScanStartMs;sceneChanging=true;previewView.animate().cancel();previewView.setAlpha(0f);}
                }
                @Override public void onRenderedFirstFrame(){
                    if(sceneChanging&&gen==previewGeneration){sceneChanging=false;previewView.animate().alpha(1f).setDuration(400).withEndAction(()->{if(gen==previewGeneration&&mp==previewPlayer&&previewOnScreen&&!introInProgress)mp.setVolume(1f);}).start();}
                    targetFrameReady=true;
                    // Reveal is retried shortly after each first frame and when playback starts,
                    // because its other conditions may not hold yet.
                    ui.postDelayed(()->reveal(),60);
                }
                @Override public void onIsPlayingChanged(boolean playing){if(playing)ui.postDelayed(()->reveal(),150);}
                @Override public void onCues(CueGroup cues){
                    if(previewCaptions==null)return;
                    ArrayList<Cue>list=new ArrayList<>();
                    // Text cues are placed at 78% height, centered, 86% wide. Cues with no text
                    // are kept as they are.
                    for(Cue cue:cues.cues)list.add(cue.text==null?cue:cue.buildUpon().setLine(.78f,Cue.LINE_TYPE_FRACTION).setLineAnchor(Cue.ANCHOR_TYPE_END).setPosition(.5f).setPositionAnchor(Cue.ANCHOR_TYPE_MIDDLE).setSize(.86f).build());
                    previewCaptions.setCues(list);
                }
                @Override public void onVideoSizeChanged(VideoSize size){Log.i("MirrorPreview","Preview video="+size.width+"x"+size.height);cropPreview(size.width,size.height);}
                // A failed link is removed from the cache so a later attempt does not reuse it.
                @Override public void onPlayerError(PlaybackException e){if(gen!=previewGeneration)return; Log.i("MirrorPreview","HLS preview error id="+c.id+" code="+e.getErrorCodeName()); String key=ProviderCatalog.provider(c.id,provider)+":"+ProviderCatalog.raw(c.id); previewLinks.remove(key); previewLinkTimes.remove(key); stopPreview();}
            });
            // The crop depends on the view size, so it is redone on every layout change.
            previewView.addOnLayoutChangeListener((view,l,t,r,b,ol,ot,or,ob)->{if(mp==previewPlayer){VideoSize size=mp.getVideoSize();cropPreview(size.width,size.height);}});
            MediaItem.Builder mediaItem=new MediaItem.Builder().setUri(stream);
            // Only the URI path is checked, so a query string does not hide a .m3u8 ending. The
            // mime type is then set to HLS explicitly.
            if(Uri.parse(stream).getPath()!=null&&Uri.parse(stream).getPath().toLowerCase(Locale.US).endsWith(".m3u8")) mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8);
            if(highlights){
                // Preloads about 3 s (3_000_000 µs) of the second item so the scene change is
                // quick.
                mp.setPreloadConfiguration(new ExoPlayer.PreloadConfiguration(3_000_000));
                // Item 0 is the 30 s clip starting at scanStartedMs. Item 1 runs from
                // secondScanStartMs to the end.
                mp.setMediaItems(Arrays.asList(mediaItem.build().buildUpon().setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(scanStartedMs).setEndPositionMs(scanStartedMs+30_000).build()).build(),mediaItem.build().buildUpon().setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(secondScanStartMs).build()).build()),0,0);
            }else mp.setMediaItem(mediaItem.build(),initialPosition);
            mp.prepare();
            // If nothing becomes visible within 22 s, the preview is stopped.
            previewTimeout=()->{if(gen==previewGeneration&&!previewVisible){Log.i("MirrorPreview","Preview startup timed out id="+c.id); stopPreview();}}; ui.postDelayed(previewTimeout,22_000);
        }catch(Exception e){Log.i("MirrorPreview","Preview setup failed id="+c.id+" type="+e.getClass().getSimpleName()); if(gen==previewGeneration)stopPreview();}
    }

}
