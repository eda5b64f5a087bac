// Stand-in for androidx.media3.common.TrackSelectionOverride (media3 common), plain (decodes and
// draws nothing): forces one track of a group to be selected.
package androidx.media3.common;

import java.util.List;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final List<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) { this.mediaTrackGroup = mediaTrackGroup; trackIndices = List.of(trackIndex); }

    public int getType() { return mediaTrackGroup.type; }
}
