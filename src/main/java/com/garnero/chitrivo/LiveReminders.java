/*
 * Schedules exact alarms for live TV programmes and posts a "starting now" notification when one
 * fires. Each reminder is stored in the "live_reminders" preferences under a digest of uid and
 * event id. The stored value is the event's JSON plus the owner's uid and a firedAt time. toggle
 * creates or removes a reminder from the catalog snapshot, and reconcile updates or drops saved
 * reminders against a new event list. onReceive re-arms alarms after boot or an exact-alarm
 * permission change, and otherwise posts the notification once within a short window.
 */
package com.garnero.chitrivo;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveReminders extends BroadcastReceiver {
    static final String CHANNEL = "live_programmes";
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("live_reminders", Context.MODE_PRIVATE);
    }

    static String uid() {
        // Any failure reading the signed-in uid is treated as the empty uid, so reminders stored
        // for a real user are then ignored rather than fired.
        try { return AuthActivity.uid(); } catch (Exception ignored) { return ""; }
    }

    /**
     * Keying by uid and id together keeps two accounts' reminders for the same programme apart.
     */
    static String key(String id) { return TitleEnrichment.digest(uid() + "|" + id); }

    static PendingIntent alarm(Context context, String key) {
        // The per-key data URI makes each reminder a distinct PendingIntent, because extras are
        // ignored when intents are compared. FLAG_UPDATE_CURRENT lets rescheduling replace the
        // alarm for that key instead of adding a second one.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, LiveReminders.class)
                .setAction("chitrivo.REMINDER")
                .setData(Uri.parse("chitrivo://reminder/" + key))
                .putExtra("key", key), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean enabled(Context context, String id) {
        return prefs(context).contains(key(id));
    }

    static void channel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(CHANNEL,
                        "Live TV reminders", NotificationManager.IMPORTANCE_HIGH));
    }

    static void schedule(Context context, String key, JSONObject item) throws Exception {
        long start = item.getLong("startsAt");
        // Start times already past, or already marked as fired, are skipped without error, so boot
        // rescheduling never re-arms a finished reminder.
        if (start <= System.currentTimeMillis() || item.optLong("firedAt") == start) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Throws when exact alarms are not allowed on Android 12+, so callers skip storing or
        // updating the reminder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) throw new SecurityException();
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, alarm(context, key));
    }

    static void toggle(Activity activity, String id) {
        String key = key(id);
        // A second tap on an existing reminder cancels its alarm and deletes it.
        if (prefs(activity).contains(key)) {
            ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(activity, key));
            prefs(activity).edit().remove(key).apply();
            toast(activity, "Reminder removed");
            return;
        }
        try {
            JSONObject snapshot = CatalogBridge.snapshot(activity);
            JSONArray events = snapshot.optJSONObject("layout") == null ? null
                    : snapshot.optJSONObject("layout").optJSONArray("liveEvents");
            JSONObject item = null;
            // If several events share the id, the last one in the list is used.
            if (events != null) for (int i = 0; i < events.length(); i++)
                if (id.equals(events.getJSONObject(i).optString("id"))) item = events.getJSONObject(i);
            if (item == null || !item.optBoolean("enabled", true) || item.optLong("startsAt") <= System.currentTimeMillis()) {
                toast(activity, "This programme has already started or is unavailable");
                return;
            }
            channel(activity);
            // Each permission gate returns without saving, so the user must tap again after
            // granting; 831 is only the request code for the permission result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 831);
                toast(activity, "Allow notifications, then choose Remind me again");
                return;
            }
            if (!((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()) {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                toast(activity, "Enable reminders, then choose Remind me again");
                return;
            }
            AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName())));
                toast(activity, "Allow programme reminders, then choose Remind me again");
                return;
            }
            // The snapshot is copied and tagged with the uid, and it is stored only after schedule
            // succeeds, so a failed schedule leaves no saved reminder.
            JSONObject reminder = new JSONObject(item.toString()).put("uid", uid());
            schedule(activity, key, reminder);
            prefs(activity).edit().putString(key, reminder.toString()).apply();
            toast(activity, "Reminder set for " + new SimpleDateFormat("h:mm a",
                    Locale.getDefault()).format(new Date(item.getLong("startsAt"))));
        } catch (Exception ignored) {
            toast(activity, "This device could not schedule the reminder");
        }
    }

    static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    static void reconcile(Context context, JSONArray events) {
        if (events == null) return;
        // Disabled events are left out of the map, so their saved reminders are removed below;
        // with duplicate ids the later event wins.
        Map<String, JSONObject> active = new HashMap<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject item = events.optJSONObject(i);
            if (item != null && item.optBoolean("enabled", true))
                active.put(item.optString("id"), item);
        }
        for (Map.Entry<String, ?> saved : prefs(context).getAll().entrySet()) try {
                JSONObject old = new JSONObject(String.valueOf(saved.getValue()));
                // Reminders of other accounts are left alone, neither cancelled nor updated.
                if (!uid().equals(old.optString("uid"))) continue;
                JSONObject fresh = active.get(old.optString("id"));
                SharedPreferences.Editor editor = prefs(context).edit();
                if (fresh == null) {
                    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                            .cancel(alarm(context, saved.getKey()));
                    editor.remove(saved.getKey());
                } else {
                    // The fresh event data replaces the stored copy but keeps the old firedAt. A
                    // programme moved to a new start time fires again, while an unchanged one that
                    // already fired stays quiet.
                    JSONObject replacement = new JSONObject(fresh.toString()).put("uid", uid())
                            .put("firedAt", old.optLong("firedAt"));
                    // If scheduling throws, the catch skips apply, so the old stored entry is kept
                    // unchanged.
                    schedule(context, saved.getKey(), replacement);
                    editor.putString(saved.getKey(), replacement.toString());
                }
                editor.apply();
            } catch (Exception ignored) {
            }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms do not survive a reboot and may be dropped when exact-alarm permission changes,
        // so every stored reminder of the current user is re-armed here.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(intent.getAction())) {
            for (Map.Entry<String, ?> saved : prefs(context).getAll().entrySet()) try {
                    JSONObject old = new JSONObject(String.valueOf(saved.getValue()));
                    if (uid().equals(old.optString("uid")))
                        schedule(context, saved.getKey(), old);
                } catch (Exception ignored) {
                }
            return;
        }
        String key = intent.getStringExtra("key");
        if (key == null) return;
        try {
            // A missing entry reads as "{}", giving startsAt 0, which fails the 90-second check
            // and returns without notifying.
            JSONObject item = new JSONObject(prefs(context).getString(key, "{}"));
            long start = item.optLong("startsAt");
            long now = System.currentTimeMillis();
            // Fires only from 1 s before to 90 s after the start. With a start of 20:00:00,
            // delivery at 20:01:00 (60 s late) notifies, while 20:02:00 (120 s late) is dropped.
            if (!uid().equals(item.optString("uid")) || start > now + 1000
                    || now - start > 90_000 || item.optLong("firedAt") == start) return;
            channel(context);
            Intent open = new Intent(context, AuthActivity.class)
                    .putExtra("live_channel", item.optString("channel"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The key's hash serves as both the request code and the notification id, so each
            // reminder replaces only its own notification.
            PendingIntent tap = PendingIntent.getActivity(context, key.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
            Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(item.optString("title"))
                    .setContentText("Starting now on " + item.optString("channel") + " \u00b7 Tap to watch")
                    .setContentIntent(tap).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER)
                    .setShowWhen(true).setWhen(start).build();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(key.hashCode(), notification);
            // Recording firedAt equal to the start blocks duplicate deliveries and stops boot or
            // reconcile from scheduling this start again.
            item.put("firedAt", start);
            prefs(context).edit().putString(key, item.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
