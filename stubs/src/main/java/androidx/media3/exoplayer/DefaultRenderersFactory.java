// Stand-in for androidx.media3.exoplayer.DefaultRenderersFactory (media3 exoplayer), plain (decodes
// and draws nothing): carries its setting only; the stand-in player has no renderers.
package androidx.media3.exoplayer;

import android.content.Context;

public final class DefaultRenderersFactory {
    public boolean enableDecoderFallback;

    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) { enableDecoderFallback = enable; return this; }
}
