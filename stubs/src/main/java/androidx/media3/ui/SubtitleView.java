// Stand-in for androidx.media3.ui.SubtitleView (media3 ui), plain (decodes and draws nothing): a
// FrameLayout that keeps the style and text size it is given; it draws no cues.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.media3.common.text.Cue;
import java.util.List;

public final class SubtitleView extends FrameLayout {
    public CaptionStyleCompat style;
    public float fractionalTextSize;

    public SubtitleView(Context context) { super(context); }

    public void setStyle(CaptionStyleCompat style) { this.style = style; }
    public void setApplyEmbeddedStyles(boolean apply) {}
    public void setFractionalTextSize(float fraction) { fractionalTextSize = fraction; }
    public void setBottomPaddingFraction(float fraction) {}
    public void setCues(List<Cue> cues) {}
}
