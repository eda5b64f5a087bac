// Replaces the HLS streams the library hosts and reelix.ac hand out: per title a master playlist with
// the video variants, the audio renditions of library.json and a subtitle rendition for each language the
// title has caption lines in, VOD media playlists whose #EXTINF durations add up to the title's runtime,
// WebVTT segments holding the title's caption lines spread over the runtime, and MPEG-TS segments of null
// packets (nothing decodes them here).
package local.server;

import com.sun.net.httpserver.HttpExchange;
import java.util.Arrays;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

final class Hls {
    static final int SEGMENT = 10, CAPTION_SEGMENT = 300;
    static final String M3U8 = "application/vnd.apple.mpegurl";

    private Hls() {}

    /**
     * Serves rest (the path after /hls/<id>/) for a stream of the given length in seconds: master.m3u8,
     * video/<height>.m3u8, audio/<lang>.m3u8, subs/<lang>.m3u8, subs/<lang>.vtt (all cues), and the
     * segments video/<height>/<n>.ts, audio/<lang>/<n>.ts, subs/<lang>/<n>.vtt.
     */
    static void serve(HttpExchange exchange, String rest, JSONObject library, int seconds, JSONObject captions, String defaultLang) throws Exception {
        String[] part = rest.split("/"); String master = master(library, captions, defaultLang);
        if (rest.equals("master.m3u8")) { LocalServer.send(exchange, 200, M3U8, master); return; }
        // Only the renditions the master playlist names exist.
        if (part.length < 2 || !master.contains(part[0] + "/" + part[1].replaceFirst("\\.(m3u8|vtt)$", "") + ".m3u8")) {
            LocalServer.send(exchange, 404, "text/plain", "not found"); return;
        }
        if (part.length == 2 && part[1].endsWith(".m3u8")) {
            String name = part[1].substring(0, part[1].length() - 5);
            boolean subs = part[0].equals("subs");
            LocalServer.send(exchange, 200, M3U8, media(seconds, subs ? CAPTION_SEGMENT : SEGMENT, name + "/", subs ? ".vtt" : ".ts"));
        } else if (part.length == 2 && part[0].equals("subs") && part[1].endsWith(".vtt")) {
            LocalServer.send(exchange, 200, "text/vtt", vtt(captions.optJSONArray(part[1].replace(".vtt", "")), seconds, 0, seconds));
        } else if (part.length == 3 && part[0].equals("subs") && part[2].matches("\\d+\\.vtt")) {
            int from = Integer.parseInt(part[2].replace(".vtt", "")) * CAPTION_SEGMENT;
            LocalServer.send(exchange, 200, "text/vtt", vtt(captions.optJSONArray(part[1]), seconds, from, Math.min(seconds, from + CAPTION_SEGMENT)));
        } else if (part.length == 3 && part[2].matches("\\d+\\.ts")) {
            LocalServer.send(exchange, 200, "video/mp2t", nullPackets(1));
        } else LocalServer.send(exchange, 404, "text/plain", "not found");
    }

    static String master(JSONObject library, JSONObject captions, String defaultLang) {
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:4\n#EXT-X-INDEPENDENT-SEGMENTS\n");
        JSONArray languages = library.optJSONArray("languages"), variants = library.optJSONArray("variants");
        for (String type : new String[]{"AUDIO", "SUBTITLES"}) for (int i = 0; i < languages.length(); i++) {
            JSONObject language = languages.optJSONObject(i); String lang = language.optString("lang");
            boolean audio = type.equals("AUDIO"), chosen = audio && lang.equals(defaultLang);
            if (!audio && !captions.has(lang)) continue;
            out.append("#EXT-X-MEDIA:TYPE=").append(type).append(",GROUP-ID=\"").append(audio ? "aud" : "subs")
                .append("\",LANGUAGE=\"").append(lang).append("\",NAME=\"").append(language.optString("name"))
                .append("\",DEFAULT=").append(chosen ? "YES" : "NO").append(",AUTOSELECT=YES,URI=\"")
                .append(audio ? "audio/" : "subs/").append(lang).append(".m3u8\"\n");
        }
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.optJSONObject(i);
            out.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(variant.optInt("bandwidth")).append(",RESOLUTION=")
                .append(variant.optInt("width")).append('x').append(variant.optInt("height"))
                .append(",CODECS=\"avc1.640028,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"subs\"\nvideo/")
                .append(variant.optInt("height")).append(".m3u8\n");
        }
        return out.toString();
    }

    /** MPEG-TS null packets: sync byte, PID 0x1FFF, payload only. */
    static byte[] nullPackets(int count) {
        byte[] packets = new byte[188 * count]; Arrays.fill(packets, (byte) 0xFF);
        for (int i = 0; i < packets.length; i += 188) { packets[i] = 0x47; packets[i + 1] = 0x1F; packets[i + 2] = (byte) 0xFF; packets[i + 3] = 0x10; }
        return packets;
    }

    static String media(int seconds, int segment, String prefix, String extension) {
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + segment
            + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int n = 0, at = 0; at < seconds; n++, at += segment)
            out.append(String.format(Locale.US, "#EXTINF:%.3f,\n", (double) Math.min(segment, seconds - at))).append(prefix).append(n).append(extension).append('\n');
        return out.append("#EXT-X-ENDLIST\n").toString();
    }

    /** The cues starting in [from, to): line i of n starts at 60 + i·(runtime − 120)/n s and lasts 4 s. */
    static String vtt(JSONArray lines, int seconds, int from, int to) {
        StringBuilder out = new StringBuilder("WEBVTT\n\n");
        int count = lines == null ? 0 : lines.length();
        for (int i = 0; i < count; i++) {
            int start = 60 + i * Math.max(0, seconds - 120) / count;
            if (start >= from && start < to) out.append(time(start)).append(" --> ").append(time(start + 4)).append('\n')
                .append(lines.optString(i)).append("\n\n");
        }
        return out.toString();
    }

    static String time(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d.000", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
