// Stand-in for androidx.media3.exoplayer.source.MediaLoadData (media3 exoplayer), plain (decodes
// and draws nothing): what a load was for (C.DATA_TYPE_*).
package androidx.media3.exoplayer.source;

public final class MediaLoadData {
    public final int dataType;

    public MediaLoadData(int dataType) { this.dataType = dataType; }
}
