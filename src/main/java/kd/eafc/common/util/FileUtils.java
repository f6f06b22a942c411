package kd.eafc.common.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 文件服务地址对应的文件路径（解码后的地址）
     */
    public static String getRealPath(String url) {
        return url == null ? null : URLDecoder.decode(url, StandardCharsets.UTF_8);
    }
}
