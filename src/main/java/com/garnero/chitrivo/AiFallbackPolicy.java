/*
 * Orders two AI providers with the preferred one first and tracks, per provider, a time before
 * which it should not be retried; failed sets that time from the HTTP status, ready checks it,
 * reset clears it.
 */
package com.garnero.chitrivo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class AiFallbackPolicy {
    final Map<String, Long> until = new ConcurrentHashMap<>();

    List<String> order(String preferred) {
        List<String> providers = new ArrayList<>(Arrays.asList("groq", "gemini"));
        // An unknown preferred name leaves the default order unchanged.
        if (providers.remove(preferred)) providers.add(0, preferred);
        return providers;
    }

    boolean ready(String provider, long now) {
        return now >= until.getOrDefault(provider, 0L);
    }

    // Cooldown before the provider is tried again, chosen by HTTP status.
    void failed(String provider, int status, long now) {
        long cooldown = status == 401 || status == 403 ? 24L * 60 * 60 * 1000
                : status == 429 ? 15L * 60 * 1000
                : status == 400 || status == 404 ? 60L * 60 * 1000
                : 90L * 1000;
        // Example: a 429 at now=1000 gives until=901000.
        until.put(provider, now + cooldown);
    }

    void reset(String provider) { until.remove(provider); }
}
