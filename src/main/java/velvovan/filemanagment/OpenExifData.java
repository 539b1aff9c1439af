/*
 * Opens the intent data through the content resolver, reads it with ExifInterface and writes one
 * "tag: value" line for each listed tag that has a value, in the array's order. A failed read
 * keeps the text as far as it got, and empty text shows the no-data string, just as an image
 * without these tags does.
 */
package velvovan.filemanagment;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

import velvovan.iconcropapp.R;

/**
 * Lists the EXIF tags that the image in the intent data holds, or says that it holds none.
 */
public class OpenExifData extends AppCompatActivity {

    /**
     * Only these tags are shown, in this order; others in the file are skipped.
     */
    private static final String[] TAGS = {
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_FLASH,
            ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_SOFTWARE, ExifInterface.TAG_ARTIST, ExifInterface.TAG_COPYRIGHT,
            ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exif_data);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.exif_title);
        setSupportActionBar(toolbar);
        StringBuilder text = new StringBuilder();
        // The stream closes on leaving the block; a Uri that can't be opened or read ends in the
        // catch below.
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            ExifInterface exif = new ExifInterface(in);
            for (String tag : TAGS) {
                String value = exif.getAttribute(tag);
                if (value != null) {
                    // The key is the tag constant's string, e.g. "Model: " followed by the raw
                    // value.
                    text.append(tag).append(": ").append(value).append('\n');
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        ((TextView) findViewById(R.id.exif_data_text)).setText(
                text.length() > 0 ? text.toString() : getString(R.string.no_exif_data));
    }
}
