// Stand-in for androidx.media3.common.TrackGroup (media3 common), plain (decodes and draws
// nothing): tracks of one type that the player may choose between (the video variants of a
// playlist, or one rendition).
package androidx.media3.common;

public final class TrackGroup {
    public final int length, type;
    private final Format[] formats;

    public TrackGroup(Format... formats) { this.formats = formats; length = formats.length; type = MimeTypes.getTrackType(formats[0].sampleMimeType); }

    public Format getFormat(int index) { return formats[index]; }
}
