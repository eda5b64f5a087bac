// Stand-in for androidx.media3.exoplayer.DefaultRenderersFactory (media3 exoplayer), plain (decodes
// and draws nothing): keeps no settings, as the stand-in player has no renderers.
package androidx.media3.exoplayer;

import android.content.Context;

public final class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) { return this; }
}
