/*
 * Keeps a process-wide, thread-safe set of device IDs marked ready; an empty ID is never stored
 * and never reported as ready, and invalidate removes one.
 */
package com.garnero.chitrivo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class LiveTvSession {
    private static final Set<String> ready = Collections.synchronizedSet(new HashSet<>());
    static boolean ready(String deviceId) { return !deviceId.isEmpty() && ready.contains(deviceId); }
    static void markReady(String deviceId) { if (!deviceId.isEmpty()) ready.add(deviceId); }
    static void invalidate(String deviceId) { ready.remove(deviceId); }
}
