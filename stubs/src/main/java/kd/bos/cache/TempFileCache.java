// Stand-in for the platform class kd.bos.cache.TempFileCache.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TempFileCache {

    /**
     * Opens a local file here, unlike the platform.
     */
    public InputStream getInputStream(String url) {
        String path = url.substring(url.indexOf("download.do?") + "download.do?".length());
        try {
            return Files.newInputStream(Paths.get("/", path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
