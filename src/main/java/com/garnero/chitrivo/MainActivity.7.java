package com.garnero.chitrivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
    static class Card { String id = "", title = "", desc = "", art = "", logo = "", rating = "", meta = "", trailer = ""; JSONObject data; }
    static class Shelf { String name; ArrayList<Card> cards = new ArrayList<>(); Shelf(String name) { this.name = name; } }

    final ArrayList<Shelf> shelves = new ArrayList<>();
    SharedPreferences prefs;
    WebView web;
    String base = "", provider = "nf", status = "Connecting to your library…", error = "", page = "all";
    Card opened; int focusVersion=0; boolean busy = true, authenticated = false, stopped = false, detailOpen = false, previewVisible=false, active=true;
    /**
     * An episodeIndex of -1 means no episode is focused and the detail buttons hold focus.
     */
    int detailButton=0; ArrayList<Card> episodes=new ArrayList<>(); int episodeIndex=-1;
    volatile long lastMove=0L;

    class Screen extends View {
        int row=0,item=0,tab=1,navIndex=1; boolean nav=false,heroButtons=false; int heroButton=0; Canvas c; long animationStart=0;
        Screen(){super(MainActivity.this);}
        void drawDetail(){
            Card d=opened; if(d==null)return;
            box(0,81,1280,639,0x44000000,0);
            if(!d.logo.isEmpty()&&bitmap(d.logo)!=null)art(d.logo,55,126,410,106,true); else text(fit(d.title.isEmpty()?"Title details":d.title,40,720),57,201,40,0xfff6f6f8,true);
            text(fit(d.meta,17,850),58,264,17,0xffb7b7c1,false);
            lines(d.desc,58,303,20,710,3,0xfff6f6f8);
            // A button is only highlighted while no episode is focused, so exactly one focus ring
            // shows.
            boolean saved=saved().contains(d.id); button("▶  Play",57,401,130,episodeIndex<0&&detailButton==0); button("Audio & Subtitles",202,401,220,episodeIndex<0&&detailButton==1); button((saved?"✓  My List":"+  My List"),437,401,157,episodeIndex<0&&detailButton==2); button("Back",609,401,110,episodeIndex<0&&detailButton==3);
            // The episode strip starts one before the focused episode, so the focus sits second in
            // line. It shows at most 6 episodes, 233 px apart.
            if(!episodes.isEmpty()){text("Episodes",57,492,24,0xfff6f6f8,true); int f=Math.max(0,episodeIndex-1);float sx=57;for(int i=f;i<Math.min(f+6,episodes.size());i++){Card ep=episodes.get(i);art(ep.art,sx,515,213,120,false);if(i==episodeIndex)focus(sx,515,213,120);text(fit(ep.title,16,213),sx,662,16,0xfff6f6f8,true);sx+=233;}}
            else text("Press OK to play. Back returns to browsing.",58,496,16,0xffb7b7c1,false);
        }

        @Override public boolean onKeyDown(int code,KeyEvent e){
            // Held keys repeat, but a repeat arriving within 90 ms of the last handled move is
            // swallowed. This keeps scrolling from running away. A fresh press always goes
            // through.
            if(e.getRepeatCount()>0&&System.currentTimeMillis()-lastMove<90)return true; lastMove=System.currentTimeMillis();
            // Menu and Back still work while busy. Every other key is consumed and ignored until
            // loading ends.
            if(code==KeyEvent.KEYCODE_MENU){chooseProvider();return true;} if(code==KeyEvent.KEYCODE_BACK){stopPreview();onBackPressed();return true;} if(busy)return true;
            // In the detail view, focus is either on the button row (episodeIndex -1) or on an
            // episode. Down enters the episodes at index 0, and Up returns to the buttons. Play on
            // a "t" title with episodes starts the first episode. Otherwise it plays the title
            // itself. The key is always consumed here.
            if(detailOpen){if(code==KeyEvent.KEYCODE_DPAD_DOWN&&!episodes.isEmpty())episodeIndex=Math.max(0,episodeIndex); else if(code==KeyEvent.KEYCODE_DPAD_UP)episodeIndex=-1; else if(code==KeyEvent.KEYCODE_DPAD_LEFT){if(episodeIndex>=0)episodeIndex=Math.max(0,episodeIndex-1);else detailButton=Math.max(0,detailButton-1);} else if(code==KeyEvent.KEYCODE_DPAD_RIGHT){if(episodeIndex>=0)episodeIndex=Math.min(episodes.size()-1,episodeIndex+1);else detailButton=Math.min(3,detailButton+1);} else if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER){if(episodeIndex>=0)play(episodes.get(episodeIndex)); else if(detailButton==0)play(opened.data!=null&&"t".equals(opened.data.optString("type"))&&!episodes.isEmpty()?episodes.get(0):opened); else if(detailButton==1)showLanguages(); else if(detailButton==2)toggleSave(); else onBackPressed();} refresh();return true;}
            // Leaving the hero buttons upward lands on the nav bar at the current tab. Up from
            // shelf row 0 goes to the hero buttons.
            if(code==KeyEvent.KEYCODE_DPAD_UP){if(heroButtons){heroButtons=false;nav=true;navIndex=tab;} else if(!nav&&row==0)heroButtons=true; else if(!nav){row=row-1;item=0;}}
            else if(code==KeyEvent.KEYCODE_DPAD_DOWN){if(nav){nav=false;heroButtons=true;} else if(heroButtons)heroButtons=false; else if(row<shelves.size()-1){row++;item=0;}}
            else if(code==KeyEvent.KEYCODE_DPAD_LEFT){if(nav)navIndex=navIndex==0?5:navIndex-1;else if(!heroButtons)item=Math.max(0,item-1);else heroButton=0;}
            else if(code==KeyEvent.KEYCODE_DPAD_RIGHT){if(nav)navIndex=navIndex==5?0:Math.min(5,navIndex+1);else if(heroButtons)heroButton=1;else if(!shelves.isEmpty())item=Math.min(shelves.get(row).cards.size()-1,item+1);}
            else if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER){if(nav){if(navIndex==5)chooseProvider();else{tab=navIndex;if(tab==0)search();else if(tab==4)myList();else{page=tab==2?"show":tab==3?"movie":"all";loadHome();}}return true;} Card d=current(); if(!authenticated)login(); else if(d==null)connect(); else loadDetail(d,true,++focusVersion); return true;} else return super.onKeyDown(code,e);
            // Clamp focus after every move. On an empty shelf, item resolves to 0, not -1. Enter
            // returns earlier, so it skips this clamp and the refresh.
            if(!shelves.isEmpty()){row=Math.max(0,Math.min(row,shelves.size()-1));item=Math.max(0,Math.min(item,shelves.get(row).cards.size()-1));}animationStart=System.currentTimeMillis();scheduleFocus();refresh();return true;
        }
        /**
         * Only two shelves are drawn, starting at the focused row. The focused card is 336 px
         * wide, the others 174. Drawing stops once x passes 1280. The progress bar is the ratio of
         * progress to duration, capped at 1. Duration is floored at 1 to avoid dividing by zero.
         * For example, 30 of 120 fills a quarter of the track.
         */
        void drawHome(Card d){if(d!=null){text(authenticated?"N   S E R I E S  &  F I L M S":"F E A T U R E D",57,132,13,0xffdddddf,true);if(!d.logo.isEmpty()&&bitmap(d.logo)!=null)art(d.logo,52,151,405,93,true);else text(fit(d.title.isEmpty()?"Discover your next watch":d.title,36,510),56,207,36,0xfff6f6f8,true);text(fit(!d.meta.isEmpty()?d.meta:d.rating,16,510),58,263,16,0xffb7b7c1,false);lines(d.desc.isEmpty()?(authenticated?"Explore this title for details and playback.":"Your favorites. A familiar new home. Connect your library to browse and watch."):d.desc,58,298,19,510,2,0xffe3e3e8);button(authenticated?"▶  Play":"Connect library",57,354,authenticated?125:186,heroButtons&&heroButton==0);button("ⓘ  More info",authenticated?195:255,354,155,heroButtons&&heroButton==1);}else if(!busy){text("Your next great watch",57,198,43,0xfff6f6f8,true);lines(error.isEmpty()?status:error,58,251,22,730,3,0xffb7b7c1);button(base.isEmpty()?"Retry":"Connect library",57,354,190,heroButtons);} if(!error.isEmpty()&&d!=null)text(error,58,420,16,0xffffaaaa,false);if(shelves.isEmpty())return;int first=Math.min(row,shelves.size()-1);float y=447;for(int si=first;si<Math.min(first+2,shelves.size());si++){Shelf s=shelves.get(si);text(s.name,57,y-17,22,0xfff6f6f8,true);if(s.cards.isEmpty()){text(status,58,y+35,19,0xffb7b7c1,false);y+=220;continue;}int start=si==first?Math.max(0,item-1):0;float x=57;for(int i=start;i<Math.min(start+7,s.cards.size());i++){Card card=s.cards.get(i);boolean selected=si==first&&i==item;float w=selected?336:174;c.save();Path p=new Path();p.addRoundRect(new RectF(x,y,x+w,y+157),5,5,Path.Direction.CW);c.clipPath(p);art(card.art,x,y,w,157,false);gradient(x,y+104,w,53,0,0xb9000000,false);if(!card.title.isEmpty())text(fit(card.title,selected?18:12,w-18),x+9,y+143,selected?18:12,0xfff6f6f8,true);int progress=prefs.getInt("progress_"+provider+"_"+card.id,0);if(progress>0){box(x+8,y+152,w-16,3,0xff55555a,0);box(x+8,y+152,(w-16)*Math.min(1,progress/(float)Math.max(1,prefs.getInt("duration_"+provider+"_"+card.id,1))),3,0xffe50914,0);}c.restore();if(selected&&!nav&&!heroButtons)focus(x,y,w,157);x+=w+17;if(x>1280)break;}y+=222;}
            if(!authenticated){box(860,660,363,34,0xdd27272e,17);text("Connect library  ·  Menu for options",878,683,15,0xfff6f6f8,false);}else{if(previewVisible){box(1034,416,184,29,0x99000000,14);text("Preview · Sound on",1048,436,13,0xfff6f6f8,false);}text("MENU  Library options",1060,704,12,0xff9898a3,false);}}
    }

    class UiBridge{
        /**
         * Each provider has its own key. The default is an empty JSON array.
         */
        @JavascriptInterface public String tasteSessions(){return prefs.getString("taste_sessions_"+provider,"[]");}
        /**
         * This is true only while active, not stopped, and authenticated.
         */
        @JavascriptInterface public boolean backgroundAiReady(){return active&&!stopped&&authenticated;}
        /**
         * Bridge calls arrive off the UI thread, so the dialog is posted with onUI. Input over
         * 30000 chars is dropped, and at most 30 entries are listed. Bad JSON shows nothing.
         */
        @JavascriptInterface public void awardsInfo(String data){if(data==null||data.length()>30000)return; onUI(()->{try{JSONArray a=new JSONArray(data);StringBuilder s=new StringBuilder();for(int i=0;i<Math.min(30,a.length());i++){JSONObject o=a.getJSONObject(i);s.append(o.optString("name")).append(" · ").append(o.optString("kind")).append(" ").append(o.optString("year")).append("\n\n");}new AlertDialog.Builder(MainActivity.this).setTitle("Awards & nominations").setMessage(s.toString()).setPositiveButton("Back",null).show();}catch(Exception ignored){}});}
        @JavascriptInterface public void liveTv(){onUI(()->{stopPreview();
            // Publishes the page's styles and header to the cache so Live TV can reuse them, then opens it.
            web.evaluateJavascript("(()=>{const h=document.querySelector('#home .topnav'),s=document.querySelector('#home .tab.is-selected');return JSON.stringify({styles:[...document.querySelectorAll('style')].map(x=>x.textContent).join('\\n'),header:h?h.outerHTML:'',root:document.documentElement.getAttribute('style')||'',selectedBackground:s?getComputedStyle(s).backgroundColor:'rgba(255,255,255,.12)'});})()",v->{try{Object r=new JSONTokener(v).nextValue();if(r instanceof String)LibraryStorage.atomic(new File(getCacheDir(),"live-tv-shared-chrome.json"),((String)r).getBytes(StandardCharsets.UTF_8));}catch(Exception ignored){}
                // This runs inside the evaluateJavascript callback, so Live TV opens whether or
                // not the cache write succeeded. The result comes back JSON-encoded, which is why
                // JSONTokener unwraps it to a String.
                startActivityForResult(new Intent(MainActivity.this,LiveTvActivity.class).putExtra("provider",provider).putExtra("profilePhoto",ProfilePhoto.file(MainActivity.this).getAbsolutePath()),4171);});});}
        /**
         * Only YouTube entries whose key matches the 6–30 char pattern are kept. The list is
         * capped at 30, and input over 100000 chars is ignored.
         */
        @JavascriptInterface public void mediaVideos(String data){if(data==null||data.length()>100000)return; onUI(()->{try{JSONArray a=new JSONArray(data);ArrayList<String> labels=new ArrayList<>();ArrayList<String> urls=new ArrayList<>();for(int i=0;i<a.length()&&labels.size()<30;i++){JSONObject o=a.getJSONObject(i);String key=o.optString("key");if(!o.optString("site").equals("YouTube")||!key.matches("[A-Za-z0-9_-]{6,30}"))continue;labels.add(o.optString("type")+" · "+o.optString("name"));urls.add("https://www.youtube.com/watch?v="+key);}if(labels.isEmpty()){toast("No supported trailers or media videos available");return;}
            new AlertDialog.Builder(MainActivity.this).setTitle("Trailers & media videos").setItems(labels.toArray(new String[0]),(d,which)->{stopPreview();try{startActivity(new Intent(MainActivity.this,TrailerActivity.class).putExtra("videoId",Uri.parse(urls.get(which)).getQueryParameter("v")));}catch(Exception ex){toast("Install a compatible video app to watch this trailer");}}).setNegativeButton("Back",null).show();}catch(Exception e){toast("Videos unavailable");}});}
    }
}
