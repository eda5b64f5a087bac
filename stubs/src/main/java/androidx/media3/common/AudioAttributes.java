// Stand-in for androidx.media3.common.AudioAttributes (media3 common), plain (decodes and draws
// nothing): keeps nothing, as nothing plays sound.
package androidx.media3.common;

public final class AudioAttributes {
    AudioAttributes() {}

    public static final class Builder {
        public Builder setUsage(int usage) { return this; }
        public Builder setContentType(int contentType) { return this; }
        public AudioAttributes build() { return new AudioAttributes(); }
    }
}
