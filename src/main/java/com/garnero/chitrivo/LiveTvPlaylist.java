/*
 * Downloads an M3U channel playlist over http(s) and turns it into a JSON object holding a
 * channels array. The fetch method follows up to five redirects by hand, caps the body at
 * 5,000,000 bytes, decodes it as UTF-8 and hands the text to parse. parse walks the lines,
 * starting a Channel at each #EXTINF entry and finishing it at the next URL line. KODIPROP lines
 * seen before any entry are held in a pending map and applied to the next entry. The web helper
 * filters every URL to http or https with a host.
 */
package com.garnero.chitrivo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveTvPlaylist {
    static final class Channel {
        /**
         * These defaults remain for any field the playlist does not supply.
         */
        String name = "Channel", group = "Other", logo = "", tvgId = "", number = "", url = "";
        String licenseType = "", licenseUrl = "", manifest = "";
        boolean unsupported;
        final Map<String, String> headers = new HashMap<>();
        /**
         * The id is the 1-based position passed in, and the number falls back to that same
         * position when the playlist gave none; the drm object appears only when a license type is
         * set.
         */
        JSONObject json(int order) throws Exception {
            JSONObject item = new JSONObject().put("id", String.valueOf(order)).put("name", name).put("group", group)
                    .put("logo", logo).put("tvgId", tvgId).put("number", number.isEmpty() ? String.valueOf(order) : number)
                    .put("url", url).put("headers", new JSONObject(headers)).put("unsupported", unsupported)
                    .put("manifest_type", manifest);
            if (!licenseType.isEmpty()) item.put("drm", new JSONObject().put("type", licenseType).put("licenseUrl", licenseUrl));
            return item;
        }
    }

    /**
     * Returns the input unchanged or an empty string, the latter for other schemes, a missing
     * host, or text the URI parser rejects, such as unescaped spaces.
     */
    static String web(String value) { try { URI u = new URI(value); return ("https".equalsIgnoreCase(u.getScheme()) || "http".equalsIgnoreCase(u.getScheme())) && u.getHost() != null ? value : ""; } catch (Exception e) { return ""; } }
    /**
     * Truncates to at most max characters, so cut(s, 160) keeps the first 160.
     */
    static String cut(String value, int max) { return value.length() > max ? value.substring(0, max) : value; }

    static List<Channel> parse(String text, String defaultAgent) throws IOException {
        // A leading byte-order mark is stripped and both LF and CRLF endings are split, so the
        // header check sees "#EXTM3U" itself.
        String[] lines = text.replaceFirst("^\\uFEFF", "").split("\\r?\\n");
        if (lines.length == 0 || !lines[0].trim().startsWith("#EXTM3U")) throw new IOException("Invalid playlist");
        List<Channel> output = new ArrayList<>(); Channel current = null; Set<String> unique = new HashSet<>();
        Map<String, String> pendingKodi = new HashMap<>();
        // Matches key="value" attributes whose keys are word characters or hyphens; an empty
        // quoted value is kept as an empty string.
        Pattern attr = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
        for (String raw : lines) {
            String line = raw.trim();
            // An #EXT-X- tag marks an HLS stream playlist rather than a channel list, and it fails
            // the whole parse wherever it appears.
            if (line.startsWith("#EXT-X-")) throw new IOException("Expected channel list");
            // A new entry replaces any earlier one still waiting for its URL, so that earlier
            // entry is dropped.
            if (line.startsWith("#EXTINF:")) {
                current = new Channel();
                Matcher match = attr.matcher(line); Map<String, String> values = new HashMap<>();
                while (match.find()) values.put(match.group(1), match.group(2));
                // Quoted attribute values are skipped when finding the comma, so a comma inside an
                // attribute never splits the title; the title keeps any quotes of its own.
                Matcher split = Pattern.compile("\"[^\"]*\"|,").matcher(line); int comma = -1; while (comma < 0 && split.find()) if (split.group().equals(",")) comma = split.start(); String titled = comma >= 0 ? line.substring(comma + 1).trim() : values.getOrDefault("tvg-name", "Channel");
                // Titles are capped at 160 characters; an empty title after the comma falls back
                // to tvg-name.
                current.name = cut(titled, 160);
                if (current.name.isEmpty()) current.name = values.getOrDefault("tvg-name", "Channel");
                current.group = cut(values.getOrDefault("group-title", "Other"), 80);
                current.logo = web(values.getOrDefault("tvg-logo", "")); current.tvgId = cut(values.getOrDefault("tvg-id", ""), 160);
                // tvg-chno wins over channel-number; the pattern accepts values such as "101",
                // "5.1" or "12-2" and clears "abc" or seven digits.
                current.number = values.getOrDefault("tvg-chno", values.getOrDefault("channel-number", ""));
                if (!current.number.matches("[0-9]{1,6}([.-][0-9]{1,3})?")) current.number = "";
                current.licenseType = pendingKodi.getOrDefault("license_type", "");
                current.licenseUrl = pendingKodi.getOrDefault("license_key", "");
                current.manifest = pendingKodi.getOrDefault("manifest_type", "");
                // Clearing keeps properties written before one entry from carrying over to the
                // next.
                pendingKodi.clear();
            } else if (line.startsWith("#KODIPROP:inputstream.adaptive.")) {
                int equals = line.indexOf('=');
                if (equals >= 0) {
                    // The key is the text between the prefix and the first '=':
                    // "#KODIPROP:inputstream.adaptive.license_type=clearkey" yields key
                    // license_type and value clearkey.
                    String key = line.substring("#KODIPROP:inputstream.adaptive.".length(), equals), value = line.substring(equals + 1).trim();
                    // The pending map takes any key, but only license_type, license_key and
                    // manifest_type are read from it later.
                    if (current == null) pendingKodi.put(key, value);
                    else if (key.equals("license_type")) current.licenseType = value;
                    else if (key.equals("license_key")) current.licenseUrl = value;
                    else if (key.equals("manifest_type")) current.manifest = value;
                }
            } else if (current != null && line.startsWith("#EXTVLCOPT:http-")) {
                int equals = line.indexOf('=');
                // The header name is the text after "http-", so "#EXTVLCOPT:http-user-agent=X"
                // passes "user-agent"; header keeps only the names it recognises.
                if (equals > 0) header(current, line.substring("#EXTVLCOPT:http-".length(), equals), line.substring(equals + 1));
            } else if (current != null && !line.isEmpty() && !line.startsWith("#")) {
                // Headers may follow the URL after '|' as URL-encoded name=value pairs joined by
                // '&'; a pair without '=' or one that fails decoding is skipped.
                String[] parts = line.split("\\|", 2); current.url = web(parts[0]);
                if (parts.length > 1) for (String pair : parts[1].split("&")) { String[] kv = pair.split("=", 2); if (kv.length == 2) { try { header(current, URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8")); } catch (Exception ignored) {} } }
                // A channel is kept only if its URL is http(s) and not already seen, so a
                // duplicate stream URL keeps its first entry.
                if (!current.url.isEmpty() && unique.add(current.url)) {
                    current.licenseUrl = web(current.licenseUrl);
                    // A channel is flagged unsupported when a license type is set and either the
                    // type is not one of the three listed names or the license URL did not pass
                    // web.
                    current.unsupported = !current.licenseType.isEmpty() && (!Arrays.asList("clearkey", "widevine", "com.widevine.alpha").contains(current.licenseType) || current.licenseUrl.isEmpty());
                    // The default agent applies only when neither an EXTVLCOPT line nor a URL
                    // suffix supplied a User-Agent.
                    if (!current.headers.containsKey("User-Agent")) current.headers.put("User-Agent", defaultAgent);
                    output.add(current);
                }
                // The entry ends at its URL line whether or not it was kept, so any later
                // non-comment lines are ignored until the next #EXTINF.
                current = null;
                // Parsing stops once 5000 channels are collected.
                if (output.size() >= 5000) break;
            }
        }
        return output;
    }
    static void header(Channel channel, String name, String value) {
        // Values over 1000 characters or containing CR or LF are dropped; only user-agent and
        // referrer/referer are kept, under canonical names.
        if (value.length() > 1000 || value.contains("\r") || value.contains("\n")) return;
        if (name.equalsIgnoreCase("user-agent")) channel.headers.put("User-Agent", value);
        else if (name.equalsIgnoreCase("referrer") || name.equalsIgnoreCase("referer")) channel.headers.put("Referer", value);
    }

    static JSONObject fetch(JSONObject secrets) throws Exception {
        String current = web(secrets.optString("playlistUrl")); String defaultAgent = secrets.optString("userAgent", "Chitrivo/LiveTV");
        if (current.isEmpty()) throw new IOException("Playlist not configured");
        // Redirects are followed by hand so that web re-checks every hop; a relative Location
        // resolves against the current URL, and a sixth hop ends in "Too many redirects".
        for (int redirect = 0; redirect < 5; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000); connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", defaultAgent); connection.setRequestProperty("Accept", "audio/x-mpegurl, application/vnd.apple.mpegurl, */*");
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) { String location = connection.getHeaderField("Location"); if (location == null) throw new IOException("Invalid redirect"); current = web(new URL(new URL(current), location).toString()); if (current.isEmpty()) throw new IOException("Invalid redirect"); continue; }
                if (code != 200) throw new IOException("Playlist unavailable");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Reading aborts once the body would pass 5,000,000 bytes.
                try (InputStream input = connection.getInputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) { if (output.size() + count > 5_000_000) throw new IOException("Playlist too large"); output.write(buffer, 0, count); } }
                List<Channel> list = parse(new String(output.toByteArray(), StandardCharsets.UTF_8), defaultAgent); JSONArray channels = new JSONArray();
                // channels.length() + 1 numbers the channels 1, 2, 3 in list order.
                for (Channel item : list) channels.put(item.json(channels.length() + 1));
                return new JSONObject().put("ok", true).put("configured", true).put("channels", channels);
            } finally { connection.disconnect(); }
        }
        throw new IOException("Too many redirects");
    }
}
