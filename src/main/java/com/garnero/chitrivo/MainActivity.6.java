package com.garnero.chitrivo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.firebase.auth.FirebaseAuth;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static class Card {
        String id = "", title = "", desc = "", art = "", logo = "", rating = "", meta = "", trailer = ""; JSONObject data;
    }
    FrameLayout root; Screen screen; WebView web; CloudSync cloud; AiAssist ai; TitleEnrichment enrichment; CatalogBridge studio; DiscoveryPilot discovery;
    CaptionPreview captionPreview; AppUpdates updates; FirebaseAuth.AuthStateListener accountListener; Card opened;
    HomeArtwork homeArtwork; ArtworkCache artwork;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService api = Executors.newSingleThreadExecutor(), previewApi = Executors.newFixedThreadPool(2), images = Executors.newFixedThreadPool(3);
    final Set<String> pending = Collections.synchronizedSet(new HashSet<>());
    final Map<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * The cache limit is in bytes, since sizeOf returns getByteCount; one 1600x900 ARGB_8888
     * bitmap takes about 5.8 MB, so roughly four fit.
     */
    final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    String page = "all";
    String imageReferer = "";
    boolean busy = true, stopped = false, detailOpen = false, playing = false;
    ProviderCatalog providerCatalog = new ProviderCatalog(this);
    boolean previewVisible = false;
    int episodeRequest = 0; boolean episodesLoading = false;

    @Override
    protected void onDestroy() {
        // Update and account listeners are released even when the view was never built; the early
        // return then skips the rest.
        if (updates != null) updates.close(); if (accountListener != null) FirebaseAuth.getInstance().removeAuthStateListener(accountListener);
        if (root == null) { super.onDestroy(); return; }

        if (captionPreview != null) captionPreview.close();
        if (discovery != null) discovery.close();
        if (ai != null) ai.close(); providerCatalog.close(); if (homeArtwork != null) homeArtwork.close(); if (studio != null) studio.close(); if (enrichment != null) enrichment.close(); stopIntroAudio();
        if (cloud != null) cloud.close();
        // The JavaScript bridge is removed before the WebView is destroyed.
        if (web != null) { web.removeJavascriptInterface("Native"); web.destroy(); }

        // Setting stopped makes bitmap() return null from here on, and clearing the handler drops
        // queued redraws before the executors are shut down.
        stopPreview(); stopped = true; ui.removeCallbacksAndMessages(null);
        api.shutdownNow(); previewApi.shutdownNow(); images.shutdownNow(); bitmaps.evictAll(); super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first stops playback, then closes the detail view, and leaves the activity only
        // from the Home tab of the "all" page; anywhere else it returns there.
        if (playing) stopVideo();
        else if (detailOpen) { stopPreview(); detailOpen = false; if (web != null) web.setLayerType(View.LAYER_TYPE_HARDWARE, null); episodeRequest++; episodesLoading = false; refresh(); scheduleFocus(); }
        else if (page.equals("all") && screen.tab == 1) super.onBackPressed();
        else { page = "all"; screen.tab = 1; loadHome(); }
    }

    // Returns a cached bitmap, or starts a background load and returns null until it is ready.
    Bitmap bitmap(String url) {
        if (stopped || url == null || !url.startsWith("https://")) return null;
        Bitmap found = bitmaps.get(url); if (found != null) return found;
        // A failed URL is not retried for 60 seconds, so a broken image is not refetched on every
        // frame.
        Long when = failed.get(url); if (when != null && System.currentTimeMillis() - when < 60000) return null;
        // Adding to pending also skips URLs already being fetched; past 30 in-flight loads the
        // request is dropped without being marked failed, so a later draw retries it.
        if (!pending.add(url)) return null; if (pending.size() > 30) { pending.remove(url); return null; }
        // The referer is read here so the background load uses the value current at request time,
        // not a later one.
        String referer = imageReferer;
        // Whatever the outcome, the finally block clears pending and redraws, which calls bitmap()
        // again and picks up the cached result.
        images.execute(() -> {
            try {
                byte[] bytes = artwork.get(url, referer);
                // The first decode reads only the dimensions, so the sample size can be chosen
                // before any pixels are allocated.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1;
                // Downsample until the decoded width is at most 1600 pixels.
                while (bounds.outWidth / bounds.inSampleSize > 1600) bounds.inSampleSize *= 2;
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // An undecodable byte array gives null and goes into the same 60-second backoff as
                // a thrown error.
                if (decoded != null) bitmaps.put(url, decoded); else failed.put(url, System.currentTimeMillis());
            } catch (Exception e) { failed.put(url, System.currentTimeMillis()); }
            finally { pending.remove(url); onUI(() -> refresh()); }
        });
        return null;
    }

    class Screen extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Canvas c; int row = 0, item = 0, tab = 1, navIndex = 1, heroButton = 0; boolean nav = false, heroButtons = false; float anim = 1f; long animationStart = 0;
        Screen(){ super(MainActivity.this); setLayerType(View.LAYER_TYPE_HARDWARE,null); setFocusable(true); setFocusableInTouchMode(true); requestFocus(); }
        void reset(){ row=item=0; nav=heroButtons=false; anim=1f; }
        void box(float x,float y,float w,float h,int color,float r){p.setShader(null);p.setColor(color);p.setStyle(Paint.Style.FILL);c.drawRoundRect(x,y,x+w,y+h,r,r,p);} 
        void text(String s,float x,float y,float size,int color,boolean bold){p.setShader(null);p.setStyle(Paint.Style.FILL);p.setColor(color);p.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));p.setTextSize(size);c.drawText(s==null?"":s,x,y,p);}        String fit(String s,float size,float max){p.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));p.setTextSize(size);if(p.measureText(s)<=max)return s;int n=p.breakText(s,true,max-p.measureText("…"),null);return s.substring(0,Math.max(0,n))+"…";}
        // Wraps plain text (tags stripped) into at most max lines, breaking at spaces where possible.
        void lines(String s,float x,float y,float size,float w,int max,int color){p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));p.setTextSize(size);s=s.replaceAll("<[^>]+>","").replace("&amp;","&");for(int i=0;i<max&&!s.isEmpty();i++){int count=p.breakText(s,true,w,null);if(count==0)break;if(count<s.length()){int space=s.lastIndexOf(' ',count);if(space>count/2)count=space;}String line=s.substring(0,count).trim();if(i==max-1&&count<s.length())line=fit(line+"…",size,w);text(line,x,y+i*(size+7),size,color,false);s=s.substring(count).trim();}}
        /**
         * With fit the whole image is letterboxed inside the box; without it the image covers the
         * box and is clipped. Example: 1000x500 into 910x510 without fit scales by 1.02 to
         * 1020x510, cutting 55 pixels off each side.
         */
        void gradient(float x,float y,float w,float h,int a,int b,boolean horizontal){p.setShader(new LinearGradient(x,y,horizontal?x+w:x,horizontal?y:y+h,a,b,Shader.TileMode.CLAMP));c.drawRect(x,y,x+w,y+h,p);p.setShader(null);}void fallback(float x,float y,float w,float h){gradient(x,y,w,h,0xFF25252C,0xFF15151C,false);} void art(String url,float x,float y,float w,float h,boolean fit){Bitmap b=bitmap(url);if(b==null){fallback(x,y,w,h);return;}p.setShader(null);p.setColor(0xFFF6F6F8);float s=fit?Math.min(w/b.getWidth(),h/b.getHeight()):Math.max(w/b.getWidth(),h/b.getHeight());float dw=b.getWidth()*s,dh=b.getHeight()*s;c.save();c.clipRect(x,y,x+w,y+h);c.drawBitmap(b,null,new RectF(x+(w-dw)/2,y+(h-dh)/2,x+(w+dw)/2,y+(h+dh)/2),p);c.restore();}
        void focus(float x,float y,float w,float h){p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setColor(0xFFF6F6F8);p.setStrokeWidth(3);c.drawRoundRect(x-3,y-3,x+w+3,y+h+3,7,7,p);p.setStyle(Paint.Style.FILL);} void button(String s,float x,float y,float w,boolean focused){box(x,y,w,43,focused?0xFFF6F6F8:0xBB39393F,5);text(s,x+17,y+28,18,focused?0xFF111115:0xFFF6F6F8,true);}
        /**
         * While an animation is under 180 ms old, each frame requests another.
         */
        @Override protected void onDraw(Canvas canvas) {
            // Everything is laid out on a 1280x720 canvas scaled to the view; with a preview showing,
            // only the area around the preview window is painted so the video stays visible.
            c=canvas;c.save();c.scale(getWidth()/1280f,getHeight()/720f);c.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR); boolean full=previewVisible; if(!full)c.drawColor(0xFF101014);else if(!detailOpen){box(0,0,610,720,0xFF101014,0);box(610,0,670,110,0xFF101014,0);box(1230,110,50,349,0xFF101014,0);box(610,459,670,261,0xFF101014,0);} Card hero=detailOpen?opened:current();
            // The outline is drawn one pixel outside the 610..1230 by 110..459 window left
            // unpainted for the preview.
            if(hero!=null){if(previewVisible){if(!detailOpen){p.setStyle(Paint.Style.STROKE);p.setColor(0xFF494950);p.setStrokeWidth(2);c.drawRect(609,109,1231,460,p);p.setStyle(Paint.Style.FILL);}else{gradient(0,0,1060,720,0xD9101014,0x11101014,true);gradient(0,0,1280,105,0xC9101014,0x00101014,false);gradient(0,370,1280,350,0x00101014,0xCF101014,false);} } else {
                art(hero.art,370,0,910,510,false);gradient(200,0,820,510,0xFF101014,0x00101014,true);gradient(0,300,1280,240,0x00101014,0xFF101014,false);}
            }
            else gradient(0,0,1280,720,0xFF191921,0xFF101014,false); header(); if(detailOpen)drawDetail();else drawHome(hero); if(busy){box(0,0,1280,720,0x77000000,0);box(507,321,266,62,0xEE25252B,12);text("Loading…",589,360,22,0xFFF6F6F8,true);} c.restore();if(animationStart>0&&System.currentTimeMillis()-animationStart<180)postInvalidateOnAnimation();
        }
        void header(){
            // navIndex 5 is the logo box; indexes 0 to 4 are the labels below.
            box(45,27,30,30,nav&&navIndex==5?0xFFF6F6F8:0xFF22ACB1,5);text("P",54,50,21,nav&&navIndex==5?0xFF101014:0xFFF6F6F8,true);
            String[] labels={"⌕","Home","Shows","Movies","My List"};int[] xs={425,493,599,706,817};int[] widths={47,92,95,99,105};for(int i=0;i<5;i++){boolean focused=nav&&navIndex==i;if(focused||tab==i)box(xs[i]-13,26,widths[i],34,focused?0xFFF6F6F8:0xB52D2D33,20);text(labels[i],xs[i],49,i==0?25:18,focused?0xFF101014:0xFFF6F6F8,focused||tab==i);}
            text("NETFLIX",1093,50,28,0xFFE50914,true);
        }
    }
}
