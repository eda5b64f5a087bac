// Stand-in for androidx.media3.ui.PlayerView (media3 ui), plain (decodes and draws nothing): a
// focusable FrameLayout holding the video SurfaceView it hands to its player; it has no controller
// to show.
package androidx.media3.ui;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerView extends FrameLayout {
    private final SurfaceView surface;
    private Player player;

    public PlayerView(Context context) {
        super(context);
        setFocusable(true);
        surface = new SurfaceView(context);
        addView(surface, new LayoutParams(-1, -1));
    }

    public void setPlayer(Player player) {
        if (this.player instanceof ExoPlayer) ((ExoPlayer) this.player).setVideoSurfaceView(null);
        this.player = player;
        if (player instanceof ExoPlayer) ((ExoPlayer) player).setVideoSurfaceView(surface);
    }

    public View getVideoSurfaceView() { return surface; }
    public void setControllerShowTimeoutMs(int ms) {}
    public void hideController() {}
}
