// Replaces reelix.ac, the web videos screen's default source site: a catalog page at / linking the
// videos of data/library.json ("videos"), each video page (/watch/<slug>) with two embedded player pages
// on this host (/embed/<slug>/<n>, a <video> with the stream, its variants and caption tracks) and a
// direct HLS link (/hls/<slug>/master.m3u8, served like the library's streams), and the thumbnails.
package local.server;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves a video site from the library's "videos": the root lists every video with its thumbnail
 * and runtime, and any other path must carry a video's slug as its second segment (a trailing .jpg
 * dropped) or gets 404. That video then gets a watch page with two embed frames, an embed page
 * whose sources and subtitle tracks come from the shared variants and languages, a 640x360
 * thumbnail from its colour, or Hls.serve with the path after /hls/<slug> and its runtime in
 * seconds.
 */
final class Reelix {
    final JSONObject data;
    final JSONArray videos;

    Reelix(JSONObject data) { this.data = data; videos = data.optJSONArray("videos"); }

    void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/")) {
            StringBuilder html = page("Reelix").append("<h1>Reelix</h1>\n<ul class=\"videos\">\n");
            for (int i = 0; i < videos.length(); i++) {
                JSONObject v = videos.getJSONObject(i); String slug = v.getString("slug"), title = Vidbox.escape(v.getString("title"));
                html.append("<li><a href=\"/watch/").append(slug).append("\" title=\"").append(title).append("\"><img src=\"/thumb/")
                    .append(slug).append(".jpg\" alt=\"").append(title).append("\"><span>").append(title).append("</span></a> <small>")
                    .append(v.getInt("runtime")).append(" min</small></li>\n");
            }
            html.append("</ul></body></html>\n");
            LocalServer.send(exchange, 200, "text/html; charset=utf-8", html.toString());
            return;
        }
        String[] part = path.split("/");
        JSONObject video = null;
        for (int i = 0; part.length > 2 && i < videos.length(); i++)
            if (part[2].replaceFirst("\\.jpg$", "").equals(videos.getJSONObject(i).getString("slug"))) video = videos.getJSONObject(i);
        if (video == null) { LocalServer.send(exchange, 404, "text/html", "<!doctype html><title>Not found</title>"); return; }
        String slug = video.getString("slug"), title = Vidbox.escape(video.getString("title"));
        if (path.equals("/watch/" + slug)) {
            StringBuilder html = page(title).append("<h1>").append(title).append("</h1>\n");
            for (int n = 1; n <= 2; n++)
                html.append("<iframe src=\"/embed/").append(slug).append('/').append(n).append("\" title=\"Server ").append(n)
                    .append("\" width=\"960\" height=\"540\" allowfullscreen></iframe>\n");
            html.append("<p><a href=\"/hls/").append(slug).append("/master.m3u8\">Direct HLS stream</a></p></body></html>\n");
            LocalServer.send(exchange, 200, "text/html; charset=utf-8", html.toString());
        } else if (path.matches("/embed/" + slug + "/[12]")) {
            StringBuilder html = page(title + " · Server " + part[3]).append("<video controls playsinline poster=\"/thumb/").append(slug)
                .append(".jpg\">\n<source src=\"/hls/").append(slug).append("/master.m3u8\" type=\"application/vnd.apple.mpegurl\" label=\"Auto\">\n");
            JSONArray variants = data.getJSONArray("variants"), languages = data.getJSONArray("languages");
            for (int i = 0; i < variants.length(); i++) {
                int height = variants.getJSONObject(i).getInt("height");
                html.append("<source src=\"/hls/").append(slug).append("/video/").append(height).append(".m3u8\" type=\"application/vnd.apple.mpegurl\" label=\"")
                    .append(height).append("p\">\n");
            }
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                html.append("<track kind=\"subtitles\" srclang=\"").append(language.getString("lang")).append("\" label=\"").append(language.getString("name"))
                    .append("\" src=\"/hls/").append(slug).append("/subs/").append(language.getString("lang")).append(".vtt\">\n");
            }
            LocalServer.send(exchange, 200, "text/html; charset=utf-8", html.append("</video></body></html>\n").toString());
        } else if (path.equals("/thumb/" + slug + ".jpg")) {
            Images.send(exchange, Integer.parseInt(video.getString("colour").substring(1), 16), 640, 360, path);
        } else if (path.startsWith("/hls/" + slug + "/")) {
            Hls.serve(exchange, path.substring(6 + slug.length()), data, video.getInt("runtime") * 60, video.getJSONObject("captions"), "en");
        } else LocalServer.send(exchange, 404, "text/html", "<!doctype html><title>Not found</title>");
    }

    static StringBuilder page(String title) {
        return new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>").append(title).append("</title></head><body>\n");
    }
}
