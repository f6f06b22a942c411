/*
 * Thin string checks over commons-lang. isEmpty accepts any object and counts only null or a
 * zero-length CharSequence as empty, so a string of spaces is not empty.
 */
package kd.eafc.common.util;


import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    /**
     * 为空：null 或空串
     */
    public static boolean isEmpty(Object obj) {
        return obj == null || (obj instanceof CharSequence && ((CharSequence) obj).length() == 0);
    }
}
