/*
 * Wraps the platform's distributed sessionless cache and picks the cache region from the enum
 * value on every call. Counters are kept with incrBy, and each increment or decrement resets the
 * key's expiry, so a counter lives for timeout seconds after its last change.
 */
package kd.eafc.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.eafc.common.enumz.CacheDbEnum;

/**
 * 分布式缓存工具：按区域读写，带过期时间（秒）
 */
public class CacheHelper {

    /**
     * The cache is looked up again on each call rather than held in a field.
     */
    private static DistributeSessionlessCache cache(CacheDbEnum db) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(db.getValue());
    }

    public static String get(CacheDbEnum db, String key) {
        Object value = cache(db).get(key);
        // A missing key gives null, and a non-string cached value comes back as its String.valueOf
        // text.
        return value == null ? null : String.valueOf(value);
    }

    public static void put(CacheDbEnum db, String key, String value, int timeout) {
        cache(db).put(key, value, timeout);
    }

    /**
     * Returns the value after adding one; decr below does the same with -1.
     */
    public static long inc(CacheDbEnum db, String key, int timeout) {
        long count = cache(db).incrBy(key, 1);
        cache(db).expireAfter(key, timeout);
        return count;
    }

    public static long decr(CacheDbEnum db, String key, int timeout) {
        long count = cache(db).incrBy(key, -1);
        cache(db).expireAfter(key, timeout);
        return count;
    }

    public static void remove(CacheDbEnum db, String key) {
        cache(db).remove(key);
    }
}
