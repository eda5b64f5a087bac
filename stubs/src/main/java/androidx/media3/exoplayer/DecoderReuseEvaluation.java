// Stand-in for androidx.media3.exoplayer.DecoderReuseEvaluation (media3 exoplayer), plain (decodes
// and draws nothing): only a parameter type of AnalyticsListener.onVideoInputFormatChanged.
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {}
