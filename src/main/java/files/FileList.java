/*
 * Acts as the FileFilter passed to File.listFiles, so each entry is judged by accept alone. Hidden
 * entries are rejected first. Directories then pass or fail on showDirectories whatever their
 * name, and only ordinary files reach the extension check.
 */
package files;

import java.io.File;
import java.io.FileFilter;

import model.FileListSettings;

/**
 * Filters a directory listing: hidden files and directories only when asked, files only with one
 * of the settings' extensions (any file when there are none).
 */
public class FileList implements FileFilter {

    private final FileListSettings settings;
    private boolean showHiddenFiles;
    private boolean showDirectories = true;

    public FileList(FileListSettings settings) {
        this.settings = settings;
    }

    public void setShowHiddenFiles(boolean showHiddenFiles) {
        this.showHiddenFiles = showHiddenFiles;
    }

    public void setShowDirectories(boolean showDirectories) {
        this.showDirectories = showDirectories;
    }

    @Override
    public boolean accept(File file) {
        if (file.isHidden() && !showHiddenFiles) {
            return false;
        }
        if (file.isDirectory()) {
            return showDirectories;
        }
        // Only a null extension list lets every file through; an empty list matches no file.
        if (settings.extensions == null) {
            return true;
        }
        String extension = FileNameUtils.getExtension(file.getName());
        for (String allowed : settings.extensions) {
            // Case is ignored, so "photo.JPG" passes when "jpg" is allowed.
            if (allowed.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        return false;
    }
}
