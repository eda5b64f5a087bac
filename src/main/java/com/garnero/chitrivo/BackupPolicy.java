/*
 * Sorts stored keys by name into a native group and a web group. Each test uses String.matches, so
 * a pattern must match the whole key: "luma_list" matches, "luma_lists" does not.
 */
package com.garnero.chitrivo;

final class BackupPolicy {
    static boolean nativeKey(String key) {
        return key.matches("(progress|duration)_(nf|pv|hs)_.+") ||
                key.matches("(nf|pv|hs)_(saved|history)") ||
                key.matches("audio_language|subtitle_language|subtitles_enabled|" +
                        "caption_(size|theme|shadow|position)|quality_height");
    }

    static boolean webKey(String key) {
        return key.startsWith("luma_personal_") ||
                key.matches("luma_(list|progress|history|watched|tracks)");
    }
}
