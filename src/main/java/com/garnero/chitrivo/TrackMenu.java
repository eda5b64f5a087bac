/*
 * Builds a full-screen dimmed dialog that lists the player's current audio, subtitle and
 * video-height choices. A custom view draws it on a fixed 1100x600 layout, and D-pad keys drive
 * it. collect() rebuilds the three lists from player.getCurrentTracks() and the saved preferences.
 * It runs again whenever tracks change, through a listener added in the constructor and removed on
 * dismiss. The column field and the three row indexes hold the focus shared by drawing and key
 * handling; choose() turns the focused entry into TrackSelectionParameters and saves it to
 * owner.prefs, and owner.languageMenu holds the one live menu.
 */
package com.garnero.chitrivo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Playback options menu: audio, subtitles, quality and subtitle appearance. */
final class TrackMenu extends Dialog {
    final MainActivity owner;
    final Player player;
    final ArrayList<Choice> audio = new ArrayList<>();
    final ArrayList<Choice> subtitles = new ArrayList<>();
    final ArrayList<Choice> quality = new ArrayList<>();
    /**
     * titleLogo may stay null when the bitmap is not ready yet; onDraw looks the URL up in the
     * cache again on each frame.
     */
    String titleLogoUrl="";Bitmap titleLogo;
    /**
     * column 0 is audio, 1 is subtitles and 2 is quality. Each list keeps its own row index, so
     * moving between columns keeps each list's position.
     */
    int column = 0, audioRow = 0, textRow = 0, videoRow=0, castRow=0; Player.Listener trackListener;
    MenuView menuView;
    /**
     * Runs last in the dismiss listener, after the player controls are shown and focused again.
     */
    Runnable afterDismiss;

    TrackMenu(MainActivity owner, Player player) {
        super(owner);
        this.owner = owner;
        this.player = player;
        // The card comes from the active playback when there is one, otherwise from the opened
        // card; a studio, if present, supplies the logo URL.
        MainActivity.Card c=owner.playback==null?owner.opened:owner.playback.card;
        if(c!=null){titleLogoUrl=owner.studio==null?c.logo:owner.studio.logo(c);titleLogo=owner.bitmap(titleLogoUrl);}
        // A previous menu is dismissed before this one takes the slot. Its dismiss listener clears
        // languageMenu only while the slot still points at itself, so it leaves the new menu in
        // place.
        if (owner.languageMenu != null && owner.languageMenu.isShowing()) owner.languageMenu.dismiss();
        owner.languageMenu = this;
        // The lists are filled before the view exists, so the first draw already has entries.
        collect();
        menuView = new MenuView(); setContentView(menuView);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.dimAmount = 0.62f;
        getWindow().setAttributes(layout);
        // The listener is kept in a field so the dismiss handler can remove this same instance.
        player.addListener(trackListener=new Player.Listener() { @Override public void onTracksChanged(Tracks tracks) { collect(); menuView.invalidate(); } });
        setOnDismissListener(d -> {
            player.removeListener(trackListener);
            if (owner.languageMenu == this) owner.languageMenu = null;
            // Shows the controls that show() hid, and returns focus to them.
            if (owner.playback != null) { owner.playback.controls.setVisibility(View.VISIBLE); owner.playback.focusControls(); }
            if (afterDismiss != null) afterDismiss.run();
        });
    }

    @Override public void show() {
        // Player controls are hidden while the menu covers the screen.
        if (owner.playback != null) owner.playback.controls.setVisibility(View.INVISIBLE);
        super.show();
        // Called after super.show() so the window fills the screen and MenuView's scale spreads
        // the 1100x600 layout across it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Maps a track language code to an English display name; null, empty and "und" give
     * "Original". Three-letter codes are matched against each available locale's ISO3 code: "deu"
     * becomes "de", then "German". getISO3Language can throw for some locales, and those locales
     * are skipped. A blank display name falls back to the raw code.
     */
    static String languageName(String code) {
        if (code == null || code.isEmpty() || code.equals("und")) return "Original";
        String canonical = code;
        for (Locale l : Locale.getAvailableLocales()) try {
            if (code.equalsIgnoreCase(l.getISO3Language())) { canonical = l.getLanguage(); break; }
        } catch (Exception ignored) {}
        String name = Locale.forLanguageTag(canonical.replace('_','-')).getDisplayLanguage(Locale.ENGLISH);
        if (name.isEmpty()) name = code; return name;
    }

    void collect() {
        audio.clear(); subtitles.clear(); quality.clear();
        // Auto is always index 0 of quality. It is selected when the saved quality_height is 0,
        // which is also the default.
        Choice autoQuality = new Choice(); autoQuality.name = "Auto"; autoQuality.auto = true;
        autoQuality.selected = owner.prefs.getInt("quality_height", 0) == 0; quality.add(autoQuality);
        Choice off = new Choice(); off.name = "Off"; off.language = ""; off.off = true;
        // Off is selected when no text track is selected.
        off.selected = !player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT);
        subtitles.add(off);
        Set<String> dedupe = new HashSet<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            @C.TrackType int type = group.getType();
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT && type != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                String language = format.language == null ? "" : format.language;
                String rawName = format.label == null ? "" : format.label;
                // The key joins type, language, label and role flags, plus the height for video.
                // Renditions that look identical, such as two 720p variants in different groups,
                // appear once, and the first supported one wins.
                String key = type + ":" + language + ":" + rawName + ":" + format.roleFlags + (type == C.TRACK_TYPE_VIDEO ? ":" + format.height : "");
                if (!dedupe.add(key)) continue;
                Choice choice = new Choice();
                choice.group = group.getMediaTrackGroup(); choice.index = i;
                choice.language = language; choice.selected = group.isTrackSelected(i);
                choice.name = rawName.isEmpty() ? languageName(language) : rawName;
                // Strips leading numbering, so "2. English" or "1) English" becomes "English".
                choice.name = choice.name.replaceFirst("^\\d+[.)]\\s*", "");
                if (type == C.TRACK_TYPE_VIDEO) {
                    // Video with unknown height is dropped. 2160 and above is named "4K"; 1080
                    // becomes "1080p". Selection follows the saved height, not the player's
                    // current track.
                    if (format.height <= 0) continue;
                    choice.height = format.height;
                    choice.name = format.height >= 2160 ? "4K" : format.height + "p";
                    choice.selected = owner.prefs.getInt("quality_height", 0) == format.height;
                    quality.add(choice); continue;
                }
                // The suffixes are skipped when the name already says "description" or contains
                // "cc" anywhere, ignoring case.
                if ((format.roleFlags & C.ROLE_FLAG_DESCRIBES_VIDEO) != 0
                        && !choice.name.toLowerCase(Locale.US).contains("description"))
                    choice.name += " — Audio Description";
                if (type == C.TRACK_TYPE_TEXT && (format.roleFlags & C.ROLE_FLAG_CAPTION) != 0
                        && !choice.name.toLowerCase(Locale.US).contains("cc"))
                    choice.name += " [CC]";
                (type == C.TRACK_TYPE_AUDIO ? audio : subtitles).add(choice);
            }
        }
        // The appearance entry always ends the subtitle list, so that list reads Off, the tracks,
        // then appearance.
        Choice appearance=new Choice();appearance.name="Subtitle appearance";appearance.appearance=true;subtitles.add(appearance);
        // Data saver is offered when any height from 1 to 480 exists. It is selected only when the
        // saved height is 480 and no other quality entry is selected: with a real 480p track and a
        // saved 480, the track is selected instead.
        boolean dataSaver=false;for(Choice c:quality)if(c.height>0&&c.height<=480)dataSaver=true;
        if(dataSaver){Choice ds=new Choice();ds.name="Data saver";ds.height=480;ds.selected=owner.prefs.getInt("quality_height",0)==480&&quality.stream().noneMatch(c->c.selected);quality.add(ds);}
        // Everything after Auto is sorted by height, tallest first. The sort is stable, so a 480p
        // track stays ahead of Data saver, e.g. Auto, 4K, 1080p, 720p, 480p, Data saver.
        quality.subList(1,quality.size()).sort((first,second)->Integer.compare(second.height,first.height));
        // A row left past a shorter list moves to its last entry.
        videoRow=Math.max(0,Math.min(videoRow,quality.size()-1));audioRow=Math.max(0,Math.min(audioRow,audio.size()-1));textRow=Math.max(0,Math.min(textRow,subtitles.size()-1));
        // A selected entry overrides the clamped row; if several are selected, the last one wins.
        for(int i=0;i<quality.size();i++) if(quality.get(i).selected)videoRow=i;
        for(int i=0;i<audio.size();i++) if(audio.get(i).selected) audioRow=i;
        for(int i=0;i<subtitles.size();i++) if(subtitles.get(i).selected) textRow=i;
    }

    /**
     * Any column other than 0 or 1 maps to the quality list and videoRow.
     */
    ArrayList<Choice> current() { return column==0?audio:column==1?subtitles:quality; }
    int row() { return column==0?audioRow:column==1?textRow:videoRow; }

    void choose() {
        ArrayList<Choice> options = current(); int row=row();
        // The row is in range because collect() and the key handlers clamp every index.
        if(options.isEmpty())return; Choice picked = options.get(row);
        // The appearance entry changes no track: it closes this menu and opens PlaybackOptions at
        // its column 2.
        if(picked.appearance){dismiss();PlaybackOptions appearance=new PlaybackOptions(owner,player);appearance.column=2;appearance.show();return;}
        int type = column==0?C.TRACK_TYPE_AUDIO:column==1?C.TRACK_TYPE_TEXT:C.TRACK_TYPE_VIDEO;
        // Clearing the overrides first replaces any earlier pick of this type. The type is
        // disabled only for Off, and any other pick enables it again.
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(type).setTrackTypeDisabled(type, picked.off);
        // An override pins the exact group and index; Auto and Off add none and leave the choice
        // to the track selector.
        if (!picked.off&&!picked.auto&&picked.group != null)
            builder.addOverride(new TrackSelectionOverride(picked.group, picked.index));
        if(type==C.TRACK_TYPE_AUDIO){builder.setPreferredAudioLanguage(picked.language);owner.prefs.edit().putString("audio_language",picked.language).apply();}
        else if(type==C.TRACK_TYPE_TEXT){if(!picked.off)builder.setPreferredTextLanguage(picked.language);owner.prefs.edit().putBoolean("subtitles_enabled",!picked.off).putString("subtitle_language",picked.language).apply();}
        // A fixed pick sets min and max height to the same value, e.g. 720 gives 0x720 to
        // MAX_VALUE x720, so only tracks 720 high qualify; Data saver uses 480. Auto removes both
        // limits.
        if(type==C.TRACK_TYPE_VIDEO){int height=picked.auto?0:picked.height;owner.prefs.edit().putInt("quality_height",height).apply();if(picked.auto)builder.setMinVideoSize(0,0).setMaxVideoSize(Integer.MAX_VALUE,Integer.MAX_VALUE);else builder.setMinVideoSize(0,height).setMaxVideoSize(Integer.MAX_VALUE,height);}
        player.setTrackSelectionParameters(builder.build());
        // Only the focused list is re-marked; the track listener may rebuild all lists from player
        // state later.
        for (Choice choice:options)choice.selected=choice==picked;
        Log.i("MirrorPlayer","Track selected type="+(type==C.TRACK_TYPE_AUDIO?"audio":type==C.TRACK_TYPE_VIDEO?"video":"text")+" language="+picked.language+" off="+picked.off);
        getWindow().getDecorView().invalidate();
    }

    final class MenuView extends View {
        /**
         * canvas is set at the start of onDraw, so text() and drawColumn() are only valid during a
         * draw.
         */
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Canvas canvas;
        /**
         * Takes focus so D-pad keys reach onKeyDown.
         */
        MenuView() { super(owner); setFocusable(true); requestFocus(); }
        void text(String value, float x, float y, float size, int color, boolean bold) { paint.setColor(color); paint.setTextSize(size); paint.setTypeface(UiFonts.get(owner,"Inter",bold)); canvas.drawText(value,x,y,paint); }
        /**
         * All coordinates below are in the 1100x600 space. On a 1920x1080 screen the scale is
         * about 1.75 by 1.8.
         */
        @Override protected void onDraw(Canvas c) { canvas=c; c.save(); c.scale(getWidth()/1100f,getHeight()/600f);
            // A gradient fades from partly transparent black at the left edge to clear at x=605,
            // behind the title panel.
            paint.setShader(new LinearGradient(0,0,605,0,0x99000000,0,Shader.TileMode.CLAMP)); c.drawRect(0,0,1100,600,paint);
            paint.setShader(null); MainActivity.Card opened=owner.playback==null?owner.opened:owner.playback.card;
            text("YOU'RE WATCHING",55,150,13,0xFFD0D0D6,true);if(titleLogo==null&&titleLogoUrl!=null)titleLogo=owner.bitmaps.get(titleLogoUrl);
            // The logo is scaled to fit 420x90 keeping its aspect ratio: 800x200 gives
            // s=min(0.525,0.45)=0.45, so 360x90. Without a logo, the title is cut into
            // 28-character lines, at most two; a 40-character title gives (40+27)/28=2 lines. The
            // summary uses 50-character lines, also at most two, and longer text is dropped.
            if(titleLogo!=null){float s=Math.min(420f/titleLogo.getWidth(),90f/titleLogo.getHeight());paint.setColor(Color.WHITE);c.drawBitmap(titleLogo,null,new RectF(55,165,55+titleLogo.getWidth()*s,165+titleLogo.getHeight()*s),paint);}else{String title=opened==null?"Now playing":opened.title;for(int i=0;i<Math.min(2,(title.length()+27)/28);i++)text(title.substring(i*28,Math.min(title.length(),(i+1)*28)),55,191+i*35,32,Color.WHITE,true);}if(opened!=null){String summary=opened.desc==null?"":opened.desc;for(int i=0;i<Math.min(2,(summary.length()+49)/50);i++)text(summary.substring(i*50,Math.min(summary.length(),(i+1)*50)),55,295+i*24,15,0xFFD0D0D6,false);}
            drawColumn(audio,0,620,audioRow,"Audio"); drawColumn(subtitles,1,860,textRow,"Subtitles");
            // Up to five quality pills are drawn 85 units apart. The window starts three before
            // the focused entry, so videoRow 5 shows entries 2 to 6; the highlight appears only
            // while column 2 has focus.
            paint.setColor(0x2EFFFFFF);c.drawRect(610,386,1045,387,paint);text("Quality",620,420,16,Color.WHITE,true);int first=Math.max(0,videoRow-3);for(int i=first;i<Math.min(first+5,quality.size());i++){Choice q=quality.get(i);float x=614+(i-first)*85;paint.setColor(column==2&&i==videoRow?0x24FFFFFF:0);c.drawRoundRect(x,443,x+79,479,7,7,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1);paint.setColor(0x40FFFFFF);c.drawRoundRect(x,443,x+79,479,7,7,paint);paint.setStyle(Paint.Style.FILL);text(q.name,x+7,466,13,Color.WHITE,q.selected);if(q.selected)text("✓",x+65,466,12,MainActivity.RED,true);}
            // The height comes from the player's current video size; 0 means unknown and shows
            // "Auto".
            VideoSize video=player.getVideoSize();text("Auto adjusts to your connection.",620,518,13,0xFFD0D0D6,false);text("Now playing in "+(video.height>0?video.height+"p":"Auto")+".",620,540,13,0xFFD0D0D6,false);c.restore(); }
        /**
         * Shows up to six rows 43 units apart, starting five before the focused row, so from row 5
         * on the focused row is last. Names over 20 characters are cut to 19 plus an ellipsis.
         */
        void drawColumn(ArrayList<Choice> options, int targetColumn, int x, int row, String title) { text(title,x,65,20,Color.WHITE,true);
            int first=Math.max(0,row-5);for(int i=first;i<Math.min(first+6,options.size());i++){Choice c=options.get(i);float y=110+(i-first)*43;
                if(column==targetColumn&&row==i){paint.setColor(0x24FFFFFF);canvas.drawRoundRect(x-8,y-26,x+190,y+10,7,7,paint);}
                String label=c.name.length()>20?c.name.substring(0,19)+"…":c.name;text(label,x,y,16,Color.WHITE,c.selected);if(c.selected)text("✓",x+170,y,16,MainActivity.RED,true);} }
        @Override public boolean onKeyDown(int code, KeyEvent event) {
            if(column==3&&code!=KeyEvent.KEYCODE_BACK&&code!=KeyEvent.KEYCODE_MENU){
                if(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT)castRow=Math.max(0,Math.min(2,castRow+(code==KeyEvent.KEYCODE_DPAD_RIGHT?1:-1)));
                else if(code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN)column=0;
                else if((code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER)&&owner.playback!=null&&owner.playback.castNames[castRow]!=null){String name=owner.playback.castNames[castRow];dismiss();owner.showActorOverlay(name);}
                invalidate();return true;
            }
            // Back and Menu both close the menu, in every column from 0 to 2.
            if(code==KeyEvent.KEYCODE_BACK||code==KeyEvent.KEYCODE_MENU){dismiss();return true;}
            // In the quality column, left and right move between pills, clamped to the list.
            if(column==2&&(code==KeyEvent.KEYCODE_DPAD_LEFT||code==KeyEvent.KEYCODE_DPAD_RIGHT)){videoRow=Math.max(0,Math.min(quality.size()-1,videoRow+(code==KeyEvent.KEYCODE_DPAD_RIGHT?1:-1)));invalidate();return true;}
            // Up from quality jumps to audio. Down on the last row of audio or subtitles moves to
            // quality, and so does Down on an empty list, since row 0 >= size-1 = -1.
            if(column==2&&code==KeyEvent.KEYCODE_DPAD_UP){column=0;invalidate();return true;}if((column==0||column==1)&&code==KeyEvent.KEYCODE_DPAD_DOWN&&row()>=current().size()-1){column=2;invalidate();return true;}
            // Left and right move between columns, clamped to 0..2.
            if(code==KeyEvent.KEYCODE_DPAD_LEFT) column=Math.max(0,column-1); else if(code==KeyEvent.KEYCODE_DPAD_RIGHT) column=Math.min(2,column+1);
            else if(code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN){int value=Math.max(0,Math.min(Math.max(0,current().size()-1),row()+(code==KeyEvent.KEYCODE_DPAD_DOWN?1:-1))); if(column==0)audioRow=value;else if(column==1)textRow=value;else videoRow=value;}
            else if(code==KeyEvent.KEYCODE_DPAD_CENTER||code==KeyEvent.KEYCODE_ENTER)choose(); else return super.onKeyDown(code,event); invalidate(); return true; }
    }

    /**
     * group and index name the track used for an override. height stays 0 for audio, text and
     * Auto; auto, off and appearance mark the entries not built from a track.
     */
    static class Choice { TrackGroup group; String name, language; int index,height; boolean selected,auto,off,appearance; }
}
