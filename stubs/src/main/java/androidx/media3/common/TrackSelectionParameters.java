// Stand-in for androidx.media3.common.TrackSelectionParameters (media3 common), plain (decodes and
// draws nothing): the constraints and preferences DefaultTrackSelector applies.
package androidx.media3.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrackSelectionParameters {
    public final int maxVideoWidth, maxVideoHeight, minVideoWidth, minVideoHeight, maxVideoBitrate;
    public final boolean forceLowestBitrate, forceHighestSupportedBitrate;
    public final String preferredAudioLanguage, preferredTextLanguage;
    public final Set<Integer> disabledTrackTypes;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;

    protected TrackSelectionParameters(Builder b) {
        maxVideoWidth = b.maxVideoWidth; maxVideoHeight = b.maxVideoHeight; minVideoWidth = b.minVideoWidth; minVideoHeight = b.minVideoHeight;
        maxVideoBitrate = b.maxVideoBitrate; forceLowestBitrate = b.forceLowestBitrate; forceHighestSupportedBitrate = b.forceHighestSupportedBitrate;
        preferredAudioLanguage = b.preferredAudioLanguage; preferredTextLanguage = b.preferredTextLanguage;
        // These are copied into a HashSet and a HashMap, which accept changes. Media3 holds both
        // in immutable collections that throw when changed.
        disabledTrackTypes = new HashSet<>(b.disabledTrackTypes); overrides = new HashMap<>(b.overrides);
    }

    public Builder buildUpon() { return new Builder(this); }

    public static class Builder {
        int maxVideoWidth = Integer.MAX_VALUE, maxVideoHeight = Integer.MAX_VALUE, minVideoWidth, minVideoHeight, maxVideoBitrate = Integer.MAX_VALUE;
        boolean forceLowestBitrate, forceHighestSupportedBitrate;
        String preferredAudioLanguage, preferredTextLanguage;
        Set<Integer> disabledTrackTypes = new HashSet<>();
        Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();

        public Builder() {}

        protected Builder(TrackSelectionParameters p) {
            maxVideoWidth = p.maxVideoWidth; maxVideoHeight = p.maxVideoHeight; minVideoWidth = p.minVideoWidth; minVideoHeight = p.minVideoHeight;
            maxVideoBitrate = p.maxVideoBitrate; forceLowestBitrate = p.forceLowestBitrate; forceHighestSupportedBitrate = p.forceHighestSupportedBitrate;
            preferredAudioLanguage = p.preferredAudioLanguage; preferredTextLanguage = p.preferredTextLanguage;
            disabledTrackTypes.addAll(p.disabledTrackTypes); overrides.putAll(p.overrides);
        }

        public Builder setMaxVideoSize(int width, int height) { maxVideoWidth = width; maxVideoHeight = height; return this; }
        public Builder setMinVideoSize(int width, int height) { minVideoWidth = width; minVideoHeight = height; return this; }
        public Builder setMaxVideoBitrate(int bitrate) { maxVideoBitrate = bitrate; return this; }
        public Builder setForceLowestBitrate(boolean force) { forceLowestBitrate = force; return this; }
        public Builder setForceHighestSupportedBitrate(boolean force) { forceHighestSupportedBitrate = force; return this; }
        /**
         * This stub stores the language tag as given, null included, while media3 keeps preferred
         * languages as a list and normalizes each tag.
         */
        public Builder setPreferredAudioLanguage(String language) { preferredAudioLanguage = language; return this; }
        public Builder setPreferredTextLanguage(String language) { preferredTextLanguage = language; return this; }
        public Builder setTrackTypeDisabled(int type, boolean disabled) { if (disabled) disabledTrackTypes.add(type); else disabledTrackTypes.remove(type); return this; }
        public Builder addOverride(TrackSelectionOverride override) { overrides.put(override.mediaTrackGroup, override); return this; }
        public Builder clearOverridesOfType(int type) { overrides.values().removeIf(o -> o.getType() == type); return this; }
        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
