// Stand-in for androidx.media3.common.Tracks (media3 common), plain (decodes and draws nothing):
// the track groups of the current item and which of their tracks the track selector chose.
package androidx.media3.common;

import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(List.of());
    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }

    public List<Group> getGroups() { return groups; }

    public boolean isTypeSelected(int type) {
        for (Group g : groups) if (g.getType() == type && g.isSelected()) return true;
        return false;
    }

    public static final class Group {
        public final int length;
        private final TrackGroup group;
        private final boolean[] selected;

        public Group(TrackGroup group, boolean[] selected) { this.group = group; this.selected = selected; length = group.length; }

        public int getType() { return group.type; }
        public TrackGroup getMediaTrackGroup() { return group; }
        public Format getTrackFormat(int i) { return group.getFormat(i); }
        public boolean isTrackSupported(int i) { return true; }
        public boolean isTrackSelected(int i) { return selected[i]; }
        public boolean isSelected() { for (boolean s : selected) if (s) return true; return false; }
    }
}
