package com.garnero.chitrivo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live TV watch history, kept per signed-in account in private prefs. Each channel is keyed by
 * its stream URL and holds when it last started and its total watched time; "recent" lists the
 * last started URLs, newest first.
 */
final class LiveTvHistory {
    static final int RECENT = 10;
    final Context context;
    LiveTvHistory(Context context) { this.context = context; }

    SharedPreferences prefs() { return context.getSharedPreferences("live_history_" + AccessState.uid(), Context.MODE_PRIVATE); }

    /**
     * A start moves the channel to the front of the recent list, which keeps at most RECENT URLs.
     */
    void save(JSONObject channel, long watchedMs, boolean started) {
        String url = channel.optString("url");
        if (url.isEmpty()) return;
        SharedPreferences prefs = prefs();
        try {
            JSONObject entry = new JSONObject(prefs.getString(url, "{}"));
            if (started) entry.put("startedAt", System.currentTimeMillis());
            entry.put("watchedMs", entry.optLong("watchedMs") + Math.max(0, watchedMs));
            SharedPreferences.Editor edit = prefs.edit().putString(url, entry.toString());
            if (started) { List<String> urls = recent(); urls.remove(url); urls.add(0, url); edit.putString("recent", new JSONArray(urls.subList(0, Math.min(RECENT, urls.size()))).toString()); }
            edit.apply();
        } catch (Exception ignored) {}
    }

    List<String> recent() {
        List<String> urls = new ArrayList<>();
        try { JSONArray list = new JSONArray(prefs().getString("recent", "[]")); for (int i = 0; i < list.length(); i++) urls.add(list.getString(i)); } catch (Exception ignored) {}
        return urls;
    }
}
