// Stand-in for the platform class kd.bos.fileservice.FileItem.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String path;
    private final InputStream inputStream;

    /**
     * fileName is dropped here, while the platform item keeps it for getFileName.
     */
    public FileItem(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    private boolean createNewFileWhenExists;

    /** With true, an upload to a path that holds a file already goes to a new name beside it. */
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }
}
