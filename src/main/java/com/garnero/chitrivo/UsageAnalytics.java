/*
 * Gates analytics behind a stored consent choice and trims each event to an allowlisted shape
 * before logging it to Firebase Analytics. choose shows a consent dialog when no choice is stored
 * or when an earlier yes predates consent version 2, and set and init apply the answer to Firebase
 * consent modes and the collection flag. event is the single sink: simple, media, channel, screen,
 * leave and web all build a Bundle that ends there. Screen timing is shared static state, with
 * screen closing the previous screen through leave before recording a screen_view.
 */
package com.garnero.chitrivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class UsageAnalytics {
    /**
     * event drops any name not in this set, so a new event type must be added here before it can
     * be logged.
     */
    static final Set<String> EVENTS = new HashSet<>(Arrays.asList("screen_view", "page_exit", "live_channel_start", "live_channel_stop", "live_watch_time", "app_open", "view_item", "video_start", "video_pause", "video_complete", "watch_duration", "search", "add_to_wishlist", "remove_from_wishlist", "rate_content", "favorite_action", "ai_request", "ai_success", "ai_error", "login", "logout"));
    /**
     * Name and elapsed-realtime start of the screen being timed; an empty name means no screen is
     * open, which makes leave do nothing.
     */
    static String currentScreen = "";static long screenSince;
    static SharedPreferences prefs(Context context) {return context.getSharedPreferences("analytics_privacy", Context.MODE_PRIVATE);}
    static void init(Context context) {
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(context);
        boolean allowed = prefs(context).getBoolean("allowed", false);
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        // Only analytics storage can be granted, and only when the user allowed it; every other
        // consent type is denied.
        for (FirebaseAnalytics.ConsentType type : FirebaseAnalytics.ConsentType.values()) consent.put(type, type == FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE && allowed ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        // The user id is cleared on each init so events are not tied to an account.
        firebase.setConsent(consent);firebase.setUserId(null);firebase.setAnalyticsCollectionEnabled(allowed);
    }
    static void choose(Activity activity, Runnable afterChoice) {
        // Example: allowed=true with consent_version 0 prompts again, while a stored allowed=false
        // skips the dialog whatever the version.
        if (!prefs(activity).contains("allowed") || (prefs(activity).getBoolean("allowed", false) && prefs(activity).getInt("consent_version", 0) < 2)) dialog(activity, afterChoice);
        else {init(activity);afterChoice.run();}
    }
    static void dialog(Activity activity, Runnable afterChoice) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Want to help improve the app?")
            .setPositiveButton("Yes", (d, w) ->{prefs(activity).edit().putBoolean("search_terms_allowed", true).putInt("consent_version", 2).apply();set(activity, true, afterChoice);}).setNegativeButton("No thanks", (d, w) ->{prefs(activity).edit().putBoolean("search_terms_allowed", false).putInt("consent_version", 2).apply();set(activity, false, afterChoice);})
            .setNeutralButton("Privacy details", null).setCancelable(false).create();
        // The neutral listener is attached after show so Privacy details opens PrivacyActivity
        // without dismissing the dialog, which a builder listener would do.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> activity.startActivity(new Intent(activity, PrivacyActivity.class))));
        dialog.show();
    }
    static void set(Context context, boolean allowed, Runnable afterChoice) {
        // apply updates the in-memory preferences at once, so init already sees the new choice.
        prefs(context).edit().putBoolean("allowed", allowed).apply();init(context);
        // Declining also resets analytics data already collected on this device.
        if (!allowed) FirebaseAnalytics.getInstance(context).resetAnalyticsData();
        afterChoice.run();
    }
    static void event(Context context, String name, Bundle data) {
        // With consent off or an unknown name, nothing is logged and last_event is not updated.
        if (!prefs(context).getBoolean("allowed", false) || !EVENTS.contains(name)) return;
        Bundle clean = new Bundle();
        for (String key : new String[] {"item_id", "content_type", "provider", "action", "result", "method"}) {
            String value = data.getString(key);
            // Example: "movie:123" passes, while "my movie" fails because of the space.
            if (value != null && value.matches("[A-Za-z0-9:_-]{1,80}")) clean.putString(key, value);
        }
        // Counters are clamped to 0..86400; e.g. 90000 becomes 86400 and -5 becomes 0.
        for (String key : new String[]{"watch_seconds", "query_length", "item_count", "page_seconds"}) if (data.containsKey(key)) clean.putLong(key, Math.max(0L, Math.min(86400L, data.getLong(key))));
        // Free-text labels pass through AnalyticsLabels.label and are dropped when it returns an
        // empty string.
        for (String key : new String[]{"screen_name", "screen_class", "previous_screen", "item_name", "channel_name"}) { String value = AnalyticsLabels.label(data.getString(key)); if (!value.isEmpty()) clean.putString(key, value); }
        // search_term additionally needs the separate search-terms consent recorded by the dialog.
        if (prefs(context).getBoolean("search_terms_allowed", false)) { String search = AnalyticsLabels.search(data.getString("search_term")); if (!search.isEmpty()) clean.putString("search_term", search); }
        FirebaseAnalytics.getInstance(context).logEvent(name, clean);
        // Read back by diagnostics as the last queued action.
        prefs(context).edit().putString("last_event", name).putLong("last_event_at", System.currentTimeMillis()).apply();
    }
    static void simple(Context context, String name) { event(context, name, new Bundle()); }
    static void media(Context context, String name, String itemId, String type, String provider, long seconds) {
        Bundle data = new Bundle();data.putString("item_id", itemId);data.putString("content_type", type);data.putString("provider", provider);
        // A negative seconds value means no duration, so watch_seconds is omitted.
        if (seconds >= 0) data.putLong("watch_seconds", seconds);
        event(context, name, data);
    }
    static void screen(Context context, String name, String className) {
        // Repeated reports of the current screen are ignored so its timer keeps running.
        name = AnalyticsLabels.label(name);if (name.isEmpty() || name.equals(currentScreen)) return;
        // leave must time the old screen before currentScreen and screenSince are overwritten.
        leave(context, "navigation");currentScreen = name;screenSince = SystemClock.elapsedRealtime();
        Bundle data = new Bundle();data.putString("screen_name", name);data.putString("screen_class", AnalyticsLabels.label(className));event(context, "screen_view", data);
    }
    static void leave(Context context, String action) {
        if (currentScreen.isEmpty()) return;
        // Example: 125000 ms since screenSince gives page_seconds 125.
        Bundle data = new Bundle();data.putString("screen_name", currentScreen);data.putString("action", action);data.putLong("page_seconds", Math.max(0, (SystemClock.elapsedRealtime() - screenSince) / 1000));
        // Clearing the name prevents a second page_exit for the same visit.
        event(context, "page_exit", data);currentScreen = "";
    }
    static void channel(Context context, String name, JSONObject channel, long seconds) {
        // optString yields an empty name when the field is absent, and event then drops an empty
        // label.
        if (channel == null) return;Bundle data = new Bundle();data.putString("provider", "live_tv");data.putString("channel_name", channel.optString("name"));data.putString("content_type", "live");
        if (seconds >= 0) data.putLong("watch_seconds", seconds);event(context, name, data);
    }
    static void diagnostics(MainActivity activity) {
        // Name resolution blocks, so it runs on the images executor and posts the dialog back
        // through onUI.
        activity.images.execute(() -> {
            SharedPreferences prefs = prefs(activity);boolean allowed = prefs.getBoolean("allowed", false);String host = "Could not resolve Google Analytics upload host.";
            // Loopback or any-local answers count as blocked; if resolution throws, the
            // could-not-resolve message stays.
            try { boolean bad = false; for (InetAddress address : InetAddress.getAllByName("app-measurement.com")) if (address.isLoopbackAddress() || address.isAnyLocalAddress()) bad = true;
                host = bad ? "Google Analytics upload host is blocked by network name resolution." : "Upload host resolves normally. This does not prove event delivery.";
            } catch (Exception ignored) { }
            String report = "Consent: " + (allowed ? "Allowed" : "Off — your choice") + "\nLast queued action: " + prefs.getString("last_event", "None") + "\n" + host + "\nConfirm received events in Firebase DebugView. No account identifiers or tokens are shown here.";
            activity.onUI(() -> new AlertDialog.Builder(activity).setTitle("Analytics diagnostics").setMessage(report).setPositiveButton("OK", null).show());
        });
    }
    static void web(Context context, String name, String json) {
        if (context instanceof MainActivity) { MainActivity activity = (MainActivity) context; if (!activity.active || activity.playing) return; } // ignored while the activity is inactive or playing
        // Any parse failure drops the whole event without a report.
        try { JSONObject object = new JSONObject(json);Bundle data = new Bundle();
            for (String key : new String[] {"screen_name", "screen_class", "previous_screen", "item_name", "channel_name", "search_term"}) if (object.has(key)) data.putString(key, object.optString(key));
            // Page screen views go through screen so they share its dedup and page_exit timing,
            // with Chitrivo as the default class.
            if (name.equals("screen_view")) { screen(context, object.optString("screen_name"), object.optString("screen_class", "Chitrivo")); return; }
            for (String key : new String[] {"item_id", "content_type", "provider", "action", "result", "method"}) if (object.has(key)) data.putString(key, object.optString(key));
            // optLong also converts numeric strings and falls back to 0, and event still clamps
            // the result.
            for (String key : new String[]{"watch_seconds", "query_length", "item_count", "page_seconds"}) if (object.has(key)) data.putLong(key, object.optLong(key));
            event(context, name, data);
        } catch (Exception ignored) { }
    }
}
