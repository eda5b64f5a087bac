/*
 * Plays a YouTube video, whose id comes from the "videoId" extra, in a full-screen WebView below a
 * back button. The page it loads is built around the YouTube IFrame API. Remote keys become calls
 * to the page's remote() function, and player errors come back through the TrailerEvents bridge to
 * show a message at the bottom. Menu reloads the page; Back or the button finishes the activity.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

    /** Embedded YouTube trailer playback controlled by the remote. */
public final class TrailerActivity extends Activity {
        WebView web; FrameLayout root; TextView message; String id;
        @Override public void onCreate(Bundle saved) {
      super.onCreate(saved); id=getIntent().getStringExtra("videoId");
      // The id is pasted unescaped into a JavaScript string literal in load(), so only 6 to 30
      // letters, digits, '_' or '-' are accepted.
      if(id==null||!id.matches("[A-Za-z0-9_-]{6,30}")){finish();return;}
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            root=new FrameLayout(this);root.setBackgroundColor(Color.BLACK);setContentView(root);
      web=new WebView(this);web.setBackgroundColor(Color.BLACK);
      // JavaScript and DOM storage are enabled for the IFrame API, and playback without a user
      // gesture lets onReady start the video.
      web.getSettings().setJavaScriptEnabled(true);web.getSettings().setDomStorageEnabled(true);
      web.getSettings().setMediaPlaybackRequiresUserGesture(false);web.getSettings().setAllowFileAccess(false);
      // The bridge name must match the TrailerEvents calls in the page script.
      web.getSettings().setAllowContentAccess(false);web.addJavascriptInterface(new Events(),"TrailerEvents");
      web.setWebChromeClient(new WebChromeClient());
      web.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){Uri uri=request.getUrl();String host=uri.getHost();return!"https".equals(uri.getScheme())||host==null||!(host.equals("youtube.com")||host.endsWith(".youtube.com")||host.endsWith(".youtube-nocookie.com"));}});
      // The 56-pixel top margin leaves room for the back button, which is 56 pixels tall.
      FrameLayout.LayoutParams webLayout=new FrameLayout.LayoutParams(-1,-1);webLayout.topMargin=56;root.addView(web,webLayout);
      Button back=new Button(this);back.setText("← Back to Chitrivo");back.setOnClickListener(v->finish());FrameLayout.LayoutParams b=new FrameLayout.LayoutParams(330,56);root.addView(back,b);
      message=new TextView(this);message.setTextColor(Color.WHITE);message.setBackgroundColor(0xCC000000);message.setTextSize(18);message.setPadding(30,20,30,20);
      // The message is pinned to the bottom and stays hidden until the player reports an error.
      message.setVisibility(View.GONE);FrameLayout.LayoutParams status=new FrameLayout.LayoutParams(-1,-2);status.gravity=Gravity.BOTTOM;root.addView(message,status);load();
        }
        /**
         * Rebuilds the whole page on each call, so Menu restarts playback from the beginning after
         * an error.
         */
        void load() {
      message.setVisibility(View.GONE);
      // remote() ignores keys until the player exists. 'ok' pauses when the state is 1 (playing)
      // and plays otherwise; left and right seek 10 seconds, never below 0.
      String html="<!doctype html><meta name='referrer' content='strict-origin-when-cross-origin'>"+
       "<style>html,body,#player{margin:0;width:100%;height:100%;background:#000;overflow:hidden}</style>"+
       "<div id='player'></div><script src='https://www.youtube.com/iframe_api'></script>"+
       "<script>var player;function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',videoId:'"+id+"',"+
       "playerVars:{autoplay:1,controls:1,playsinline:1,origin:'https://player.example'},"+
       "events:{onReady:function(e){e.target.playVideo()},onError:function(e){TrailerEvents.error(e.data)}}})}"+
       "function remote(k){if(!player||!player.getPlayerState)return;if(k==='ok'){player.getPlayerState()===1?player.pauseVideo():player.playVideo()}"+
       "else player.seekTo(Math.max(0,player.getCurrentTime()+(k==='right'?10:-10)),true)}</script>";
      // The base URL matches the origin given in playerVars.
      web.loadDataWithBaseURL("https://player.example"+"/",html,"text/html","UTF-8",null);web.requestFocus();
        }
        /**
         * Keys are caught here, before the WebView can handle them.
         */
        @Override public boolean dispatchKeyEvent(KeyEvent e) {
      if(e.getAction()==KeyEvent.ACTION_DOWN){int k=e.getKeyCode();
       if(k==KeyEvent.KEYCODE_BACK){finish();return true;} if(k==KeyEvent.KEYCODE_MENU){load();return true;}
       // Play/pause acts like OK, and the key is consumed so the WebView does not handle it too.
       if(k==KeyEvent.KEYCODE_DPAD_LEFT||k==KeyEvent.KEYCODE_DPAD_RIGHT||k==KeyEvent.KEYCODE_DPAD_CENTER||k==KeyEvent.KEYCODE_ENTER||k==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE){String direction=k==KeyEvent.KEYCODE_DPAD_LEFT?"left":k==KeyEvent.KEYCODE_DPAD_RIGHT?"right":"ok";web.evaluateJavascript("remote('"+direction+"')",null);return true;}
      }return super.dispatchKeyEvent(e);
        }
        /**
         * The video is paused through JavaScript before the WebView itself is paused.
         */
        @Override protected void onPause() {if(web!=null){web.evaluateJavascript("if(player&&player.pauseVideo)player.pauseVideo()",null);web.onPause();}super.onPause();}
        @Override protected void onResume() {super.onResume();if(web!=null)web.onResume();}
        @Override protected void onDestroy() {if(web!=null){web.removeJavascriptInterface("TrailerEvents");web.destroy();}super.onDestroy();}
        /**
         * The bridge is called on a WebView background thread, so view changes go through
         * runOnUiThread; code is the IFrame API's error value.
         */
        final class Events { @JavascriptInterface public void error(int code){runOnUiThread(()->{message.setText("This trailer cannot play in the embedded player ("+code+"). Press Menu to retry or Back to return.");message.setVisibility(View.VISIBLE);});}}
}
