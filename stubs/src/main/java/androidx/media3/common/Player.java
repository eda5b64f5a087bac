// Stand-in for androidx.media3.common.Player (media3 common), plain (decodes and draws nothing):
// the player calls and listener callbacks the app uses; the stand-in ExoPlayer implements it.
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

/**
 * Only a subset of media3's Player: many of its other calls and listener callbacks, such as
 * onEvents, are absent here.
 */
public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;
    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1, MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;

    interface Listener {
        default void onTimelineChanged(Timeline timeline, int reason) {}
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onTracksChanged(Tracks tracks) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayerError(PlaybackException error) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onRenderedFirstFrame() {}
        default void onCues(CueGroup cueGroup) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void play();
    void pause();
    boolean getPlayWhenReady();
    boolean isPlaying();
    int getPlaybackState();
    void seekTo(long positionMs);
    long getCurrentPosition();
    long getDuration();
    boolean isCurrentMediaItemSeekable();
    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
    VideoSize getVideoSize();
}
