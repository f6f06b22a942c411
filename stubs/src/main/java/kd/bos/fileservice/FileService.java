// Stand-in for the platform file service kd.bos.fileservice.FileService.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    /**
     * Files go to a local folder from the fileservice.root property, default target/fileservice,
     * instead of the platform's file server.
     */
    private final Path root = Paths.get(System.getProperty("fileservice.root", "target/fileservice"));

    private Path resolve(String url) {
        return root.resolve(url.startsWith("/") ? url.substring(1) : url);
    }

    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            String path = item.getPath();
            for (int n = 1; item.isCreateNewFileWhenExists() && Files.exists(resolve(path)); n++) {
                int dot = item.getPath().lastIndexOf('.');
                path = dot > item.getPath().lastIndexOf('/') ? item.getPath().substring(0, dot) + "(" + n + ")"
                        + item.getPath().substring(dot) : item.getPath() + "(" + n + ")";
            }
            Path target = resolve(path);
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String url) {
        return url != null && Files.isRegularFile(resolve(url));
    }

    public void delete(String url) {
        try {
            Files.deleteIfExists(resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
