// Stand-in for the platform class kd.bos.cache.DistributeSessionlessCache: a map whose keys may expire.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    private void purge(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry <= System.currentTimeMillis()) {
            values.remove(key);
            expiries.remove(key);
        }
    }

    public synchronized long incrBy(String key, long delta) {
        purge(key);
        long next = Long.parseLong(String.valueOf(values.getOrDefault(key, "0"))) + delta;
        values.put(key, String.valueOf(next));
        return next;
    }

    public void expireAfter(String key, int seconds) {
        expiries.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    public Object get(String key) {
        purge(key);
        return values.get(key);
    }

    public void put(String key, Object value, int timeout) {
        values.put(key, value);
        expireAfter(key, timeout);
    }

    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
