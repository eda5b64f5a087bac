/*
 * Builds the Live TV browsing screen in code: a header with a title, a status line, a spinner and
 * a search field, above a scrolling column that holds either channel cards grouped into sections
 * or a single message panel with one button. loaded() regroups activity.channels into sections and
 * rewrites activity.visible, then grid() rebuilds the cards from those sections through the
 * current search text. Each card records its grid row and column, so key() can move focus by
 * arithmetic on the shown list. clear() is the reset that both grid() and panel() start with, and
 * the action field it resets tells the search watcher whether cards or a panel are on screen.
 */
package com.garnero.chitrivo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * The Live TV channel grid shown while nothing plays: a header with the channel count and a search
 * field, then one section per group, "Recent" first. Sizes are design units of a 1920-wide screen.
 * The activity swallows D-pad, OK and Back key-ups while browsing, so key() moves the focus itself.
 */
final class LiveTvBrowser extends LinearLayout {
    /**
     * Cards per grid line, used for line breaks, row numbering and the last column's margin: a
     * section with 12 matches fills lines of 5, 5 and 2.
     */
    static final int COLUMNS = 5;

    /** One channel tile; LiveTvLogos.bind fills image, hides fallback and tracks request. */
    static final class Card {
        /**
         * row counts grid lines across all sections from 0, and col runs from 0 to COLUMNS - 1;
         * key() moves focus using only these two values.
         */
        JSONObject channel; LinearLayout view; ImageView image; TextView fallback; Future<?> request; int row, col;
    }

    final LiveTvActivity activity;
    final LiveTvLogos logos;
    final TextView status;
    final EditText search;
    final ProgressBar progress;
    final LinearLayout rows;
    /** Sections of the last load in grid order; the search filter only narrows what is shown. */
    final LinkedHashMap<String, List<JSONObject>> sections = new LinkedHashMap<>();
    /** Shown cards in grid order, row by row. */
    final ArrayList<Card> shown = new ArrayList<>();
    /**
     * The panel's button; it is non-null only while a panel is shown, because clear() resets it
     * and only panel() sets it.
     */
    Button action;
    /**
     * Mirrors the search field's focus and is checked first in key().
     */
    boolean editing;

    LiveTvBrowser(LiveTvActivity activity) {
        super(activity);
        this.activity = activity;
        logos = new LiveTvLogos(activity);
        setOrientation(VERTICAL);
        setBackgroundColor(0xff0d0d12);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(u(96), u(48), u(96), u(24));
        TextView title = text("Live TV", 40);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title);
        status = text("", 22);
        status.setTextColor(0xffa9a9b6);
        status.setSingleLine();
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setPadding(u(24), 0, u(24), 0);
        // Zero width with weight 1 lets the status take only the space left over, so a long
        // message ellipsizes instead of pushing the search field off the header.
        header.addView(status, new LayoutParams(0, -2, 1));
        progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xffe50936));
        progress.setVisibility(GONE);
        LayoutParams progressParams = new LayoutParams(u(36), u(36));
        progressParams.rightMargin = u(24);
        header.addView(progress, progressParams);
        search = new EditText(activity);
        search.setHint("Search channels");
        search.setSingleLine();
        search.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(24));
        search.setTextColor(Color.WHITE);
        search.setHintTextColor(0xffa9a9b6);
        search.setPadding(u(24), 0, u(24), 0);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackground(round(false));
        // editing follows the field's focus, so the activity lets key-ups reach it while typing.
        search.setOnFocusChangeListener((v, focus) -> { editing = focus; search.setBackground(round(focus)); });
        // The keyboard's Search action leaves the field for the grid; returning true consumes the
        // action.
        search.setOnEditorActionListener((v, id, event) -> { hideKeyboard(); focusGrid(); return true; });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // A panel (no channels or a failed load) stays until the next load replaces it.
            public void afterTextChanged(Editable s) { if (action == null) grid(); }
        });
        header.addView(search, new LayoutParams(u(520), u(64)));
        addView(header, new LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        rows = new LinearLayout(activity);
        rows.setOrientation(VERTICAL);
        rows.setPadding(u(96), 0, u(96), u(54));
        scroll.addView(rows, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scrolling area fill whatever height the header
        // leaves.
        addView(scroll, new LayoutParams(-1, 0, 1));
    }

    /** Design units of a 1920-pixel-wide screen to pixels: 96 on a 1280-pixel screen gives 64. */
    int u(int v) { return Math.round(v * getResources().getDisplayMetrics().widthPixels / 1920f); }

    /**
     * The size is given in design units and set in pixels, so the text scales with screen width
     * and not with the font-size setting.
     */
    TextView text(String t, int size) {
        TextView v = new TextView(activity);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(size));
        v.setTextColor(Color.WHITE);
        return v;
    }

    /**
     * Background shared by the search field and the cards: the focused state has a lighter fill
     * and a white stroke 4 units wide. Each call returns a new drawable, so no two views share
     * one.
     */
    GradientDrawable round(boolean focus) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(focus ? 0xff24242c : 0xff15151b);
        d.setCornerRadius(u(12));
        if (focus) d.setStroke(u(4), Color.WHITE);
        return d;
    }

    void busy(boolean on) { progress.setVisibility(on ? VISIBLE : GONE); }

    void statusMessage(String message) { status.setText(message); }

    /**
     * Groups activity.channels by group in first-seen order after a "Recent" section of recently
     * started channels, and lists every channel once in activity.visible in that grid order.
     */
    void loaded(String selectedUrl) {
        // putIfAbsent keeps the first channel listed for each URL, so a history URL matches that
        // channel when several share the URL.
        Map<String, JSONObject> byUrl = new HashMap<>();
        for (JSONObject c : activity.channels) byUrl.putIfAbsent(c.optString("url"), c);
        sections.clear();
        List<JSONObject> recent = new ArrayList<>();
        // History URLs with no loaded channel are dropped, and the Recent order follows recent(),
        // newest first.
        for (String url : activity.history.recent()) { JSONObject c = byUrl.get(url); if (c != null) recent.add(c); }
        if (!recent.isEmpty()) sections.put("Recent", recent);
        // The map keeps insertion order and Recent is put first, so it leads the grid; a channel
        // with no group goes to "Other".
        for (JSONObject c : activity.channels) sections.computeIfAbsent(c.optString("group", "Other"), k -> new ArrayList<>()).add(c);
        activity.visible.clear();
        Set<JSONObject> seen = new HashSet<>();
        // A recent channel is also in its group's section; the seen set lists each object once in
        // visible, at its first position in the grid.
        for (List<JSONObject> section : sections.values()) for (JSONObject c : section) if (seen.add(c)) activity.visible.add(c);
        grid();
        statusMessage(activity.visible.size() + " channels");
        // Falls back to the first card when the selected channel is not shown, for example because
        // the search text filters it out.
        if (selectedUrl != null && !focus(selectedUrl)) focusGrid();
    }

    /** Rebuilds the shown cards from sections, keeping channels whose name holds the search text. */
    void grid() {
        clear();
        // An empty query matches every name, since contains("") is always true.
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        int row = 0;
        for (Map.Entry<String, List<JSONObject>> section : sections.entrySet()) {
            LinearLayout line = null;
            int count = 0;
            for (JSONObject c : section.getValue()) {
                if (!c.optString("name").toLowerCase(Locale.ROOT).contains(query)) continue;
                // The heading is added with the first match, so a section with no matches leaves
                // no trace in the grid.
                if (count == 0) {
                    TextView heading = text(section.getKey(), 28);
                    heading.setTypeface(null, Typeface.BOLD);
                    heading.setPadding(0, u(24), 0, u(16));
                    rows.addView(heading);
                }
                if (count % COLUMNS == 0) {
                    line = new LinearLayout(activity);
                    LayoutParams lineParams = new LayoutParams(-1, -2);
                    lineParams.bottomMargin = u(24);
                    rows.addView(line, lineParams);
                }
                // The row is the lines used by earlier sections plus this card's line within the
                // section: with row 1 on entry, the seventh match (count 6) gets row 2, col 1.
                Card card = card(c, row + count / COLUMNS, count % COLUMNS);
                LayoutParams lp = new LayoutParams(u(320), u(200));
                // Five cards of 320 with four gaps of 32 come to 1728 units, which is 1920 minus
                // the 96-unit padding on each side.
                if (card.col < COLUMNS - 1) lp.rightMargin = u(32);
                line.addView(card.view, lp);
                shown.add(card);
                count++;
            }
            // Rounds up to whole lines: 7 matches add (7 + 4) / 5 = 2 rows, and 0 matches add
            // none.
            row += (count + COLUMNS - 1) / COLUMNS;
        }
        // The message appears only when channels exist but none match; with no sections at all,
        // nothing is added.
        if (shown.isEmpty() && !sections.isEmpty()) {
            TextView none = text("No channels match “" + search.getText().toString().trim() + "”", 24);
            none.setTextColor(0xffa9a9b6);
            none.setPadding(0, u(24), 0, 0);
            rows.addView(none);
        }
    }

    void clear() {
        // Cancels each card's pending logo request before the cards are dropped.
        for (Card card : shown) if (card.request != null) card.request.cancel(true);
        rows.removeAllViews();
        shown.clear();
        // Resetting action marks that no panel is shown, so typing rebuilds the grid again.
        action = null;
    }

    Card card(JSONObject c, int row, int col) {
        Card card = new Card();
        card.channel = c; card.row = row; card.col = col;
        card.view = new LinearLayout(activity);
        card.view.setOrientation(VERTICAL);
        card.view.setPadding(u(16), u(16), u(16), u(12));
        // Focusable in touch mode as well, so requestFocus works however the window was entered.
        card.view.setFocusable(true);
        card.view.setFocusableInTouchMode(true);
        card.view.setBackground(round(false));
        card.view.setOnFocusChangeListener((v, focus) -> v.setBackground(round(focus)));
        card.view.setOnClickListener(v -> activity.play(c));
        // An unsupported channel is only dimmed; it stays focusable and clicking it still calls
        // play.
        if (c.optBoolean("unsupported")) card.view.setAlpha(.5f);
        FrameLayout box = new FrameLayout(activity);
        card.image = new ImageView(activity);
        card.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        box.addView(card.image, new FrameLayout.LayoutParams(-1, -1));
        // The channel number fills the logo box as a fallback.
        card.fallback = text(c.optString("number"), 40);
        card.fallback.setTypeface(null, Typeface.BOLD);
        card.fallback.setTextColor(0xffa9a9b6);
        card.fallback.setGravity(Gravity.CENTER);
        box.addView(card.fallback, new FrameLayout.LayoutParams(-1, -1));
        // The logo box takes the card's height left over after the name line.
        card.view.addView(box, new LayoutParams(-1, 0, 1));
        TextView name = text(c.optString("name"), 22);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, u(10), 0, 0);
        card.view.addView(name);
        // The logo width is the card's 320 units minus 16 of padding on each side, giving 288.
        logos.bind(card, c.optString("logo"), u(288), u(130));
        return card;
    }

    void panel(String title, String message, String label, Runnable run) {
        clear();
        LinearLayout p = new LinearLayout(activity);
        p.setOrientation(VERTICAL);
        p.setGravity(Gravity.CENTER);
        p.setPadding(u(40), u(120), u(40), u(36));
        TextView t = text(title, 30);
        t.setTypeface(null, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        p.addView(t);
        TextView m = text(message, 24);
        m.setTextColor(0xffa9a9b6);
        m.setGravity(Gravity.CENTER);
        m.setPadding(0, u(20), 0, u(32));
        p.addView(m);
        // action is set after clear(), so it stays non-null and the search watcher leaves the
        // panel in place.
        action = PlayerChrome.button(activity, label, run);
        // Focusable in touch mode like the cards, so focusGrid() can give it focus.
        action.setFocusableInTouchMode(true);
        p.addView(action, new LayoutParams(-2, u(64)));
        rows.addView(p, new LayoutParams(-1, -2));
    }

    /**
     * Focus falls back in order: the first card, then a panel's button, then the search field.
     */
    void focusGrid() {
        if (!shown.isEmpty()) shown.get(0).view.requestFocus();
        else if (action != null) action.requestFocus();
        else search.requestFocus();
    }

    boolean focus(String url) {
        // Returns requestFocus()'s own result, and false when no shown card has the URL.
        for (Card card : shown) if (card.channel.optString("url").equals(url)) return card.view.requestFocus();
        return false;
    }

    Card focused() {
        // hasFocus() is also true when focus is on a view inside the card.
        for (Card card : shown) if (card.view.hasFocus()) return card;
        return null;
    }

    String focusedUrl() { Card card = focused(); return card == null ? null : card.channel.optString("url"); }

    /** Back from playback: focus returns to the channel that was playing. */
    void restoreCurrent() { if (activity.current == null || !focus(activity.current.optString("url"))) focusGrid(); }

    void hideKeyboard() {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // No input service means there is no keyboard to hide.
        if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * Releases the logo loader; the browser should not bind logos after this.
     */
    void close() { logos.close(); }

    /**
     * Gets every key-down while browsing. While the search field has focus, only Down and Back
     * leave it; other keys reach the field.
     */
    boolean key(int keyCode) {
        if (editing) {
            // Any other key returns false, so typing and cursor moves reach the field.
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            hideKeyboard();
            focusGrid();
            return true;
        }
        // Back while browsing always leaves for the home destination and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) { activity.destination("home"); return true; }
        Card card = focused();
        // OK plays the focused card, presses a focused panel button, or else puts focus back on
        // the grid.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (card != null) activity.play(card.channel);
            else if (action != null && action.hasFocus()) action.performClick();
            else focusGrid();
            return true;
        }
        boolean up = keyCode == KeyEvent.KEYCODE_DPAD_UP, down = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
        boolean left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT, right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        // Non-arrow keys are not consumed.
        if (!up && !down && !left && !right) return false;
        // With no card focused, as when the panel button has focus, Up goes to the search field
        // and the other arrows go to focusGrid().
        if (card == null) { if (up) search.requestFocus(); else focusGrid(); return true; }
        int i = shown.indexOf(card);
        Card target = null;
        // Left only needs col > 0, because the previous card in shown is then on the same line;
        // Right checks the row, so it stops at a line's end and at a short last line of a section.
        if (left && card.col > 0) target = shown.get(i - 1);
        else if (right && i + 1 < shown.size() && shown.get(i + 1).row == card.row) target = shown.get(i + 1);
        else if (up && card.row == 0) search.requestFocus();
        // Up and Down take the card in the next row nearest to the same column.
        else if (up || down) for (Card other : shown) if (other.row == card.row + (up ? -1 : 1) && other.col <= card.col) target = other;
        // When no card qualifies (Left at col 0, Down from the last row) focus stays put, but the
        // key is still consumed. Up or Down keep the last card with col at most the current one:
        // from col 3, Down into a line of two cards lands on col 1.
        if (target != null) target.view.requestFocus();
        return true;
    }
}
