/*
 * One callback hands over the whole choice as a single list of paths.
 */
package listeners;

import java.util.List;

/**
 * Receives the absolute paths chosen in a FileChooserDialog.
 */
public interface FilesSelectedListener {
    void onFilesSelected(List<String> files);
}
