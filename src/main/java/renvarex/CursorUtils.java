/*
 * Null-aware readers for named Cursor columns: each getter reads a column only when it exists and
 * isn't SQL NULL, and otherwise returns null.
 */
package renvarex;

import android.database.Cursor;

/**
 * Common utilities for extracting values from a {@link android.database.Cursor} safely
 */
public final class CursorUtils {

    public static Boolean getBoolean(Cursor cursor, String columnName) {
       // Only a stored integer of exactly 1 maps to true; 0, 2 or -1 all give false.
       if (hasValue(cursor, columnName)) return getInteger(cursor, columnName) == 1;
       return null;
    }

    public static Integer getInteger(Cursor cursor, String columnName) {
        if (hasValue(cursor, columnName)) return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
        return null;
    }

    public static String getString(Cursor cursor, String columnName) {
        if (hasValue(cursor, columnName)) return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        return null;
    }

    public static boolean hasValue(Cursor cursor, String columnName) {
        return hasColumn(cursor, columnName) && !cursor.isNull(cursor.getColumnIndex(columnName));
    }

    public static boolean hasColumn(Cursor cursor, String columnName) {
        // getColumnIndex returns -1 for a column name the cursor doesn't have.
        return cursor.getColumnIndex(columnName) != -1;
    }
}
