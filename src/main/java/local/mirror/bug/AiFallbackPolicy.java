/*
 * Keeps a retry time per provider: failed sets it by HTTP status, and ready compares it with now.
 * order puts a known preferred provider first, and ignores any other name.
 */
package local.mirror.bug;

final class AiFallbackPolicy {
 final java.util.Map<String, Long> until = new java.util.concurrent.ConcurrentHashMap<>();
 java.util.List<String> order(String preferred) { var o = new java.util.ArrayList<>(java.util.Arrays.asList("groq", "gemini", "grok")); if (o.remove(preferred)) o.add(0, preferred); return o; }
 boolean ready(String provider, long now) { return now >= until.getOrDefault(provider, 0L); }
 /**
  * Example: a 429 at now=0 blocks the provider until 900000 ms; any unlisted status waits 90000
  * ms.
  */
 void failed(String provider, int status, long now) { long backoff = status == 429 ? 900_000L : (status == 401 || status == 403) ? 86_400_000L : (status == 400 || status == 404) ? 3_600_000L : 90_000L; until.put(provider, now + backoff); }
 void reset(String provider) { until.remove(provider); }
}
