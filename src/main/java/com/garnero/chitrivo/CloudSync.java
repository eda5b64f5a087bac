/*
 * Keeps selected app preferences and web-page values in a per-account SQLite cache and exchanges
 * them with a cloud service. Local changes arrive through the preference listener or web(), and
 * save() encodes each one as JSON and marks its row dirty on the single worker thread. sync() then
 * reads the profile, pushes up to 20 dirty rows, stores the acknowledged server records, and pulls
 * remote changes from a saved cursor. Incoming values are written back by apply() on the UI thread
 * with the applying flag set, so save() ignores that echo. close() stops the listener and the
 * worker and closes the database.
 */
package com.garnero.chitrivo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CloudSync {
    static final String BASE = "https://cloud-service.example";

    final MainActivity activity;
    final SQLiteDatabase db;
    final String uid;
    /**
     * Every database task queued by this class runs on this one thread in submission order, which
     * lets close() queue db.close behind pending saves.
     */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    final SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Wall-clock milliseconds before which sync() returns at once; 0 means there is no wait.
     */
    volatile long nextAttempt = 0L;
    /**
     * Count of consecutive failed syncs, used as the backoff exponent and reset after a full
     * successful run.
     */
    int failures = 0;
    /**
     * True while apply() writes remote values, so save() skips them instead of queuing them again
     * as local changes.
     */
    volatile boolean applying = false;
    volatile boolean closed = false;
    /**
     * Readable outcome of the latest save or sync, overwritten by whichever finishes last.
     */
    volatile String status = "Sync waiting";

    CloudSync(MainActivity host) {
        activity = host;
        uid = AuthActivity.uid();
        // The file name is built from a digest of the account uid, so each account gets its own
        // cache file.
        db = host.openOrCreateDatabase("sync_" + ThumbnailDiskStore.digest(uid) + ".db", Context.MODE_PRIVATE, null);
        // k holds the prefixed key ("native:" or "web:"), v the JSON text, version the last server
        // version used as the base, dirty is 1 while an upload is pending, and op is the random id
        // of the latest local write.
        db.execSQL("CREATE TABLE IF NOT EXISTS records(k TEXT PRIMARY KEY,kind TEXT,v TEXT,version INTEGER DEFAULT 0,dirty INTEGER DEFAULT 0,op TEXT)");
        // Holds the change-feed position under the key 'cursor'.
        db.execSQL("CREATE TABLE IF NOT EXISTS state(k TEXT PRIMARY KEY,v INTEGER)");
        listener = (p, key) -> {
            if (!applying && nativeKey(key)) {
                // The value is read through getAll so it keeps its stored type; a removed key
                // yields null, which is stored as JSON null and later sent as a deletion.
                Object value = p.getAll().get(key);
                save("native:" + key, value == null ? JSONObject.NULL : value);
            }
        };
        host.prefs.registerOnSharedPreferenceChangeListener(listener);
        // Seeds every native key currently stored; save() skips rows whose JSON text is unchanged,
        // so this does not mark existing rows dirty again.
        for (Map.Entry<String, ?> entry : host.prefs.getAll().entrySet()) {
            if (nativeKey(entry.getKey())) {
                save("native:" + entry.getKey(), entry.getValue());
            }
        }
        // Sync periodically, but only while the activity is in use and the user is not navigating.
        worker.scheduleWithFixedDelay(() -> {
            // Runs first after 1 s, then 60 s after each previous run ends, and is skipped when
            // the user moved within the last 1200 ms.
            if (!closed && activity.active && System.currentTimeMillis() - activity.lastMove > 1200L) sync();
        }, 1L, 60L, TimeUnit.SECONDS);
    }

    static boolean nativeKey(String key) {
        // matches() needs a whole-string match, so only those two exact names pass besides the
        // keys BackupPolicy accepts.
        return key != null && (BackupPolicy.nativeKey(key) || key.matches("autoplay_previews|preview_cache_mb"));
    }

    static boolean webKey(String key) {
        // Accepts names such as luma_list, luma_list_nf or luma_personal_hs_votes as whole
        // strings, rejects any name containing token, session, key or credential, and requires
        // fewer than 160 characters.
        return key != null && key.matches("luma_(list(_(nf|pv|hs))?|progress|history|watched|tracks|personal_(nf|pv|hs)_(votes|cursor))") && !key.matches(".*(token|session|key|credential).*?") && key.length() < 160;
    }

    static String kind(String key) {
        // The first substring test that matches wins, in this order; for example
        // "web:luma_personal_nf_votes" contains "personal" and maps to "ratings", and
        // "web:luma_list" maps to "watchlist".
        return key.contains("progress") || key.contains("duration") ? "progress" : key.contains("history") || key.contains("watched") ? "history" : key.contains("personal") ? "ratings" : key.contains("favorite") ? "favorites" : key.contains("list") || key.contains("saved") ? "watchlist" : "preferences";
    }

    void web(String key, String value) {
        // A null value becomes JSON null, which is stored as the text "null" and pushed as a
        // deletion.
        if (webKey(key)) save("web:" + key, value == null ? JSONObject.NULL : value);
    }

    void save(String key, Object value) {
        if (closed || applying) return;
        final String text;
        try {
            // Encode the single value as JSON by wrapping it in an array and stripping the brackets.
            String encoded = new JSONArray().put(value).toString();
            // For example, the string hi becomes ["hi"] and then "hi" with its quotes kept, so v
            // always holds valid JSON text for a single value.
            text = encoded.substring(1, encoded.length() - 1);
        } catch (Exception error) {
            return;
        }
        // The limit is counted in UTF-8 bytes of the encoded text; an oversized value is not
        // queued, and only status reports it.
        if (text.getBytes(StandardCharsets.UTF_8).length > 22000) {
            status = "One saved item is too large to sync";
            return;
        }
        worker.execute(() -> {
            if (closed) return;
            try {
                try (Cursor current = db.rawQuery("SELECT v FROM records WHERE k=?", new String[]{key})) {
                    // If the stored text is identical, nothing is written and the dirty flag is
                    // left as it is; this also covers a value that was just applied from the
                    // server.
                    if (current.moveToFirst() && text.equals(current.getString(0))) return;
                }
                try (Cursor count = db.rawQuery("SELECT count(*),coalesce(sum(length(v)),0) FROM records", null)) {
                    count.moveToFirst();
                    // The limits are 10000 rows or 5242880 characters of stored values in total;
                    // when either is exceeded, the change is not recorded.
                    if (count.getInt(0) > 10000 || count.getLong(1) > 5L * 1024L * 1024L) {
                        status = "Local sync cache full; connect to synchronize";
                        return;
                    }
                }
                // Each write gets a fresh op id, and sync() compares the returned ack id with it
                // to tell whether a newer write happened.
                String op = UUID.randomUUID().toString();
                db.beginTransaction();
                try {
                    // INSERT OR IGNORE creates the row with version 0 only when it is absent, then
                    // UPDATE sets the value, dirty flag and op in either case while keeping any
                    // existing base version; the transaction makes the two a single step.
                    db.execSQL("INSERT OR IGNORE INTO records(k,kind,v,version,dirty,op) VALUES(?,?,?,0,1,?)", new Object[]{key, kind(key), text, op});
                    db.execSQL("UPDATE records SET v=?,dirty=1,op=? WHERE k=?", new Object[]{text, op, key});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception error) {
                status = "Could not save pending change";
            }
        });
    }

    /**
     * Maps a server error code to text and appends the status; for example (429, "OTHER") gives
     * "AI requests temporarily limited (HTTP 429)".
     */
    static String cloudMessage(int http, String code) {
        String text = switch (code) {
            case "SIGN_IN_REQUIRED" -> "Sign-in session needs refreshing";
            case "AI_NOT_ENABLED" -> "AI is disabled on the server";
            case "AI_TEMPORARILY_UNAVAILABLE" -> "AI providers unavailable; try later";
            case "REQUEST_IN_PROGRESS" -> "AI request is already running";
            case "REQUEST_FINISHED" -> "Previous AI attempt failed; select See more again";
            case "QUOTA_OR_BUSY" -> "AI quota reached or requests busy";
            case "INVALID_AI_REQUEST" -> "AI request format rejected";
            default -> http == 429 ? "AI requests temporarily limited" : "Cloud service unavailable";
        };
        return text + " (HTTP " + http + ")";
    }

    /**
     * Carries the HTTP status and the server code alongside the message, so callers can branch on
     * them.
     */
    static class CloudFailure extends IOException {
        final int http;
        final String code;
        CloudFailure(int status, String remote) { super(cloudMessage(status, remote)); http = status; code = remote; }
    }

    static JSONObject request(String method, String path, JSONObject body) throws Exception {
        return request(method, path, body, null);
    }

    /**
     * postWriteProbe runs after the body has been fully written and before the code waits for the
     * response.
     */
    static JSONObject request(String method, String path, JSONObject body, Runnable postWriteProbe) throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) throw new IOException("Sign in required");
        String requestUid = user.getUid();
        // Passing false reuses the cached token while it is still valid; waiting longer than 12 s
        // throws.
        GetTokenResult token = Tasks.await(user.getIdToken(false), 12, TimeUnit.SECONDS);
        // Compares the app's current account with the user captured before the token wait, and
        // aborts before any network call if they differ.
        if (!AuthActivity.uid().equals(requestUid)) throw new IOException("Account changed");
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so a 3xx status falls into the non-200 branch and becomes a
        // CloudFailure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        // Only /v1/ai gets a 65 s read timeout; every other path gets 15 s.
        connection.setReadTimeout(path.equals("/v1/ai") ? 65000 : 15000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token.getToken());
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            if (body != null) {
                connection.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // With a fixed length, Content-Length is sent and the body is streamed without
                // being buffered.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
                if (postWriteProbe != null) postWriteProbe.run();
            }
            int status = connection.getResponseCode();
            if (status == 401) {
                // Force a token refresh so the next attempt uses a fresh one.
                try { Tasks.await(user.getIdToken(true), 12, TimeUnit.SECONDS); } catch (Exception ignored) {}
                // The caller gets a plain IOException here, not a CloudFailure.
                throw new IOException("Sign-in session needs refreshing; retry");
            }
            if (status != 200) {
                String remote = "UNAVAILABLE";
                // The "error" field of the error body replaces the default UNAVAILABLE only when
                // that body parses; the body is read with a limit of 4000.
                try { remote = new JSONObject(AiAssist.read(connection.getErrorStream(), 4000)).optString("error", remote); } catch (Exception ignored) {}
                // A 403 with ACCESS_BLOCKED also calls AccessState.block before the exception is
                // thrown.
                if (status == 403 && remote.equals("ACCESS_BLOCKED")) AccessState.block();
                throw new CloudFailure(status, remote);
            }
            // The live-tv and catalog/home responses may be up to 6 MiB; every other path is
            // limited to 1 MiB.
            JSONObject response = new JSONObject(AiAssist.read(connection.getInputStream(), path.equals("/v1/live-tv") || path.equals("/v1/catalog/home") ? 6 * 1024 * 1024 : 1024 * 1024));
            if (path.equals("/v1/me")) AccessState.observe(response, requestUid);
            return response;
        } finally {
            // Disconnects on every path, including the failure throws above.
            connection.disconnect();
        }
    }

    /**
     * synchronized prevents overlapping runs. Any exception aborts the remaining steps and starts
     * the backoff, while rows already committed stay committed.
     */
    synchronized void sync() {
        if (closed || System.currentTimeMillis() < nextAttempt) return;
        try {
            // If the account changed since construction, the method returns without touching the
            // backoff state.
            if (!AuthActivity.uid().equals(uid)) return;
            JSONObject profile = request("GET", "/v1/me", null);
            activity.prefs.edit().putBoolean("catalog_admin", profile.optBoolean("admin", false)).apply();
            JSONArray operations = new JSONArray();
            // At most 20 dirty rows go out per run; the rest wait for later runs.
            try (Cursor dirty = db.rawQuery("SELECT k,kind,v,version,op FROM records WHERE dirty=1 LIMIT 20", null)) {
                while (dirty.moveToNext()) {
                    // The stored text is parsed back into a JSON value, base is the last known
                    // server version, and deleted is true only when the stored text is exactly
                    // "null".
                    operations.put(new JSONObject().put("key", dirty.getString(0)).put("kind", dirty.getString(1)).put("value", new JSONTokener(dirty.getString(2)).nextValue()).put("base", dirty.getLong(3)).put("id", dirty.getString(4)).put("deleted", "null".equals(dirty.getString(2))));
                    // The whole array is measured after each row; once it passes 90000 bytes, the
                    // last row is taken out and stays dirty for a later run.
                    if (operations.toString().getBytes(StandardCharsets.UTF_8).length > 90000) {
                        operations.remove(operations.length() - 1);
                        break;
                    }
                }
            }
            if (operations.length() > 0) {
                JSONArray acks = request("POST", "/v1/sync", new JSONObject().put("operations", operations)).getJSONArray("acks");
                for (int index = 0; index < acks.length(); index++) {
                    JSONObject ack = acks.getJSONObject(index);
                    JSONObject remote = ack.optJSONObject("record");
                    // Acks that carry no record change nothing, so that row stays dirty.
                    if (remote != null) {
                        try (Cursor current = db.rawQuery("SELECT op FROM records WHERE k=?", new String[]{remote.getString("item_key")})) {
                            // The record changed locally after it was sent; only advance its base version.
                            if (!current.moveToFirst() || !ack.getString("id").equals(current.getString(0))) {
                                // The row keeps its newer local value and stays dirty, but the
                                // next push uses the server's version as its base; if the row no
                                // longer exists, this update does nothing.
                                db.execSQL("UPDATE records SET version=? WHERE k=?", new Object[]{remote.getLong("version"), remote.getString("item_key")});
                                continue;
                            }
                        }
                        // When the op ids match, the server record replaces the row, which clears
                        // dirty, and is then applied to the app.
                        storeRemote(remote);
                        apply(remote);
                    }
                }
            }
            // Starts from 0 when no cursor has been saved yet.
            long cursor = 0L;
            try (Cursor saved = db.rawQuery("SELECT v FROM state WHERE k='cursor'", null)) {
                if (saved.moveToFirst()) cursor = saved.getLong(0);
            }
            // Reads at most 5 pages per run; any further changes are read on the next run.
            for (int page = 0; page < 5; page++) {
                JSONObject response = request("GET", "/v1/changes?cursor=" + cursor, null);
                JSONArray changes = response.getJSONArray("changes");
                for (int index = 0; index < changes.length(); index++) {
                    JSONObject change = changes.getJSONObject(index);
                    boolean pending;
                    // A row with a pending local change is not overwritten, so the local value
                    // wins until it has been pushed.
                    try (Cursor current = db.rawQuery("SELECT dirty FROM records WHERE k=?", new String[]{change.getString("item_key")})) { pending = current.moveToFirst() && current.getInt(0) == 1; }
                    if (!pending) {
                        storeRemote(change);
                        apply(change);
                    }
                }
                cursor = response.getLong("cursor");
                // The cursor is saved after each page, so a failure on a later page does not fetch
                // the earlier pages again.
                db.execSQL("INSERT OR REPLACE INTO state(k,v) VALUES('cursor',?)", new Object[]{cursor});
                if (!response.getBoolean("more")) break;
            }
            failures = 0;
            nextAttempt = 0L;
            status = "Synced";
        } catch (Exception error) {
            // Exponential backoff, capped at 15 minutes.
            nextAttempt = System.currentTimeMillis() + Math.min(15 * 60_000L, 30_000L << Math.min(5, failures++));
            status = "Offline or service unavailable; changes kept on this TV";
        }
    }

    void storeRemote(JSONObject remote) throws Exception {
        // A deleted record is stored as the text "null", and dirty 0 with an empty op marks the
        // row as synced; REPLACE overwrites any existing row.
        db.execSQL("INSERT OR REPLACE INTO records(k,kind,v,version,dirty,op) VALUES(?,?,?,?,0,'')", new Object[]{remote.getString("item_key"), remote.getString("kind"), remote.optInt("deleted") == 1 ? "null" : remote.getString("value_json"), remote.getLong("version")});
    }

    void apply(JSONObject remote) throws Exception {
        String key = remote.getString("item_key");
        // optInt gives 0 when "deleted" is absent, so the record is then read as a normal value.
        String text = remote.optInt("deleted") == 1 ? "null" : remote.getString("value_json");
        Object value = new JSONTokener(text).nextValue();
        // Parsing happens on the calling thread; the preference and page writes run on the UI
        // thread.
        activity.onUI(() -> {
            if (closed) return;
            applying = true;
            try {
                // substring(7) removes "native:", and the key is checked again so only allowed
                // keys are written.
                if (key.startsWith("native:") && nativeKey(key.substring(7))) {
                    String localKey = key.substring(7);
                    SharedPreferences.Editor editor = activity.prefs.edit();
                    // JSON null removes the key; preview_cache_mb is stored as a long and other
                    // numbers as ints; arrays and objects are not written.
                    if (value == JSONObject.NULL) editor.remove(localKey);
                    else if (value instanceof Boolean) editor.putBoolean(localKey, (Boolean) value);
                    else if (value instanceof Number) { if (localKey.equals("preview_cache_mb")) editor.putLong(localKey, ((Number) value).longValue()); else editor.putInt(localKey, ((Number) value).intValue()); }
                    else if (value instanceof String) editor.putString(localKey, (String) value);
                    editor.apply();
                    activity.syncWeb();
                } else if (key.startsWith("web:") && webKey(key.substring(4)) && activity.web != null) {
                    // cloudApply runs only if the page defines it; the value is passed as a quoted
                    // string (for example the number 5 becomes "5") and null is passed as a bare
                    // null.
                    activity.web.evaluateJavascript("window.cloudApply&&cloudApply(" + JSONObject.quote(key.substring(4)) + "," + (value == JSONObject.NULL ? "null" : JSONObject.quote(String.valueOf(value))) + ")", null);
                }
            } finally {
                applying = false;
            }
        });
    }

    /**
     * Replays every stored web: row into the page through apply() on the worker thread; errors are
     * discarded.
     */
    void restoreWeb() {
        worker.execute(() -> {
            // Builds a record in the shape apply() expects; it has no deleted field, so stored
            // text "null" still parses to JSON null.
            try (Cursor rows = db.rawQuery("SELECT k,kind,v,version FROM records WHERE k LIKE 'web:%'", null)) { while (rows.moveToNext()) apply(new JSONObject().put("item_key", rows.getString(0)).put("kind", rows.getString(1)).put("value_json", rows.getString(2)).put("version", rows.getLong(3))); } catch (Exception ignored) {}
        });
    }

    void close() {
        // Tasks already queued check closed and return; shutdown lets the running one finish, and
        // the database closes on the worker after them.
        closed = true;
        // After this, preference changes no longer reach save().
        activity.prefs.unregisterOnSharedPreferenceChangeListener(listener);
        worker.execute(db::close);
        worker.shutdown();
    }
}
