// Stand-in for androidx.media3.common.AudioAttributes (media3 common), plain (decodes and draws
// nothing): a value; nothing plays sound.
package androidx.media3.common;

public final class AudioAttributes {
    public final int usage, contentType;

    AudioAttributes(int usage, int contentType) { this.usage = usage; this.contentType = contentType; }

    public static final class Builder {
        int usage = C.USAGE_MEDIA, contentType;
        public Builder setUsage(int usage) { this.usage = usage; return this; }
        public Builder setContentType(int contentType) { this.contentType = contentType; return this; }
        public AudioAttributes build() { return new AudioAttributes(usage, contentType); }
    }
}
