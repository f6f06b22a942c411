/*
 * Local file helpers: URL-decoding file-service paths, building the per-app download directory,
 * creating directories and reading a whole file into memory.
 */
package kd.eafc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /**
     * URL 解码后的文件服务地址
     */
    public static String getRealPath(String url) {
        // Decoding also turns + into a space, so a%20b+c becomes "a b c".
        return url == null ? null : URLDecoder.decode(url, StandardCharsets.UTF_8);
    }

    /**
     * 只取文件对象，不创建文件
     */
    public static File createNewFile(String path) {
        // Only wraps the path; nothing is created on disk until something writes to it.
        return new File(path);
    }

    /**
     * 本地临时下载目录（系统属性 eafc.download.dir，默认系统临时目录下的 eafc），按应用分子目录，不带结尾分隔符
     */
    public static String getDownLoadDir(String appKey) {
        // With no property set, a temp dir of /tmp and appKey x, the result is /tmp/eafc/x; no
        // directory is created here.
        String root = System.getProperty("eafc.download.dir",
                System.getProperty("java.io.tmpdir") + File.separator + "eafc");
        return root + File.separator + appKey;
    }

    /**
     * 含上级目录
     */
    public static void createDir(File dir) {
        // mkdirs returns false when another thread made the directory first, so isDirectory is
        // checked once more before failing.
        if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new UncheckedIOException(new IOException("cannot create directory " + dir.getPath()));
        }
    }

    public static byte[] fileToBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
