/*
 * Shows the player's current audio, subtitle and video-quality tracks as three columns on a
 * custom-drawn dialog that is driven by D-pad keys. collect() rebuilds the three Choice lists from
 * player.getCurrentTracks() and reconciles each column's focused row; it runs once in the
 * constructor and again on every onTracksChanged callback, after which the view is redrawn. Key
 * presses move the column and row fields that the dialog and MenuView share, and center or enter
 * calls choose(), which rewrites the player's track selection parameters and stores the pick in
 * owner.prefs. Dismissing the dialog removes the listener, releases owner.languageMenu and runs
 * the optional afterDismiss callback.
 */
package local.mirror.bug;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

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

final class TrackMenu extends Dialog {
  /**
   * One row of a column; off marks the subtitle "Off" entry and auto the quality "Auto" entry, and
   * neither of them has a group, while index is the track's position inside group.
   */
  static class Choice {
    TrackGroup group;
    String language;
    String name;
    int index;
    int height;
    boolean selected;
    boolean off;
    boolean auto;
  }

  final MainActivity owner;
  final Player player;
  Player.Listener trackListener;
  MenuView menuView;
  final ArrayList<Choice> audio = new ArrayList<>();
  final ArrayList<Choice> subtitles = new ArrayList<>();
  final ArrayList<Choice> quality = new ArrayList<>();
  /**
   * Column 0 is audio, 1 subtitles and 2 quality; each column keeps its own focused row, so moving
   * left and right returns to the row last used there.
   */
  int column = 0;
  int audioRow = 0;
  int textRow = 0;
  int videoRow = 0;
  Runnable afterDismiss;

  TrackMenu(MainActivity owner, Player player) {
    super(owner);
    this.owner = owner;
    this.player = player;
    // owner.languageMenu tracks one menu at a time, so an open one is dismissed before this dialog
    // registers itself.
    if (owner.languageMenu != null && owner.languageMenu.isShowing()) owner.languageMenu.dismiss();
    owner.languageMenu = this;
    // The lists must be filled before MenuView exists, because drawing reads them.
    collect();
    menuView = new MenuView();
    setContentView(menuView);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.dimAmount = 0.65f;
    getWindow().setAttributes(lp);
    player.addListener(trackListener = new Player.Listener() {
      @Override
      public void onTracksChanged(Tracks tracks) {
        collect();
        menuView.invalidate();
      }
    });
    // Removing the listener stops a closed menu from rebuilding its lists on later track changes;
    // the identity check keeps a newer menu's reference from being cleared.
    setOnDismissListener(dialog -> {
      player.removeListener(trackListener);
      if (owner.languageMenu == this) owner.languageMenu = null;
      if (owner.playback != null) owner.playback.focusControls();
      if (afterDismiss != null) afterDismiss.run();
    });
  }

  @Override
  public void show() {
    super.show();
    // The size is set after super.show(): 90% of the screen width and 80% of its height, and
    // MenuView scales its 1100x600 drawing to fit that size.
    getWindow().setLayout(owner.getResources().getDisplayMetrics().widthPixels * 9 / 10,
        owner.getResources().getDisplayMetrics().heightPixels * 8 / 10);
  }

  /**
   * Null, empty and "und" give "Original". A three-letter code is mapped to its two-letter form by
   * matching getISO3Language over the available locales, so "eng" becomes "en" and then "English";
   * failures there are skipped, and an empty display name falls back to the raw code.
   */
  static String languageName(String code) {
    if (code == null || code.isEmpty() || code.equals("und")) return "Original";
    String canonical = code;
    for (Locale locale : Locale.getAvailableLocales()) {
      try { if (code.equalsIgnoreCase(locale.getISO3Language())) { canonical = locale.getLanguage(); break; } } catch (Exception ignored) {}
    }
    String displayName = Locale.forLanguageTag(canonical.replace('_', '-')).getDisplayLanguage(Locale.ENGLISH);
    return displayName.isEmpty() ? code : displayName;
  }

  void collect() {
    audio.clear(); subtitles.clear(); quality.clear();
    Choice autoQuality = new Choice();
    autoQuality.name = "Auto";
    autoQuality.auto = true;
    // A saved quality_height of 0 means Auto.
    autoQuality.selected = owner.prefs.getInt("quality_height", 0) == 0;
    quality.add(autoQuality);
    Choice off = new Choice();
    off.name = "Off";
    off.language = "";
    off.off = true;
    // Off counts as selected whenever no text track is selected.
    off.selected = !player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT);
    subtitles.add(off);
    HashSet<String> seen = new HashSet<>();
    for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
      int type = group.getType();
      if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT && type != C.TRACK_TYPE_VIDEO) continue;
      for (int i = 0; i < group.length; i++) {
        if (!group.isTrackSupported(i)) continue;
        Format f = group.getTrackFormat(i);
        String language = f.language == null ? "" : f.language;
        String label = f.label == null ? "" : f.label;
        // Tracks with equal type, language, label and role flags collapse into one entry, and
        // video tracks also need equal height, so two 720-pixel video tracks give a single "720p"
        // row built from the first one.
        String key = type + ":" + language + ":" + label + ":" + f.roleFlags + (type == C.TRACK_TYPE_VIDEO ? ":" + f.height : "");
        if (!seen.add(key)) continue;
        Choice c = new Choice();
        c.group = group.getMediaTrackGroup();
        c.index = i;
        c.language = language;
        c.selected = group.isTrackSelected(i);
        // A track label wins over the language name.
        c.name = label.isEmpty() ? languageName(language) : label;
        // strip leading numbering such as "1. " or "2) "
        c.name = c.name.replaceFirst("^\\d+[.)]\\s*", "");
        if (type == C.TRACK_TYPE_VIDEO) {
          // Quality rows are marked from the saved height rather than from the player's selection,
          // and video tracks without a positive height are left out.
          if (f.height > 0) { c.height = f.height; c.name = f.height + "p"; c.selected = owner.prefs.getInt("quality_height", 0) == f.height; quality.add(c); }
        } else {
          // Suffixes are added only when the name doesn't already contain the word, so a track
          // labelled "English Description" is not tagged twice.
          if ((f.roleFlags & C.ROLE_FLAG_DESCRIBES_VIDEO) != 0 && !c.name.toLowerCase(Locale.US).contains("description")) c.name = c.name + " — Audio Description";
          if (type == C.TRACK_TYPE_TEXT && (f.roleFlags & C.ROLE_FLAG_CAPTION) != 0 && !c.name.toLowerCase(Locale.US).contains("cc")) c.name = c.name + " [CC]";
          (type == C.TRACK_TYPE_AUDIO ? audio : subtitles).add(c);
        }
      }
    }
    // Only the entries after Auto are sorted, tallest first, so Auto stays on top, followed by
    // 1080p, 720p and so on.
    quality.subList(1, quality.size()).sort((a, b) -> Integer.compare(b.height, a.height));
    // If several entries are marked selected, the last one sets the row; if none is, the row keeps
    // its previous value, moved to the last entry when the list became shorter.
    videoRow = Math.max(0, Math.min(videoRow, quality.size() - 1)); audioRow = Math.max(0, Math.min(audioRow, audio.size() - 1)); textRow = Math.max(0, Math.min(textRow, subtitles.size() - 1));
    for (int i = 0; i < quality.size(); i++) if (quality.get(i).selected) videoRow = i;
    for (int i = 0; i < audio.size(); i++) if (audio.get(i).selected) audioRow = i;
    for (int i = 0; i < subtitles.size(); i++) if (subtitles.get(i).selected) textRow = i;
  }

  ArrayList<Choice> current() { return column == 0 ? audio : column == 1 ? subtitles : quality; }
  int row() { return column == 0 ? audioRow : column == 1 ? textRow : videoRow; }

  /**
   * Existing overrides for the type are cleared first; Off disables the whole type, a concrete
   * track adds an override, and Auto or Off add none, leaving the choice to the selector.
   */
  void choose() {
    ArrayList<Choice> list = current();
    int selectedRow = row();
    // row() already returns 0 for an empty list, so the emptiness check only has to guard get().
    if (list.isEmpty()) return;
    Choice choice = list.get(selectedRow);
    int trackType = column == 0 ? C.TRACK_TYPE_AUDIO : column == 1 ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_VIDEO;
    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
        .clearOverridesOfType(trackType)
        .setTrackTypeDisabled(trackType, choice.off);
    if (!choice.off && !choice.auto) builder.addOverride(new TrackSelectionOverride(choice.group, choice.index));
    if (trackType == C.TRACK_TYPE_AUDIO) {
      builder.setPreferredAudioLanguage(choice.language);
      owner.prefs.edit().putString("audio_language", choice.language).apply();
    } else if (trackType == C.TRACK_TYPE_TEXT) {
      // The text language preference is kept for Off, but subtitle_language is still saved, as an
      // empty string.
      if (!choice.off) builder.setPreferredTextLanguage(choice.language);
      owner.prefs.edit().putBoolean("subtitles_enabled", !choice.off).putString("subtitle_language", choice.language).apply();
    }
    if (trackType == C.TRACK_TYPE_VIDEO) {
      int maxHeight = choice.auto ? 0 : choice.height;
      owner.prefs.edit().putInt("quality_height", maxHeight).apply();
      // Auto caps playback at 1920x1080, while a concrete choice caps only the height; picking
      // 720p lets the selector use any track up to 720 pixels high.
      if (choice.auto) builder.setMaxVideoSize(1920, 1080); else builder.setMaxVideoSize(Integer.MAX_VALUE, maxHeight);
    }
    player.setTrackSelectionParameters(builder.build());
    // Checkmarks move at once instead of waiting for onTracksChanged to re-run collect().
    for (Choice c : list) c.selected = c == choice;
    Log.i("MirrorPlayer", "Track selected type=" + (trackType == C.TRACK_TYPE_AUDIO ? "audio" : trackType == C.TRACK_TYPE_VIDEO ? "video" : "text") + " language=" + choice.language + " off=" + choice.off);
    getWindow().getDecorView().invalidate();
  }

  /**
   * Everything is drawn in an 1100x600 coordinate space; c holds the canvas only during onDraw, so
   * text() works only from there.
   */
  final class MenuView extends View {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Canvas c;
    MenuView() { super(owner); setFocusable(true); requestFocus(); }

    void text(String s, float x, float y, float size, int color, boolean bold) {
      paint.setColor(color); paint.setTextSize(size); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); c.drawText(s, x, y, paint);
    }

    void drawColumn(ArrayList<Choice> list, int targetColumn, int x, int selectedRow, String title) {
      text(title, x, 115, 21, targetColumn == column ? Color.WHITE : 0xFFAAAAAA, true);
      // scroll so the focused row stays within the 9 visible rows
      int first = Math.max(0, Math.min(selectedRow - 4, list.size() - 9));
      for (int row = first; row < Math.min(first + 9, list.size()); row++) {
        Choice choice = list.get(row);
        int y = 165 + (row - first) * 44;
        boolean focused = targetColumn == column && row == selectedRow;
        if (focused) { paint.setColor(Color.WHITE); c.drawRoundRect(x - 9, y - 27, x + 316, y + 13, 7, 7, paint); }
        String prefix = choice.selected ? "✓  " : "    ";
        String base = prefix + choice.name;
        paint.setTextSize(17);
        // breakText counts how many characters fit in 300 units at size 17, and cut names get an
        // ellipsis.
        int fit = paint.breakText(base, true, 300, null);
        String shown = fit < base.length() ? base.substring(0, fit) + "…" : base;
        // A focused row is dark text on a white pill, a selected row is red and bold, and the
        // others are light grey.
        text(shown, x, y, 17, focused ? 0xFF080808 : choice.selected ? 0xFFE50914 : 0xFFDDDDDD, choice.selected);
      }
      if (list.isEmpty()) text("Not available", x, 165, 17, 0xFFAAAAAA, false);
    }

    @Override protected void onDraw(Canvas canvas) {
      c = canvas; c.save(); c.scale(getWidth() / 1100f, getHeight() / 600f);
      paint.setColor(0xF5181818); c.drawRoundRect(0, 0, 1100, 600, 14, 14, paint);
      text("Audio · Subtitles · Quality", 35, 60, 28, Color.WHITE, true);
      drawColumn(audio, 0, 40, audioRow, "Audio");
      drawColumn(subtitles, 1, 408, textRow, "Subtitles");
      drawColumn(quality, 2, 778, videoRow, "Quality");
      c.restore();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back and menu close the dialog and consume the key.
      if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) { dismiss(); return true; }
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) column = Math.max(0, column - 1);
      else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) column = Math.min(2, column + 1);
      else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        int next = row() + (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
        // The inner max keeps the upper bound at 0 for an empty list, so the row never goes
        // negative.
        next = Math.max(0, Math.min(Math.max(0, current().size() - 1), next));
        if (column == 0) audioRow = next; else if (column == 1) textRow = next; else videoRow = next;
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) choose(); else return super.onKeyDown(keyCode, event);
      invalidate(); return true;
    }
  }
}
