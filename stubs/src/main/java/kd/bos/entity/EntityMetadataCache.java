// Stand-in for the platform class kd.bos.entity.EntityMetadataCache.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        // Any number yields a type with no properties here, unlike the platform.
        return TYPES.computeIfAbsent(entityNumber, MainEntityType::new);
    }
}
