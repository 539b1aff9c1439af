/*
 * Splits path strings on File.separatorChar with plain string searches, without touching the file
 * system.
 */
package files;

import java.io.File;

/**
 * Name, extension and parent of a path or Uri string.
 */
public class FileNameUtils {

    /** The part after the last separator: "/a/b/photo.jpg" gives "photo.jpg". */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /** Everything before the last separator: "/a/b/photo.jpg" gives "/a/b". */
    public static String getParentPath(String path) {
        int index = path.lastIndexOf(File.separatorChar);
        // A separator at index 0 and no separator at all both give the root separator:
        // "/photo.jpg" and "photo.jpg" yield "/".
        return index > 0 ? path.substring(0, index) : File.separator;
    }

    /** The extension of the name without the dot, or "" when the name has none. */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int index = name.lastIndexOf('.');
        // index > 0 means that a leading dot does not start an extension: ".nomedia" gives "", and
        // "a.tar.gz" gives "gz".
        return index > 0 ? name.substring(index + 1) : "";
    }

    /** The path without the extension of its name: "photo.jpg" gives "photo". */
    public static String removeExtension(String path) {
        String extension = getExtension(path);
        // A name ending in a bare dot has an empty extension but still loses the dot: "photo."
        // gives "photo".
        return extension.isEmpty() && !path.endsWith(".") ? path
                : path.substring(0, path.length() - extension.length() - 1);
    }
}
