/*
 * Caches one Typeface per font family and weight, loading wordmarks/<family>.ttf from assets and
 * falling back to sans-serif if loading throws.
 */
package com.garnero.chitrivo;

import android.content.Context;
import android.graphics.Typeface;

import java.util.concurrent.ConcurrentHashMap;

final class UiFonts {
    static final ConcurrentHashMap<String, Typeface> cache = new ConcurrentHashMap<>();
    static Typeface get(Context context, String family, boolean bold) {
        // Fallbacks are cached too, so a failed asset is not retried for that key.
        String key = family + (bold ? "b" : "r");
        return cache.computeIfAbsent(key, ignored -> {
            try {
                return Typeface.create(Typeface.createFromAsset(context.getAssets(), "wordmarks/" + family + ".ttf"), bold ? Typeface.BOLD : Typeface.NORMAL);
            } catch (Exception ignoredFont) { return Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL); }
        });
    }
}
