/*
 * Static helpers for listing, deleting and renaming files and for checking image extensions and
 * storage permission, plus the one selection set used by the chooser. The selection is
 * process-wide: every caller sees and changes the same LinkedHashSet, which keeps paths in the
 * order they were first picked and ignores repeats. A new chooser session therefore has to clear
 * it first. Rename reports its outcome both in a Toast and in its returned pair.
 */
package files;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import model.FileItem;
import velvovan.iconcropapp.R;

/**
 * File jobs shared by the chooser, the explorer and the image viewer, and the chooser's selection,
 * which lives here so that it survives the rebinding of rows.
 */
public class FileUtils {

    private static final Set<String> selectedPaths = new LinkedHashSet<>();

    /** The directory file lists start from: the shared storage. */
    public static File getRootDirectory(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    public static boolean hasStorageAccess(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The entries of directory that filter accepts, or null when it cannot be listed. */
    public static ArrayList<FileItem> listFiles(File directory, FileList filter) {
        // Entries come in the order listFiles returns them, unsorted. A null listing means the
        // path is not a readable directory.
        File[] files = directory.listFiles(filter);
        if (files == null) {
            return null;
        }
        ArrayList<FileItem> items = new ArrayList<>();
        for (File file : files) {
            items.add(new FileItem(file));
        }
        return items;
    }

    public static void deleteDirectory(File directory) throws IOException {
        // Works depth first, because a directory must be empty before it can be deleted. The first
        // failure throws and leaves the remaining entries in place. A plain file has no listing,
        // so only the file itself is deleted.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else if (!child.delete()) {
                    throw new IOException("Cannot delete " + child);
                }
            }
        }
        if (!directory.delete()) {
            throw new IOException("Cannot delete " + directory);
        }
    }

    public static boolean isImageExtension(String extension) {
        // Locale.ROOT keeps the lower-casing independent of the device language, so "JPG" and
        // "Jpeg" both match.
        switch (extension.toLowerCase(Locale.ROOT)) {
            case "png":
            case "jpg":
            case "jpeg":
            case "webp":
                return true;
            default:
                return false;
        }
    }

    /** first: whether fileName already exists beside file; second: that target's absolute path. */
    public static Pair<Boolean, String> findNameConflict(File file, String fileName) {
        File target = new File(file.getParentFile(), fileName);
        return Pair.create(target.exists(), target.getAbsolutePath());
    }

    /**
     * Renames file to fileName in its directory. An existing target is replaced when replace is
     * set; otherwise the file takes the first free numbered name, e.g. "photo_1.jpg". first tells
     * whether the rename worked, second is the file under its new name (or the old one).
     */
    public static Pair<Boolean, File> renameFile(Context context, File file, String fileName, boolean replace) {
        File target = new File(file.getParentFile(), fileName);
        // Renaming a file to its own name skips both replacing and numbering.
        if (target.exists() && !target.equals(file)) {
            if (replace) {
                target.delete();
            } else {
                // For "photo.jpg", with photo.jpg and photo_1.jpg already taken, the loop tries
                // photo_1.jpg and settles on photo_2.jpg. A name without an extension gets no dot,
                // as in notes_1.
                String base = FileNameUtils.removeExtension(fileName);
                String extension = FileNameUtils.getExtension(fileName);
                for (int i = 1; target.exists(); i++) {
                    target = new File(file.getParentFile(), base + "_" + i
                            + (extension.isEmpty() ? "" : "." + extension));
                }
            }
        }
        boolean renamed = file.renameTo(target);
        // The toast is shown for both outcomes.
        Toast.makeText(context, renamed ? R.string.file_rename_success : R.string.file_rename_error,
                Toast.LENGTH_SHORT).show();
        return Pair.create(renamed, renamed ? target : file);
    }

    //region The chooser's selection
    public static boolean isSelected(String path) {
        return selectedPaths.contains(path);
    }

    public static void clearSelection() {
        selectedPaths.clear();
    }

    /**
     * Adds the path to the shared set; a path that is already present stays there once.
     */
    public static void selectSingle(FileItem item) {
        selectedPaths.add(item.getPath());
    }

    public static void selectMultiple(FileItem item) {
        selectedPaths.add(item.getPath());
    }

    public static void removeFromSelection(String path) {
        selectedPaths.remove(path);
    }

    public static ArrayList<String> getSelectedPaths() {
        // Returns a copy in selection order, so callers may change it freely.
        return new ArrayList<>(selectedPaths);
    }
    //endregion
}
