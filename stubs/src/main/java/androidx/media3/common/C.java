// Stand-in for androidx.media3.common.C (media3 common), plain (decodes and draws nothing): the
// constants the app and the other stand-ins use.
package androidx.media3.common;

import java.util.UUID;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1, TIME_END_OF_SOURCE = Long.MIN_VALUE;
    public static final int TRACK_TYPE_UNKNOWN = -1, TRACK_TYPE_AUDIO = 1, TRACK_TYPE_VIDEO = 2, TRACK_TYPE_TEXT = 3;
    public static final int SELECTION_FLAG_DEFAULT = 1, SELECTION_FLAG_FORCED = 2;
    public static final int ROLE_FLAG_CAPTION = 1 << 6, ROLE_FLAG_DESCRIBES_VIDEO = 1 << 9;
    public static final int DATA_TYPE_MEDIA = 1, DATA_TYPE_MEDIA_INITIALIZATION = 2, DATA_TYPE_MANIFEST = 4;
    public static final int USAGE_MEDIA = 1, AUDIO_CONTENT_TYPE_MOVIE = 3;
    public static final int VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS = 0;
    public static final UUID CLEARKEY_UUID = new UUID(0xE2719D58A985B3C9L, 0x781AB030AF78D30EL);
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /**
     * A plain annotation here, where media3 declares TrackType as an IntDef so that lint limits it
     * to track-type constants.
     */
    public @interface TrackType {}

    private C() {}
}
