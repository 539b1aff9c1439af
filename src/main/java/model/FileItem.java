/*
 * Copies a File's path, name, kind and modification time when built, so later changes on disk are
 * not seen; only selected can change afterwards.
 */
package model;

import java.io.File;

/**
 * One row of a file list, in the in-app chooser and in the explorer.
 */
public class FileItem {

    private final String path;
    private final String name;
    private final boolean directory;
    private final long lastModified;
    public boolean selected;

    public FileItem(File file) {
        path = file.getAbsolutePath();
        name = file.getName();
        directory = file.isDirectory();
        // File.lastModified gives 0 when the file is missing or unreadable.
        lastModified = file.lastModified();
    }

    public String getPath() { return path; }

    public String getName() { return name; }

    public boolean isDirectory() { return directory; }

    public long getLastModified() { return lastModified; }
}
