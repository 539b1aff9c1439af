/*
 * Robolectric tests that pick images on ImageSelectActivity, open RecentFilesActivity from its
 * menu and compare what the screen lists with what RecentImagesStore reads back. setUp sends
 * RxJava's io work to the calling thread before building a fresh main screen, and tearDown undoes
 * that change. Images reach the store only through pickOnMainScreen, and the recent screen is
 * always built from the exact intent the main screen started. listed gives the screen's order and
 * stored gives the store's order; the delete test shows that the two orders can differ.
 */
package velvovan.iconcropapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import adapter.ImageAdapter;
import adapters.SharedFilesAdapter;
import app.settings.SettingsStore;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import model.CropItem;
import renvarex.RecentImagesStore;
import renvarex.RenvaRexDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The recent files screen as the main screen opens it, and the stored history behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentFilesActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ImageSelectActivity main;
    /**
     * Set by openRecentFiles to the intent the main screen started; returning a result to the main
     * screen needs this same intent for receiveResult.
     */
    private Intent recentRequest;

    @Before
    public void setUp() {
        // Queries run on the calling thread, so each step is finished when the looper is idle.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        main = Robolectric.buildActivity(ImageSelectActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Puts the default schedulers back so the trampoline override does not carry over to tests
        // that run later in the same process.
        RxJavaPlugins.reset();
    }

    private Uri image(String name) throws IOException {
        // Files with the same name share one path, so a second call with that name overwrites the
        // first file.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks each image on the main screen in turn, as the photo picker hands it back. */
    private void pickOnMainScreen(Uri... uris) throws InterruptedException {
        for (Uri uri : uris) {
            main.onPickedPhotos(new Intent().setData(uri));
            // Lets the clock move between picks so each new record gets a later time than the one
            // before; the newest-first checks rely on that order being strict.
            Thread.sleep(5);
        }
    }

    private ActivityController<RecentFilesActivity> openRecentFiles() {
        // The main screen is expected to answer this menu item with startActivityForResult, which
        // the next line reads back.
        shadowOf(main).clickMenuItem(R.id.recent_files);
        // Reading the started intent also takes it off the shadow's queue, so each open needs its
        // own menu click.
        recentRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecentFilesActivity.class.getName(), recentRequest.getComponent().getClassName());
        ActivityController<RecentFilesActivity> controller =
                Robolectric.buildActivity(RecentFilesActivity.class, recentRequest).setup();
        // Runs the tasks posted to the main looper during setup, so the list is filled before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static RecyclerView list(RecentFilesActivity activity) {
        RecyclerView list = activity.findViewById(R.id.shared_files);
        // A RecyclerView creates no view holders until it is measured and laid out; without this,
        // row() would get null for every position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> listed(RecentFilesActivity activity) {
        List<String> uris = new ArrayList<>();
        for (CropItem item : ((SharedFilesAdapter) list(activity).getAdapter()).getItems()) {
            uris.add(item.getOriginalUri().toString());
        }
        return uris;
    }

    private List<String> stored() {
        List<String> uris = new ArrayList<>();
        for (CropItem item : new RecentImagesStore(context).queryAll().blockingFirst()) {
            uris.add(item.getOriginalUri().toString());
        }
        return uris;
    }

    private static View row(RecentFilesActivity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void pickedImagesAreListedNewestFirstAndReopenReadsTheSameRecords() throws Exception {
        Uri first = image("first.png");
        Uri second = image("second.png");
        pickOnMainScreen(first, second);

        RecentFilesActivity recent = openRecentFiles().get();
        assertEquals(Arrays.asList(second.toString(), first.toString()), listed(recent));
        assertEquals(View.GONE, recent.findViewById(R.id.no_files_container).getVisibility());
        // Finishing and then opening again through the main screen makes the second check read the
        // stored rows instead of the first screen's list.
        recent.finish();

        assertEquals(Arrays.asList(second.toString(), first.toString()), listed(openRecentFiles().get()));
    }

    @Test
    public void addReturnsTheSelectionToTheMainScreen() throws Exception {
        Uri first = image("first.png");
        Uri second = image("second.png");
        pickOnMainScreen(first, second);
        RecentFilesActivity recent = openRecentFiles().get();

        // Row 1 is the first image and row 0 is the second; clicking row 0 twice selects it and
        // then deselects it, so only the first image stays selected.
        row(recent, 1).performClick();
        row(recent, 0).performClick();
        row(recent, 0).performClick();
        shadowOf(recent).clickMenuItem(R.id.action_add_image);

        ShadowActivity shadow = shadowOf(recent);
        assertEquals(123, shadow.getResultCode());
        assertTrue(recent.isFinishing());
        // The selection comes back as a parcelable list under result, inside a Bundle under
        // recent_files.
        Bundle bundle = shadow.getResultIntent().getBundleExtra("recent_files");
        ArrayList<CropItem> result = bundle.getParcelableArrayList("result");
        assertEquals(1, result.size());
        assertEquals(first, result.get(0).getOriginalUri());

        // Hands the result to the main screen as the framework would, with the same request
        // intent, so its image list takes the one returned item.
        shadowOf(main).receiveResult(recentRequest, 123, shadow.getResultIntent());
        RecyclerView mainList = main.findViewById(R.id.image_list);
        List<CropItem> images = ((ImageAdapter) mainList.getAdapter()).getListOfImages();
        assertEquals(1, images.size());
        assertEquals(first, images.get(0).getOriginalUri());
    }

    @Test
    public void addWithNoSelectionShowsTheNotice() throws Exception {
        pickOnMainScreen(image("first.png"));
        RecentFilesActivity recent = openRecentFiles().get();

        shadowOf(recent).clickMenuItem(R.id.action_add_image);

        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(context.getString(R.string.select_files_warning),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertFalse(recent.isFinishing());
    }

    @Test
    public void deleteRemovesOneRowAndItsRecordAndClearEmptiesBoth() throws Exception {
        Uri first = image("first.png");
        Uri second = image("second.png");
        Uri third = image("third.png");
        pickOnMainScreen(first, second, third);
        RecentFilesActivity recent = openRecentFiles().get();

        // The list holds third, second, first, so position 1 is the second image; its overflow
        // button opens a popup menu.
        row(recent, 1).findViewById(R.id.shared_file_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(third.toString(), first.toString()), listed(recent));
        // The store yields first before third, the reverse of the screen's order, so the two
        // orders are compared separately.
        assertEquals(Arrays.asList(first.toString(), third.toString()), stored());

        // Clearing empties the list and the table together and brings back the empty-state
        // container.
        shadowOf(recent).clickMenuItem(R.id.clear_cache);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(listed(recent).isEmpty());
        assertTrue(stored().isEmpty());
        assertEquals(View.VISIBLE, recent.findViewById(R.id.no_files_container).getVisibility());
    }

    @Test
    public void historyKeepsAtMostOneOverTheMaximumAndDropsTheOldest() throws Exception {
        int max = SettingsStore.create(context).getMaxValue();
        List<CropItem> history = new ArrayList<>();
        // Inserts max + 1 rows with times of 1000 ms plus i, so old/0 is the oldest. With a max of
        // 10, for example, 11 rows are stored, the pick makes 12, and old/0 is the row that goes.
        for (int i = 0; i <= max; i++) {
            history.add(new CropItem(null, Uri.parse("file:///old/" + i + ".png"), null, null, false, false, new Date(1000L + i)));
        }
        new RecentImagesStore(context).insertAll(history);

        Uri picked = image("picked.png");
        pickOnMainScreen(picked);

        List<String> uris = stored();
        assertEquals(max + 1, uris.size());
        assertFalse(uris.contains("file:///old/0.png"));
        assertTrue(uris.contains("file:///old/1.png"));
        assertTrue(uris.contains(picked.toString()));
    }

    @Test
    public void rowWithDefaultCreatedAtAndNoCropIsReadWithTheCurrentTimeAndItsFlags() {
        long before = System.currentTimeMillis();
        // Only image_uri and image_was_saved are given, so the id, the creation time, the cropped
        // uri and the selected flag all come from the table's defaults.
        new RenvaRexDbHelper(context).getWritableDatabase()
                .execSQL("insert into recent_images(image_uri, image_was_saved) values (?, 1)", new Object[] {"file:///a.png"});

        List<CropItem> items = new RecentImagesStore(context).queryAll().blockingFirst();

        assertEquals(1, items.size());
        // The first row of a fresh database gets id 1, which is read back as the string "1".
        assertEquals("1", items.get(0).getId());
        assertEquals(null, items.get(0).getCroppedUri());
        // The time read back is no earlier than the moment taken just before the insert.
        assertTrue(items.get(0).getCreatedAt().getTime() >= before);
        assertFalse(items.get(0).isSelected());
        assertTrue(items.get(0).isSaved());
    }
}
