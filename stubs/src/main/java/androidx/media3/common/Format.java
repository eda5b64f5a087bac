// Stand-in for androidx.media3.common.Format (media3 common), plain (decodes and draws nothing):
// what the stand-in ExoPlayer reads of one track from a playlist (resolution, bandwidth, codecs,
// language, name).
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;
    public final String label, language, sampleMimeType, codecs;
    public final int width, height, bitrate, roleFlags, selectionFlags;
    public final float frameRate;

    Format(Builder b) {
        label = b.label; language = b.language; sampleMimeType = b.sampleMimeType; codecs = b.codecs; width = b.width;
        height = b.height; bitrate = b.bitrate; roleFlags = b.roleFlags; selectionFlags = b.selectionFlags; frameRate = b.frameRate;
    }

    public static final class Builder {
        String label, language, sampleMimeType, codecs;
        int width = NO_VALUE, height = NO_VALUE, bitrate = NO_VALUE, roleFlags, selectionFlags;
        float frameRate = NO_VALUE;
        public Builder setLabel(String label) { this.label = label; return this; }
        public Builder setLanguage(String language) { this.language = language; return this; }
        public Builder setSampleMimeType(String mimeType) { sampleMimeType = mimeType; return this; }
        public Builder setCodecs(String codecs) { this.codecs = codecs; return this; }
        public Builder setWidth(int width) { this.width = width; return this; }
        public Builder setHeight(int height) { this.height = height; return this; }
        /**
         * Stores straight into bitrate, where media3 keeps peak and average bitrates apart and
         * takes bitrate from the peak one when set.
         */
        public Builder setPeakBitrate(int bitrate) { this.bitrate = bitrate; return this; }
        public Builder setFrameRate(float frameRate) { this.frameRate = frameRate; return this; }
        public Builder setRoleFlags(int roleFlags) { this.roleFlags = roleFlags; return this; }
        public Builder setSelectionFlags(int selectionFlags) { this.selectionFlags = selectionFlags; return this; }
        public Format build() { return new Format(this); }
    }
}
