// Stand-in for androidx.media3.exoplayer.source.LoadEventInfo (media3 exoplayer), plain (decodes
// and draws nothing): one load the stand-in player made.
package androidx.media3.exoplayer.source;

import android.net.Uri;

public final class LoadEventInfo {
    public final Uri uri;
    public final long loadDurationMs, bytesLoaded;

    public LoadEventInfo(Uri uri, long loadDurationMs, long bytesLoaded) { this.uri = uri; this.loadDurationMs = loadDurationMs; this.bytesLoaded = bytesLoaded; }
}
