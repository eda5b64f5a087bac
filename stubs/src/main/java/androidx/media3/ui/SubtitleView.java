// Stand-in for androidx.media3.ui.SubtitleView (media3 ui), plain: a FrameLayout that shows the
// text of its cues in one TextView at its bottom, in the style's colours, typeface and edge, its
// text size the given fraction of the view's height; cue placement is not kept.
package androidx.media3.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.media3.common.text.Cue;
import java.util.ArrayList;
import java.util.List;

public final class SubtitleView extends FrameLayout {
    private final TextView text;
    private float fraction;

    public SubtitleView(Context context) {
        super(context);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setStyle(CaptionStyleCompat style) {
        text.setTextColor(style.foregroundColor); text.setBackgroundColor(style.backgroundColor); text.setTypeface(style.typeface);
        float offset = style.edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW ? 2 : 0;
        text.setShadowLayer(style.edgeType == CaptionStyleCompat.EDGE_TYPE_NONE ? 0 : 3, offset, offset, style.edgeColor);
    }

    public void setApplyEmbeddedStyles(boolean apply) {}
    public void setFractionalTextSize(float fraction) { this.fraction = fraction; size(); }
    public void setBottomPaddingFraction(float fraction) {}

    public void setCues(List<Cue> cues) {
        List<CharSequence> lines = new ArrayList<>();
        for (Cue cue : cues) if (cue.text != null) lines.add(cue.text);
        text.setText(String.join("\n", lines));
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); size(); }

    private void size() { text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fraction * (getHeight() - getPaddingTop() - getPaddingBottom())); }
}
