// Stand-in for xUtils 2's HttpCache: bodies of successful GETs, kept for a minute, keyed by URL.
package com.lidroid.xutils.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * There is no size bound here, unlike xUtils 2's HttpCache, which is a size-limited LRU memory
 * cache.
 */
public class HttpCache {

    private static final long EXPIRY_MS = 60 * 1000;

    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final Map<String, Long> times = new ConcurrentHashMap<>();

    public void clear() {
        bodies.clear();
        times.clear();
    }

    String get(String url) {
        Long time = times.get(url);
        if (time == null || System.currentTimeMillis() - time > EXPIRY_MS) {
            return null;
        }
        return bodies.get(url);
    }

    void put(String url, String body) {
        bodies.put(url, body);
        times.put(url, System.currentTimeMillis());
    }
}
