// Replaces the library hosts library-a/b/c.example: checknewtv.php (discovery: the hosts listed as down
// answer 503, the others name the base), the /newtv/ API (main, post, episodes, search, otp, player)
// computed from data/library.json and the request headers, the posters/logos under /img/ and the title
// streams under /hls/. Issued user tokens live in LocalServer.state() for the run; a test may put
// "library.offline" = Boolean.TRUE there to make every library host answer 503, or "library.streamsDown" =
// Boolean.TRUE to make only the streams under /hls/ answer 503.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Library {
    static final String DASHES = "------------------";
    final JSONObject data;
    final String base;
    final Map<String, JSONObject> titles = new LinkedHashMap<>(), seasons = new HashMap<>(), episodes = new HashMap<>();
    /** The title of each title, season and episode id. */
    final Map<String, JSONObject> titleOf = new HashMap<>();

    Library(JSONObject data) throws JSONException {
        this.data = data;
        base = data.getJSONObject("discovery").getString("base");
        JSONArray list = data.getJSONArray("titles");
        for (int i = 0; i < list.length(); i++) {
            JSONObject title = list.getJSONObject(i); titles.put(title.getString("id"), title); titleOf.put(title.getString("id"), title);
            JSONArray s = title.optJSONArray("seasons");
            for (int j = 0; s != null && j < s.length(); j++) {
                JSONObject season = s.getJSONObject(j); seasons.put(season.getString("id"), season); titleOf.put(season.getString("id"), title);
                JSONArray e = season.getJSONArray("episodes");
                for (int k = 0; k < e.length(); k++) {
                    String id = e.getJSONObject(k).getString("id");
                    episodes.put(id, e.getJSONObject(k)); titleOf.put(id, title);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Set<String> tokens() {
        return (Set<String>) LocalServer.state().computeIfAbsent("library.tokens", k -> ConcurrentHashMap.newKeySet());
    }

    void route(HttpExchange exchange) throws Exception {
        String host = LocalServer.host(exchange), path = exchange.getRequestURI().getPath();
        boolean down = strings(data.getJSONObject("discovery").getJSONArray("down")).contains(host);
        if (down || Boolean.TRUE.equals(LocalServer.state().get("library.offline"))) {
            LocalServer.send(exchange, 503, "text/plain", "library unavailable"); return;
        }
        if (path.equals("/checknewtv.php")) {
            LocalServer.json(exchange, 200, new JSONObject().put("token_hash", Base64.getEncoder().encodeToString(base.getBytes(StandardCharsets.UTF_8))));
        } else if (path.startsWith("/newtv/") && host.equals(URI.create(base).getHost())) {
            api(exchange, path.substring(7));
        } else if (path.matches("/img/(poster|wide|episode)/[A-Za-z0-9]+\\.jpg|/img/logo/[A-Za-z0-9]+\\.png")) {
            String kind = path.split("/")[2], id = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\..*", "");
            JSONObject title = titleOf.get(id);
            if (title == null) { LocalServer.send(exchange, 404, "text/plain", "not found"); return; }
            int rgb = Integer.parseInt(title.getString("colour").substring(1), 16);
            int[] size = kind.equals("poster") ? new int[]{400, 600} : kind.equals("wide") ? new int[]{1280, 720}
                : kind.equals("episode") ? new int[]{640, 360} : new int[]{600, 200};
            Images.send(exchange, rgb, size[0], size[1], path);
        } else if (path.matches("/hls/[A-Za-z0-9]+/.+") && Boolean.TRUE.equals(LocalServer.state().get("library.streamsDown"))) {
            LocalServer.send(exchange, 503, "text/plain", "stream unavailable");
        } else if (path.matches("/hls/[A-Za-z0-9]+/.+")) {
            String id = path.split("/")[2];
            JSONObject title = titleOf.get(id), episode = episodes.get(id);
            if (title == null || episode == null && title.has("seasons")) { LocalServer.send(exchange, 404, "text/plain", "not found"); return; }
            int minutes = (episode != null ? episode : title).getInt("runtime");
            Hls.serve(exchange, path.substring(6 + id.length()), data, minutes * 60, title.getJSONObject("captions"), title.getString("lang"));
        } else LocalServer.send(exchange, 404, "text/plain", "not found");
    }

    void api(HttpExchange exchange, String endpoint) throws Exception {
        String ott = header(exchange, "Ott", "nf"), page = header(exchange, "Page", "all");
        Map<String, String> query = LocalServer.query(exchange.getRequestURI().getRawQuery());
        JSONObject out = new JSONObject().put("ott", ott);
        boolean signedIn = tokens().contains(header(exchange, "Usertoken", ""));
        if (endpoint.equals("otp.php")) {
            if (data.getString("otp").equals(header(exchange, "Otp", ""))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens().add(token);
                out.put("status", "ok").put("usertoken", token);
            } else out.put("status", "error").put("error_msg", data.getString("otpError"));
        } else if (endpoint.equals("main.php")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject title : titles.values())
                if (title.getString("ott").equals(ott) && (page.equals("all") || page.equals("show") == title.has("seasons"))) list.add(title);
            out.put("status", signedIn ? "ok" : "otp").put("img_referer", base + "/")
                .put("imgcdn", base + "/img/poster/" + DASHES + ".jpg").put("detailsimgcdn", base + "/img/wide/" + DASHES + ".jpg");
            JSONArray slider = new JSONArray();
            for (JSONObject title : list.subList(0, Math.min(3, list.size())))
                slider.put(new JSONObject().put("id", title.getString("id")).put("title", title.getString("title"))
                    .put("desc", title.getString("desc")).put("type", type(title)).put("year", String.valueOf(title.getInt("year"))).put("ua", title.getString("ua")).put("lang", title.getString("lang")));
            out.put("slider", slider);
            if (signedIn) {
                JSONArray rows = data.getJSONArray("rows"), post = new JSONArray();
                for (int i = 0; i < rows.length() && !list.isEmpty(); i++) {
                    JSONObject row = rows.getJSONObject(i); List<JSONObject> sorted = new ArrayList<>(list);
                    if (row.has("sort")) sorted.sort(Comparator.comparing((JSONObject t) -> t.optDouble(row.optString("sort"))).reversed());
                    List<String> ids = new ArrayList<>(); for (JSONObject t : sorted) ids.add(t.getString("id"));
                    post.put(new JSONObject().put("cate", row.getString("cate")).put("ids", String.join(",", ids)));
                }
                out.put("post", post);
            }
        } else if (!signedIn) {
            out.put("status", "otp");
        } else if (endpoint.equals("post.php")) {
            JSONObject title = titles.get(query.getOrDefault("id", ""));
            if (title == null || !title.getString("ott").equals(ott)) out.put("status", "error").put("error_msg", "Title not found");
            else details(out, title);
        } else if (endpoint.equals("episodes.php")) {
            JSONObject season = seasons.get(query.getOrDefault("id", ""));
            if (season == null || !titleOf.get(season.getString("id")).getString("ott").equals(ott)) out.put("status", "error").put("error_msg", "Season not found");
            else episodePage(out, season, query.getOrDefault("page", "1"));
        } else if (endpoint.equals("search.php")) {
            String q = query.getOrDefault("s", "").trim().toLowerCase(Locale.ROOT);
            JSONArray found = new JSONArray();
            for (JSONObject title : titles.values()) {
                if (q.isEmpty() || !title.getString("ott").equals(ott)) continue;
                boolean match = title.getString("title").toLowerCase(Locale.ROOT).contains(q);
                for (String name : strings(title.getJSONArray("cast"))) match |= name.toLowerCase(Locale.ROOT).contains(q);
                if (match) found.put(new JSONObject().put("id", title.getString("id")).put("t", title.getString("title"))
                    .put("y", String.valueOf(title.getInt("year"))).put("type", type(title)).put("desc", title.getString("desc")));
            }
            out.put("status", "ok").put("imgcdn", base + "/img/poster/" + DASHES + ".jpg").put("searchResult", found);
        } else if (endpoint.equals("player.php")) {
            String id = query.getOrDefault("id", "");
            JSONObject title = titles.containsKey(id) || episodes.containsKey(id) ? titleOf.get(id) : null;
            if (title != null && title.has("seasons") && !episodes.containsKey(id)) // a series plays its first episode
                id = title.getJSONArray("seasons").getJSONObject(0).getJSONArray("episodes").getJSONObject(0).getString("id");
            if (title == null || !title.getString("ott").equals(ott)) out.put("status", "error").put("error_msg", "Title not found");
            else out.put("status", "ok").put("video_link", base + "/hls/" + id + "/master.m3u8").put("referer", base + "/");
        } else {
            LocalServer.send(exchange, 404, "text/plain", "not found"); return;
        }
        LocalServer.json(exchange, 200, out);
    }

    void details(JSONObject out, JSONObject title) throws Exception {
        String id = title.getString("id"); int runtime = title.getInt("runtime");
        out.put("status", "ok").put("id", id).put("title", title.getString("title")).put("desc", title.getString("desc"))
            .put("type", type(title)).put("year", String.valueOf(title.getInt("year")))
            .put("runtime", (runtime >= 60 ? runtime / 60 + "h " : "") + runtime % 60 + "m")
            .put("genre", String.join(", ", strings(title.getJSONArray("genre")))).put("cast", String.join(", ", strings(title.getJSONArray("cast"))))
            .put("director", title.getString("director")).put("ua", title.getString("ua")).put("rating", title.getString("rating")).put("lang", title.getString("lang"))
            .put("main_poster", base + "/img/poster/" + id + ".jpg").put("namelogo", base + "/img/logo/" + id + ".png");
        JSONArray list = title.optJSONArray("seasons");
        if (list == null) return;
        JSONArray season = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            season.put(new JSONObject().put("id", s.getString("id")).put("s", s.getString("name")).put("ep", s.getJSONArray("episodes").length()).put("selected", i == 0));
        }
        out.put("season", season);
        episodePage(out, list.getJSONObject(0), "1");
    }

    /** One page of a season's episodes, pageSize per page, with the cursor the app follows. */
    void episodePage(JSONObject out, JSONObject season, String pageToken) throws Exception {
        int size = data.getInt("pageSize"), page = pageToken.matches("\\d{1,4}") ? Math.max(1, Integer.parseInt(pageToken)) : 1;
        JSONArray all = season.getJSONArray("episodes"), list = new JSONArray();
        JSONObject series = titleOf.get(season.getString("id"));
        JSONArray seasonList = series.getJSONArray("seasons"); int number = 0;
        for (int i = 0; i < seasonList.length(); i++) if (seasonList.getJSONObject(i).getString("id").equals(season.getString("id"))) number = i + 1;
        for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++) {
            JSONObject e = all.getJSONObject(i);
            list.put(new JSONObject().put("id", e.getString("id")).put("title", e.getString("title")).put("series_id", series.getString("id"))
                .put("s", "S" + number).put("ep", "E" + (i + 1)).put("season_number", number).put("episode_number", i + 1).put("time", e.getInt("runtime") + "m"));
        }
        boolean more = page * size < all.length();
        out.put("status", "ok").put("episodes", list).put("ep_poster", base + "/img/episode/" + DASHES + ".jpg")
            .put("nextPage", more ? String.valueOf(page + 1) : "").put("nextPageSeason", season.getString("id")).put("nextPageShow", more ? 1 : 0);
    }

    static String type(JSONObject title) { return title.has("seasons") ? "t" : "m"; }

    static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>(); for (int i = 0; i < array.length(); i++) out.add(array.optString(i)); return out;
    }

    static String header(HttpExchange exchange, String name, String fallback) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
