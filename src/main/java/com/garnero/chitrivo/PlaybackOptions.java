/*
 * A full-screen dialog for remote or D-pad control that lets the user pick a subtitle track, an
 * audio track and a subtitle appearance, or in quality mode a maximum video height. It draws
 * everything itself on one custom view. collect() rebuilds the three Choice lists from the
 * player's current tracks, and it runs again on every onTracksChanged. onKeyDown moves the column
 * and row cursors and calls choose(), which writes TrackSelectionParameters and preferences and
 * then redraws. When the owner has no playback object, titleMode shows only the subtitle and audio
 * lists as one stacked panel.
 */
package com.garnero.chitrivo;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

final class PlaybackOptions extends Dialog {
    /**
     * One menu entry. off marks the subtitles Off entry and auto marks the quality Auto entry.
     * group and index identify the track to override, and height is set only for video entries.
     */
    static class Choice { String label; TrackGroup group; int index, height; boolean off, auto, selected; String language; }
    final MainActivity owner; final Player player; final boolean qualityOnly, titleMode;
    final ArrayList<Choice> audio = new ArrayList<>(), text = new ArrayList<>(), video = new ArrayList<>();
    /**
     * rows keeps the highlighted row for each column: 0 is subtitles (the quality list when
     * qualityOnly), 1 is audio and 2 is appearance. rows[2] starts at 1, which is "Medium", the
     * same as the caption_size default of 1.
     */
    final int[] rows = {0, 0, 1}; int column = 0; Runnable afterDismiss; Menu menu; Player.Listener listener;
    /**
     * Indices 0–2 set caption_size, 3–5 set caption_theme, 6 toggles the shadow, and 7–9 set
     * caption_position 0–2.
     */
    String[] appearance = {"Small", "Medium", "Large", "Light", "Contrast", "Dark", "Drop Shadow", "Position: Low", "Position: Medium", "Position: High"};
    PlaybackOptions(MainActivity activity, Player player) { this(activity, player, false); }
    PlaybackOptions(MainActivity activity, Player player, boolean quality) {
        super(activity); owner = activity; this.player = player; qualityOnly = quality; titleMode = owner.playback == null;
        collect(); setContentView(menu = new Menu()); getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The tracks listener keeps the lists current while the dialog is open. On dismiss it is
        // removed, focus goes back to the playback controls or else the web view, and then
        // afterDismiss runs.
        player.addListener(listener = new Player.Listener() { @Override public void onTracksChanged(Tracks tracks){ collect(); menu.invalidate(); } }); setOnDismissListener(dialog -> { player.removeListener(listener); if (owner.playback != null) owner.playback.focusControls(); else if (owner.web != null) owner.web.requestFocus(); if (afterDismiss != null) afterDismiss.run(); });
    }
    /**
     * The window is stretched to full screen after super.show(). The menu then takes focus so that
     * key presses reach its onKeyDown.
     */
    @Override public void show() { super.show(); getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); menu.requestFocus(); }
    void collect() {
        // The subtitle list always begins with Off, which counts as selected when no text track is
        // selected.
        audio.clear(); text.clear(); video.clear(); Choice off = new Choice(); off.label = "Off"; off.off = true; off.selected = !player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT); text.add(off);
        // The video list always begins with Auto, which counts as selected when the stored
        // quality_height is 0, its default.
        Choice auto = new Choice(); auto.label = "Auto"; auto.auto = true; auto.selected = owner.prefs.getInt("quality_height", 0) == 0; video.add(auto);
        HashSet<String> seen = new HashSet<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            int type = group.getType(); if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT && type != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) if (group.isTrackSupported(i)) {
                // Leading numbering such as "2. " or "3) " is stripped from labels. A track with
                // no label is named from its language.
                Format format = group.getTrackFormat(i); String language = format.language == null ? "" : format.language; String label = format.label == null ? TrackMenu.languageName(language) : format.label.replaceFirst("^\\d+[.)]\\s*", "");
                // Tracks that match on type, language, label and role flags, plus height for
                // video, collapse into one entry, and the first supported one wins.
                String key = type + ":" + language + ":" + label + ":" + format.roleFlags + (type == C.TRACK_TYPE_VIDEO ? ":" + format.height : ""); if (!seen.add(key)) continue;
                Choice choice = new Choice(); choice.label = label; choice.language = language; choice.group = group.getMediaTrackGroup(); choice.index = i; choice.selected = group.isTrackSelected(i);
                // A video entry shows "<height>p", and its checkmark follows the stored
                // quality_height rather than the player's selection. Tracks with a height of zero
                // or less are skipped.
                if (type == C.TRACK_TYPE_VIDEO) { if (format.height > 0) { choice.height = format.height; choice.label = format.height + "p"; choice.selected = owner.prefs.getInt("quality_height", 0) == format.height; video.add(choice); } continue; }
                // The suffixes are added only when the label does not already say "description" or
                // "cc".
                if ((format.roleFlags & C.ROLE_FLAG_DESCRIBES_VIDEO) != 0 && !label.toLowerCase(Locale.US).contains("description")) choice.label += " — Audio Description";
                if (type == C.TRACK_TYPE_TEXT && (format.roleFlags & C.ROLE_FLAG_CAPTION) != 0 && !label.toLowerCase(Locale.US).contains("cc")) choice.label += " (CC)";
                (type == C.TRACK_TYPE_AUDIO ? audio : text).add(choice);
            }
        }
        // Only the entries after Auto are sorted, tallest first. Sorting the subList reorders the
        // backing list.
        video.subList(1, video.size()).sort((a, b) -> Integer.compare(b.height, a.height));
        // The highlight starts on the last selected entry in each list.
        for (int i = 0; i < text.size(); i++) if (text.get(i).selected) rows[0] = i;
        for (int i = 0; i < audio.size(); i++) if (audio.get(i).selected) rows[1] = i;
        // Clamping keeps rows valid after a track change shrinks a list, and it falls back to 0
        // when a list is empty.
        rows[0] = Math.min(rows[0], Math.max(0, text.size() - 1)); rows[1] = Math.min(rows[1], Math.max(0, audio.size() - 1));
        // In quality mode, rows[0] indexes the video list.
        if (qualityOnly) for (int i = 0; i < video.size(); i++) if (video.get(i).selected) rows[0] = i;
    }
    /**
     * For column 2 this returns audio, but count() and choose() handle the appearance column
     * before they use it.
     */
    ArrayList<Choice> choices() { return qualityOnly ? video : column == 0 ? text : audio; }
    int count() { return qualityOnly || column != 2 ? choices().size() : appearance.length; }
    boolean appearanceSelected(int i) {
        // Defaults: size 1, light theme, shadow on, position 0. For example, i = 8 is selected
        // when caption_position is 1.
        if (i < 3) return owner.prefs.getInt("caption_size", 1) == i;
        if (i < 6) return owner.prefs.getString("caption_theme", "light").equals(new String[] {"light", "contrast", "dark"}[i - 3]);
        if (i == 6) return owner.prefs.getBoolean("caption_shadow", true);
        return owner.prefs.getInt("caption_position", 0) == i - 7;
    }
    /**
     * Appearance rows write preferences directly. Every other column turns the highlighted Choice
     * into track-selection parameters.
     */
    void choose() {
        if (!qualityOnly && column == 2) {
            // Row 6 flips the stored shadow flag. The other rows set a fixed value.
            int i = rows[2]; if (i < 3) owner.prefs.edit().putInt("caption_size", i).apply();
            else if (i < 6) owner.prefs.edit().putString("caption_theme", new String[] {"light", "contrast", "dark"}[i - 3]).apply();
            else if (i == 6) owner.prefs.edit().putBoolean("caption_shadow", !owner.prefs.getBoolean("caption_shadow", true)).apply();
            else owner.prefs.edit().putInt("caption_position", i - 7).apply();
            // The caption style is reapplied only while playback exists. The redraw updates the
            // checkmarks.
            if (owner.playback != null) owner.playback.applyCaptionStyle(); menu.invalidate(); return;
        }
        // The index is clamped again because the list may have shrunk since the cursor last moved.
        ArrayList<Choice> list = choices(); if (list.isEmpty()) return; Choice chosen = list.get(Math.min(rows[column], list.size() - 1));
        int type = qualityOnly ? C.TRACK_TYPE_VIDEO : column == 0 ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        // Earlier overrides of this track type are cleared first. The type is disabled only for
        // Off, so choosing any other entry turns it back on.
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, chosen.off);
        // Auto and Off add no override, which leaves the choice to the player's selector.
        if (!chosen.off && !chosen.auto) builder.addOverride(new TrackSelectionOverride(chosen.group, chosen.index));
        // For text, the preferred language is set only for a real track, and the enabled flag and
        // language are remembered. For video, Auto stores 0 and caps at 1920×1080. A height choice
        // caps only the height: 720p stores 720 and sets the maximum size to MAX_VALUE×720.
        if (type == C.TRACK_TYPE_TEXT) { if (!chosen.off) builder.setPreferredTextLanguage(chosen.language); owner.prefs.edit().putBoolean("subtitles_enabled", !chosen.off).putString("subtitle_language", chosen.language).apply(); }
        else if (type == C.TRACK_TYPE_AUDIO) { builder.setPreferredAudioLanguage(chosen.language); owner.prefs.edit().putString("audio_language", chosen.language).apply(); }
        else { int limit = chosen.auto ? 0 : chosen.height; owner.prefs.edit().putInt("quality_height", limit).apply(); builder.setMaxVideoSize(chosen.auto ? 1920 : Integer.MAX_VALUE, chosen.auto ? 1080 : limit); }
        // After the parameters are applied, only the chosen entry is marked, so the checkmark
        // moves before the tracks callback arrives.
        player.setTrackSelectionParameters(builder.build()); for (Choice item : list) item.selected = item == chosen; menu.invalidate();
    }
    final class Menu extends View {
        /**
         * canvas holds the canvas of the current onDraw so the helpers can draw, and it is valid
         * only during that call.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Canvas canvas;
        /**
         * label cuts the text to 320 virtual pixels and adds an ellipsis when it shortens it.
         */
        Menu(){ super(owner); setFocusable(true); setFocusableInTouchMode(true); } void box(float x, float y, float w, float h, int color, float r) { paint.setColor(color); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(x, y, x + w, y + h, r, r, paint); } void label(String text, float x, float y, int size, int color, boolean bold){ paint.setColor(color); paint.setTextSize(size); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); paint.setStyle(Paint.Style.FILL); int n = paint.breakText(text, true, 320, null); canvas.drawText(text.substring(0, n) + (n < text.length() ? "…" : ""), x, y, paint); }
        void outline(float x, float y, float w, float h){ paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f); paint.setColor(0xffaaaaaa); canvas.drawRoundRect(x, y, x + w, y + h, 8, 8, paint); paint.setStyle(Paint.Style.FILL); }
        /**
         * All layout uses a 1280×720 virtual space that is scaled to the view's real size.
         */
        @Override protected void onDraw(Canvas c) { canvas = c; c.save(); c.scale(getWidth() / 1280f, getHeight() / 720f);
            if (titleMode && !qualityOnly) {
                // Title mode puts both lists in one dark panel, with audio drawn below subtitles.
                box(42, 144, 342, 510, 0xbb101014, 12); drawStack(text, 0, "Subtitles", 170); drawStack(audio, 1, "Audio", 417);
            } else {
                // The columns start at x = 58 and are 390 apart, or there is a single Quality
                // column at x = 845. The active column grows up from a bottom edge of 650 with at
                // most 9 rows of 37. For example, 5 rows give top = 602 − 185 = 417 and height
                // 233. Inactive columns collapse to a header and a summary chip.
                for (int i = 0, n = qualityOnly ? 1 : 3; i < n; i++) { float x = qualityOnly ? 845 : 58 + i * 390; String title = qualityOnly ? "Quality" : new String[] {"Subtitles", "Audio Language", "Subtitle Appearance"}[i]; boolean active = qualityOnly || i == column; int size = qualityOnly ? video.size() : i == 2 ? appearance.length : (i == 0 ? text : audio).size(); int shown = active ? Math.min(9, size) : 0; float top = active ? 602 - shown * 37 : 602, height = 650 - top; box(x, top, 365, height, 0xdb111115, 8); outline(x, top, 365, height); label(title, x + 14, top + 26, 14, 0xffffffff, true);
                    // scroll keeps the highlight near the fifth visible row. With 12 entries and
                    // row 8 highlighted, rows − 4 = 4 but size − shown = 3, so rows 3–11 are
                    // shown.
                    if (active) { int scroll = Math.max(0, Math.min(rows[i] - 4, size - shown)); for (int row = scroll; row < Math.min(scroll + shown, size); row++) { String value; boolean selected; if (!qualityOnly && i == 2) { value = appearance[row]; selected = appearanceSelected(row); } else { Choice choice = (qualityOnly ? video : i == 0 ? text : audio).get(row); value = choice.label; selected = choice.selected; } float y = top + 51 + (row - scroll) * 37; boolean highlighted = rows[i] == row; if (highlighted) box(x + 6, y - 20, 353, 32, 0xffdedee5, 5); label((selected ? "✓  " : "    ") + value, x + 14, y + 2, 16, highlighted ? 0xff151519 : 0xffffffff, selected); } }
                    else { String value; if (i == 2) value = appearance[owner.prefs.getInt("caption_size", 1)] + (owner.prefs.getBoolean("caption_shadow", true) ? ", Drop Shadow" : ""); else value = selectedLabel(i == 0 ? text : audio); box(x + 7, top + 36, 351, 26, 0xffb9bac7, 4); label(value, x + 15, top + 54, 14, 0xff151519, false); } }
                // The hint is drawn only while the appearance column is active.
                if (!qualityOnly && column == 2) label("Your subtitles will look like this.", 477, 70, 18, 0xffffffff, false); }
            c.restore(); }
        /**
         * With no selection it shows the first entry's label, or "Not available" for an empty
         * list.
         */
        String selectedLabel(ArrayList<Choice> choices) { for (Choice choice : choices) if (choice.selected) return choice.label; return choices.isEmpty() ? "Not available" : choices.get(0).label; }
        /**
         * Up to five entries are shown, with the highlight kept near the third. An entry is
         * highlighted only while its own column is active.
         */
        void drawStack(ArrayList<Choice> choices, int columnIndex, String title, int y) { label(title, 68, y, 18, 0xffffffff, true); int shown = Math.min(5, choices.size()), start = Math.max(0, Math.min(rows[columnIndex] - 2, choices.size() - shown)); for (int i = start; i < start + shown; i++) { Choice choice = choices.get(i); int cardY = y + 35 + (i - start) * 33; boolean active = column == columnIndex && rows[columnIndex] == i; if (active) box(57, cardY - 21, 316, 29, 0xffdedee5, 15); label((choice.selected ? "✓  " : "    ") + choice.label, 70, cardY, 15, active ? 0xff151519 : 0xffffffff, choice.selected); } }
        /**
         * Back and Menu close the dialog. Left and right move the column within 0–1 in title mode
         * and 0–2 otherwise, and stay at 0 in quality mode. Up and down clamp the row to count().
         * Unhandled keys go to the superclass, and handled keys trigger a redraw.
         */
        @Override public boolean onKeyDown(int code, KeyEvent event) { if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_MENU) { dismiss(); return true; } if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) choose(); else if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) { column = qualityOnly ? 0 : Math.max(0, Math.min(titleMode ? 1 : 2, column + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1))); } else if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) rows[column] = Math.max(0, Math.min(Math.max(0, count() - 1), rows[column] + (code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1))); else return super.onKeyDown(code, event); invalidate(); return true; }
    }
}
