/*
 * Zips a directory tree into one archive file, first listing every path and then writing the
 * entries in sorted order.
 */
package kd.eafc.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具
 */
public class ZipUtils {

    /**
     * 将目录下的全部文件和子目录压缩为 zip，条目名为相对该目录的路径（/ 分隔）
     *
     * @param srcDir      待压缩目录
     * @param zipFilePath 压缩包路径
     */
    public static void zipFiles(String srcDir, String zipFilePath) throws IOException {
        Path root = Paths.get(srcDir);
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            // The walk is collected and closed before writing begins. The root gets no entry of
            // its own, and sorting puts each directory ahead of its contents.
            paths = walk.filter(path -> !path.equals(root)).sorted().collect(Collectors.toList());
        }
        try (OutputStream out = Files.newOutputStream(Paths.get(zipFilePath));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path path : paths) {
                // Entry names use forward slashes, so sub\a.txt on Windows becomes sub/a.txt.
                String name = root.relativize(path).toString().replace('\\', '/');
                if (Files.isDirectory(path)) {
                    // The trailing slash marks a directory entry, which keeps empty directories in
                    // the archive.
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    // Copies the file's bytes into the current entry and leaves the zip stream
                    // open.
                    Files.copy(path, zip);
                }
                zip.closeEntry();
            }
        }
    }
}
