package kd.eafc.common.util;

import java.io.File;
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

    /**
     * 按路径取文件对象，不创建文件（调用方以 exists() 判断是否生成成功）
     */
    public static File createNewFile(String path) {
        return new File(path);
    }
}
