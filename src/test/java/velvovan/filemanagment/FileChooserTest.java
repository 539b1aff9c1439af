/*
 * Opens FileChooserDialog over a test folder tree under external storage, taps its rows and its
 * select button, and records the paths handed to the picked-files listener. The tree mixes a
 * folder, images with lower- and upper-case extensions, a text file and a dot-prefixed image, so
 * the listing shows which entries are kept. The row helpers are package-visible so that
 * FileExplorerTest can drive the same chooser when it moves files.
 */
package velvovan.filemanagment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velvovan.filemanagment.FileExplorerTest.idle;
import static velvovan.filemanagment.FileExplorerTest.image;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.filechooser.FileChooserDialog;
import model.FileListSettings;
import velvovan.iconcropapp.R;

/**
 * The in-app chooser, set up as the main screen and the crop screen set it up.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    private Activity activity;
    private File root;
    /**
     * Filled by the listener; it stays empty until the select button hands files back.
     */
    private final List<String> picked = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = Environment.getExternalStorageDirectory();
        // mkdirs also creates pics, so the tree has a nested folder that holds no files.
        new File(root, "pics/deep").mkdirs();
        image(new File(root, "pics/one.png"), 4, 4);
        image(new File(root, "pics/two.JPG"), 4, 4);
        new File(root, "pics/notes.txt").createNewFile();
        // Both of these are left empty; the listing shows neither the .txt file nor the
        // dot-prefixed one.
        new File(root, "pics/.hidden.png").createNewFile();
    }

    private static RecyclerView list(Dialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.file_chooser_list);
        // Measuring and laying out the list at a fixed 480x1600 makes the RecyclerView bind its
        // rows, so getChildAt can see them; the height fits every row of these small folders.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static List<String> names(Dialog dialog) {
        RecyclerView list = list(dialog);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        // Sorted because the tests check which names are listed, not their order.
        Collections.sort(names);
        return names;
    }

    /** Taps the row named name: a folder opens, a file toggles its selection. */
    static void open(Dialog dialog, String name) {
        RecyclerView list = list(dialog);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.file_name)).getText().toString().equals(name)) {
                // The visible checkbox is what tells a file row from a folder row here.
                if (row.findViewById(R.id.file_checkbox).getVisibility() == View.VISIBLE) {
                    row.findViewById(R.id.file_checkbox).performClick();
                } else {
                    row.performClick();
                }
                idle();
                return;
            }
        }
        // Failing with the current listing shows what was there instead.
        throw new AssertionError(name + " not listed in " + names(dialog));
    }

    private FileChooserDialog chooser(int selectMode) {
        FileListSettings settings = new FileListSettings();
        settings.selectionMode = selectMode;
        // The extensions are lower case, yet two.JPG is listed, so the match ignores case.
        settings.extensions = new String[]{"png", "jpeg", "webp", "jpg"};
        settings.rootDirectory = root;
        FileChooserDialog dialog = new FileChooserDialog(activity, settings);
        dialog.show();
        dialog.setOnFilesPickedListener(picked::addAll);
        // Idling lets the dialog's first listing of the root finish before any rows are looked up.
        idle();
        return dialog;
    }

    @Test
    public void listsFoldersAndImagesOpensFoldersAndHandsBackSeveralFiles() {
        // Mode 1 lets several files stay selected at once.
        FileChooserDialog dialog = chooser(1);
        open(dialog, "pics");
        // deep is listed although it holds no image; notes.txt and .hidden.png are not.
        assertEquals(Arrays.asList("deep", "one.png", "two.JPG"), names(dialog));
        open(dialog, "one.png");
        open(dialog, "two.JPG");
        dialog.findViewById(R.id.file_chooser_select).performClick();
        idle();
        // Select closes the dialog as it hands the files back.
        assertFalse(dialog.isShowing());
        Collections.sort(picked);
        // Sorted before comparing because this test does not check the order in which the listener
        // receives the paths.
        assertEquals(Arrays.asList(new File(root, "pics/one.png").getPath(), new File(root, "pics/two.JPG").getPath()), picked);
    }

    @Test
    public void selectModeZeroKeepsOnlyTheLastFileAndBackGoesUp() {
        // In mode 0, picking two.JPG replaces one.png, so only the last pick is handed back.
        FileChooserDialog dialog = chooser(0);
        open(dialog, "pics");
        open(dialog, "one.png");
        open(dialog, "two.JPG");
        // Back moves up to the root, whose listing contains pics; the pick made inside pics
        // survives the move.
        dialog.onBackPressed();
        assertTrue(names(dialog).contains("pics"));
        dialog.findViewById(R.id.file_chooser_select).performClick();
        assertEquals(Arrays.asList(new File(root, "pics/two.JPG").getPath()), picked);
    }
}
