// Stand-in for androidx.media3.datasource.DataSource (media3 datasource), plain (decodes and draws
// nothing): something the stand-in ExoPlayer reads a URI through. open() is the stand-in's own
// reading call.
package androidx.media3.datasource;

import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
