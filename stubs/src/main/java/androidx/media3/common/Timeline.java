// Stand-in for androidx.media3.common.Timeline (media3 common), plain (decodes and draws nothing):
// only passed to Player.Listener.onTimelineChanged; the app reads nothing of it.
package androidx.media3.common;

public class Timeline {}
