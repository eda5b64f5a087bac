// Stand-in for androidx.media3.datasource.DefaultHttpDataSource (media3 datasource), plain (decodes
// and draws nothing): opens a URI with java.net.HttpURLConnection, sending the factory's user agent
// and request properties.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource implements HttpDataSource {
    final String userAgent; final Map<String, String> headers; final int connectTimeoutMs, readTimeoutMs; final boolean crossProtocolRedirects;

    DefaultHttpDataSource(Factory f) { userAgent = f.userAgent; headers = new HashMap<>(f.headers); connectTimeoutMs = f.connectTimeoutMs; readTimeoutMs = f.readTimeoutMs; crossProtocolRedirects = f.crossProtocolRedirects; }

    @Override public InputStream open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(connectTimeoutMs); c.setReadTimeout(readTimeoutMs); c.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
            int code = c.getResponseCode(); String location = c.getHeaderField("Location");
            // Any 3xx that has a Location is followed, up to 20 times. Media3 throws on too many
            // redirects or a missing Location, while here that 3xx fails below as an invalid
            // response code.
            if (code >= 300 && code < 400 && location != null && redirects < 20) {
                URL next = new URL(url, location); c.disconnect();
                if (!crossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) throw new IOException("Cross-protocol redirect to " + next);
                url = next; continue;
            }
            // The exception carries only the status code and message, not media3's response
            // headers and body.
            if (code < 200 || code > 299) { c.disconnect(); throw new InvalidResponseCodeException(code, c.getResponseMessage()); }
            return c.getInputStream();
        }
    }

    public static final class Factory implements HttpDataSource.Factory {
        String userAgent; final Map<String, String> headers = new HashMap<>(); int connectTimeoutMs = 8000, readTimeoutMs = 8000; boolean crossProtocolRedirects;

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setDefaultRequestProperties(Map<String, String> properties) { headers.clear(); headers.putAll(properties); return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { crossProtocolRedirects = allow; return this; }
        @Override public DefaultHttpDataSource createDataSource() { return new DefaultHttpDataSource(this); }
    }
}
