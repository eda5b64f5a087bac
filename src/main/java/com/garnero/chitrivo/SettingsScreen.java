/*
 * Full-screen settings dialog drawn on one custom view and driven by D-pad keys. The left column
 * lists the groups, and the right column lists the rows of the selected group. rows() rebuilds
 * those rows on every draw and key press, so toggled labels stay current. The fields group, row
 * and panel hold all navigation state: the key handler moves them, onDraw paints from them, and
 * choose() acts on them when Enter is pressed with the right column focused. Actions open further
 * dialogs, call AppSettings or the activity's web view, or dismiss this screen first.
 */
package com.garnero.chitrivo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

final class SettingsScreen extends Dialog {
  final String[] groups = {"Account", "AI", "Storage", "Language", "Share Chitrivo"};
  /**
   * group indexes groups, row indexes the current rows() array, and panel is true while focus is
   * in the right column. row is reset to 0 whenever group changes or the panel is entered.
   */
  final MainActivity activity; final AppSettings actions; Bitmap profile; int group = 0, row = 0; boolean panel = false;
  SettingsScreen(MainActivity activity) {
    super(activity); this.activity = activity; actions = new AppSettings(activity);
    // A missing or unreadable photo leaves profile null, and onDraw then skips the avatar.
    try { profile = BitmapFactory.decodeFile(ProfilePhoto.file(activity).getAbsolutePath()); } catch (Exception ignored) {}
    // The photo is recycled only when the dialog goes away, because onDraw draws it again on every
    // invalidate.
    setOnDismissListener(d -> { if (profile != null) profile.recycle(); });
    setContentView(new Screen()); getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  }
  /**
   * MATCH_PARENT in both directions is set after show() so the dialog fills the screen.
   */
  @Override public void show() { super.show(); getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); }
  /**
   * Group 2 (Storage) falls to the default branch. Group 1 adds a third row only when
   * catalog_admin is set, so it has 2 or 3 rows, and the key handler clamps row to that count.
   */
  String[] rows() { switch (group) {
    case 0: return new String[] {"Preferences & ratings", "Cloud sync status", "Privacy & Analytics", "Check for app updates", "Sign out"};
    case 1: return activity.prefs.getBoolean("catalog_admin", false) ? new String[] {"AI suggestions: " + stateLabel("ai_suggestions"), "AI previews: " + stateLabel("ai_previews"), "Check AI usage and status"} : new String[] {"AI suggestions: " + stateLabel("ai_suggestions"), "AI previews: " + stateLabel("ai_previews")};
    case 3: return new String[] {"Browse languages"};
    case 4: return new String[] {"Show QR code"};
    default: return new String[] {"Cache size: " + activity.artwork.limit() / 1024 / 1024 + " MB", "Save cache to: " + (activity.prefs.getBoolean("artwork_external", false) ? "External USB" : "This device"), "View usage / clear cache"};
  } }
  /**
   * An AI toggle that was never stored reads as on, which matches the default choose() uses when
   * flipping it.
   */
  String stateLabel(String key) { return activity.prefs.getBoolean(key, true) ? "On" : "Off"; }
  /**
   * Row indices mirror rows(). Account row 0 dismisses first so the web view can take focus; with
   * no web view, that row does nothing.
   */
  void choose() { if (group == 0) { if (row == 0 && activity.web != null) { dismiss(); activity.web.requestFocus(); activity.web.evaluateJavascript("Taste.open()", null); return; }
    if (row == 1) new AlertDialog.Builder(activity).setTitle("Cloud sync").setMessage("Your lists, ratings and watch history are saved with your account so you can use them on another device.\n\n" + (activity.cloud == null ? "Waiting for a connection." : activity.cloud.status)).setPositiveButton("OK", null).show();
    if (row == 2) UsageAnalytics.dialog(activity, () -> {});
    if (row == 3) { dismiss(); if (activity.updates != null) activity.updates.check(true); return; } else if (row == 4) AuthActivity.logout(activity); }
    else if (group == 1) { if (row < 2) { String key = row == 0 ? "ai_suggestions" : "ai_previews"; activity.prefs.edit().putBoolean(key, !activity.prefs.getBoolean(key, true)).apply(); activity.ai.notifyConfig(); } else if (activity.prefs.getBoolean("catalog_admin", false)) actions.status(); }
    else if (group == 3) chooseBrowseLanguage();
    else if (group == 4) actions.share();
    else if (row == 0) actions.storage(); else if (row == 1) actions.location(); else activity.artwork.menu(); getWindow().getDecorView().invalidate(); }
  void chooseBrowseLanguage() {
    if (activity.web == null) return;
    // The callback runs later, so it returns if the screen was closed meanwhile. A result that is
    // not an integer, such as when the page lacks the function, preselects choice 0.
    activity.web.evaluateJavascript("window.getBrowseLanguageMode?.()", result -> { if (!isShowing()) return; int current = 0; try { current = Integer.parseInt(result); } catch (NumberFormatException ignored) {}
      // The chosen list position, 0 to 3, is passed to the page unchanged as the mode number.
      new AlertDialog.Builder(activity).setTitle("Browse languages").setSingleChoiceItems(new String[] {"All languages", "English + Hindi", "English", "Hindi"}, current, (d, w) -> { activity.web.evaluateJavascript("window.setBrowseLanguageMode?.(" + w + ")", null); d.dismiss(); }).setNegativeButton("Cancel", null).show(); });
  }
  /**
   * The canvas is held in c only during onDraw, so text() and rect() can draw without taking it as
   * an argument.
   */
  final class Screen extends View {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Canvas c;
    /**
     * Focus is requested so that key events reach onKeyDown.
     */
    Screen() { super(activity); setFocusable(true); setFocusableInTouchMode(true); requestFocus(); }
    /**
     * Sizes of 40 and above use one font family and smaller sizes another; the bold flag is passed
     * through.
     */
    void text(String t, float x, float y, int s, int color, boolean b) { p.setColor(color); p.setTextSize(s); p.setTypeface(UiFonts.get(activity, s >= 40 ? "Syne" : "InterTight", b)); c.drawText(t, x, y, p); }
    void rect(float x, float y, float w, float h, int color, float r) { p.setColor(color); c.drawRoundRect(x, y, x + w, y + h, r, r, p); }
    // Layout is drawn on a 1920x1080 canvas scaled to the view size.
    @Override protected void onDraw(Canvas canvas) { c = canvas; c.save(); c.scale(getWidth() / 1920f, getHeight() / 1080f); c.drawColor(-15922160); rect(0, 0, 560, 1080, -15527400, 0); rect(120, 80, 52, 52, -740802, 14); text("C", 133, 118, 36, -15922160, true); text("chitrivo", 188, 120, 40, -790554, true); text("SETTINGS", 144, 210, 22, -7436162, true);
      // Group tiles sit 106 units apart from y=240, so the fifth is at 664. The outline is drawn 3
      // units outside the tile, and only while focus is on the left column.
      for (int i = 0; i < groups.length; i++) { float y = 240 + i * 106; rect(120, y, 400, 92, i == group ? -14343636 : -15527400, 18); if (i == group && !panel) { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); rect(117, y - 3, 406, 98, -740802, 20); p.setStyle(Paint.Style.FILL); } text(groups[i], 144, y + 54, 28, i == group ? -740802 : -790554, true); }
      text(groups[group], 656, 180, 60, -790554, true);
      // The photo fills a 108-unit square from 688 to 796 and is clipped to a circle of radius 54
      // centred at 742,316, the square's centre.
      if (group == 0) { rect(656, 242, 1144, 148, -15330021, 24); if (profile != null) { c.save(); Path clip = new Path(); clip.addCircle(742, 316, 54, Path.Direction.CW); c.clipPath(clip); p.setColor(0xFFFFFFFF); c.drawBitmap(profile, null, new RectF(688, 262, 796, 370), p); c.restore(); }
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser(); text(u == null || u.getDisplayName() == null ? "My Google account" : u.getDisplayName(), 830, 305, 34, -790554, true); text("Signed in securely with Google", 830, 349, 24, -4607064, false); }
      // Account rows start below the profile card at y=430 with 100-unit spacing; other groups
      // start at 242 with 140-unit spacing. Labels longer than 65 characters drop to size 24.
      String[] rows = rows(); for (int i = 0; i < rows.length; i++) { int rowY = group == 0 ? 430 : 242; float y = rowY + i * (group == 0 ? 100 : 140); rect(656, y, 1144, group == 0 ? 92 : 116, panel && row == i ? -13620426 : -15330021, 22); if (panel && row == i) { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); rect(653, y - 3, 1150, group == 0 ? 98 : 122, -740802, 24); p.setStyle(Paint.Style.FILL); } text(rows[i], 688, y + (group == 0 ? 55 : 67), rows[i].length() > 65 ? 24 : 30, -790554, true); }
      text("Back returns to the previous screen", 656, 1000, 24, -7436162, false); c.restore(); }
    /**
     * Back first leaves the right column, and dismisses only when focus is already on the left.
     */
    @Override public boolean onKeyDown(int key, KeyEvent event) { if (key == KeyEvent.KEYCODE_BACK) { if (panel) { panel = false; invalidate(); } else dismiss(); return true; }
      if (key == KeyEvent.KEYCODE_DPAD_LEFT) panel = false; else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { panel = true; row = 0; }
      else if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) { int d = key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1; if (panel) row = Math.max(0, Math.min(rows().length - 1, row + d)); else { group = Math.max(0, Math.min(groups.length - 1, group + d)); row = 0; } }
      else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { if (!panel) panel = true; else choose(); } else return super.onKeyDown(key, event); invalidate(); return true; }
  }
}
