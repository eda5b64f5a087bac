// Stand-in for androidx.media3.ui.CaptionStyleCompat (media3 ui), plain (decodes and draws
// nothing): a caption style, which the stand-in SubtitleView applies to the text it shows.
package androidx.media3.ui;

import android.graphics.Typeface;

public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_NONE = 0, EDGE_TYPE_OUTLINE = 1, EDGE_TYPE_DROP_SHADOW = 2;
    final int foregroundColor, backgroundColor, edgeType, edgeColor;
    final Typeface typeface;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor, Typeface typeface) {
        this.foregroundColor = foregroundColor; this.backgroundColor = backgroundColor; this.edgeType = edgeType; this.edgeColor = edgeColor; this.typeface = typeface;
    }
}
