// Stand-in for androidx.media3.datasource.DefaultDataSource (media3 datasource), plain (decodes and
// draws nothing): reads http(s) URIs through the upstream factory's source and other URIs (file:)
// with java.net.URL.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class DefaultDataSource implements DataSource {
    final DataSource upstream;

    DefaultDataSource(DataSource upstream) { this.upstream = upstream; }

    @Override public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) ? upstream.open(uri) : new URL(uri.toString()).openStream();
    }

    public static final class Factory implements DataSource.Factory {
        final DataSource.Factory upstream;

        public Factory(Context context, DataSource.Factory upstream) { this.upstream = upstream; }

        @Override public DefaultDataSource createDataSource() { return new DefaultDataSource(upstream.createDataSource()); }
    }
}
