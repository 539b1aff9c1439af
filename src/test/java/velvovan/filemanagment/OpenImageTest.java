/*
 * Runs OpenImage and OpenExifData as Robolectric activities on images written to a viewer folder
 * in emulated storage, using the image writer and main-looper idle helper from FileExplorerTest.
 * open starts the viewer on a file URI. renameTo goes through the rename dialog and returns
 * whichever dialog is newest afterwards, so a conflict prompt can be checked. The tests cover the
 * pixel-size label, renaming with and without a clash, the result codes on back and on select, the
 * info dialog, and sharing. They also cover the EXIF text with and without tags.
 */
package velvovan.filemanagment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.filemanagment.FileExplorerTest.idle;
import static velvovan.filemanagment.FileExplorerTest.image;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import velvovan.iconcropapp.R;

/**
 * The image viewer and the EXIF screen on images the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {

    private File folder;
    private File photo;

    @Before
    public void setUp() throws IOException {
        // Runs before each test, so every test starts from a fresh 30 by 20 photo.png.
        folder = new File(Environment.getExternalStorageDirectory(), "viewer");
        folder.mkdirs();
        photo = image(new File(folder, "photo.png"), 30, 20);
    }

    private OpenImage open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenImage.class)
                .setData(Uri.fromFile(photo));
        OpenImage viewer = Robolectric.buildActivity(OpenImage.class, intent).setup().get();
        // Idling runs the work that setup posted to the main looper before the test reads any
        // views.
        idle();
        return viewer;
    }

    private static AlertDialog renameTo(OpenImage viewer, String name) {
        viewer.findViewById(R.id.rename_button).performClick();
        idle();
        // The rename dialog is the newest dialog after the click, so its name field and positive
        // button are reached through it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Returns the newest dialog again. That is the conflict prompt when the name was taken,
        // and otherwise still the rename dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsThePixelSize() throws InterruptedException {
        OpenImage viewer = open();
        TextView size = viewer.findViewById(R.id.image_details);
        // The size label is filled in later, so this polls up to 100 times at 50 ms each, about
        // five seconds, idling every time until the text starts with the width.
        for (int i = 0; i < 100 && !size.getText().toString().startsWith("30"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(viewer.getString(R.string.image_dimensions, "30", "20"), size.getText().toString());
    }

    @Test
    public void renamesWithAndWithoutConflictAndAnswers926() throws IOException {
        OpenImage viewer = open();
        renameTo(viewer, "beach.png");
        File beach = new File(folder, "beach.png");
        assertTrue(beach.exists());
        // The viewer rewrites its intent data to the renamed file, so later actions work on
        // beach.png.
        assertEquals(Uri.fromFile(beach), viewer.getIntent().getData());

        image(new File(folder, "taken.png"), 2, 2);
        AlertDialog conflict = renameTo(viewer, "taken.png");
        // The conflict message carries the absolute path of the existing taken.png.
        assertEquals(viewer.getString(R.string.rename_conflict_message, new File(folder, "taken.png").getAbsolutePath()),
                ((TextView) conflict.findViewById(R.id.conflict_message)).getText().toString());
        // Confirming the conflict numbers the new name, giving taken_1.png, and moves beach.png
        // away.
        conflict.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(folder, "taken_1.png").exists());
        assertFalse(beach.exists());

        viewer.onBackPressed();
        // After the renames, going back finishes with result code 926.
        assertEquals(926, shadowOf(viewer).getResultCode());
    }

    @Test
    public void showsInfoSharesThroughTheProviderAndSelectsWith451() {
        OpenImage viewer = open();
        // R.id.image_details is used both as the id of the size label and as the id of the info
        // menu item.
        shadowOf(viewer).clickMenuItem(R.id.image_details);
        idle();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.file_name_format, "photo.png"),
                ((TextView) info.findViewById(R.id.file_name)).getText().toString());

        shadowOf(viewer).clickMenuItem(R.id.action_share);
        // Sharing starts a chooser, and the intent it wraps in EXTRA_INTENT holds the stream.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file URI is turned into a content URI of the app's provider before it is shared.
        assertEquals("content", shared.getScheme());
        assertEquals("velvovan.filemanagment.provider", shared.getAuthority());

        shadowOf(viewer).clickMenuItem(R.id.action_select);
        // Select finishes with result code 451 and puts the file URI in selected_image.
        assertEquals(451, shadowOf(viewer).getResultCode());
        assertEquals(Uri.fromFile(photo), shadowOf(viewer).getResultIntent().getParcelableExtra("selected_image"));

        // An image picked through a content provider is shared as it is.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        OpenImage other = Robolectric.buildActivity(OpenImage.class,
                new Intent(RuntimeEnvironment.getApplication(), OpenImage.class).setData(picked)).setup().get();
        // The picked URI already uses the content scheme, so EXTRA_STREAM carries it unchanged.
        shadowOf(other).clickMenuItem(R.id.action_share);
        Intent shareOther = shadowOf(other).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(picked, shareOther.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private String exifText(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenExifData.class)
                .setData(Uri.fromFile(file));
        OpenExifData screen = Robolectric.buildActivity(OpenExifData.class, intent).setup().get();
        // The text is read straight after setup with no idling, so the EXIF screen must fill it in
        // during creation.
        return ((TextView) screen.findViewById(R.id.exif_data_text)).getText().toString();
    }

    @Test
    public void exifScreenListsTagsOrSaysThereAreNone() throws IOException {
        File plain = image(new File(folder, "plain.jpg"), 8, 8);
        // An image written without tags shows the no_exif_data string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_exif_data), exifText(plain));

        File tagged = image(new File(folder, "tagged.jpg"), 8, 8);
        // saveAttributes writes the Make tag into the JPEG. The screen then shows that tag as its
        // name, a colon, a space and the value.
        ExifInterface exif = new ExifInterface(tagged.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "TestCam");
        exif.saveAttributes();
        assertTrue(exifText(tagged).contains(ExifInterface.TAG_MAKE + ": TestCam"));
    }
}
