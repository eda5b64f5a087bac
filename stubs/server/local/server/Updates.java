// Replaces https://updates.example (AppUpdates.ENDPOINT): GET /v1/app/update describes the release in
// cloud.json's "update", with sizeBytes and sha256 computed from the file served at its apkUrl
// (/apk/chitrivo-<versionCode>.apk: seeded bytes; Range requests get 206 and Content-Range).
//
// Run state, in LocalServer.state() (tests may change these entries):
//   "updates.versionCode" Number   the release offered (default cloud.json's 2; 1, the app's own, means up to date)
//   "updates.wrongHash"   Boolean  true: the sha256 announced is not the file's
//   "updates.stopAfter"   Number   the next download sends only this many bytes, then drops the connection
package local.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

final class Updates {
    final JSONObject release;
    final Map<String, Object> state = LocalServer.state();

    Updates(JSONObject release) { this.release = release; }

    byte[] apk(long code) {
        byte[] bytes = new byte[release.optInt("apkBytes")];
        new Random(code).nextBytes(bytes);
        return bytes;
    }

    void route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        Object configured = state.get("updates.versionCode");
        long code = configured instanceof Number ? ((Number) configured).longValue() : release.getLong("versionCode");
        if (path.equals("/v1/app/update")) {
            byte[] apk = apk(code);
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b & 0xff));
            if (Boolean.TRUE.equals(state.get("updates.wrongHash"))) sha.replace(0, 1, sha.charAt(0) == '0' ? "1" : "0");
            JSONObject update = new JSONObject(release.toString()).put("versionCode", code).put("versionName", "1." + (code - 1))
                    .put("sizeBytes", apk.length).put("sha256", sha).put("apkUrl", "https://updates.example/apk/chitrivo-" + code + ".apk");
            update.remove("apkBytes");
            LocalServer.json(x, 200, new JSONObject().put("ok", true).put("update", update));
            return;
        }
        Matcher file = Pattern.compile("/apk/chitrivo-(\\d+)\\.apk").matcher(path);
        if (!file.matches()) { LocalServer.send(x, 404, "text/plain", "not found"); return; }
        byte[] apk = apk(Long.parseLong(file.group(1)));
        int start = 0, end = apk.length - 1, status = 200;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            start = Integer.parseInt(range.group(1));
            if (!range.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(range.group(2)));
            if (start > end) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
                LocalServer.send(x, 416, "text/plain", "range not satisfiable");
                return;
            }
            status = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
        }
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = java.util.Arrays.copyOfRange(apk, start, end + 1);
        Object stop = "HEAD".equals(x.getRequestMethod()) ? null : state.remove("updates.stopAfter");
        if (!(stop instanceof Number)) {
            LocalServer.send(x, status, "application/vnd.android.package-archive", body);
            return;
        }
        x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        x.sendResponseHeaders(status, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body, 0, Math.min(body.length, ((Number) stop).intValue()));
        out.flush();
        throw new IOException("download stopped after " + stop + " bytes");
    }
}
