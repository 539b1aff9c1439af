/*
 * Both helpers read only the Uri itself and, for content Uris, one provider query.
 */
package util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * A Uri's display name and, for file Uris, its file.
 */
public class UriNames {

    /** The provider's display name of a content Uri, else the last path segment. */
    public static String getFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // One column is asked for, so index 0 is the display name; the cursor closes on
            // leaving the block.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return uri.getLastPathSegment();
    }

    /** The file of a file Uri, or null when the Uri names no local file. */
    public static File toFile(Uri uri) {
        // Only the file scheme qualifies, so a content Uri returns null even when a file lies
        // behind it.
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        return null;
    }
}
