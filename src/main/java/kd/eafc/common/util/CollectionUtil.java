/*
 * Turns a mixed list of numbers, strings or data objects into a list of longs, keeping input order
 * and skipping nulls and blank strings.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集合工具
 */
public class CollectionUtil {

    /**
     * 转为 Long 列表，跳过空值与空串；基础资料取其主键
     */
    public static List<Long> convertToLongList(List<Object> list) {
        List<Long> result = new ArrayList<>();
        for (Object item : list) {
            // A data object is reduced to its primary key first, so an object with a null key is
            // skipped by the next check.
            if (item instanceof DynamicObject) {
                item = ((DynamicObject) item).getPkValue();
            }
            if (item == null) {
                continue;
            }
            // Fractional numbers are truncated by longValue, e.g. 3.9 becomes 3.
            if (item instanceof Number) {
                result.add(((Number) item).longValue());
                continue;
            }
            // Surrounding whitespace is trimmed before parsing; non-numeric text such as "abc"
            // makes Long.parseLong throw NumberFormatException.
            String text = item.toString().trim();
            if (!text.isEmpty()) {
                result.add(Long.parseLong(text));
            }
        }
        return result;
    }
}
