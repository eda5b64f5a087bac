// Stand-in for androidx.media3.common.MediaItem (media3 common), plain (decodes and draws nothing):
// a URI with its clipping. MIME type and DRM settings are not kept: the stand-in player reads
// neither.
package androidx.media3.common;

import android.net.Uri;
import java.util.Map;
import java.util.UUID;

public final class MediaItem {
    public final LocalConfiguration localConfiguration;
    public final ClippingConfiguration clippingConfiguration;

    MediaItem(LocalConfiguration local, ClippingConfiguration clipping) { localConfiguration = local; clippingConfiguration = clipping; }

    public static MediaItem fromUri(String uri) { return new Builder().setUri(uri).build(); }

    public Builder buildUpon() {
        Builder b = new Builder(); b.clipping = clippingConfiguration;
        if (localConfiguration != null) b.uri = localConfiguration.uri;
        return b;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    public static final class Builder {
        Uri uri; ClippingConfiguration clipping = new ClippingConfiguration.Builder().build();
        public Builder setUri(String uri) { this.uri = uri == null ? null : Uri.parse(uri); return this; }
        /**
         * The MIME type is dropped in this stub, while media3 keeps it in
         * localConfiguration.mimeType, and DefaultMediaSourceFactory uses it to choose the kind of
         * source.
         */
        public Builder setMimeType(String mimeType) { return this; }
        public Builder setClippingConfiguration(ClippingConfiguration clipping) { this.clipping = clipping; return this; }
        /**
         * The DRM settings are dropped in this stub, while media3 keeps them in
         * localConfiguration.drmConfiguration.
         */
        public Builder setDrmConfiguration(DrmConfiguration drm) { return this; }
        public MediaItem build() { return new MediaItem(uri == null ? null : new LocalConfiguration(uri), clipping); }
    }

    public static final class ClippingConfiguration {
        public final long startPositionMs, endPositionMs;
        ClippingConfiguration(long start, long end) { startPositionMs = start; endPositionMs = end; }

        public static final class Builder {
            long start, end = C.TIME_END_OF_SOURCE;
            public Builder setStartPositionMs(long ms) { start = ms; return this; }
            public Builder setEndPositionMs(long ms) { end = ms; return this; }
            public ClippingConfiguration build() { return new ClippingConfiguration(start, end); }
        }
    }

    public static final class DrmConfiguration {
        DrmConfiguration() {}

        public static final class Builder {
            public Builder(UUID scheme) {}
            public Builder setLicenseUri(String uri) { return this; }
            public Builder setLicenseRequestHeaders(Map<String, String> headers) { return this; }
            public DrmConfiguration build() { return new DrmConfiguration(); }
        }
    }
}
