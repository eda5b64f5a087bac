// Stand-in for androidx.media3.exoplayer.ExoPlayer (media3 exoplayer): plain, it decodes and draws
// nothing. prepare() reads the HLS playlist of each media item on a background thread through the
// item's data source (video variants, audio and subtitle renditions, and the duration as the
// #EXTINF sum of the first media playlist); any other readable URI is plain media of unknown
// length. The position runs on the main looper's clock while playing, clipped items and the next
// item are honoured, a live playlist's default position is its live edge (the time since it was
// loaded), the selected subtitle rendition's WebVTT cues are reported as the position spans them,
// and every callback is posted to the main looper.
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExoPlayer implements Player {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analytics = new CopyOnWriteArrayList<>();
    private final DefaultTrackSelector selector;
    private final DefaultLoadControl loadControl;
    private final MediaSource.Factory sourceFactory;
    private final Map<Uri, Loaded> loaded = new HashMap<>();
    private final Runnable endTask = this::reachEnd, cueTask = this::updateCues;
    private final Map<TrackGroup, List<Caption>> captions = new HashMap<>();
    private List<Cue> shownCues = List.of();
    private List<MediaSource> sources = new ArrayList<>();
    private int index, state = STATE_IDLE, generation;
    private boolean playWhenReady, released, hasSurface;
    private long base, since = -1, readyAt;
    private float volume = 1f;
    private Tracks tracks = Tracks.EMPTY;
    private Format videoFormat;
    private PlaybackException error;

    /** The groups, full duration, liveness and subtitle rendition URIs read from one URI. */
    private static final class Loaded {
        final List<TrackGroup> groups; final long durationMs; final boolean live; final Map<TrackGroup, Uri> subtitles;
        Loaded(List<TrackGroup> groups, long durationMs, boolean live, Map<TrackGroup, Uri> subtitles) { this.groups = groups; this.durationMs = durationMs; this.live = live; this.subtitles = subtitles; }
    }

    /** A WebVTT cue: its span in media time and what is shown. */
    private static final class Caption {
        final long start, end; final Cue cue;
        Caption(long start, long end, String text) { this.start = start; this.end = end; cue = new Cue.Builder().setText(text).build(); }
    }

    /** A load that failed, with what is known of it for AnalyticsListener.onLoadError. */
    private static final class LoadFailure extends IOException {
        final LoadEventInfo info;
        LoadFailure(LoadEventInfo info, IOException cause) { super(cause); this.info = info; }
    }

    private ExoPlayer(Builder b) {
        selector = b.trackSelector != null ? b.trackSelector : new DefaultTrackSelector(b.context);
        loadControl = b.loadControl != null ? b.loadControl : new DefaultLoadControl.Builder().build();
        sourceFactory = b.mediaSourceFactory != null ? b.mediaSourceFactory : new DefaultMediaSourceFactory(new DefaultDataSource.Factory(b.context, new DefaultHttpDataSource.Factory()));
        selector.init(this::reselect);
    }

    public static final class Builder {
        final Context context; DefaultTrackSelector trackSelector; DefaultLoadControl loadControl; MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) { this.context = context; }
        /**
         * The renderers factory is ignored here, while media3 builds the player's renderers from
         * it.
         */
        public Builder(Context context, DefaultRenderersFactory renderersFactory) { this(context); }
        public Builder setTrackSelector(DefaultTrackSelector trackSelector) { this.trackSelector = trackSelector; return this; }
        public Builder setLoadControl(DefaultLoadControl loadControl) { this.loadControl = loadControl; return this; }
        public Builder setMediaSourceFactory(MediaSource.Factory factory) { mediaSourceFactory = factory; return this; }
        /**
         * This stub can build any number of players from one Builder, while media3 throws if
         * build() is called a second time.
         */
        public ExoPlayer build() { return new ExoPlayer(this); }
    }

    public static final class PreloadConfiguration {
        public PreloadConfiguration(long targetPreloadDurationUs) {}
    }

    // Listeners, and settings a player that renders nothing keeps or ignores.
    @Override public void addListener(Player.Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Player.Listener listener) { listeners.remove(listener); }
    public void addAnalyticsListener(AnalyticsListener listener) { analytics.add(listener); }
    public void setVolume(float volume) { this.volume = volume; }
    public float getVolume() { return volume; }
    /**
     * Neither the attributes nor handleAudioFocus have any effect here. Media3 passes the
     * attributes to its audio output and, when handleAudioFocus is true, requests audio focus and
     * reacts to it.
     */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {}
    public void setVideoChangeFrameRateStrategy(int strategy) {}
    /**
     * Seeks here always land exactly on the requested position, whatever the parameters say. In
     * media3, SeekParameters can move a seek to a nearby sync frame.
     */
    public void setSeekParameters(SeekParameters parameters) {}
    public void setPreloadConfiguration(PreloadConfiguration configuration) {}
    public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) {}
    public void setVideoSurfaceView(SurfaceView view) { setSurface(view != null); }
    public void setVideoTextureView(TextureView view) { setSurface(view != null); }
    public DefaultTrackSelector getTrackSelector() { return selector; }
    public DecoderCounters getVideoDecoderCounters() { return null; }
    public PlaybackParameters getPlaybackParameters() { return PlaybackParameters.DEFAULT; }
    public PlaybackException getPlayerError() { return error; }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return selector.getParameters(); }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) { selector.setParameters(parameters); }
    @Override public Tracks getCurrentTracks() { return tracks; }
    public Format getVideoFormat() { return state == STATE_READY || state == STATE_ENDED ? videoFormat : null; }
    @Override public VideoSize getVideoSize() { return videoFormat == null || videoFormat.width <= 0 ? VideoSize.UNKNOWN : new VideoSize(videoFormat.width, videoFormat.height); }

    // Media items.
    public void setMediaItem(MediaItem item) { setMediaItem(item, 0); }
    public void setMediaItem(MediaItem item, long startPositionMs) { setMediaItems(List.of(item), 0, startPositionMs); }
    public void setMediaItems(List<MediaItem> items, int startIndex, long startPositionMs) {
        List<MediaSource> list = new ArrayList<>();
        for (MediaItem item : items) list.add(sourceFactory.createMediaSource(item));
        setSources(list, startIndex, startPositionMs);
    }
    public void setMediaSource(MediaSource source) { setSources(List.of(source), 0, 0); }
    private void setSources(List<MediaSource> list, int startIndex, long startPositionMs) {
        // The position starts at the given value even for a live item, so setMediaItem(item)
        // starts at 0 here. In media3 that call starts a live stream near its live edge, which
        // seekToDefaultPosition gives here.
        sources = list; index = startIndex; base = startPositionMs; since = -1;
        if (state != STATE_IDLE) prepare();
    }
    public int getMediaItemCount() { return sources.size(); }
    public int getCurrentMediaItemIndex() { return index; }
    public MediaItem getCurrentMediaItem() { return sources.isEmpty() ? null : sources.get(index).getMediaItem(); }

    // Playback state and clock.
    @Override public int getPlaybackState() { return state; }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return state == STATE_READY && playWhenReady; }
    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }
    public void setPlayWhenReady(boolean playWhenReady) { if (!released) update(state, playWhenReady); }
    @Override public boolean isCurrentMediaItemSeekable() { return getDuration() != C.TIME_UNSET; }

    @Override public long getDuration() {
        Loaded l = current(); if (l == null) return C.TIME_UNSET;
        MediaItem.ClippingConfiguration clip = getCurrentMediaItem().clippingConfiguration;
        long end = clip.endPositionMs == C.TIME_END_OF_SOURCE ? l.durationMs : l.durationMs == C.TIME_UNSET ? clip.endPositionMs : Math.min(clip.endPositionMs, l.durationMs);
        return end == C.TIME_UNSET ? C.TIME_UNSET : Math.max(0, end - clip.startPositionMs);
    }

    @Override public long getCurrentPosition() {
        long position = since < 0 ? base : base + SystemClock.uptimeMillis() - since, duration = getDuration();
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    public long getBufferedPosition() {
        long position = getCurrentPosition(), duration = getDuration();
        if (state != STATE_READY) return position;
        return duration == C.TIME_UNSET ? position + loadControl.maxBufferMs : Math.min(duration, position + loadControl.maxBufferMs);
    }

    public long getTotalBufferedDuration() { return getBufferedPosition() - getCurrentPosition(); }

    @Override public void seekTo(long positionMs) {
        if (released) return;
        long duration = getDuration();
        base = Math.max(0, duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration));
        since = isPlaying() ? SystemClock.uptimeMillis() : -1;
        // A seek in this stub moves from ENDED straight to READY, or keeps the current state, and
        // never reports STATE_BUFFERING. Media3 normally buffers after a seek before it is ready
        // again.
        update(state == STATE_ENDED ? STATE_READY : state, playWhenReady);
        if (state == STATE_READY) firstFrame();
    }

    /** The live edge of a live playlist (the time since it was loaded), else the start of the item. */
    public void seekToDefaultPosition() { Loaded l = current(); seekTo(l != null && l.live ? SystemClock.uptimeMillis() - readyAt : 0); }

    public void prepare() {
        // Every call here reloads every item under a new generation, even when the player is
        // already prepared. Media3's prepare() returns at once unless the player is idle.
        if (released || sources.isEmpty()) return;
        error = null;
        int id = ++generation; List<MediaSource> list = new ArrayList<>(sources);
        update(STATE_BUFFERING, playWhenReady);
        Thread loader = new Thread(() -> {
            Map<Uri, Loaded> result = new HashMap<>(); List<LoadEventInfo> loads = new ArrayList<>(); Exception failure = null;
            try {
                for (MediaSource s : list) {
                    Uri uri = s.getMediaItem().localConfiguration.uri;
                    if (!result.containsKey(uri)) result.put(uri, load(s.getDataSourceFactory(), uri, loads));
                }
            } catch (Exception e) { failure = e; }
            Exception failed = failure;
            main.post(() -> loaded(id, result, loads, failed));
        }, "ExoPlayer:Loader");
        loader.setDaemon(true); loader.start();
    }

    public void release() {
        if (released) return;
        base = getCurrentPosition(); since = -1; released = true; generation++; state = STATE_IDLE;
        main.removeCallbacks(endTask); main.removeCallbacks(cueTask);
    }

    private void loaded(int id, Map<Uri, Loaded> result, List<LoadEventInfo> loads, Exception failure) {
        if (released || id != generation) return;
        MediaLoadData manifest = new MediaLoadData(C.DATA_TYPE_MANIFEST);
        for (LoadEventInfo info : loads) postAnalytics(l -> l.onLoadCompleted(now(), info, manifest));
        if (failure != null) {
            Throwable cause = failure instanceof LoadFailure ? failure.getCause() : failure;
            if (failure instanceof LoadFailure) postAnalytics(l -> l.onLoadError(now(), ((LoadFailure) failure).info, manifest, (IOException) cause, false));
            int code = cause instanceof HttpDataSource.InvalidResponseCodeException ? PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                    : cause instanceof IOException ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED : PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
            PlaybackException e = error = new PlaybackException("Source error", cause, code);
            post(l -> l.onPlayerError(e)); postAnalytics(l -> l.onPlayerError(now(), e));
            update(STATE_IDLE, playWhenReady);
            return;
        }
        loaded.putAll(result); readyAt = SystemClock.uptimeMillis();
        post(l -> l.onTimelineChanged(new Timeline(), TIMELINE_CHANGE_REASON_SOURCE_UPDATE));
        reselect();
        update(STATE_READY, playWhenReady);
        firstFrame();
    }

    /** Applies the track selector to the current item's groups and reports what changed. */
    private void reselect() {
        Loaded l = current(); if (l == null) return;
        Tracks selected = tracks = selector.selectTracks(l.groups);
        Format video = null;
        for (Tracks.Group g : selected.getGroups()) if (g.getType() == C.TRACK_TYPE_VIDEO)
            for (int i = 0; i < g.length; i++) if (g.isTrackSelected(i) && (video == null || g.getTrackFormat(i).bitrate > video.bitrate)) video = g.getTrackFormat(i);
        VideoSize before = getVideoSize(); videoFormat = video; VideoSize after = getVideoSize();
        post(x -> x.onTracksChanged(selected));
        if (before.width != after.width || before.height != after.height) post(x -> x.onVideoSizeChanged(after));
        updateCues();
    }

    /** Moves to a new state and play-when-ready, keeping the position, and schedules the end. */
    private void update(int newState, boolean newPlayWhenReady) {
        boolean wasPlaying = isPlaying(), changed = newState != state;
        base = getCurrentPosition(); state = newState; playWhenReady = newPlayWhenReady;
        boolean playing = isPlaying(); since = playing ? SystemClock.uptimeMillis() : -1;
        main.removeCallbacks(endTask);
        long duration = getDuration();
        if (playing && duration != C.TIME_UNSET) main.postDelayed(endTask, Math.max(0, duration - base));
        if (changed) { post(l -> l.onPlaybackStateChanged(newState)); postAnalytics(l -> l.onPlaybackStateChanged(now(), newState)); }
        if (wasPlaying != playing) post(l -> l.onIsPlayingChanged(playing));
        updateCues();
    }

    /** Reports the cues of the selected subtitle rendition that span the position, and while playing schedules the next change. */
    private void updateCues() {
        main.removeCallbacks(cueTask);
        List<Caption> all = List.of();
        for (Tracks.Group g : tracks.getGroups()) if (g.getType() == C.TRACK_TYPE_TEXT && g.isSelected()) all = captions(g.getMediaTrackGroup());
        long position = getCurrentPosition() + (sources.isEmpty() ? 0 : getCurrentMediaItem().clippingConfiguration.startPositionMs), next = Long.MAX_VALUE;
        List<Cue> now = new ArrayList<>();
        for (Caption c : all) {
            if (c.start <= position && position < c.end) now.add(c.cue);
            next = Math.min(next, c.start > position ? c.start : c.end > position ? c.end : Long.MAX_VALUE);
        }
        if (!now.equals(shownCues)) { shownCues = now; post(l -> l.onCues(new CueGroup(now))); }
        if (isPlaying() && next != Long.MAX_VALUE) main.postDelayed(cueTask, next - position);
    }

    /** A subtitle rendition's cues; the first call reads them in the background and reports them once read. */
    private List<Caption> captions(TrackGroup group) {
        if (captions.containsKey(group)) return captions.get(group);
        captions.put(group, List.of());
        Uri uri = current().subtitles.get(group); DataSource.Factory factory = sources.get(index).getDataSourceFactory();
        Thread loader = new Thread(() -> {
            List<Caption> read = new ArrayList<>();
            try { cues(factory, uri, read); } catch (IOException ignored) {} // what was read is shown
            main.post(() -> { captions.put(group, read); updateCues(); });
        }, "ExoPlayer:Subtitles");
        loader.setDaemon(true); loader.start();
        return List.of();
    }

    /** At the end of an item: on to the next one, or STATE_ENDED after the last. */
    private void reachEnd() {
        if (released) return;
        if (index + 1 < sources.size()) {
            index++; base = 0; since = SystemClock.uptimeMillis();
            MediaItem item = getCurrentMediaItem();
            post(l -> l.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_AUTO));
            reselect(); update(state, playWhenReady); firstFrame();
        } else {
            base = getDuration(); since = -1;
            update(STATE_ENDED, playWhenReady);
        }
    }

    private void setSurface(boolean present) { hasSurface = present; if (state == STATE_READY) firstFrame(); }

    private void firstFrame() { if (hasSurface && videoFormat != null) post(Player.Listener::onRenderedFirstFrame); }

    private Loaded current() { return sources.isEmpty() ? null : loaded.get(sources.get(index).getMediaItem().localConfiguration.uri); }

    private void post(Consumer<Player.Listener> event) { main.post(() -> { if (!released) for (Player.Listener l : listeners) event.accept(l); }); }

    private void postAnalytics(Consumer<AnalyticsListener> event) { main.post(() -> { if (!released) for (AnalyticsListener l : analytics) event.accept(l); }); }

    private static AnalyticsListener.EventTime now() { return new AnalyticsListener.EventTime(); }

    // Playlist reading (background thread).
    private static Loaded load(DataSource.Factory factory, Uri uri, List<LoadEventInfo> loads) throws IOException {
        String playlist = read(factory, uri, loads);
        List<TrackGroup> video = new ArrayList<>(), audio = new ArrayList<>(), text = new ArrayList<>();
        Map<TrackGroup, Uri> subtitles = new HashMap<>();
        String media = playlist;
        if (playlist == null || !playlist.contains("#EXT-X-STREAM-INF")) {
            video.add(new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build()));
        } else {
            List<Format> variants = new ArrayList<>(); String first = null;
            String[] lines = playlist.split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    Map<String, String> a = attributes(line);
                    Format.Builder f = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setCodecs(a.get("CODECS"))
                            .setPeakBitrate(Integer.parseInt(a.getOrDefault("BANDWIDTH", "-1")));
                    String[] size = a.getOrDefault("RESOLUTION", "").split("x");
                    if (size.length == 2) f.setWidth(Integer.parseInt(size[0])).setHeight(Integer.parseInt(size[1]));
                    if (a.containsKey("FRAME-RATE")) f.setFrameRate(Float.parseFloat(a.get("FRAME-RATE")));
                    variants.add(f.build());
                    while (i + 1 < lines.length && (lines[i + 1].trim().isEmpty() || lines[i + 1].trim().startsWith("#"))) i++;
                    if (first == null && i + 1 < lines.length) first = lines[++i].trim();
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    Map<String, String> a = attributes(line); boolean isAudio = "AUDIO".equals(a.get("TYPE"));
                    if (!isAudio && !"SUBTITLES".equals(a.get("TYPE"))) continue;
                    TrackGroup group = new TrackGroup(new Format.Builder().setLabel(a.get("NAME")).setLanguage(a.get("LANGUAGE"))
                            .setSampleMimeType(isAudio ? MimeTypes.AUDIO_AAC : MimeTypes.TEXT_VTT)
                            .setSelectionFlags(("YES".equals(a.get("DEFAULT")) ? C.SELECTION_FLAG_DEFAULT : 0) | ("YES".equals(a.get("FORCED")) ? C.SELECTION_FLAG_FORCED : 0))
                            .setRoleFlags(a.getOrDefault("CHARACTERISTICS", "").contains("describes-video") ? C.ROLE_FLAG_DESCRIBES_VIDEO : 0).build());
                    (isAudio ? audio : text).add(group);
                    if (!isAudio) subtitles.put(group, resolve(uri, a.get("URI")));
                }
            }
            if (first == null) throw new IllegalArgumentException("Master playlist without a variant URI: " + uri);
            video.add(new TrackGroup(variants.toArray(new Format[0])));
            media = read(factory, resolve(uri, first), loads);
        }
        // Audio muxed into the variants (or plain media) is one group without a language.
        if (audio.isEmpty()) audio.add(new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build()));
        video.addAll(audio); video.addAll(text);
        return new Loaded(video, media == null ? C.TIME_UNSET : duration(media), media != null && !media.contains("#EXT-X-ENDLIST"), subtitles);
    }

    /** Adds the cues of every WebVTT segment of a subtitle rendition's media playlist (background thread). */
    private static void cues(DataSource.Factory factory, Uri rendition, List<Caption> out) throws IOException {
        for (String segment : text(factory, rendition).split("\r?\n")) if (!segment.isBlank() && !segment.startsWith("#"))
            for (String block : text(factory, resolve(rendition, segment.trim())).split("\r?\n\r?\n")) {
                List<String> lines = Arrays.asList(block.trim().split("\r?\n"));
                for (int i = 0; i < lines.size(); i++) if (lines.get(i).contains("-->")) {
                    String[] span = lines.get(i).split("-->");
                    out.add(new Caption(ms(span[0]), ms(span[1].trim().split("\\s")[0]), String.join("\n", lines.subList(i + 1, lines.size()))));
                    break;
                }
            }
    }

    /** A WebVTT time, [hh:]mm:ss.ttt, in ms. */
    private static long ms(String time) {
        double seconds = 0;
        for (String part : time.trim().split(":")) seconds = seconds * 60 + Double.parseDouble(part);
        return Math.round(seconds * 1000);
    }

    private static String text(DataSource.Factory factory, Uri uri) throws IOException {
        try (InputStream in = factory.createDataSource().open(uri)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static Uri resolve(Uri base, String reference) { return Uri.parse(URI.create(base.toString()).resolve(reference).toString()); }

    /** The playlist text, or null when the URI holds something else (plain media). */
    private static String read(DataSource.Factory factory, Uri uri, List<LoadEventInfo> loads) throws IOException {
        long start = SystemClock.elapsedRealtime();
        try (InputStream in = factory.createDataSource().open(uri)) {
            byte[] head = in.readNBytes(7), rest = "#EXTM3U".equals(new String(head, StandardCharsets.UTF_8)) ? in.readAllBytes() : null;
            loads.add(new LoadEventInfo(uri, SystemClock.elapsedRealtime() - start, head.length + (rest == null ? 0 : rest.length)));
            return rest == null ? null : "#EXTM3U" + new String(rest, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LoadFailure(new LoadEventInfo(uri, SystemClock.elapsedRealtime() - start, 0), e);
        }
    }

    /** Sum of #EXTINF in ms; unknown for a live playlist (no #EXT-X-ENDLIST). */
    private static long duration(String mediaPlaylist) {
        // A live playlist gets no duration here, so getDuration returns C.TIME_UNSET and the item
        // counts as not seekable. Media3 reports the length of the live window instead.
        if (!mediaPlaylist.contains("#EXT-X-ENDLIST")) return C.TIME_UNSET;
        double seconds = 0;
        for (String line : mediaPlaylist.split("\r?\n")) if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
        return Math.round(seconds * 1000);
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> out = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) out.put(m.group(1), m.group(2).replace("\"", ""));
        return out;
    }
}
