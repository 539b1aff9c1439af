/*
 * Wraps the recent_images table in a SqlBrite BriteDatabase that runs queries on the io scheduler:
 * insertAll replaces the whole table, deleteById and clearAll remove rows, and queryAll emits the
 * rows mapped to CropItem lists. Because the query is registered for the recent_images table,
 * SqlBrite re-runs it after writes to that table, so observers of queryAll get a new list after
 * each change.
 */
package renvarex;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteQueryBuilder;

import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import model.CropItem;

import java.util.Date;
import java.util.List;

/**
 * Used to add, remove and retrieve the recent images
 */
public class RecentImagesStore {

    private BriteDatabase db;

    public RecentImagesStore(Context context) {
        RenvaRexDbHelper dbHelper = new RenvaRexDbHelper(context);
        db = new SqlBrite.Builder().build().wrapDatabaseHelper(dbHelper, Schedulers.io());
    }


    public void insertAll(List<CropItem> prevImages) {
        // Existing rows are deleted first, so afterwards the table holds only the given items.
        clearAll();

        for (CropItem prev : prevImages) {
            ContentValues values = new ContentValues();
            // getOriginalUri() must not be null. A null cropped URI is stored as SQL NULL.
            values.put("image_uri", prev.getOriginalUri().toString());
            values.put("cropped_image_uri", prev.getCroppedUri() != null ? prev.getCroppedUri().toString() : null);
            // The three flags are always stored as false, whatever the item holds, and _id is left
            // to the autoincrement column.
            values.put("image_was_cropped", false);
            values.put("is_selected", false);
            values.put("image_was_saved", false);

            // If no date is specified, just set it to the current time
            Date val = prev.getCreatedAt() != null ? prev.getCreatedAt() : new Date();
            values.put("created_at", val.getTime());
            db.insert("recent_images", values);
        }
    }

    public void deleteById(String id) {
        db.delete("recent_images", "_id=?", id);
    }

    public void clearAll() {
        db.delete("recent_images", null);
    }

    public Observable<List<CropItem>> queryAll() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("recent_images");

        // Selects CropItem.COLUMNS with no filter, grouping, order or limit, so every row is
        // returned.
        String query = builder.buildQuery(CropItem.COLUMNS, null, null, null, null, null);
        return db.createQuery("recent_images", query).map(RecentImagesMapper.INSTANCE);
    }

}
