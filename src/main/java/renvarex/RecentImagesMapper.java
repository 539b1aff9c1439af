/*
 * Maps each run of the recent_images query to a list of CropItem objects, one per cursor row,
 * reading columns through CursorUtils so that an absent or NULL column leaves that field of the
 * item unset. The cursor is closed after reading, even when a row throws.
 */
package renvarex;

import android.database.Cursor;
import android.net.Uri;

import com.squareup.sqlbrite2.SqlBrite;
import io.reactivex.functions.Function;

import model.CropItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentImagesMapper implements Function<SqlBrite.Query, List<CropItem>> {

    /**
     * Shared stateless instance, passed to map() by RecentImagesStore.queryAll.
     */
    public static final RecentImagesMapper INSTANCE = new RecentImagesMapper();

    protected RecentImagesMapper() {}

    @Override
    public List<CropItem> apply(SqlBrite.Query query) {
        Cursor cursor = query.run();
        List<CropItem> results = new ArrayList<>();

        // A null cursor yields an empty list, never null.
        if (cursor == null) {
            return results;
        }

        try {
            // The cursor starts before the first row, so moveToNext visits each row once.
            while (cursor.moveToNext()) {
                CropItem item = new CropItem();
                if (CursorUtils.hasValue(cursor, "_id")) {
                    item.setId(CursorUtils.getString(cursor, "_id"));
                }

                if (CursorUtils.hasValue(cursor, "image_uri")) {
                    item.setOriginalUri(Uri.parse(CursorUtils.getString(cursor, "image_uri")));
                }

                if (CursorUtils.hasValue(cursor, "cropped_image_uri")) {
                    item.setCroppedUri(Uri.parse(CursorUtils.getString(cursor, "cropped_image_uri")));
                }

                if (CursorUtils.hasValue(cursor, "image_was_cropped")) {
                    item.setCropped(CursorUtils.getBoolean(cursor, "image_was_cropped"));
                }

                if (CursorUtils.hasValue(cursor, "is_selected")) {
                    item.setSelected(CursorUtils.getBoolean(cursor, "is_selected"));
                }

                if (CursorUtils.hasValue(cursor, "image_was_saved")) {
                    item.setSaved(CursorUtils.getBoolean(cursor, "image_was_saved"));
                }

                if (CursorUtils.hasValue(cursor, "created_at")) {
                    // created_at is read as text and parsed as epoch milliseconds; a value that
                    // isn't a plain number, such as the "YYYY-MM-DD HH:MM:SS" text of the
                    // CURRENT_TIMESTAMP default, leaves val at the current time.
                    long ms = 0L;
                    Date val = new Date();
                    try {
                        ms = Long.parseLong(CursorUtils.getString(cursor, "created_at"));
                        val = new Date(ms);
                    } catch (Exception e) {

                    }

                    item.setCreatedAt(val);
                }

                results.add(item);
            }
        } finally {
            cursor.close();
        }

        return results;
    }
}
