// Stand-in for androidx.media3.common.MediaItem (media3 common), plain (decodes and draws nothing):
// a URI with its MIME type, clipping and DRM settings.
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
        if (localConfiguration != null) { b.uri = localConfiguration.uri; b.mimeType = localConfiguration.mimeType; b.drm = localConfiguration.drmConfiguration; }
        return b;
    }

    public static final class LocalConfiguration {
        public final Uri uri; public final String mimeType; public final DrmConfiguration drmConfiguration;
        LocalConfiguration(Uri uri, String mimeType, DrmConfiguration drm) { this.uri = uri; this.mimeType = mimeType; drmConfiguration = drm; }
    }

    public static final class Builder {
        Uri uri; String mimeType; DrmConfiguration drm; ClippingConfiguration clipping = new ClippingConfiguration.Builder().build();
        public Builder setUri(String uri) { this.uri = uri == null ? null : Uri.parse(uri); return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public Builder setClippingConfiguration(ClippingConfiguration clipping) { this.clipping = clipping; return this; }
        public Builder setDrmConfiguration(DrmConfiguration drm) { this.drm = drm; return this; }
        public MediaItem build() { return new MediaItem(uri == null ? null : new LocalConfiguration(uri, mimeType, drm), clipping); }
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
        public final UUID scheme; public final Uri licenseUri; public final Map<String, String> licenseRequestHeaders;
        DrmConfiguration(UUID scheme, Uri licenseUri, Map<String, String> headers) { this.scheme = scheme; this.licenseUri = licenseUri; licenseRequestHeaders = headers; }

        public static final class Builder {
            final UUID scheme; Uri licenseUri; Map<String, String> headers = Map.of();
            public Builder(UUID scheme) { this.scheme = scheme; }
            public Builder setLicenseUri(String uri) { licenseUri = uri == null ? null : Uri.parse(uri); return this; }
            public Builder setLicenseRequestHeaders(Map<String, String> headers) { this.headers = headers; return this; }
            public DrmConfiguration build() { return new DrmConfiguration(scheme, licenseUri, headers); }
        }
    }
}
