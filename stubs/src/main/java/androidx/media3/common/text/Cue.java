// Stand-in for androidx.media3.common.text.Cue (media3 common), plain (decodes and draws nothing):
// a caption cue's text; placement is not kept.
package androidx.media3.common.text;

import android.text.Layout;

public final class Cue {
    public static final int LINE_TYPE_FRACTION = 0, ANCHOR_TYPE_MIDDLE = 1, ANCHOR_TYPE_END = 2;
    public final CharSequence text;

    Cue(Builder b) { text = b.text; }

    public Builder buildUpon() { Builder b = new Builder(); b.text = text; return b; }

    public static final class Builder {
        CharSequence text;
        public Builder setText(CharSequence text) { this.text = text; return this; }
        public Builder setLine(float line, int lineType) { return this; }
        public Builder setLineAnchor(int anchor) { return this; }
        public Builder setPosition(float position) { return this; }
        public Builder setPositionAnchor(int anchor) { return this; }
        /**
         * Text alignment and size are dropped here as well, while media3's Cue keeps both.
         */
        public Builder setTextAlignment(Layout.Alignment alignment) { return this; }
        public Builder setSize(float size) { return this; }
        public Cue build() { return new Cue(this); }
    }
}
