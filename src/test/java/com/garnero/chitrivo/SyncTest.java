/*
 * Tests for cloud sync between MainActivity and the LocalServer sync service. App changes go up as
 * records keyed "native:" for SharedPreferences and "web:" for page storage. Records posted by
 * another device come down, and deletions remove the local value. The helpers run one sync round
 * on the app's sync worker and wait for it, read each uid's records from LocalServer's shared
 * state, post operations as another device over HTTP with a bearer token, and read the last line
 * of the Cloud sync status dialog.
 */
package com.garnero.chitrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import local.server.LocalServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SyncTest extends AppTest {
    @Test
    public void aNativePrefAndAPageKeyGoUp() throws Exception {
        String uid = signIn("sync.up@example.com");
        MainActivity a = main();
        // The preference change and the page's cloudSave are both queued before one sync round
        // sends them up.
        a.prefs.edit().putString("audio_language", "hi").apply();
        bridge(a).cloudSave("luma_list", "[\"nf:81000101\"]");
        sync(a);
        assertEquals("hi", value(uid, "native:audio_language"));
        assertEquals("[\"nf:81000101\"]", value(uid, "web:luma_list"));
    }

    @Test
    public void recordsFromAnotherDeviceComeDownAndDeletionsApply() throws Exception {
        String uid = signIn("sync.down@example.com");
        MainActivity a = main();
        String history = "[{\"id\":\"nf:81000103\"}]";
        // The other device writes both records first, so the next round has something to bring
        // down.
        put(uid, "native:nf_saved", "81000104", false);
        put(uid, "web:luma_history", history, false);
        then(() -> sync(a), o -> "81000104".equals(o.optString("savedIds")));
        script("window.cloudApply&&cloudApply(\"luma_history\"," + JSONObject.quote(history) + ")");

        // Deletion operations carry a null value. After the round, savedIds is empty and the
        // nf_saved preference is removed.
        put(uid, "native:nf_saved", null, true);
        put(uid, "web:luma_history", null, true);
        then(() -> sync(a), o -> o.has("savedIds") && o.optString("savedIds").isEmpty());
        assertFalse(a.prefs.contains("nf_saved"));
        script("window.cloudApply&&cloudApply(\"luma_history\",null)");
    }

    @Test
    public void settingsShowsSyncedThenOffline() {
        signIn("sync.status@example.com");
        MainActivity a = main();
        sync(a);
        assertEquals("Synced", status(a));
        // While "cloud.down" is set, the server fails every request. The finally block removes it
        // so later tests can reach the server.
        LocalServer.state().put("cloud.down", true);
        try {
            // nextAttempt is set to 0 before the round is run against the failing server.
            a.cloud.nextAttempt = 0L;
            sync(a);
            assertEquals("Offline or service unavailable; changes kept on this TV", status(a));
        } finally { LocalServer.state().remove("cloud.down"); }
    }

    /** One sync round on the app's sync thread, after the changes already queued there. */
    static void sync(MainActivity a) {
        // get() blocks until the round has run on the worker. Any failure is rethrown as an
        // AssertionError, so callers need not declare checked exceptions.
        try { a.cloud.worker.submit(a.cloud::sync).get(); } catch (Exception e) { throw new AssertionError(e); }
    }

    /** The status line of Settings → Account → Cloud sync status. */
    static String status(MainActivity a) {
        // RIGHT, DOWN, OK opens the Cloud sync status row. Its dialog is closed again after the
        // message is read.
        open(a, RIGHT, DOWN, OK);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns the text after the last newline. If the message has none, lastIndexOf gives -1
        // and the whole message is returned.
        return message.substring(message.lastIndexOf('\n') + 1);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> records(String uid) {
        // The records are nested as uid → key → record fields. A missing store or uid gives an
        // empty map, so get(key) returns null for a key that is absent.
        return ((Map<String, Map<String, Map<String, Object>>>) LocalServer.state().getOrDefault("cloud.records", Map.of())).getOrDefault(uid, Map.of());
    }

    static Object value(String uid, String key) throws Exception {
        // value_json holds JSON text, and nextValue() decodes one level, so a stored "\"hi\""
        // comes back as hi. A missing key fails here with a NullPointerException.
        return new JSONTokener((String) records(uid).get(key).get("value_json")).nextValue();
    }

    /** What another device of the same account posts to /v1/sync, based on the record's current version. */
    static void put(String uid, String key, Object value, boolean deleted) throws Exception {
        // base is the record's current version, or 0 when the record does not exist yet. The
        // operation is therefore posted against the latest state.
        Map<String, Object> current = records(uid).get(key);
        // A null value is sent as JSONObject.NULL, so the "value" field is written out as JSON
        // null.
        JSONObject op = new JSONObject().put("key", key).put("value", value == null ? JSONObject.NULL : value).put("deleted", deleted)
            .put("base", current == null ? 0L : current.get("version")).put("id", "other-device");
        HttpURLConnection c = (HttpURLConnection) new URL(CloudSync.BASE + "/v1/sync").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The "local." token followed by the uid tells the local server which account's records to
        // change.
        c.setRequestProperty("Authorization", "Bearer local." + uid);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("operations", new JSONArray().put(op)).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the connection is closed.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
