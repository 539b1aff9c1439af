/*
 * Opens crop_images.db at schema version 1 and creates the recent_images table on first use; _id
 * autoincrements and the flag columns are integers that default to 0.
 */
package renvarex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RenvaRexDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "crop_images.db";
    private static final int DATABASE_VERSION = 1;

    public RenvaRexDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // created_at defaults to SQLite's CURRENT_TIMESTAMP text, while rows written by
        // RecentImagesStore store epoch milliseconds instead.
        database.execSQL(
                "create table recent_images("
                        + "_id integer primary key autoincrement, "
                        + "image_uri text,"
                        + "cropped_image_uri text,"
                        + "is_selected INTEGER NOT NULL DEFAULT 0,"
                        + "image_was_cropped INTEGER NOT NULL DEFAULT 0,"
                        + "created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                        + "image_was_saved INTEGER NOT NULL DEFAULT 0"
                        + " );"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(
                RenvaRexDbHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Any version change drops the table and recreates it empty, so all stored rows are lost.
        db.execSQL("DROP TABLE IF EXISTS recent_images");
        onCreate(db);
    }

}
