// Stand-in for androidx.media3.common.text.Cue (media3 common), plain (decodes and draws nothing):
// a caption cue's text and placement; the stand-in player reports no cues.
package androidx.media3.common.text;

import android.text.Layout;

public final class Cue {
    public static final int LINE_TYPE_FRACTION = 0, ANCHOR_TYPE_MIDDLE = 1, ANCHOR_TYPE_END = 2;
    public final CharSequence text;
    public final Layout.Alignment textAlignment;
    public final float line, position, size;
    public final int lineType, lineAnchor, positionAnchor;

    Cue(Builder b) { text = b.text; textAlignment = b.textAlignment; line = b.line; lineType = b.lineType; lineAnchor = b.lineAnchor; position = b.position; positionAnchor = b.positionAnchor; size = b.size; }

    public Builder buildUpon() {
        Builder b = new Builder(); b.text = text; b.textAlignment = textAlignment; b.line = line; b.lineType = lineType; b.lineAnchor = lineAnchor;
        b.position = position; b.positionAnchor = positionAnchor; b.size = size; return b;
    }

    public static final class Builder {
        CharSequence text; Layout.Alignment textAlignment; float line, position, size; int lineType, lineAnchor, positionAnchor;
        public Builder setLine(float line, int lineType) { this.line = line; this.lineType = lineType; return this; }
        public Builder setLineAnchor(int anchor) { lineAnchor = anchor; return this; }
        public Builder setPosition(float position) { this.position = position; return this; }
        public Builder setPositionAnchor(int anchor) { positionAnchor = anchor; return this; }
        public Builder setTextAlignment(Layout.Alignment alignment) { textAlignment = alignment; return this; }
        public Builder setSize(float size) { this.size = size; return this; }
        public Cue build() { return new Cue(this); }
    }
}
