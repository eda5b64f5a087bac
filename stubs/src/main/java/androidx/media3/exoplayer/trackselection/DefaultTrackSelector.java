// Stand-in for androidx.media3.exoplayer.trackselection.DefaultTrackSelector (media3 exoplayer),
// plain (decodes and draws nothing): chooses tracks from the playlist's groups by the parameters:
// overrides first, disabled types, video size and bitrate limits (all variants within them stay
// selected, as in an adaptive selection, unless the lowest or highest is forced), and one audio and
// at most one text track by preferred language, then the DEFAULT flag.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

public final class DefaultTrackSelector {
    private TrackSelectionParameters parameters = new TrackSelectionParameters.Builder().build();
    private Runnable invalidationListener;

    public DefaultTrackSelector(Context context) {}

    /** The player that uses this selector is told here when the parameters change. */
    public void init(Runnable invalidationListener) { this.invalidationListener = invalidationListener; }

    public TrackSelectionParameters getParameters() { return parameters; }
    public TrackSelectionParameters.Builder buildUponParameters() { return parameters.buildUpon(); }
    public void setParameters(TrackSelectionParameters.Builder builder) { setParameters(builder.build()); }

    public void setParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters;
        if (invalidationListener != null) invalidationListener.run();
    }

    public Tracks selectTracks(List<TrackGroup> groups) {
        TrackSelectionParameters p = parameters;
        boolean[][] selected = new boolean[groups.size()][];
        Set<Integer> overridden = new HashSet<>();
        for (int i = 0; i < groups.size(); i++) {
            TrackGroup g = groups.get(i); selected[i] = new boolean[g.length];
            TrackSelectionOverride o = p.overrides.get(g);
            if (o == null || p.disabledTrackTypes.contains(g.type)) continue;
            overridden.add(g.type);
            for (int t : o.trackIndices) selected[i][t] = true;
        }
        // best[type] = {score, group, track} for audio and text: one track of each type at most.
        int[][] best = new int[4][];
        for (int i = 0; i < groups.size(); i++) {
            TrackGroup g = groups.get(i);
            if (p.disabledTrackTypes.contains(g.type) || overridden.contains(g.type)) continue;
            if (g.type == C.TRACK_TYPE_VIDEO) { selectVideo(g, selected[i], p); continue; }
            if (g.type != C.TRACK_TYPE_AUDIO && g.type != C.TRACK_TYPE_TEXT) continue;
            for (int t = 0; t < g.length; t++) {
                Format f = g.getFormat(t);
                boolean flagged = (f.selectionFlags & (C.SELECTION_FLAG_DEFAULT | C.SELECTION_FLAG_FORCED)) != 0;
                int score = sameLanguage(f.language, g.type == C.TRACK_TYPE_AUDIO ? p.preferredAudioLanguage : p.preferredTextLanguage) ? 3 : flagged ? 2 : g.type == C.TRACK_TYPE_AUDIO ? 1 : 0;
                if (score > 0 && (best[g.type] == null || score > best[g.type][0])) best[g.type] = new int[] {score, i, t};
            }
        }
        for (int[] b : best) if (b != null) selected[b[1]][b[2]] = true;
        List<Tracks.Group> out = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) out.add(new Tracks.Group(groups.get(i), selected[i]));
        return new Tracks(out);
    }

    private static void selectVideo(TrackGroup g, boolean[] selected, TrackSelectionParameters p) {
        int lowest = 0, chosen = -1;
        for (int t = 0; t < g.length; t++) {
            Format f = g.getFormat(t);
            selected[t] = within(f.width, p.minVideoWidth, p.maxVideoWidth) && within(f.height, p.minVideoHeight, p.maxVideoHeight) && (f.bitrate == Format.NO_VALUE || f.bitrate <= p.maxVideoBitrate);
            if (f.bitrate < g.getFormat(lowest).bitrate) lowest = t;
            if (selected[t] && (chosen < 0 || (p.forceLowestBitrate ? f.bitrate < g.getFormat(chosen).bitrate : f.bitrate > g.getFormat(chosen).bitrate))) chosen = t;
        }
        // Nothing within the limits: the lowest variant plays anyway.
        if (chosen < 0) chosen = lowest;
        if (p.forceLowestBitrate || p.forceHighestSupportedBitrate || !selected[chosen]) java.util.Arrays.fill(selected, false);
        selected[chosen] = true;
    }

    private static boolean within(int value, int min, int max) { return value == Format.NO_VALUE || (value >= min && value <= max); }

    private static boolean sameLanguage(String language, String preferred) {
        return language != null && preferred != null && !preferred.isEmpty() && normalize(language).equals(normalize(preferred));
    }

    private static String normalize(String code) {
        String primary = code.split("[-_]")[0].toLowerCase(Locale.ROOT);
        try { return new Locale(primary).getISO3Language(); } catch (MissingResourceException e) { return primary; }
    }
}
