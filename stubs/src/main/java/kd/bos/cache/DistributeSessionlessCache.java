// Stand-in for the platform class kd.bos.cache.DistributeSessionlessCache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory map here where nothing expires, unlike the platform's distributed cache.
 */
public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public synchronized long incrBy(String key, long delta) {
        long next = Long.parseLong(String.valueOf(values.getOrDefault(key, "0"))) + delta;
        values.put(key, String.valueOf(next));
        return next;
    }

    public void expireAfter(String key, int seconds) {
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value, int timeout) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
