/*
 * Builds a full-screen, see-through dialog for choosing subtitle, audio-language and video-quality
 * tracks on a Media3 Player, plus subtitle appearance settings. collect() rebuilds the three
 * Choice lists from the player's current tracks and runs again on every onTracksChanged. The inner
 * Menu view draws the panels in a fixed 1280x720 layout and turns D-pad keys into changes of
 * column and rows. On Enter, choose() writes new TrackSelectionParameters and the owner's
 * preferences. Dismissing the dialog removes the listener, hands focus back to the owner and runs
 * afterDismiss.
 */
package local.mirror.bug;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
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
     * One row in a list: off and auto mark the two made-up rows, group and index name the real
     * track used for an override, and height is only set for video rows.
     */
    static class Choice {
        String label;
        String language;
        TrackGroup group;
        int index;
        int height;
        boolean auto;
        boolean off;
        boolean selected;
    }

    final MainActivity owner;
    final Player player;
    final boolean qualityOnly;
    final boolean titleMode;
    final ArrayList<Choice> audio = new ArrayList<>();
    final ArrayList<Choice> text = new ArrayList<>();
    final ArrayList<Choice> video = new ArrayList<>();
    /**
     * Focused row for each column: 0 is subtitles (or the video list in quality-only mode), 1 is
     * audio, 2 is appearance; 2 starts at 1, matching the default caption_size of 1 ("Medium").
     */
    final int[] rows = new int[] {0, 0, 1};
    /**
     * Focused column, kept between 0 and 2 (0 to 1 in title mode, always 0 in quality-only mode)
     * by onKeyDown.
     */
    int column = 0;
    /**
     * Indices 0-2 map to caption_size, 3-5 to caption_theme, 6 toggles caption_shadow, and 7-9 map
     * to caption_position 0-2; appearanceSelected and choose rely on this order.
     */
    String[] appearance = new String[] {"Small", "Medium", "Large", "Light", "Contrast", "Dark", "Drop Shadow", "Position: Low", "Position: Medium", "Position: High"};
    Runnable afterDismiss;
    Menu menu;
    Player.Listener listener;

    PlaybackOptions(MainActivity owner, Player player, boolean qualityOnly) {
        super(owner);
        this.owner = owner;
        this.player = player;
        this.qualityOnly = qualityOnly;
        // With no playback on the owner, the dialog draws two stacked lists instead of side
        // panels, and the appearance column can't be reached.
        this.titleMode = owner.playback == null;
        collect();
        menu = new Menu();
        setContentView(menu);
        // Transparent background and no dimming, so the video stays fully visible under the
        // panels.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The listener is kept in a field so the dismiss listener can remove it; new tracks
        // rebuild the lists and redraw.
        player.addListener(listener = new Player.Listener() {
            @Override
            public void onTracksChanged(androidx.media3.common.Tracks tracks) {
                collect();
                menu.invalidate();
            }
        });
        setOnDismissListener(dialog -> {
            player.removeListener(listener);
            if (owner.playback != null) owner.playback.focusControls();
            else if (owner.web != null) owner.web.requestFocus();
            if (afterDismiss != null) afterDismiss.run();
        });
    }

    PlaybackOptions(MainActivity owner, Player player) {
        this(owner, player, false);
    }

    @Override
    public void show() {
        super.show();
        // Full-screen size, so the Menu's scale to 1280x720 covers the whole display.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        menu.requestFocus();
    }

    void collect() {
        audio.clear();
        text.clear();
        video.clear();
        Choice off = new Choice();
        off.label = "Off";
        off.off = true;
        // "Off" counts as selected whenever the player has no text track selected.
        off.selected = !player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT);
        text.add(off);
        Choice auto = new Choice();
        auto.label = "Auto";
        auto.auto = true;
        // A stored quality_height of 0 (the default) means no fixed quality, so "Auto" is
        // selected.
        auto.selected = owner.prefs.getInt("quality_height", 0) == 0;
        video.add(auto);
        HashSet<String> seen = new HashSet<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            int type = group.getType();
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT && type != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format f = group.getTrackFormat(i);
                String language = f.language == null ? "" : f.language;
                // A leading number is stripped from labels, for example "2. English" becomes
                // "English"; tracks without a label fall back to a name built from the language.
                String label = f.label == null ? TrackMenu.languageName(language) : f.label.replaceFirst("^\\d+[.)]\\s*", "");
                // Tracks that share type, language, label and role collapse into one row; for
                // video the height is part of the key, so 1080p and 720p variants with the same
                // label stay separate.
                String key = type + ":" + language + ":" + label + ":" + f.roleFlags + (type == C.TRACK_TYPE_VIDEO ? ":" + f.height : "");
                if (!seen.add(key)) continue;
                Choice item = new Choice();
                item.label = label;
                item.language = language;
                item.group = group.getMediaTrackGroup();
                item.index = i;
                item.selected = group.isTrackSelected(i);
                if (type == C.TRACK_TYPE_VIDEO) {
                    // Video tracks with no known height are dropped, and "selected" comes from the
                    // stored height rather than from the player, which may be switching
                    // adaptively.
                    if (f.height > 0) {
                        item.height = f.height;
                        item.label = f.height + "p";
                        item.selected = owner.prefs.getInt("quality_height", 0) == f.height;
                        video.add(item);
                    }
                } else {
                    // The suffix is added only when the label doesn't already say so, so a label
                    // like "English Description" isn't tagged twice.
                    if ((f.roleFlags & C.ROLE_FLAG_DESCRIBES_VIDEO) != 0 && !label.toLowerCase(Locale.US).contains("description")) item.label += " — Audio Description";
                    if (type == C.TRACK_TYPE_TEXT && (f.roleFlags & C.ROLE_FLAG_CAPTION) != 0 && !label.toLowerCase(Locale.US).contains("cc")) item.label += " (CC)";
                    (type == C.TRACK_TYPE_AUDIO ? audio : text).add(item);
                }
            }
        }
        // Only the rows after "Auto" are sorted, tallest first, so "Auto" stays at index 0,
        // followed for example by 1080p, 720p, 480p.
        video.subList(1, video.size()).sort((a, b) -> Integer.compare(b.height, a.height));
        // Focus moves to the last selected row; the clamps below keep old indices in range when a
        // list shrinks after a track change.
        for (int i = 0; i < text.size(); i++) if (text.get(i).selected) rows[0] = i;
        for (int i = 0; i < audio.size(); i++) if (audio.get(i).selected) rows[1] = i;
        rows[0] = Math.min(rows[0], Math.max(0, text.size() - 1));
        rows[1] = Math.min(rows[1], Math.max(0, audio.size() - 1));
        // In quality-only mode rows[0] stands for the video list instead.
        if (qualityOnly) for (int i = 0; i < video.size(); i++) if (video.get(i).selected) rows[0] = i;
    }

    ArrayList<Choice> choices() {
        // Column 2 has no Choice list; callers check for the appearance column before using this.
        return qualityOnly ? video : column == 0 ? text : audio;
    }

    int count() {
        return qualityOnly || column != 2 ? choices().size() : appearance.length;
    }

    boolean appearanceSelected(int i) {
        // Reports whether appearance row i matches the stored preference, using the same index
        // groups as the appearance array.
        if (i < 3) return owner.prefs.getInt("caption_size", 1) == i;
        if (i < 6) return owner.prefs.getString("caption_theme", "light").equals(new String[] {"light", "contrast", "dark"}[i - 3]);
        if (i == 6) return owner.prefs.getBoolean("caption_shadow", true);
        return owner.prefs.getInt("caption_position", 0) == i - 7;
    }

    void choose() {
        // Appearance rows only write a preference: row 6 flips the shadow, the others store the
        // picked value; the caption style is then re-applied to playback.
        if (!qualityOnly && column == 2) {
            int i = rows[2];
            SharedPreferences.Editor edit = i < 3 ? owner.prefs.edit().putInt("caption_size", i)
                : i < 6 ? owner.prefs.edit().putString("caption_theme", new String[] {"light", "contrast", "dark"}[i - 3])
                : i == 6 ? owner.prefs.edit().putBoolean("caption_shadow", !owner.prefs.getBoolean("caption_shadow", true))
                : owner.prefs.edit().putInt("caption_position", i - 7);
            edit.apply();
            if (owner.playback != null) owner.playback.applyCaptionStyle();
            menu.invalidate();
            return;
        }
        ArrayList<Choice> source = choices();
        if (source.isEmpty()) return;
        // The focused row is clamped, because the list may have shrunk since focus was last moved.
        Choice chosen = source.get(Math.min(rows[column], source.size() - 1));
        int type = qualityOnly ? C.TRACK_TYPE_VIDEO : column == 0 ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        // Earlier overrides of this type are cleared first; the type is disabled only for "Off",
        // so picking any other row re-enables it.
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, chosen.off);
        // "Auto" and "Off" add no override, leaving the choice to the player's track selector.
        if (!chosen.off && !chosen.auto) builder.addOverride(new TrackSelectionOverride(chosen.group, chosen.index));
        if (type == C.TRACK_TYPE_TEXT) {
            if (!chosen.off) builder.setPreferredTextLanguage(chosen.language);
            // The chosen state is stored in preferences; for "Off" the language is null, since
            // that row never sets one.
            owner.prefs.edit().putBoolean("subtitles_enabled", !chosen.off).putString("subtitle_language", chosen.language).apply();
        } else if (type == C.TRACK_TYPE_AUDIO) {
            builder.setPreferredAudioLanguage(chosen.language);
            owner.prefs.edit().putString("audio_language", chosen.language).apply();
        } else {
            int h = chosen.auto ? 0 : chosen.height;
            owner.prefs.edit().putInt("quality_height", h).apply();
            // Auto caps playback at 1920x1080; a fixed choice caps only the height, so picking
            // 720p gives a limit of (MAX_VALUE, 720) plus an override on that track.
            builder.setMaxVideoSize(chosen.auto ? 1920 : Integer.MAX_VALUE, chosen.auto ? 1080 : h);
        }
        player.setTrackSelectionParameters(builder.build());
        // The checkmark is updated right away instead of waiting for onTracksChanged to call
        // collect() again.
        for (Choice c : source) c.selected = c == chosen;
        menu.invalidate();
    }

    /**
     * Draws every panel by hand on a canvas scaled to 1280x720 and handles D-pad keys for the
     * dialog.
     */
    final class Menu extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Set at the start of onDraw; box, label and outline only work while a draw is running.
         */
        Canvas canvas;

        Menu() {
            super(owner);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        void box(float x, float y, float w, float h, int color, float radius) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(x, y, x + w, y + h, radius, radius, paint);
        }

        void label(String text, float x, float y, int size, int color, boolean bold) {
            paint.setColor(color);
            paint.setTextSize(size);
            paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
            paint.setStyle(Paint.Style.FILL);
            // Text is cut to 320 design units and ends with an ellipsis when it doesn't fit.
            int fit = paint.breakText(text, true, 320, null);
            canvas.drawText(text.substring(0, fit) + (fit < text.length() ? "…" : ""), x, y, paint);
        }

        void outline(float x, float y, float w, float h) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xffaaaaaa);
            canvas.drawRoundRect(x, y, x + w, y + h, 8, 8, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas c) {
            canvas = c;
            canvas.save();
            // From here on all coordinates are in a 1280x720 layout, whatever the real view size.
            canvas.scale(getWidth() / 1280f, getHeight() / 720f);
            if (titleMode && !qualityOnly) {
                box(42, 144, 342, 510, 0xbb101014, 12);
                drawStack(text, 0, "Subtitles", 170);
                drawStack(audio, 1, "Audio", 417);
            } else {
                int panels = qualityOnly ? 1 : 3;
                for (int i = 0; i < panels; i++) {
                    float x = qualityOnly ? 845 : 58 + i * 390;
                    String title = qualityOnly ? "Quality" : new String[] {"Subtitles", "Audio Language", "Subtitle Appearance"}[i];
                    boolean active = qualityOnly || i == column;
                    int total = qualityOnly ? video.size() : i == 2 ? appearance.length : (i == 0 ? text : audio).size();
                    // Only the focused panel lists its rows (up to nine); the others show a single
                    // summary line.
                    int maxRows = active ? Math.min(9, total) : 0;
                    // Panels grow upward from a fixed bottom at 650: five rows give panelY 602 -
                    // 185 = 417 and a height of 233.
                    float panelY = active ? 602 - maxRows * 37 : 602;
                    float panelH = 650 - panelY;
                    box(x, panelY, 365, panelH, 0xdb111115, 8);
                    outline(x, panelY, 365, panelH);
                    label(title, x + 14, panelY + 26, 14, 0xffffffff, true);
                    if (active) {
                        // The visible window keeps focus on the fifth line when it can: with 20
                        // rows and focus on 12, first is 8, so rows 8-16 are shown.
                        int first = Math.max(0, Math.min(rows[i] - 4, total - maxRows));
                        for (int row = first; row < Math.min(first + maxRows, total); row++) {
                            String text;
                            boolean selected;
                            if (!qualityOnly && i == 2) {
                                text = appearance[row];
                                selected = appearanceSelected(row);
                            } else {
                                Choice choice = (qualityOnly ? video : i == 0 ? PlaybackOptions.this.text : audio).get(row);
                                text = choice.label;
                                selected = choice.selected;
                            }
                            float y = panelY + 51 + (row - first) * 37;
                            boolean focused = rows[i] == row;
                            if (focused) box(x + 6, y - 20, 353, 32, 0xffdedee5, 5);
                            label((selected ? "✓  " : "    ") + text, x + 14, y + 2, 16, focused ? 0xff151519 : 0xffffffff, selected);
                        }
                    } else {
                        String value;
                        // The appearance summary shows the size name, plus ", Drop Shadow" when
                        // the shadow is on.
                        if (i == 2) value = appearance[owner.prefs.getInt("caption_size", 1)] + (owner.prefs.getBoolean("caption_shadow", true) ? ", Drop Shadow" : "");
                        else value = selectedLabel((i == 0 ? text : audio));
                        box(x + 7, panelY + 36, 351, 26, 0xffb9bac7, 4);
                        label(value, x + 15, panelY + 54, 14, 0xff151519, false);
                    }
                }
                // Caption text for previewing the appearance while that column is focused.
                if (!qualityOnly && column == 2) label("Your subtitles will look like this.", 477, 70, 18, 0xffffffff, false);
            }
            canvas.restore();
        }

        String selectedLabel(ArrayList<Choice> source) {
            for (Choice choice : source) if (choice.selected) return choice.label;
            // With nothing selected the first row's label is shown, or "Not available" for an
            // empty list.
            return source.isEmpty() ? "Not available" : source.get(0).label;
        }

        void drawStack(ArrayList<Choice> source, int stack, String title, int y) {
            label(title, 68, y, 18, 0xffffffff, true);
            int max = Math.min(5, source.size());
            // Title-mode lists show up to five rows and keep focus on the third line, clamped at
            // both ends.
            int first = Math.max(0, Math.min(rows[stack] - 2, source.size() - max));
            for (int row = first; row < first + max; row++) {
                Choice choice = source.get(row);
                float rowY = y + 35 + (row - first) * 33;
                boolean focused = column == stack && rows[stack] == row;
                if (focused) box(57, rowY - 21, 316, 29, 0xffdedee5, 15);
                label((choice.selected ? "✓  " : "    ") + choice.label, 70, rowY, 15, focused ? 0xff151519 : 0xffffffff, choice.selected);
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                dismiss();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Left and right move between columns within the bounds set by the mode.
                column = qualityOnly ? 0 : Math.max(0, Math.min(titleMode ? 1 : 2, column + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)));
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Up and down stay within 0 and count() - 1; an empty list keeps the row at 0.
                rows[column] = Math.max(0, Math.min(Math.max(0, count() - 1), rows[column] + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)));
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                choose();
            } else return super.onKeyDown(keyCode, event);
            invalidate();
            return true;
        }
    }
}
