/*
 * Runs the full-screen Live TV screen: a background worker fetches the channel configuration, the
 * main thread splits the result into an optional "Activate Playlist" channel and the browsable
 * channels, and choosing a channel builds a fresh ExoPlayer inside a new video box. If an
 * activation channel exists and its session is not yet marked ready, activate() plays it muted
 * under a cover until a frame has rendered and the player is still ready 3 s later, then plays any
 * pending channel. All delayed work (control hiding, watch-time ticks, activation timeout and
 * confirmation) shares one main-thread Handler, and many paths clear it entirely with
 * removeCallbacksAndMessages(null). releasePlayer runs before any player is replaced, so watch
 * time is flushed and, outside activation, a stop event is recorded.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its state in package-visible fields, which LiveTvPlaybackListener reads and writes
 * directly.
 */
public final class LiveTvActivity extends Activity {
    LiveTvBrowser ui;
    /**
     * A single thread, so loads run one after another; the loading flag already stops a second
     * load from being queued while one is running. It is shut down in onDestroy.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * channels holds every imported channel except the activation one; visible is the ordered list
     * that next() and channelIndex step through.
     */
    final ArrayList<JSONObject> channels = new ArrayList<>();
    final ArrayList<JSONObject> visible = new ArrayList<>();
    ListView list; Spinner groups; EditText search; TextView status; FrameLayout root;
    ProgressBar buffering; TextView now; ExoPlayer player; TextureView texture;
    /**
     * watchSince is the elapsedRealtime at which the current timing span began, or 0 while nothing
     * is being timed; analyticsWatchMs totals the time watched on the current channel, and
     * analyticsReportedMs is the part already sent.
     */
    Button retry; LiveTvHistory history; long watchSince=0, analyticsWatchMs=0, analyticsReportedMs=0;
    /**
     * Saves history in 5 s steps: it flushes the finished span and, if playback is still running
     * outside activation, opens a new span and reschedules itself.
     */
    final Runnable watchTick=new Runnable(){public void run(){flushWatch();if(playing&&!activating&&player!=null&&player.isPlaying()){watchSince=SystemClock.elapsedRealtime();handler.postDelayed(this,5000);} }};
    /**
     * playing is true whenever the video box is shown, including during activation; activating
     * spans the whole activation run; activationWaiting is set once its first frame has rendered;
     * afterActivation is the channel to open once activation finishes; channelIndex is -1 when
     * current is not in visible.
     */
    FrameLayout listLoading; ArrayAdapter<String> adapter; JSONObject current, activation, afterActivation; boolean playing, loading, closed, resumePlayback, activating, activationWaiting, activated, needReactivation; String selectedGroup="All channels"; int channelIndex=-1;
    /**
     * activationSessionKey is empty until the first load finishes and then holds the digest
     * computed there.
     */
    String activationSessionKey=""; FrameLayout videoBox, activationCover; ProgressBar activationProgress; TextView activationText; LinearLayout activationActions;
    SeekFramePreview seekFrame; LinearLayout browser, playbackHeader, playbackControls; TextView liveBadge; Button pause; FrameLayout errorPanel;
    /**
     * Posted for 30 s by activate(); when it fires it turns the activation cover into the failure
     * state.
     */
    final Handler handler=new Handler(Looper.getMainLooper()); final Runnable activationTimeout=this::activationFailed;
    /**
     * Hides the overlays only while a real channel is actually playing with no error panel, then
     * moves focus to the focusable video box so later D-pad presses still reach dispatchKeyEvent.
     */
    final Runnable hideControls=()->{if(playing&&!activating&&errorPanel==null&&player!=null&&player.isPlaying()){playbackHeader.setVisibility(View.GONE);playbackControls.setVisibility(View.GONE);if(errorPanel==null&&videoBox!=null)videoBox.requestFocus();}};
    /**
     * ui must exist before load() runs, because load reads the focused URL and drives the busy
     * state through it.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);root=new FrameLayout(this);root.setBackgroundColor(0xff0d0d12);setContentView(root);UsageAnalytics.screen(this,"Live TV","Live TV");history=new LiveTvHistory(this);ui=new LiveTvBrowser(this);browser=ui;status=ui.status;search=ui.search;root.addView(browser,new FrameLayout.LayoutParams(-1,-1));load();}
    int dp(float v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}
    TextView label(String t,int s){TextView v=new TextView(this);v.setText(t);v.setTextSize(s);v.setTextColor(0xffffffff);return v;}
    /**
     * Must run after videoBox has been created, since header, controls and spinner are added into
     * it. The logo is shown only if it is already in the logo cache. Focus is wired so Down from
     * Back lands on Pause and Up from any control returns to Back.
     */
    Button button(String t,Runnable r){return PlayerChrome.button(this,t,r);}    void playerControls(JSONObject c){playbackHeader=new LinearLayout(this);playbackHeader.setGravity(Gravity.CENTER_VERTICAL);playbackHeader.setPadding(ui.u(96),ui.u(42),ui.u(96),ui.u(30));playbackHeader.setBackgroundColor(0xb8000000);Button back=button("‹ Channels",()->showChannels());playbackHeader.addView(back,new LinearLayout.LayoutParams(-2,ui.u(64)));Bitmap logo=ui.logos.cache.get(c.optString("logo"));if(logo!=null){ImageView image=new ImageView(this);image.setImageBitmap(logo);image.setScaleType(ImageView.ScaleType.FIT_CENTER);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ui.u(80),ui.u(56));lp.leftMargin=ui.u(24);playbackHeader.addView(image,lp);}LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);text.setPadding(ui.u(24),0,ui.u(20),0);now=ui.text(c.optString("name"),30);now.setTypeface(null,android.graphics.Typeface.BOLD);now.setSingleLine();now.setEllipsize(TextUtils.TruncateAt.END);text.addView(now,new LinearLayout.LayoutParams(-1,ui.u(38)));TextView group=ui.text(c.optString("group"),22);group.setTextColor(0xffa9a9b6);group.setSingleLine();group.setEllipsize(TextUtils.TruncateAt.END);text.addView(group,new LinearLayout.LayoutParams(-1,ui.u(26)));playbackHeader.addView(text,new LinearLayout.LayoutParams(0,ui.u(64),1));liveBadge=ui.text("● LIVE",22);liveBadge.setTextColor(0xffff5264);playbackHeader.addView(liveBadge);videoBox.addView(playbackHeader,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));playbackControls=new LinearLayout(this);playbackControls.setGravity(Gravity.CENTER);playbackControls.setPadding(ui.u(96),ui.u(24),ui.u(96),ui.u(54));playbackControls.setBackgroundColor(0xb8000000);Button previous=button("‹  Previous",()->next(-1));pause=button("Ⅱ  Pause",()->togglePause());Button nextButton=button("Next  ›",()->next(1));Button live=button("●  Go Live",()->{if(player!=null){player.seekToDefaultPosition();player.play();pause.setText("Ⅱ  Pause");liveBadge.setText("● LIVE");liveBadge.setTextColor(0xffff5264);armHide();}});for(Button button:new Button[]{previous,pause,nextButton,live}){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,ui.u(64));lp.setMargins(ui.u(8),0,ui.u(8),0);playbackControls.addView(button,lp);}retry=button("Retry",()->retryPlayback());retry.setVisibility(View.GONE);playbackControls.addView(retry,new LinearLayout.LayoutParams(-2,ui.u(64)));videoBox.addView(playbackControls,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));back.setId(View.generateViewId());pause.setId(View.generateViewId());back.setNextFocusDownId(pause.getId());for(Button button:new Button[]{previous,pause,nextButton,live})button.setNextFocusUpId(back.getId());videoBox.setFocusable(true);buffering=new ProgressBar(this);buffering.setIndeterminateTintList(ColorStateList.valueOf(0xffe50936));videoBox.addView(buffering,new FrameLayout.LayoutParams(ui.u(48),ui.u(48),Gravity.CENTER));}
    /**
     * Restarts the 10 s hide timer, so each key press while the controls are visible pushes hiding
     * back.
     */
    void armHide(){handler.removeCallbacks(hideControls);handler.postDelayed(hideControls,10000);}
    /**
     * Reads playWhenReady before flipping it, so the labels describe the new state; resuming shows
     * "BEHIND LIVE" because playback continues from the paused position until Go Live seeks to the
     * default position.
     */
    void togglePause(){if(player==null)return;boolean playing=player.getPlayWhenReady();player.setPlayWhenReady(!playing);pause.setText(playing?"▶  Play":"Ⅱ  Pause");liveBadge.setText(playing?"PAUSED":"BEHIND LIVE");liveBadge.setTextColor(0xffaaaab6);playbackHeader.setVisibility(View.VISIBLE);playbackControls.setVisibility(View.VISIBLE);armHide();}
    /**
     * With a supported activation channel, a retry first drops the saved session and reruns
     * activation, then plays the same channel through afterActivation; without one it simply
     * rebuilds the player.
     */
    void retryPlayback(){if(current==null)return;if(activation!=null&&!activation.optBoolean("unsupported")){afterActivation=current;LiveTvSession.invalidate(activationSessionKey);activate();return;}play(current);}
    /**
     * Stops the watch tick and flushes time before showing the panel. Any earlier panel is
     * removed, so only one exists; while errorPanel is non-null, hideControls does nothing and
     * keys use normal focus navigation.
     */
    void playbackError(){handler.removeCallbacks(watchTick);flushWatch();buffering.setVisibility(View.GONE);handler.removeCallbacks(hideControls);if(errorPanel!=null)videoBox.removeView(errorPanel);errorPanel=new FrameLayout(this);errorPanel.setBackgroundColor(0xff15151b);LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);p.setGravity(Gravity.CENTER);p.setPadding(ui.u(40),ui.u(36),ui.u(40),ui.u(36));TextView title=ui.text("This channel isn’t available right now",30);title.setTypeface(null,android.graphics.Typeface.BOLD);title.setGravity(Gravity.CENTER);p.addView(title);TextView message=ui.text("Try again, or choose another channel.",24);message.setTextColor(0xffa9a9b6);message.setPadding(0,ui.u(20),0,ui.u(32));p.addView(message);LinearLayout actions=new LinearLayout(this);actions.setGravity(Gravity.CENTER);Button retryButton=button("Retry",()->retryPlayback());Button next=button("Next channel",()->next(1));Button categories=button("‹ Channels",()->showChannels());for(Button b:new Button[]{retryButton,next,categories}){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,ui.u(64));lp.setMargins(ui.u(6),0,ui.u(6),0);actions.addView(b,lp);}p.addView(actions);errorPanel.addView(p,new FrameLayout.LayoutParams(-1,-2));FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ui.u(920),-2,Gravity.CENTER);videoBox.addView(errorPanel,lp);retryButton.requestFocus();}
    /**
     * Clears all pending handler work, including an activation timeout, and remembers whether a
     * channel was on screen so onResume can rebuild it.
     */
    @Override protected void onPause(){UsageAnalytics.leave(this,"leave_screen");handler.removeCallbacksAndMessages(null);resumePlayback=playing;if(player!=null)releasePlayer();super.onPause();}
    /**
     * A paused activation is restarted from scratch with a new cover rather than resumed.
     */
    @Override protected void onResume(){super.onResume();AccessState.check(this,false,()->{});if(resumePlayback&&current!=null){resumePlayback=false;if(activating){removeActivationCover();activate();}else play(current);}}
    /**
     * closed makes any load result still queued for the UI thread return without touching views.
     */
    @Override protected void onDestroy(){closed=true;if(ui!=null)ui.close();handler.removeCallbacksAndMessages(null);releasePlayer();worker.shutdownNow();super.onDestroy();}

    void load(){
        // The focused URL is captured before the reload so the browser can restore it, and a
        // non-null value also stops focusGrid from moving focus later.
        if(loading)return;loading=true;String selectedUrl=ui.focusedUrl();ui.busy(true);showListLoading();
        worker.execute(()->{
            // The session key digests the user id with the playlist URL, or with "central" when
            // there is none, so readiness is tracked per user and playlist. When fetchOnDevice is
            // set, the channel list comes from LiveTvPlaylist.fetch instead of the server
            // response.
            try{JSONObject config=CloudSync.request("GET","/v1/live-tv",null);String session=TitleEnrichment.digest(AuthActivity.uid()+"|"+config.optString("playlistUrl","central"));JSONObject resolved=config.optBoolean("fetchOnDevice")?LiveTvPlaylist.fetch(config):config;JSONArray items=resolved.optJSONArray("channels");ArrayList<JSONObject> imported=new ArrayList<>();if(items!=null)for(int i=0;i<items.length();i++){JSONObject c=items.optJSONObject(i);if(c!=null)imported.add(c);}CatalogBridge.importChannels(this,imported);
                // A channel named "Activate Playlist" (trimmed, any case) is kept out of the list
                // and becomes the activation channel; if several match, the last one wins.
                runOnUiThread(()->{if(closed)return;activationSessionKey=session;activated=LiveTvSession.ready(session);loading=false;ui.busy(false);hideListLoading();channels.clear();activation=null;for(JSONObject c:imported){if(c.optString("name").trim().equalsIgnoreCase("Activate Playlist"))activation=c;else channels.add(c);}
                    // The requested channel name is matched case-insensitively, and the extra is
                    // removed so a later refresh does not open it again.
                    String requested=getIntent().getStringExtra("channel_name");if(requested!=null){for(JSONObject item:channels)if(requested.equalsIgnoreCase(item.optString("name"))){afterActivation=item;break;}getIntent().removeExtra("channel_name");}
                    ui.loaded(selectedUrl);if(activated&&activation!=null)Log.i("LiveTv","ACTIVATION_SESSION_REUSED");
                    // Activation runs only when there are channels to show and the session is not
                    // ready. Otherwise the screen counts as activated, a requested channel plays
                    // at once, and a reload that had a focused item keeps that focus instead of
                    // calling focusGrid.
                    if(channels.isEmpty())ui.panel(resolved.optBoolean("configured")?"No channels yet":"Live TV is not configured",resolved.optBoolean("configured")?"The playlist has no channels. Try refreshing.":"The central channel list has not been added yet.","Refresh",()->load());else if(!activated&&activation!=null){activate();return;}else{activated=true;if(afterActivation!=null){JSONObject next=afterActivation;afterActivation=null;play(next);return;}if(selectedUrl!=null)return;}
                    ui.focusGrid();});
            }catch(Exception e){Log.w("LiveTv","LIST_"+e.getClass().getSimpleName());
                // A failed refresh keeps the channels already loaded and only reports the failure
                // in the status line; a blank panel with Retry appears only when nothing is
                // loaded.
                runOnUiThread(()->{if(closed)return;loading=false;ui.busy(false);hideListLoading();if(channels.isEmpty()){ui.panel("Couldn’t load Live TV","Check your connection and try again.","Retry",()->load());ui.focusGrid();}else ui.statusMessage("Refresh failed · Your existing channels are still available");});
            }});
    }

    /**
     * Playback starts only inside the AccessState callback, so every channel switch, retry and
     * activation passes this check first.
     */
    void play(JSONObject c){AccessState.check(this,true,()->playAllowed(c));}
    /**
     * The previous player is released before current changes, so its flushed watch time and stop
     * event are booked against the old channel. The activation channel is kept out of screen and
     * start analytics. If the cover exists it is brought above the new video box so activation
     * playback stays hidden.
     */
    void playAllowed(JSONObject c){if(c.optBoolean("unsupported")){Toast.makeText(this,"This channel uses a licence format Chitrivo doesn’t support yet. Choose another channel.",Toast.LENGTH_LONG).show();return;}releasePlayer();analyticsWatchMs=0;analyticsReportedMs=0;current=c;if(!c.optString("name").trim().equalsIgnoreCase("Activate Playlist")){UsageAnalytics.screen(this,c.optString("name")+" Live TV Watch Page","Live Watch");UsageAnalytics.channel(this,"live_channel_start",c,-1);}channelIndex=visible.indexOf(c);playing=true;ui.hideKeyboard();browser.setVisibility(View.GONE);if(videoBox!=null)root.removeView(videoBox);videoBox=new FrameLayout(this);videoBox.setBackgroundColor(Color.BLACK);root.addView(videoBox,new FrameLayout.LayoutParams(-1,-1));if(activationCover!=null)activationCover.bringToFront();seekFrame=new SeekFramePreview(this,videoBox);texture=new TextureView(this);FrameLayout.LayoutParams videoParams=new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER);videoBox.addView(texture,videoParams);errorPanel=null;playerControls(c);
        try{
            // Only User-Agent and Referer are taken from the channel's headers, and empty values
            // are skipped.
            Map<String,String> headers=new HashMap<>();JSONObject h=c.optJSONObject("headers");if(h!=null){for(String key:new String[]{"User-Agent","Referer"})if(!h.optString(key).isEmpty())headers.put(key,h.optString(key));}
            // These headers go on every HTTP request, and the same map is reused as DRM licence
            // request headers below.
            DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent(headers.getOrDefault("User-Agent","Chitrivo/LiveTV")).setDefaultRequestProperties(headers).setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(12_000).setReadTimeoutMs(15_000);
            player=new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(http)).build();
            // The activation channel plays muted, since it only needs to render and stay ready.
            player.setVolume(activating?0f:1f);
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true);
            player.setVideoTextureView(texture);
            // Only logs HTTP status failures, tagged by whether the playlist, a media segment or
            // an initialization segment failed; it does not affect playback.
            player.addAnalyticsListener(new AnalyticsListener(){public void onLoadError(EventTime eventTime,LoadEventInfo loadInfo,MediaLoadData mediaInfo,IOException error,boolean wasCanceled){if(!(error instanceof HttpDataSource.InvalidResponseCodeException))return;HttpDataSource.InvalidResponseCodeException http=(HttpDataSource.InvalidResponseCodeException)error;String target=mediaInfo.dataType==C.DATA_TYPE_MANIFEST?"playlist":mediaInfo.dataType==C.DATA_TYPE_MEDIA?"media segment":mediaInfo.dataType==C.DATA_TYPE_MEDIA_INITIALIZATION?"initialization segment":"other";Log.w("LiveTv","Channel "+c.optString("number",c.optString("id"))+" "+target+" HTTP "+http.responseCode);}});
            // Timing and history are skipped during activation. A new span starts only if none is
            // open, and history.save with 0 ms marks the channel as started before any time is
            // added.
            player.addListener(new Player.Listener(){public void onIsPlayingChanged(boolean isPlaying){if(activating)return;if(isPlaying&&current!=null){if(watchSince==0)watchSince=SystemClock.elapsedRealtime();history.save(current,0,true);handler.removeCallbacks(watchTick);handler.postDelayed(watchTick,5000);}else{handler.removeCallbacks(watchTick);flushWatch();}}
                // Reaching the end of a live stream counts as an error, except when activation
                // already has its first frame, where it completes activation.
                public void onPlaybackStateChanged(int s){if(buffering!=null)buffering.setVisibility(s==Player.STATE_BUFFERING?View.VISIBLE:View.GONE);if(s==Player.STATE_READY&&!activating)armHide();if(s==Player.STATE_ENDED){if(activating&&activationWaiting)completeActivation();else playbackError();}}
                // Fires once per activation run: after 3 s, activation completes only if the
                // player is still READY; otherwise the 30 s timeout stays armed.
                public void onRenderedFirstFrame(){if(!activating||activationWaiting)return;activationWaiting=true;handler.postDelayed(()->{if(activating&&player!=null&&player.getPlaybackState()==Player.STATE_READY)completeActivation();},3_000);}
                // A DRM licence failure invalidates the saved activation session, so the next
                // Retry goes through activation again.
                public void onPlayerError(PlaybackException error){Log.w("LiveTv","PLAYBACK_"+error.getErrorCodeName());if(activating){activationFailed();return;}needReactivation=error.errorCode==PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED;if(needReactivation)LiveTvSession.invalidate(activationSessionKey);playbackError();}
                // Letterboxes inside the box: for 1920×1080 video (aspect 1.78) in a 2000×1000
                // box, 2.0 > 1.78, so width becomes 1000×1.78 ≈ 1777 and height stays 1000; in a
                // 1920×1200 box, height becomes 1920/1.78 = 1080.
                public void onVideoSizeChanged(VideoSize size){if(size.width<=0||size.height<=0)return;videoBox.post(()->{if(texture==null||videoBox==null)return;float aspect=size.width*size.pixelWidthHeightRatio/size.height;int width=videoBox.getWidth();int height=videoBox.getHeight();if((float)width/Math.max(1,height)>aspect)width=(int)(height*aspect);else height=(int)(width/aspect);texture.setLayoutParams(new FrameLayout.LayoutParams(width,height,Gravity.CENTER));});}
            });
            // DASH is chosen by manifest_type "dash" (exact case) or ".mpd" in the URL, HLS by
            // "hls" in any case or ".m3u8"; otherwise the media source factory infers the type. A
            // missing url throws and ends in the setup failure path.
            MediaItem.Builder builder=new MediaItem.Builder().setUri(c.getString("url"));String lowerUrl=c.getString("url").toLowerCase(Locale.ROOT);if(c.optString("manifest_type").equals("dash")||lowerUrl.contains(".mpd"))builder.setMimeType(MimeTypes.APPLICATION_MPD);else if(c.optString("manifest_type").equalsIgnoreCase("hls")||lowerUrl.contains(".m3u8"))builder.setMimeType(MimeTypes.APPLICATION_M3U8);
            // A DRM type of "clearkey" selects ClearKey and any other value Widevine; a missing
            // licenseUrl throws into the setup failure path.
            JSONObject drm=c.optJSONObject("drm");if(drm!=null)builder.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(drm.optString("type").equals("clearkey")?C.CLEARKEY_UUID:C.WIDEVINE_UUID).setLicenseUri(drm.getString("licenseUrl")).setLicenseRequestHeaders(headers).build());
            // DASH streams are built with an explicit DashMediaSource on the same HTTP factory;
            // all other types go through the player's default media source factory.
            if(c.optString("manifest_type").equals("dash")||lowerUrl.contains(".mpd"))player.setMediaSource(new DashMediaSource.Factory(http).createMediaSource(builder.build()));else player.setMediaItem(builder.build());
            // Focus lands on Pause, and the controls hide after 10 s unless a key restarts the
            // timer.
            player.prepare();player.play();pause.requestFocus();handler.removeCallbacks(hideControls);handler.postDelayed(hideControls,10000);
        }catch(Exception setup){Log.w("LiveTv","SETUP_"+setup.getClass().getSimpleName());if(activating)activationFailed();else playbackError();}
    }
    /**
     * Clears every pending handler task first, including watch ticks and a previous activation's
     * timeout or 3 s check.
     */
    void activate(){Log.i("LiveTv","ACTIVATION_START");
        handler.removeCallbacksAndMessages(null);
        if(activation==null)return;
        if(activation.optBoolean("unsupported")){
            ui.statusMessage("The playlist activation channel uses an unsupported licence format.");
            return;
        }
        // Any cover from an earlier attempt is removed, so retries never stack covers.
        removeActivationCover();
        activating=true;
        activationWaiting=false;
        activationCover=new FrameLayout(this);
        activationCover.setBackgroundColor(0xff0d0d12);
        activationCover.setClickable(true);
        activationCover.setFocusable(true);

        LinearLayout p=new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setGravity(Gravity.CENTER);
        activationProgress=new ProgressBar(this);
        activationProgress.setIndeterminateTintList(
                ColorStateList.valueOf(0xffe50936));
        p.addView(activationProgress,new LinearLayout.LayoutParams(
                ui.u(48),ui.u(48)));
        activationText=ui.text("Activate List",28);
        activationText.setGravity(Gravity.CENTER);
        activationText.setPadding(0,ui.u(24),0,ui.u(18));
        p.addView(activationText);
        TextView note=ui.text("This usually takes a few seconds.",24);
        note.setTextColor(0xffa9a9b6);
        note.setGravity(Gravity.CENTER);
        p.addView(note);
        activationActions=new LinearLayout(this);
        // Cancels this attempt's timeout and rebuilds the cover before starting again.
        activationActions.addView(button("Retry",()->{
            handler.removeCallbacks(activationTimeout);
            removeActivationCover();
            activate();
        }),new LinearLayout.LayoutParams(-2,ui.u(64)));
        activationActions.addView(button("Back",()->destination("home")),
                new LinearLayout.LayoutParams(-2,ui.u(64)));
        activationActions.setVisibility(View.GONE);
        p.addView(activationActions);
        activationCover.addView(p,new FrameLayout.LayoutParams(-1,-1));
        root.addView(activationCover,new FrameLayout.LayoutParams(-1,-1));

        handler.removeCallbacks(activationTimeout);
        // If no frame has rendered and held READY within 30 s, activationFailed shows the retry
        // actions.
        handler.postDelayed(activationTimeout,30_000);
        // playAllowed brings this cover to the front after it adds the new video box.
        play(activation);
    }
    void completeActivation(){
        // Cancels the timeout and the 3 s confirmation before marking the session ready for later
        // loads. The activation player is released while activating is still set, so no stop
        // event is sent for it.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        activating=false;
        activated=true;
        LiveTvSession.markReady(activationSessionKey);
        needReactivation=false;
        activationWaiting=false;
        removeActivationCover();
        if(afterActivation!=null){
            JSONObject next=afterActivation;
            afterActivation=null;
            play(next);
        }else{
            showChannels();
            ui.statusMessage(visible.size()+" channels");
        }
    }
    void activationFailed(){
        // Ignores late timeouts or player errors that arrive after activation has already finished
        // or been abandoned. activating stays true afterwards, so keys still go to the cover's
        // actions.
        if(!activating)return;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if(activationProgress!=null)activationProgress.setVisibility(View.GONE);
        if(activationText!=null)activationText.setText("Live TV couldn’t get ready. Please try again.");
        if(activationActions!=null){
            activationActions.setVisibility(View.VISIBLE);
            // Child 0 is the Retry button.
            activationActions.getChildAt(0).requestFocus();
        }
    }
    /**
     * Also drops the text and action references, so a later activationFailed finds them null and
     * skips them.
     */
    void removeActivationCover(){if(activationCover!=null){root.removeView(activationCover);activationCover=null;}activationText=null;activationActions=null;}
    /**
     * Returns the chosen tab to the caller through the result intent and closes the screen.
     */
    void destination(String tab){handler.removeCallbacksAndMessages(null);releasePlayer();setResult(RESULT_OK,new Intent().putExtra("tab",tab));finish();}
    void showListLoading(){listLoading=new FrameLayout(this);listLoading.setBackgroundColor(0xff0d0d12);listLoading.setClickable(true);TextView t=ui.text("Loading Live Hub…",28);t.setGravity(Gravity.CENTER);listLoading.addView(t,new FrameLayout.LayoutParams(-1,-1));root.addView(listLoading,new FrameLayout.LayoutParams(-1,-1));}
    void hideListLoading(){if(listLoading!=null){root.removeView(listLoading);listLoading=null;}}
    /**
     * Tries offsets step, 2×step and onward up to the list size, skipping unsupported channels;
     * adding twice the size keeps the modulo non-negative. With 5 channels, channelIndex 0 and
     * step -1, the first try is (0-1+10)%5 = 4; from channelIndex -1 with step 1 it is 0. The last
     * try lands back on the current channel, and if every channel is unsupported nothing plays.
     */
    void next(int step){if(visible.isEmpty())return;for(int tries=1;tries<=visible.size();tries++){int next=(channelIndex+step*tries+visible.size()*2)%visible.size();if(!visible.get(next).optBoolean("unsupported")){play(visible.get(next));return;}}}
    /**
     * Closes the open span, saves it to history and adds it to the analytics total; watch time is
     * reported only once at least 60 s is unreported. For example, with 65 000 ms total and 0
     * reported, 65 s is sent and 65 000 becomes the reported mark.
     */
    void flushWatch(){if(watchSince<=0||current==null||history==null)return;long watchedMs=SystemClock.elapsedRealtime()-watchSince;watchSince=0;history.save(current,watchedMs,false);analyticsWatchMs+=watchedMs;if(!activating&&analyticsWatchMs-analyticsReportedMs>=60_000){UsageAnalytics.channel(this,"live_watch_time",current,(analyticsWatchMs-analyticsReportedMs)/1000);analyticsReportedMs=analyticsWatchMs;}}
    /**
     * The stop event is skipped during activation, and watch time is flushed before the player is
     * released.
     */
    void releasePlayer(){if(player!=null&&!activating)UsageAnalytics.channel(this,"live_channel_stop",current,-1);if(seekFrame!=null){seekFrame.close();seekFrame=null;}handler.removeCallbacks(watchTick);flushWatch();if(player!=null){player.release();player=null;}}
    /**
     * Clears all pending work and resumePlayback, so backing out of a channel is not undone by a
     * later onResume.
     */
    void showChannels(){UsageAnalytics.screen(this,"Live TV","Live TV");handler.removeCallbacksAndMessages(null);releasePlayer();playing=false;resumePlayback=false;if(videoBox!=null){root.removeView(videoBox);videoBox=null;}browser.setVisibility(View.VISIBLE);ui.restoreCurrent();}
    /**
     * Key releases for navigation keys are consumed while browsing, so only presses reach ui.key
     * and the default Back handling on release never runs there. During activation, Back leaves
     * the screen and other keys are ignored until the failure actions show. While playing, hidden
     * controls turn Left/Right into 10 s seeks when the seek succeeds, and any other key only
     * reveals the controls.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){int key=event.getKeyCode();if(event.getAction()!=KeyEvent.ACTION_DOWN){if(!playing&&ui!=null&&!ui.editing&&(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT||key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_BACK))return true;return super.dispatchKeyEvent(event);}if(playing){if(activating){if(key==KeyEvent.KEYCODE_BACK){destination("home");return true;}return activationActions!=null&&activationActions.getVisibility()==View.VISIBLE?super.dispatchKeyEvent(event):true;}if(key==KeyEvent.KEYCODE_BACK){showChannels();return true;}if(key==KeyEvent.KEYCODE_CHANNEL_UP){next(1);return true;}if(key==KeyEvent.KEYCODE_CHANNEL_DOWN){next(-1);return true;}if(errorPanel!=null)return super.dispatchKeyEvent(event);if(key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){togglePause();return true;}if(playbackControls.getVisibility()!=View.VISIBLE&&seekFrame!=null&&(key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT)&&seekFrame.seek(player,texture,key==KeyEvent.KEYCODE_DPAD_LEFT?-10_000:10_000)){armHide();return true;}if(playbackControls.getVisibility()!=View.VISIBLE){playbackHeader.setVisibility(View.VISIBLE);playbackControls.setVisibility(View.VISIBLE);pause.requestFocus();armHide();return true;}armHide();}else if(ui!=null&&ui.key(key))return true;return super.dispatchKeyEvent(event);}
}
