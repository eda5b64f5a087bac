// Replaces https://cloud-service.example (CloudSync.BASE): the account service (/v1/me), settings sync
// (/v1/sync, /v1/changes), the studio catalog, the admin uploads, Live TV (/v1/live-tv, the M3U playlist
// and small HLS streams under /live/), the TMDB and awards proxies and the AI (/v1/ai, /v1/ai/usage, the
// answers come from CloudAi). Data: data/cloud.json, data/live.m3u, data/library.json.
//
// cloud.json's "admins" are the uids that /v1/me reports admin and that may use /v1/admin/*; its live
// "offAir" ids are /live/<id>/ streams answering 404; "aiDailyLimit" is the AI calls per uid per day.
//
// Run state, in LocalServer.state() (tests may change these entries):
//   "cloud.blocked"  Set<String>  uids whose /v1/me says access.status "blocked"; their other calls get
//                                 403 ACCESS_BLOCKED (from cloud.json)
//   "cloud.down"     Boolean      true: every /v1/ call answers 503 UNAVAILABLE (an offline cloud)
//   "cloud.records"  Map<uid, Map<item_key, Map<String,Object>>>  synced records: item_key, kind,
//                                 value_json (String), version (Long), deleted (Integer 0/1)
//   "cloud.seq"      Map<uid, Long>  last record version given out per uid (follows the clock)
//   "cloud.events.anchor"     Long    epoch ms that liveEvents' startsInMinutes count from (first use)
//   "cloud.imports"  Map<"provider:batch", String>  bodies of /v1/admin/import
//   "cloud.channels" List<String>  channel names of the last /v1/admin/channels
//   "cloud.ai.used"  Map<"uid|yyyy-mm-dd", Integer>  AI calls answered
package local.server;

import com.sun.net.httpserver.HttpExchange;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

final class Cloud {
    static final String BASE = "https://cloud-service.example";
    final JSONObject data;
    final byte[] playlist;
    final CloudAi ai;
    final Set<String> admins, offAir;
    final Map<String, Object> state = LocalServer.state();

    Cloud(JSONObject data, JSONObject library, byte[] playlist) throws Exception {
        this.data = data;
        this.playlist = playlist;
        ai = new CloudAi(library.getJSONArray("titles"));
        admins = set(data.getJSONArray("admins"));
        offAir = set(data.getJSONObject("live").getJSONArray("offAir"));
        state.putIfAbsent("cloud.blocked", set(data.getJSONArray("blocked")));
    }

    static Set<String> set(JSONArray values) {
        Set<String> set = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < values.length(); i++) set.add(values.optString(i));
        return set;
    }

    @SuppressWarnings("unchecked")
    <T> T entry(String key, T initial) { return (T) state.computeIfAbsent(key, k -> initial); }

    static void error(HttpExchange x, int status, String code) throws Exception {
        LocalServer.json(x, status, new JSONObject().put("error", code));
    }

    void route(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), text = LocalServer.body(x);
        if (path.startsWith("/live/")) { live(x, path.substring(6)); return; }
        if (Boolean.TRUE.equals(state.get("cloud.down"))) { error(x, 503, "UNAVAILABLE"); return; }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.matches("Bearer local\\.[\\w.-]+")) { error(x, 401, "SIGN_IN_REQUIRED"); return; }
        String uid = auth.substring("Bearer local.".length());
        boolean admin = admins.contains(uid);
        boolean blocked = ((Set<?>) state.getOrDefault("cloud.blocked", Set.of())).contains(uid);
        String route = x.getRequestMethod() + " " + path;
        if (route.equals("GET /v1/me")) {
            LocalServer.json(x, 200, new JSONObject().put("uid", uid).put("admin", admin)
                    .put("access", new JSONObject().put("status", blocked ? "blocked" : "active")));
            return;
        }
        if (blocked) { error(x, 403, "ACCESS_BLOCKED"); return; }
        Map<String, String> query = LocalServer.query(x.getRequestURI().getRawQuery());
        switch (route) {
            case "POST /v1/sync" -> LocalServer.json(x, 200, sync(uid, new JSONObject(text)));
            case "GET /v1/changes" -> LocalServer.json(x, 200, changes(uid, Long.parseLong(query.getOrDefault("cursor", "0"))));
            case "GET /v1/catalog/home" -> LocalServer.json(x, 200, catalog());
            case "POST /v1/admin/import", "POST /v1/admin/channels" -> {
                if (!admin) { error(x, 403, "ADMIN_REQUIRED"); return; }
                JSONObject body = new JSONObject(text);
                if (path.endsWith("import")) entry("cloud.imports", new ConcurrentHashMap<String, String>())
                        .put(body.getString("provider") + ":" + body.optInt("batch"), body.toString());
                else {
                    List<String> names = new ArrayList<>();
                    JSONArray channels = body.getJSONArray("channels");
                    for (int i = 0; i < channels.length(); i++) names.add(channels.getJSONObject(i).optString("name"));
                    state.put("cloud.channels", names);
                }
                LocalServer.json(x, 200, new JSONObject().put("ok", true));
            }
            case "GET /v1/live-tv" -> LocalServer.json(x, 200, new JSONObject().put("fetchOnDevice", true).put("configured", true)
                    .put("playlistUrl", BASE + "/live/playlist.m3u").put("userAgent", data.getJSONObject("live").getString("userAgent")));
            case "GET /v1/tmdb" -> tmdb(x, query.getOrDefault("path", ""));
            case "GET /v1/awards" -> {
                String imdb = query.getOrDefault("imdb", "");
                if (!imdb.matches("tt[0-9]{5,12}")) { error(x, 400, "INVALID_REQUEST"); return; }
                JSONArray awards = data.getJSONObject("awards").optJSONArray(imdb);
                LocalServer.json(x, 200, new JSONObject().put("imdb", imdb).put("awards", awards == null ? new JSONArray() : awards));
            }
            case "POST /v1/ai" -> ai(x, uid, new JSONObject(text));
            case "GET /v1/ai/usage" -> LocalServer.json(x, 200, new JSONObject().put("used", used().getOrDefault(day(uid), 0))
                    .put("limit", data.getInt("aiDailyLimit")).put("unlimited", false));
            default -> error(x, 404, "NOT_FOUND");
        }
    }

    // Sync: each record has a version from a per-uid sequence that follows the clock (so cursors saved by an
    // app stay valid after a restart of the server); a write applies only when its base is the
    // stored version, otherwise the ack carries the stored record (the server's value wins).
    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> records(String uid) {
        return (Map<String, Map<String, Object>>) entry("cloud.records", new ConcurrentHashMap<String, Object>())
                .computeIfAbsent(uid, k -> new ConcurrentHashMap<String, Map<String, Object>>());
    }

    JSONObject sync(String uid, JSONObject body) throws Exception {
        JSONArray operations = body.getJSONArray("operations"), acks = new JSONArray();
        Map<String, Map<String, Object>> records = records(uid);
        synchronized (records) {
            for (int i = 0; i < operations.length(); i++) {
                JSONObject op = operations.getJSONObject(i);
                String key = op.getString("key");
                Map<String, Object> current = records.get(key);
                long version = current == null ? 0L : ((Number) current.get("version")).longValue();
                if (current == null || op.optLong("base") == version) {
                    boolean deleted = op.optBoolean("deleted");
                    String value = new JSONArray().put(op.opt("value")).toString();
                    current = new HashMap<>();
                    current.put("item_key", key);
                    current.put("kind", op.optString("kind", "preferences"));
                    current.put("value_json", deleted ? "null" : value.substring(1, value.length() - 1));
                    current.put("version", entry("cloud.seq", new ConcurrentHashMap<String, Long>())
                            .merge(uid, System.currentTimeMillis(), (last, now) -> Math.max(last + 1, now)));
                    current.put("deleted", deleted ? 1 : 0);
                    records.put(key, current);
                }
                acks.put(new JSONObject().put("id", op.optString("id")).put("record", new JSONObject(current)));
            }
        }
        return new JSONObject().put("acks", acks);
    }

    JSONObject changes(String uid, long cursor) throws Exception {
        List<Map<String, Object>> newer = new ArrayList<>();
        for (Map<String, Object> record : records(uid).values())
            if (((Number) record.get("version")).longValue() > cursor) newer.add(record);
        newer.sort((a, b) -> Long.compare(((Number) a.get("version")).longValue(), ((Number) b.get("version")).longValue()));
        JSONArray changes = new JSONArray();
        for (int i = 0; i < newer.size() && i < 100; i++) {
            changes.put(new JSONObject(newer.get(i)));
            cursor = ((Number) newer.get(i).get("version")).longValue();
        }
        return new JSONObject().put("changes", changes).put("cursor", cursor).put("more", newer.size() > 100);
    }

    // The studio catalog with live events starting startsInMinutes after the run's anchor.
    JSONObject catalog() throws Exception {
        JSONObject catalog = new JSONObject(data.getJSONObject("catalog").toString());
        long anchor = entry("cloud.events.anchor", System.currentTimeMillis());
        JSONArray events = catalog.getJSONObject("layout").getJSONArray("liveEvents");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            event.put("startsAt", anchor + event.getLong("startsInMinutes") * 60_000L);
        }
        return catalog;
    }

    // Live TV: the M3U from data/live.m3u and, per channel id, an HLS master and a live media playlist of
    // 6 s segments that follows the clock (the activation channel is a short finished playlist).
    void live(HttpExchange x, String path) throws Exception {
        if (path.equals("playlist.m3u")) { LocalServer.send(x, 200, "audio/x-mpegurl", playlist); return; }
        String[] parts = path.split("/");
        if (parts.length != 2 || offAir.contains(parts[0])
                || !parts[0].matches("[a-z0-9]+")) { LocalServer.send(x, 404, "text/plain", "no such stream"); return; }
        if (parts[1].equals("index.m3u8")) {
            LocalServer.send(x, 200, Hls.M3U8, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1400000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\"\nmedia.m3u8\n");
        } else if (parts[1].equals("media.m3u8") && parts[0].equals(data.getJSONObject("live").getString("activation"))) {
            LocalServer.send(x, 200, Hls.M3U8, Hls.media(4, 2, "", ".ts"));
        } else if (parts[1].equals("media.m3u8")) {
            long first = System.currentTimeMillis() / 6000 - 3;
            StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long n = first; n < first + 3; n++) out.append("#EXTINF:6.0,\n").append(n).append(".ts\n");
            LocalServer.send(x, 200, Hls.M3U8, out.toString());
        } else if (parts[1].matches("\\d+\\.ts")) {
            LocalServer.send(x, 200, "video/mp2t", Hls.nullPackets(16));
        } else LocalServer.send(x, 404, "text/plain", "no such stream");
    }

    // TMDB: search/<movie|tv>?query=, <media>/<id>[?append_to_response=videos,external_ids], <media>/<id>/videos,
    // <media>/<id>/images and <media>/<id>/external_ids, from cloud.json's "tmdb" entries.
    void tmdb(HttpExchange x, String path) throws Exception {
        String[] split = path.split("\\?", 2);
        Map<String, String> query = LocalServer.query(split.length > 1 ? split[1] : null);
        String[] parts = split[0].split("/");
        JSONArray entries = data.getJSONArray("tmdb");
        if (parts.length == 2 && parts[0].equals("search") && parts[1].matches("movie|tv")) {
            List<String> wanted = Arrays.asList(CloudAi.norm(query.getOrDefault("query", "")).split(" "));
            JSONArray results = new JSONArray();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (entry.getString("media").equals(parts[1]) && !wanted.get(0).isEmpty()
                        && Arrays.asList(CloudAi.norm(entry.optString(parts[1].equals("tv") ? "name" : "title")).split(" ")).containsAll(wanted))
                    results.put(tmdbItem(entry));
            }
            // In this stub page and total_pages are always 1 and any page parameter is ignored,
            // unlike TMDB's search, which splits its results into pages.
            LocalServer.json(x, 200, new JSONObject().put("page", 1).put("results", results).put("total_results", results.length()).put("total_pages", 1));
            return;
        }
        JSONObject entry = null;
        if (parts.length >= 2 && parts[0].matches("movie|tv"))
            for (int i = 0; i < entries.length(); i++)
                if (entries.getJSONObject(i).getString("media").equals(parts[0]) && String.valueOf(entries.getJSONObject(i).getInt("id")).equals(parts[1])) entry = entries.getJSONObject(i);
        if (entry == null) { error(x, 404, "NOT_FOUND"); return; }
        JSONObject videos = new JSONObject().put("id", entry.getInt("id")).put("results", entry.getJSONArray("videos"));
        JSONObject external = new JSONObject().put("id", entry.getInt("id")).put("imdb_id", entry.getString("imdb_id"));
        String part = parts.length > 2 ? parts[2] : "";
        switch (part) {
            case "" -> {
                JSONObject item = tmdbItem(entry);
                if (parts[0].equals("movie")) item.put("imdb_id", entry.getString("imdb_id"));
                List<String> append = Arrays.asList(query.getOrDefault("append_to_response", "").split(","));
                if (append.contains("videos")) item.put("videos", videos);
                if (append.contains("external_ids")) item.put("external_ids", external);
                LocalServer.json(x, 200, item);
            }
            case "videos" -> LocalServer.json(x, 200, videos);
            case "external_ids" -> LocalServer.json(x, 200, external);
            // posters and backdrops are always empty arrays here, whereas TMDB's images endpoint
            // lists the title's posters and backdrops.
            case "images" -> LocalServer.json(x, 200, new JSONObject().put("id", entry.getInt("id")).put("logos", entry.getJSONArray("logos"))
                    .put("posters", new JSONArray()).put("backdrops", new JSONArray()));
            default -> error(x, 404, "NOT_FOUND");
        }
    }

    static JSONObject tmdbItem(JSONObject entry) throws Exception {
        JSONObject item = new JSONObject();
        for (String key : new String[]{"id", "title", "name", "release_date", "first_air_date", "original_language", "overview", "poster_path", "backdrop_path"})
            if (entry.has(key)) item.put(key, entry.get(key));
        return item.put("media_type", entry.getString("media"));
    }

    // AI: a per-uid daily count against aiDailyLimit; past it QUOTA_OR_BUSY (AiAssist's "limit").
    Map<String, Integer> used() { return entry("cloud.ai.used", new ConcurrentHashMap<String, Integer>()); }

    static String day(String uid) { return uid + "|" + LocalDate.now(); }

    void ai(HttpExchange x, String uid, JSONObject request) throws Exception {
        if (used().getOrDefault(day(uid), 0) >= data.getInt("aiDailyLimit")) { error(x, 429, "QUOTA_OR_BUSY"); return; }
        JSONObject answer = ai.answer(request.optString("prompt"), request.optJSONArray("pictures"));
        if (answer == null) { error(x, 400, "INVALID_AI_REQUEST"); return; }
        used().merge(day(uid), 1, Integer::sum);
        LocalServer.json(x, 200, new JSONObject().put("requestId", request.optString("requestId")).put("data", answer));
    }
}
