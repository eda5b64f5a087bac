// Stand-in for androidx.media3.ui.CaptionStyleCompat (media3 ui), plain (decodes and draws
// nothing): a caption style, of which the text colour and edge type are kept.
package androidx.media3.ui;

import android.graphics.Typeface;

public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_NONE = 0, EDGE_TYPE_OUTLINE = 1, EDGE_TYPE_DROP_SHADOW = 2;
    public final int foregroundColor, edgeType;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor; this.edgeType = edgeType;
    }
}
