/*
 * Reads the length on each call; File.length is 0 for a missing file, which then formats as zero.
 */
package util;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * A file's size as short text, e.g. "1.2 MB".
 */
public class FileSizeFormatter {

    public static String format(Context context, File file) {
        return Formatter.formatShortFileSize(context, file.length());
    }
}
