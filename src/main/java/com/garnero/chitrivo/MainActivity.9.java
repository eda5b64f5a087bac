package com.garnero.chitrivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.webkit.JavascriptInterface;
import androidx.media3.ui.SubtitleView;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    SharedPreferences prefs;
    Screen screen; MediaPlayer introPlayer;

    final ArrayList<Shelf> shelves = new ArrayList<>();
    final Map<String, JSONObject> detailsCache = new ConcurrentHashMap<>();
    final ArrayList<Card> featured = new ArrayList<>();
    String provider = "nf";
    String error = "";
    String page = "all";
    int generation = 0;
    boolean busy = true;
    boolean detailOpen = false;
    ArtworkAmbient artworkAmbient = new ArtworkAmbient(this);
    TextureView previewView; SubtitleView previewCaptions;
    float previewCornerRadius = 0;
    String previewCardId = "";
    boolean webCatalogDirty = true;
    JSONArray cachedWebRows;
    Card crossFocused;
    Rect previewRect = new Rect();

    static class Shelf { String name; ArrayList<Card> cards = new ArrayList<>(); Shelf(String n) { name = n; } }
    static class Card { String id = "", title = "", desc = "", art = "", logo = "", rating = "", meta = "", trailer = ""; JSONObject data; }

    /**
     * WebView calls these methods on a background thread, not the UI thread. Every method except
     * ambient hands its work to onUI. ambient calls artworkAmbient.request on the bridge thread.
     */
    class UiBridge {
        @JavascriptInterface public void login() { onUI(MainActivity.this::login); }
        @JavascriptInterface public void selectProvider(String service) { onUI(() -> {
            // Only the codes nf, pv and hs are accepted. Any other value leaves the current state
            // unchanged.
            if (!service.equals("nf") && !service.equals("pv") && !service.equals("hs")) return;
            // The preview is stopped and every cache tied to the old provider is cleared before
            // the new one is saved and refresh runs. Otherwise cards from the previous catalog
            // could show up.
            busy=true; generation++; stopPreview(); provider = service; shelves.clear(); featured.clear(); cachedWebRows=null; webCatalogDirty=true; error=""; detailOpen=false; prefs.edit().putString("provider",provider).apply(); page="all"; detailsCache.clear(); refresh(); });
        }
        /**
         * The rect is always recorded. The preview views only move when no detail page is open.
         */
        @JavascriptInterface public void bounds(float x, float y, float w, float h) { onUI(() -> { previewRect.set((int)x,(int)y,(int)(x+w),(int)(y+h)); if (previewView != null && !detailOpen) { previewView.setLayoutParams(previewLayout()); if (previewCaptions != null) previewCaptions.setLayoutParams(previewLayout()); } }); }
        @JavascriptInterface public void previewFocus(String index, float x, float y, float w, float h) { onUI(() -> {
            // Unknown ids and slots smaller than 100x60 are ignored.
            Card c = findCard(index); if (c == null || w < 100 || h < 60) return;
            // crossFocused is kept only for scoped ids. Any other id clears it.
            crossFocused = !ProviderCatalog.scoped(index) ? null : c;
            previewRect.set((int)x,(int)y,(int)(x+w),(int)(y+h)); detailOpen=false; screen.nav=false;
            // Scans every shelf. If the same id appears more than once, the last match sets row
            // and item.
            for (int r=0;r<shelves.size();r++) for (int i=0;i<shelves.get(r).cards.size();i++) if (shelves.get(r).cards.get(i).id.equals(index)) { screen.row=r; screen.item=i; }
            scheduleFocus(); }); }
        /**
         * The radius is clamped to 0..256. invalidateOutline makes the outline use the new value.
         */
        @JavascriptInterface public void previewRadius(float r) { onUI(() -> { previewCornerRadius = Math.max(0, Math.min(256, r)); if (previewView != null) previewView.invalidateOutline(); }); }
        @JavascriptInterface public void removeContinue(String id) { onUI(() -> removeContinueWatching(id)); }
        @JavascriptInterface public void boundsFor(String index, float x, float y, float w, float h) { onUI(() -> {
            // Bounds are applied only to the card that owns the running preview, matched on both
            // raw id and provider. The 100x60 minimum also applies here.
            if (detailOpen || !ProviderCatalog.raw(index).equals(ProviderCatalog.raw(previewCardId)) || !ProviderCatalog.provider(index, provider).equals(ProviderCatalog.provider(previewCardId, provider)) || w < 100 || h < 60) return;
            // Skips relayout when the slot has not moved.
            Rect next = new Rect((int)x,(int)y,(int)(x+w),(int)(y+h)); if (previewRect.equals(next)) return;
            previewRect.set(next); if (previewView != null) { previewView.setLayoutParams(previewLayout()); if (previewCaptions != null) previewCaptions.setLayoutParams(previewLayout()); }
        }); }
        @JavascriptInterface public void castInfo(String json) { onUI(() -> { try {
            JSONArray cast = new JSONArray(json); String[] items = new String[cast.length()];
            // Each entry reads "name — role". The suffix is left off when role is empty. Malformed
            // JSON means no dialog is shown.
            for (int i=0;i<cast.length();i++) { JSONObject c = cast.getJSONObject(i); items[i] = c.optString("name") + (c.optString("role").isEmpty() ? "" : " — " + c.optString("role")); }
            new AlertDialog.Builder(MainActivity.this).setTitle("Cast").setItems(items,null).setNegativeButton("Back",null).show();
        } catch (Exception ignored) {} }); }
        @JavascriptInterface public void ambient(String key, String artUrl) { artworkAmbient.request(key, artUrl); }
        @JavascriptInterface public void chooseProvider() { onUI(MainActivity.this::chooseProvider); }
        @JavascriptInterface public void exitApp() { onUI(MainActivity.this::finishAndRemoveTask); }
        @JavascriptInterface public void introSound() { onUI(MainActivity.this::playIntroAudio); }
        @JavascriptInterface public void introFinished() { onUI(() -> { if (introPlayer == null) stopIntroAudio(); }); }
        @JavascriptInterface public void promotePreview(String index) { onUI(() -> promotePreviewToPlayer(index)); }
    }

    final class HeroOverlayView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final RectF bounds = new RectF();
        String title = "", meta = "", synopsis = "";
        ArrayList<String> actions = new ArrayList<>();
        int focus = -1; boolean visible=false, titleMode=false;
        /**
         * Draw-only overlay. It never takes focus or clicks, so key handling stays elsewhere.
         */
        HeroOverlayView() { super(MainActivity.this); setFocusable(false); setClickable(false); setLayerType(LAYER_TYPE_HARDWARE,null); }
        void update(String eyebrow, String text, float x, float y, float w, float h, int activeAction, boolean shown) {
            titleMode=false; title=""; actions.clear(); meta = eyebrow; synopsis = text; bounds.set(x, y, x + w, y + h); focus=activeAction; visible=shown; invalidate();
        }
        void updateTitle(String heroTitle, String line, String description, String actionsJson, float x, float y, float w, float h, int activeAction, boolean shown) {
            titleMode=true; title=heroTitle; meta=line; synopsis=description; actions.clear();
            // Bad JSON leaves the action list empty, so no tiles are drawn.
            try { JSONArray values = new JSONArray(actionsJson); for (int i=0;i<values.length();i++) actions.add(values.optString(i)); } catch (Exception ignored) {}
            bounds.set(x, y, x + w, y + h); focus=activeAction; visible=shown; invalidate();
        }
        void clear() { visible=false; titleMode=false; invalidate(); }
        /**
         * Greedy word wrap. A word wider than maxWidth still gets a line to itself. Once maxLines
         * lines are filled, the rest of the text is dropped with no ellipsis.
         */
        ArrayList<String> wrapText(String value, float maxWidth, float textSize, int maxLines) {
            paint.setTextSize(textSize); ArrayList<String> lines = new ArrayList<>(); StringBuilder current = new StringBuilder();
            for (String word : value.replaceAll("\\s+", " ").trim().split(" ")) {
                if (word.isEmpty()) continue;
                String candidate = current.length() == 0 ? word : current + " " + word;
                // The first word on a line is always accepted, even if it is too wide, so the loop
                // always moves forward.
                if (paint.measureText(candidate) <= maxWidth || current.length() == 0) { if (current.length() > 0) current.append(' '); current.append(word); }
                else { lines.add(current.toString()); current.setLength(0); if (lines.size() >= maxLines) break; current.append(word); }
            }
            // The last partial line is kept only if there is still room under maxLines.
            if (lines.size() < maxLines && current.length() > 0) lines.add(current.toString());
            return lines;
        }
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            super.onDraw(canvas); if (!visible || bounds.isEmpty()) return;
            // Layout is in 960x540 units. A 1920x1080 view gives scale 2. Using min keeps
            // everything inside on other aspect ratios.
            float scale = Math.min(getWidth()/960f, getHeight()/540f); canvas.save();
            // Both branches must call restore to balance the save above.
            if (titleMode) { drawTitle(canvas, scale); canvas.restore(); return; }
            paint.setShader(new RadialGradient(bounds.left + bounds.width()*.18f, bounds.centerY(), bounds.width()*.58f, new int[]{0,0x35E50914}, null, Shader.TileMode.CLAMP)); canvas.drawRect(bounds, paint);
            paint.setShader(new RadialGradient(bounds.right - bounds.width()*.18f, bounds.centerY(), bounds.width()*.58f, new int[]{0,0x302A68DC}, null, Shader.TileMode.CLAMP)); canvas.drawRect(bounds, paint);
            paint.setShader(null);
            float left = bounds.left + 18*scale, baseY = bounds.bottom - 52*scale, height = 30*scale, radius=16*scale; float textSize=12*scale, lineHeight=16*scale, width=Math.min(390*scale,bounds.width()*.58f);
            // Moves the text block up by its extra lines. At scale 1 with 3 lines, the first line
            // sits 2*16+20 = 52 above the button top.
            ArrayList<String> lines = wrapText(synopsis, width, textSize, 3); float firstLineY = baseY - Math.max(0, lines.size()-1)*lineHeight - 20*scale;
            paint.setTextSize(textSize); paint.setColor(0xFFFFFFFF); paint.setShadowLayer(3,0,2,0xFF000000); for (int i=0;i<lines.size();i++) canvas.drawText(lines.get(i), left, firstLineY + i*lineHeight, paint);
            paint.setTextSize(11*scale); paint.setColor(0xFFEEEEF2); canvas.drawText(meta, left, firstLineY - 22*scale, paint); paint.clearShadowLayer();
            roundButton(canvas, left, baseY, 80*scale, height, radius, focus==0, true, "▶  Play", textSize);
            roundButton(canvas, left + 88*scale, baseY, 84*scale, height, radius, focus==1, false, "More Info", textSize);
            canvas.restore();
        }
        void drawTitle(android.graphics.Canvas canvas, float scale) {
            paint.setShader(new LinearGradient(0,0,getWidth()*.68f,0,new int[]{0xE6101014,0xA6101014,0x00101014},new float[]{0,.54f,1},Shader.TileMode.CLAMP)); canvas.drawRect(0,0,getWidth(),getHeight(),paint);
            paint.setShader(new LinearGradient(0,getHeight()*.55f,0,getHeight(),new int[]{0x00101014,0xC8101014},null,Shader.TileMode.CLAMP)); canvas.drawRect(0,0,getWidth(),getHeight(),paint); paint.setShader(null);
            float left = 43*scale, y = 88*scale, titleSize=31*scale, titleLineHeight=36*scale, width=390*scale; ArrayList<String> titleLines=wrapText(title,width,titleSize,2);
            paint.setColor(0xFFFFFFFF); paint.setTextSize(titleSize); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setShadowLayer(4,0,2,0xFF000000);
            for(int i=0;i<titleLines.size();i++) canvas.drawText(titleLines.get(i), left, y + i*titleLineHeight, paint);
            y += titleLines.size()*titleLineHeight;
            paint.setTextSize(11*scale); paint.setColor(0xFFEEEEF2); canvas.drawText(meta,left,y+12*scale,paint);
            paint.setTextSize(12*scale); paint.setColor(0xFFFFFFFF); ArrayList<String> body=wrapText(synopsis,width,12*scale,3); y += 38*scale;
            for (int i=0;i<body.size();i++) canvas.drawText(body.get(i),left,y+i*17*scale,paint); paint.clearShadowLayer(); y += body.size()*17*scale+22*scale;
            float tileWidth=255*scale, tileHeight=29*scale;
            for (int i=0;i<actions.size();i++) {
                float top=y+i*33*scale; paint.setColor(i==focus?0xFFFFFFFF:0x55202028); RectF tile=new RectF(left,top,left+tileWidth,top+tileHeight);
                canvas.drawRoundRect(tile,16*scale,16*scale,paint); paint.setColor(i==focus?0xFF151519:0xFFFFFFFF); paint.setTextSize(12*scale); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                // Subtracting half of ascent+descent centers the text baseline vertically in the
                // tile.
                canvas.drawText(actions.get(i),left+16*scale,top+tileHeight/2-(paint.ascent()+paint.descent())/2,paint);
            }
        }
        void roundButton(android.graphics.Canvas canvas, float x, float y, float width, float height, float radius, boolean focused, boolean primary, String label, float textSize) {
            // Clears any gradient shader left from the background passes, so the fill uses plain
            // color.
            paint.setShader(null);
            paint.setColor(focused ? 0xFFFFFFFF : (primary ? 0xCCEEEEF2 : 0xCC393940)); RectF bounds = new RectF(x, y, x + width, y + height);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setColor(focused ? 0xFF151519 : 0xFFF1F1F4); paint.setTextSize(textSize); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextAlign(Paint.Align.CENTER);
            // The paint is shared, so alignment goes back to LEFT for later drawText calls.
            canvas.drawText(label, bounds.centerX(), bounds.centerY() - (paint.ascent() + paint.descent()) / 2f, paint); paint.setTextAlign(Paint.Align.LEFT);
        }
    }

}
