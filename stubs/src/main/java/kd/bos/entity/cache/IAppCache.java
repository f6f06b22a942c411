// Stand-in for the platform interface kd.bos.entity.cache.IAppCache.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
