/*
 * Classifies keys by full-string regex: nativeKey takes nf, pv or hs progress, duration, saved and
 * history keys plus playback settings; webKey takes luma_ keys.
 */
package local.mirror.bug;

final class BackupPolicy {
 static boolean nativeKey(String k) { return k.matches("(progress|duration)_(nf|pv|hs)_.+") || k.matches("(nf|pv|hs)_(saved|history)") || k.matches("audio_language|subtitle_language|subtitles_enabled|caption_(size|theme|shadow|position)|quality_height"); }
 static boolean webKey(String k) { return k.startsWith("luma_personal_") || k.matches("luma_(list|progress|history|watched|tracks)"); }
}
