// Replaces vidbox.wtf and vidbox.vc, the title enrichment site: the discover search JSON
// (/api/search/discover?type=movie|tv&q=…) and the title pages /movie/<tmdb> and /tv/<tmdb> (title,
// star rating, genres, cast links with TMDB photos, "You may also like"), built from data/library.json.
// TMDB-style ids are the titles' "tmdb" numbers; image paths are /p<tmdb>.jpg, /b<tmdb>.jpg and, for
// cast photos, /c<name in lower-case letters>.jpg.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a discover search and title pages from the library's "titles", where a title with
 * "seasons" counts as tv. The search matches CloudAi-normalised text, defaults to movies, returns
 * nothing for an empty query and puts all hits on one page. Any other path must be exactly
 * /tv/<tmdb> or /movie/<tmdb> of a title, or it gets 404. The title page shows rating, genres,
 * cast with their roles (blank where characters run short) and every other title sharing a genre.
 */
final class Vidbox {
    final JSONArray titles;

    Vidbox(JSONObject library) { titles = library.optJSONArray("titles"); }

    void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/search/discover")) {
            Map<String, String> query = LocalServer.query(exchange.getRequestURI().getRawQuery());
            String type = query.getOrDefault("type", "movie"), q = CloudAi.norm(query.getOrDefault("q", ""));
            JSONArray results = new JSONArray();
            for (int i = 0; i < titles.length(); i++) {
                JSONObject t = titles.getJSONObject(i); boolean tv = t.has("seasons");
                if (tv != type.equals("tv") || q.isEmpty() || !CloudAi.norm(t.getString("title")).contains(q)) continue;
                long id = t.getLong("tmdb");
                results.put(new JSONObject().put("id", id).put(tv ? "name" : "title", t.getString("title"))
                    .put(tv ? "first_air_date" : "release_date", t.getInt("year") + "-01-01").put("overview", t.getString("desc"))
                    .put("poster_path", "/p" + id + ".jpg").put("backdrop_path", "/b" + id + ".jpg")
                    .put("vote_average", t.getDouble("rating")).put("media_type", type));
            }
            LocalServer.json(exchange, 200, new JSONObject().put("page", 1).put("results", results).put("total_pages", 1).put("total_results", results.length()));
            return;
        }
        JSONObject title = null;
        for (int i = 0; i < titles.length(); i++) {
            JSONObject t = titles.getJSONObject(i);
            if (path.equals((t.has("seasons") ? "/tv/" : "/movie/") + t.getLong("tmdb"))) title = t;
        }
        if (title == null) { LocalServer.send(exchange, 404, "text/html", "<!doctype html><title>Not found</title>"); return; }
        LocalServer.send(exchange, 200, "text/html; charset=utf-8", page(title));
    }

    String page(JSONObject t) throws Exception {
        long id = t.getLong("tmdb");
        StringBuilder html = Reelix.page(escape(t.getString("title"))).append("<main><img class=\"backdrop\" src=\"https://image.tmdb.org/t/p/w1280/b").append(id)
            .append(".jpg\" alt=\"\"><h1>").append(escape(t.getString("title"))).append("</h1>\n<div class=\"flex items-center gap-1\"><svg class=\"lucide lucide-star\" viewBox=\"0 0 24 24\"><polygon points=\"12 2 15 9 22 9 17 14 19 21 12 17 5 21 7 14 2 9 9 9\"/></svg> <span>")
            .append(t.getString("rating")).append("</span></div>\n<div class=\"mb-4 flex flex-wrap gap-2\">");
        for (String genre : Library.strings(t.getJSONArray("genre"))) html.append("<span class=\"badge\">").append(escape(genre)).append("</span>");
        html.append("</div>\n<p class=\"overview\">").append(escape(t.getString("desc"))).append("</p>\n<section><h2>Cast</h2>\n");
        List<String> cast = Library.strings(t.getJSONArray("cast")), roles = Library.strings(t.getJSONArray("characters"));
        for (int i = 0; i < cast.size(); i++)
            html.append("<a class=\"cast\" href=\"/search?cast=").append(URLEncoder.encode(cast.get(i), StandardCharsets.UTF_8))
                .append("\"><img src=\"https://image.tmdb.org/t/p/w185/c").append(CloudAi.norm(cast.get(i)).replace(" ", ""))
                .append(".jpg\" alt=\"").append(escape(cast.get(i))).append("\"><h3>").append(escape(cast.get(i)))
                .append("</h3><p>").append(escape(i < roles.size() ? roles.get(i) : "")).append("</p></a>\n");
        html.append("</section>\n<section><h2>You may also like</h2>\n");
        for (int i = 0; i < titles.length(); i++) {
            JSONObject other = titles.getJSONObject(i);
            if (other == t || Collections.disjoint(Library.strings(other.getJSONArray("genre")), Library.strings(t.getJSONArray("genre")))) continue;
            long otherId = other.getLong("tmdb");
            html.append("<a href=\"/").append(other.has("seasons") ? "tv/" : "movie/").append(otherId).append("\"><img src=\"https://image.tmdb.org/t/p/w342/p")
                .append(otherId).append(".jpg\" alt=\"").append(escape(other.getString("title"))).append("\"></a>\n");
        }
        return html.append("</section></main></body></html>\n").toString();
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
