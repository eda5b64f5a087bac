// Stand-in for androidx.media3.common.MimeTypes (media3 common), plain (decodes and draws nothing):
// MIME type names and the track type of a sample MIME type.
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL", APPLICATION_MPD = "application/dash+xml";
    public static final String VIDEO_H264 = "video/avc", AUDIO_AAC = "audio/mp4a-latm", TEXT_VTT = "text/vtt";

    public static int getTrackType(String mimeType) {
        if (mimeType == null) return C.TRACK_TYPE_UNKNOWN;
        if (mimeType.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
        if (mimeType.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
        return mimeType.startsWith("text/") ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_UNKNOWN;
    }

    private MimeTypes() {}
}
