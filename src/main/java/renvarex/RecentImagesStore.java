package renvarex;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteQueryBuilder;

import a5.c_2;

import model.CropItem;

import java.util.Date;
import java.util.List;

/**
 * Used to add, remove and retrieve the recent images
 */
public class RecentImagesStore {

    private z4.a_2 db;

    public RecentImagesStore(Context context) {
        RenvaRexDbHelper dbHelper = new RenvaRexDbHelper(context);
        db = new z4.c_2.c_3().a().a(dbHelper, q5.a_2.a());
    }


    public void insertAll(List<CropItem> prevImages) {
        // Replaces the whole table: all existing rows are deleted before the new ones are
        // inserted.
        clearAll();

        for (CropItem prev : prevImages) {
            ContentValues values = new ContentValues();
            // getImageUri() must not be null. A null cropped URI is stored as SQL NULL.
            values.put("image_uri", prev.getImageUri().toString());
            values.put("cropped_image_uri", prev.getCroppedImageUri() != null ? prev.getCroppedImageUri().toString() : null);
            // These flags are stored as false for every inserted item, whatever the item holds.
            values.put("image_was_cropped", false);
            values.put("is_selected", false);
            values.put("image_was_saved", false);

            // If no date is specified, just set it to the current time
            Date val = prev.getCreatedAt() != null ? prev.getCreatedAt() : new Date();
            // Stored as epoch milliseconds, which RecentImagesMapper parses back with
            // Long.parseLong.
            values.put("created_at", val.getTime());
            db.M("recent_images", values);
        }
    }

    public void deleteById(String id) {
        db.D("recent_images", "_id=?", id);
    }

    public void clearAll() {
        // A null where clause deletes every row.
        db.D("recent_images", null);
    }

    public c_2<List<CropItem>> queryAll() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("recent_images");

        // Selects CropItem.COLUMNS from the whole table, with no filter or ordering.
        String query = builder.buildQuery(CropItem.COLUMNS, null, null, null, null, null);
        return db.x("recent_images", query).s(RecentImagesMapper.INSTANCE);
    }

}
