/*
 * Starts FileExplorerActivity on a small tree under external storage and drives its
 * FileBrowserFragment through list rows, menu items, the selection toolbar and dialogs. It checks
 * the listing, the action-bar title, the back stack, the files on disk and the activity's result.
 * setUp gives the files fixed modified times, so the listing order can be predicted.
 * FileChooserTest uses the static image and idle helpers, and its row helpers in turn drive the
 * move dialog here.
 */
package velvovan.filemanagment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapter.FileListAdapter;
import files.FileUtils;
import info.MoreInfoDialog;
import settings.FileExplorerPreferences;
import velvovan.iconcropapp.R;

/**
 * The explorer on a folder tree made under the storage root: listing, navigation and selection.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File tree;

    @Before
    public void setUp() throws IOException {
        // Granted before any activity starts, because the rename, move and delete tests change
        // files under this tree.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tree = new File(Environment.getExternalStorageDirectory(), "tree");
        new File(tree, "sub").mkdirs();
        // Modified times order the entries as b.png (1,000,000) < sub (2,000,000) < a.jpg
        // (3,000,000), which gives the default newest-first order a.jpg, sub, b.png.
        image(new File(tree, "b.png"), 20, 10).setLastModified(1_000_000L);
        image(new File(tree, "a.jpg"), 10, 10).setLastModified(3_000_000L);
        image(new File(tree, "sub/c.png"), 8, 8);
        // sub's time is set after c.png is written, because creating a file inside a folder
        // updates that folder's modified time.
        new File(tree, "sub").setLastModified(2_000_000L);
    }

    static File image(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A name ending in png is written as PNG and every other name as JPEG, so a.jpg and
            // two.JPG hold real JPEG data.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(
                    file.getName().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The file is returned so that setLastModified can be chained onto the call.
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FileExplorerActivity open(File folder) {
        // The folder to list is passed as the intent's data uri.
        Intent intent = new Intent(app, FileExplorerActivity.class).setData(Uri.fromFile(folder));
        FileExplorerActivity activity = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static FileBrowserFragment fragment(FileExplorerActivity activity) {
        return (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.file_explorer_container);
    }

    private static RecyclerView list(FileExplorerActivity activity) {
        RecyclerView list = fragment(activity).requireView().findViewById(R.id.file_explorer_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        // A fixed 480x1600 layout makes the RecyclerView create its rows so they can be read;
        // unlike the chooser helper, names here keeps the listing's order.
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static List<String> names(FileExplorerActivity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.explorer_name)).getText().toString());
        }
        return names;
    }

    private static View row(FileExplorerActivity activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.explorer_name)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError(name + " not listed");
    }

    private static AlertDialog latestAlert() {
        idle();
        // Idling first lets a dialog posted by the last click appear before the latest one is
        // taken.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void select(FileExplorerActivity activity, String... names) {
        // A long click starts selection with the first name, and plain clicks then add the others.
        row(activity, names[0]).performLongClick();
        for (int i = 1; i < names.length; i++) row(activity, names[i]).performClick();
    }

    @Test
    public void listsTheIntentFolderInStoredOrderAndNavigates() {
        // Arrangement 2 is stored before the activity starts, and it lists a.jpg, b.png, sub
        // instead of the newest-first order.
        FileExplorerPreferences.fromContext(app).setFileArrange(2);
        FileExplorerActivity activity = open(tree);
        assertEquals(Arrays.asList("a.jpg", "b.png", "sub"), names(activity));
        assertEquals("tree", activity.getSupportActionBar().getTitle());

        // The list starts as a grid, and the toggle menu item switches it to another layout.
        assertTrue(list(activity).getLayoutManager() instanceof GridLayoutManager);
        shadowOf(activity).clickMenuItem(R.id.explorer_toggle_layout);
        assertFalse(list(activity).getLayoutManager() instanceof GridLayoutManager);

        row(activity, "sub").performClick();
        idle();
        assertEquals(Arrays.asList("c.png"), names(activity));
        assertEquals("sub", activity.getSupportActionBar().getTitle());
        // Back from sub returns to tree with all three entries; a second back has no folder left
        // to return to and finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals("tree", activity.getSupportActionBar().getTitle());
        assertEquals(3, names(activity).size());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortsNewestFirstByDefaultAndRefusesAFolderThatIsGone() throws IOException {
        FileExplorerActivity activity = open(tree);
        assertEquals(Arrays.asList("a.jpg", "sub", "b.png"), names(activity));
        // The folder is deleted after it was listed, so its row is still there to click.
        FileUtils.deleteDirectory(new File(tree, "sub"));
        row(activity, "sub").performClick();
        idle();
        assertEquals(app.getString(R.string.path_restricted), ShadowToast.getTextOfLatestToast());
        // The refused folder adds no back-stack entry, so the count stays at 1.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void confirmedSelectionReturnsTheFilesWith567() {
        FileExplorerActivity activity = open(tree);
        select(activity, "a.jpg", "b.png");
        // Once files are selected, the selection toolbar is shown.
        assertEquals(View.VISIBLE, fragment(activity).requireView()
                .findViewById(R.id.file_explorer_selection_toolbar).getVisibility());
        fragment(activity).returnSelectedFiles();
        // The result carries code 567 and the selected uris under "selected_files"; their order is
        // not checked.
        assertEquals(567, shadowOf(activity).getResultCode());
        ArrayList<Uri> files = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("selected_files");
        assertEquals(2, files.size());
        assertTrue(files.contains(Uri.fromFile(new File(tree, "b.png"))));
    }

    private static AlertDialog rename(FileExplorerActivity activity, String name) {
        fragment(activity).requireView().findViewById(R.id.file_explorer_selection_rename).performClick();
        // The rename dialog is the alert opened by the toolbar's rename button.
        AlertDialog rename = latestAlert();
        ((EditText) rename.findViewById(R.id.file_rename_input)).setText(name);
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the next alert is returned; when the new names clash with existing
        // ones, this is the conflict prompt.
        return latestAlert();
    }

    @Test
    public void renamesOneAndSeveralWithNumberedNamesAndAsksOnConflict() {
        FileExplorerActivity activity = open(tree);
        select(activity, "a.jpg");
        // No extension typed: the old one is kept.
        rename(activity, "photo");
        assertTrue(new File(tree, "photo.jpg").exists());

        select(activity, "b.png", "photo.jpg");
        rename(activity, "pic");
        // Renamed together, the jpg gets _1 and the png _2, each keeping its own extension, and
        // sub keeps its place between them in newest-first order.
        assertEquals(Arrays.asList("pic_1.jpg", "sub", "pic_2.png"), names(activity));

        select(activity, "pic_1.jpg", "pic_2.png");
        // Renaming pic_1.jpg and pic_2.png to pic again would produce the same names, so the
        // conflict prompt names pic_1.jpg.
        AlertDialog conflict = rename(activity, "pic");
        assertEquals(app.getString(R.string.confirm_rename, "pic_1.jpg"),
                ((TextView) conflict.findViewById(R.id.file_rename_name)).getText().toString());
        ((RadioGroup) conflict.findViewById(R.id.file_rename_check)).check(R.id.file_rename_keep);
        // With keep chosen, the clashing file keeps its name, as the check on pic_1.jpg shows.
        conflict.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(tree, "pic_1.jpg").exists());
    }

    private static List<Integer> selected(FileExplorerActivity activity) {
        // getSelectedPositions gives adapter positions, so its size is the number of selected
        // rows.
        return ((FileListAdapter) list(activity).getAdapter()).getSelectedPositions();
    }

    @Test
    public void selectionIsMovedSharedDescribedAndDeleted() {
        FileExplorerActivity activity = open(tree);
        // toggleAll selects every row of the three-entry folder.
        fragment(activity).toggleAll();
        assertEquals(3, selected(activity).size());
        // After this long click only b.png is selected, as the shared stream below shows.
        select(activity, "b.png");
        fragment(activity).shareFiles();
        // The started activity is a chooser, and the send intent sits inside it as EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Only one uri is shared, yet the action is still SEND_MULTIPLE.
        assertEquals(Arrays.asList(Uri.fromFile(new File(tree, "b.png"))), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        fragment(activity).showMoreInfo(selected(activity));
        idle();
        // The info dialog is a child fragment of the browser, tagged MoreInfoDialog.
        assertTrue(fragment(activity).getChildFragmentManager().findFragmentByTag("MoreInfoDialog") instanceof MoreInfoDialog);

        fragment(activity).showMoveDialog(selected(activity));
        // The move target is picked in the in-app chooser dialog, driven here with
        // FileChooserTest's helpers.
        Dialog chooserDialog = ShadowDialog.getLatestDialog();
        // The chooser's listing starts above tree, so tree is opened before sub.
        FileChooserTest.open(chooserDialog, "tree");
        FileChooserTest.open(chooserDialog, "sub");
        chooserDialog.findViewById(R.id.file_chooser_select).performClick();
        idle();
        assertTrue(new File(tree, "sub/b.png").exists());
        // b.png is gone from the list, and sub now comes before a.jpg because moving a file into
        // it updated its modified time.
        assertEquals(Arrays.asList("sub", "a.jpg"), names(activity));

        select(activity, "a.jpg");
        fragment(activity).requireView().findViewById(R.id.file_explorer_selection_delete).performClick();
        // Delete asks for confirmation, and the file is removed only after the positive button.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(tree, "a.jpg").exists());
        assertEquals(Arrays.asList("sub"), names(activity));
    }

    @Test
    public void viewerSelectGoesOnWith567AndRenameReloads() throws IOException {
        FileExplorerActivity activity = open(tree);
        // Tapping an image outside selection mode opens OpenImage for a result.
        row(activity, "a.jpg").performClick();
        idle();
        Intent viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OpenImage.class.getName(), viewer.getComponent().getClassName());
        // The file is renamed directly on disk, without the explorer, before the viewer's result
        // comes in.
        assertTrue(new File(tree, "a.jpg").renameTo(new File(tree, "z.jpg")));
        // A result with code 926 makes the explorer reload, so the renamed file shows up.
        shadowOf(activity).receiveResult(viewer, 926, null);
        idle();
        assertTrue(names(activity).contains("z.jpg"));

        row(activity, "z.jpg").performClick();
        idle();
        viewer = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri image = viewer.getData();
        // Result code 451 with the image uri under "selected_image" is passed on as the explorer's
        // own result 567, with that file in "selected_files", and the activity then finishes.
        shadowOf(activity).receiveResult(viewer, 451, new Intent().putExtra("selected_image", image));
        idle();
        assertEquals(567, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(Uri.fromFile(new File(tree, "z.jpg"))),
                shadowOf(activity).getResultIntent().getParcelableArrayListExtra("selected_files"));
        assertTrue(activity.isFinishing());
    }
}
