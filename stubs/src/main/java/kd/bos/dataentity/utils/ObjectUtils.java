// Stand-in for the platform class kd.bos.dataentity.utils.ObjectUtils.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class ObjectUtils {

    /** Null or an empty collection. */
    public static boolean isEmpty(Object value) {
        return value == null || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
