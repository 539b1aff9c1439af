/*
 * Robolectric tests for CropImageActivity that write a gradient PNG, start the screen with the
 * three extras the main screen uses, and wait until the image has loaded before pressing buttons.
 * Results are checked either on the crop window (getCropRect, in image pixels) or on the bitmap
 * decoded from the returned Uri; because of the gradient, a result pixel's colour shows which
 * source pixel it came from. Every wait goes through waitFor, which runs the main looper between
 * short sleeps, because loading and saving finish off the main thread and post back. controller
 * keeps the latest screen's controller so a test can recreate it, and setUp clears the static paid
 * flag.
 */
package velvovan.iconcropapp.cropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import app.settings.SettingsStore;
import billing.BillingService;
import com.velvovan.android.photocrop.PhotoCrop;
import model.CropItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import velvovan.iconcropapp.R;

/**
 * The crop screen launched as the main screen launches it: the CropItem, the result Uri and the
 * scale extras.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SettingsStore store;
    /**
     * Replaced by every start, so recreate always acts on the most recent screen.
     */
    private ActivityController<CropImageActivity> controller;

    @Before
    public void setUp() {
        store = SettingsStore.create(context);
        // The flag is static; a test that turns it on would otherwise unlock gold features for the
        // next test.
        BillingService.setPaid(false);
    }

    /** A PNG whose pixel (x, y) is rgb(4x, 4y, 128). */
    private Uri image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Channels stay within 0..255 only for coordinates below 64; the pixel checks use
                // the 50x40 images.
                bitmap.setPixel(x, y, Color.rgb(4 * x, 4 * y, 128));
            }
        }
        File file = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private CropImageActivity launch(Uri source) throws Exception {
        CropImageActivity activity = start(source);
        waitLoaded(activity);
        return activity;
    }

    private CropImageActivity start(Uri source) throws Exception {
        CropItem item = new CropItem();
        item.setOriginalUri(source);
        // createTempFile reserves a unique name; deleting the file leaves the result Uri pointing
        // at a file the screen has to write.
        File result = File.createTempFile("cropped", "cropped", context.getCacheDir());
        result.delete();
        Intent intent = new Intent(context, CropImageActivity.class)
                .putExtra("CROP_IMAGE_EXTRA_SOURCE_IMAGE_ITEM", item)
                .putExtra("CROP_IMAGE_EXTRA_RESULT", Uri.fromFile(result))
                .putExtra("CROP_IMAGE_EXTRA_SCALE_VALUE", 100f);
        // setup returns before the image is decoded, which is why launch waits and start alone
        // does not.
        controller = Robolectric.buildActivity(CropImageActivity.class, intent).setup();
        return controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds of 10 ms, about 20 seconds, each running the main looper so posted
        // results arrive; the final assert fails the test if the condition never held.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void waitLoaded(CropImageActivity activity) throws InterruptedException {
        TextView info = activity.findViewById(R.id.original_picture_size);
        // A non-zero crop window and a filled size label together mark the end of loading.
        waitFor(() -> view(activity).getCropRect().width() > 0 && info.getText().length() > 0);
    }

    private static CropImageView view(Activity activity) {
        return activity.findViewById(R.id.cropImageView);
    }

    /** Presses the button and returns the result intent once the screen has finished with 203. */
    private static Intent finish(Activity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        waitFor(activity::isFinishing);
        // 203 is the result code for both Done and Save.
        assertEquals(203, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static Bitmap decode(Uri uri) {
        // Reads by path, so it only works for file Uris, which are what these tests return.
        return BitmapFactory.decodeFile(uri.getPath());
    }

    @Test
    public void doneReturnsTheCropRectOfTheRotatedImage() throws Exception {
        CropImageActivity activity = launch(image("free", 50, 40));
        CropImageView view = view(activity);
        // The window (5,10)-(35,30) is 30x20. Its top-left result pixel comes from image pixel (5,
        // 10), rgb(20, 40, 128), and its bottom-right one from (34, 29), the last pixel inside the
        // right and bottom edges.
        view.setCropRect(new Rect(5, 10, 35, 30));
        Bitmap cropped = decode(finish(activity, R.id.buttonDone).getData());
        assertEquals(30, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        assertEquals(Color.rgb(20, 40, 128), cropped.getPixel(0, 0));
        assertEquals(Color.rgb(4 * 34, 4 * 29, 128), cropped.getPixel(29, 19));

        activity = launch(image("turn", 50, 40));
        view(activity).setCropRect(new Rect(0, 0, 50, 10));
        // Turning right makes the 50x40 image 40x50; the top strip y 0..10 lands at x 40-10=30 to
        // 40 over the full height 0..50.
        activity.findViewById(R.id.buttonRotateRight).performClick();
        assertEquals(new Rect(30, 0, 40, 50), view(activity).getCropRect());
        cropped = decode(finish(activity, R.id.buttonDone).getData());
        assertEquals(10, cropped.getWidth());
        assertEquals(50, cropped.getHeight());
    }

    @Test
    public void shapesKeepTheCropRectSize() throws Exception {
        int[] buttons = {R.id.button_square, R.id.buttonOval, R.id.buttonHeart, R.id.round_corner};
        for (int button : buttons) {
            // Each shape gets a fresh screen, so every shape starts from the default window.
            CropImageActivity activity = launch(image("shape", 50, 40));
            activity.findViewById(button).performClick();
            Rect rect = view(activity).getCropRect();
            // The rect is read after the shape button is pressed, so the result size is compared
            // with the window the shape left.
            Bitmap cropped = decode(finish(activity, R.id.buttonDone).getData());
            assertEquals(rect.width(), cropped.getWidth());
            assertEquals(rect.height(), cropped.getHeight());
        }
    }

    private static AlertDialog dialog(CropImageActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the dialog by the tag the screen shows it under; this throws if no fragment has
        // that tag.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling lets the work posted by the button's handler run before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Dialog dialog, String width, String height) {
        ((EditText) dialog.findViewById(R.id.width_info)).setText(width);
        ((EditText) dialog.findViewById(R.id.height_info)).setText(height);
    }

    @Test
    public void saveWritesTheShapeInTheChosenFormat() throws Exception {
        File folder = new File(context.getFilesDir(), "saved");
        // Saving writes into this folder, and format 1 gives the file a .jpeg name.
        store.setAppDirectory(folder.getAbsolutePath());
        store.setSelectedFormat(1);
        CropImageActivity activity = launch(image("save", 50, 40));
        activity.findViewById(R.id.buttonOval).performClick();
        Intent result = finish(activity, R.id.buttonSave);
        assertTrue(result.getBooleanExtra("file_saved", false));
        File saved = new File(result.getData().getPath());
        assertEquals(folder, saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpeg"));
        // The oval's window on the 50x40 image is 32 wide, narrower than the 40-wide default
        // (5,4)-(45,36).
        assertEquals(32, decode(result.getData()).getWidth());
        assertEquals(context.getString(R.string.file_was_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratioPresetFixesTheWindowAndBadEntriesAreRefused() throws Exception {
        CropImageActivity activity = launch(image("ratio", 160, 90));
        activity.findViewById(R.id.custom_ratio).performClick();
        AlertDialog ratio = dialog(activity, "SetCustomAspectRatioFragment");
        // (32, 9, 128, 81) is a 96x72 window, exactly 4:3, and it is centred: (160-96)/2 = 32 and
        // (90-72)/2 = 9.
        ratio.findViewById(R.id.button4_3).performClick();
        press(ratio, DialogInterface.BUTTON_POSITIVE);
        assertEquals(new Rect(32, 9, 128, 81), view(activity).getCropRect());

        // A width of 0 and a width of 10001 are both refused with the ratio toast, and the 4:3
        // window stays in place.
        for (String bad : new String[]{"0", "10001"}) {
            activity.findViewById(R.id.custom_ratio).performClick();
            ratio = dialog(activity, "SetCustomAspectRatioFragment");
            type(ratio, bad, "1");
            press(ratio, DialogInterface.BUTTON_POSITIVE);
            assertEquals(context.getString(R.string.invalid_data_crop_ratio), ShadowToast.getTextOfLatestToast());
            assertEquals(new Rect(32, 9, 128, 81), view(activity).getCropRect());
        }
    }

    @Test
    public void customSizeNeedsGoldAndMaxSizeTakesTheWholeImage() throws Exception {
        CropImageActivity activity = launch(image("locked", 50, 40));
        Rect before = view(activity).getCropRect();
        activity.findViewById(R.id.custom_value).performClick();
        AlertDialog custom = dialog(activity, "SetCustomCropDataFragment");
        // While unpaid, the width field is disabled, so the typed 20x10 is ignored and the window
        // stays as it was.
        assertFalse(custom.findViewById(R.id.width_info).isEnabled());
        type(custom, "20", "10");
        press(custom, DialogInterface.BUTTON_POSITIVE);
        assertEquals(before, view(activity).getCropRect());

        BillingService.setPaid(true);
        activity.findViewById(R.id.custom_value).performClick();
        // Buys from the dialog with the flag paid; the next screen launched is the one checked for
        // unlocked fields.
        dialog(activity, "SetCustomCropDataFragment").findViewById(R.id.buy_golden_app).performClick();
        activity = launch(image("gold", 50, 40));
        activity.findViewById(R.id.custom_value).performClick();
        custom = dialog(activity, "SetCustomCropDataFragment");
        type(custom, "20", "10");
        press(custom, DialogInterface.BUTTON_POSITIVE);
        // 20x10 centred on 50x40 gives left (50-20)/2 = 15 and top (40-10)/2 = 15.
        assertEquals(new Rect(15, 15, 35, 25), view(activity).getCropRect());

        activity.findViewById(R.id.max_size_button).performClick();
        assertEquals(new Rect(0, 0, 50, 40), view(activity).getCropRect());
    }

    @Test
    public void resizeReloadsTheSmallerImage() throws Exception {
        CropImageActivity activity = launch(image("resize", 50, 40));
        activity.findViewById(R.id.resize_image).performClick();
        AlertDialog resize = dialog(activity, "SetScaleFactorFragment");
        // This dialog does not show its positive button; the entered scale is applied through the
        // negative button.
        assertFalse(resize.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        ((EditText) resize.findViewById(R.id.scaleFactor)).setText("50");
        press(resize, DialogInterface.BUTTON_NEGATIVE);
        // A scale of 50 halves the 50x40 image to 25x20, which is reloaded as the new whole image.
        waitFor(() -> view(activity).getWholeImageRect().width() == 25);
        assertEquals(20, view(activity).getWholeImageRect().height());
        TextView info = activity.findViewById(R.id.original_picture_size);
        waitFor(() -> info.getText().toString().equals(activity.getString(R.string.photo_info_label, 25, 20)));
        // A rotation keeps the smaller image and its scale.
        CropImageActivity turned = controller.recreate().get();
        waitFor(() -> view(turned).getWholeImageRect().width() == 25);
        turned.findViewById(R.id.resize_image).performClick();
        // The dialog shows the kept scale as the float text 50.0.
        assertEquals("50.0", ((EditText) dialog(turned, "SetScaleFactorFragment").findViewById(R.id.scaleFactor)).getText().toString());
    }

    @Test
    public void zoomOpensThePhotoEditorAndItsResultIsLoaded() throws Exception {
        CropImageActivity activity = launch(image("zoom", 50, 40));
        activity.findViewById(R.id.buttonZoomCrop).performClick();
        Intent editorIntent = shadowOf(activity).getNextStartedActivity();
        // The editor is built from the intent the crop screen started, so it gets exactly the
        // extras the crop screen put on that intent.
        Activity editor = Robolectric.buildActivity(
                com.velvovan.android.photocrop.PhotoCropActivity.class, editorIntent).setup().get();
        ViewGroup content = editor.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(69, shadowOf(editor).getResultCode());
        Intent edited = shadowOf(editor).getResultIntent();
        Uri output = edited.getParcelableExtra("com.example.android.photocrop.OutputUri");
        assertTrue(new File(output.getPath()).length() > 0);

        // Delivering result 69 back makes the crop screen load the edited file, and the image
        // keeps its width of 50.
        shadowOf(activity).receiveResult(editorIntent, 69, edited);
        waitFor(() -> output.equals(view(activity).getImageUri()) && view(activity).getWholeImageRect().width() == 50);
    }

    @Test
    public void anotherImageReplacesTheCurrentOneAndIsReturned() throws Exception {
        CropImageActivity activity = launch(image("first", 50, 40));
        Uri second = image("second", 30, 30);
        activity.findViewById(R.id.button_select_image).performClick();
        // The select button opens a choice dialog; the native picker asks the system with
        // ACTION_OPEN_DOCUMENT.
        ShadowDialog.getLatestDialog().findViewById(R.id.native_file_picker).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(second));
        // The 30x30 image has replaced the 50x40 one once its width reads 30.
        waitFor(() -> view(activity).getWholeImageRect().width() == 30);
        activity.findViewById(R.id.buttonZoomCrop).performClick();
        // The zoom editor now gets the new image as its input.
        assertEquals(second, shadowOf(activity).getNextStartedActivity().getParcelableExtra(PhotoCrop.EXTRA_INPUT_URI));
        Intent result = finish(activity, R.id.buttonDone);
        assertEquals(second, result.getParcelableExtra("added_new_uri"));
        // The default window takes 80% of each side (40x32 on 50x40), so on a 30x30 image it is 24
        // wide.
        assertEquals(24, decode(result.getData()).getWidth());
    }

    @Test
    public void inAppChooserReplacesTheImage() throws Exception {
        // The picked file is moved to external storage with write permission granted, and the
        // in-app chooser is expected to list it there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.png");
        new File(image("picked", 30, 30).getPath()).renameTo(picked);
        CropImageActivity activity = launch(image("chooser", 50, 40));
        activity.findViewById(R.id.button_select_image).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.skip_select)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_file_picker).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        RecyclerView list = chooser.findViewById(R.id.file_chooser_list);
        // The list has no rows until it is measured and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.file_name)).getText().toString().equals("picked.png")) {
                row.findViewById(R.id.file_checkbox).performClick();
            }
        }
        chooser.findViewById(R.id.file_chooser_select).performClick();
        waitFor(() -> view(activity).getWholeImageRect().width() == 30);
        // The remembered chooser opens at once the next time.
        activity.findViewById(R.id.button_select_image).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.file_chooser_list));
        // Done returns the chosen file's Uri as added_new_uri, so the caller learns which image
        // was used.
        assertEquals(Uri.fromFile(picked), finish(activity, R.id.buttonDone).getParcelableExtra("added_new_uri"));
    }

    @Test
    public void failedLoadReturns204AndCloseOrBackCancel() throws Exception {
        // Uses start rather than launch: the missing file never loads, so there is nothing to wait
        // for except the finish.
        CropImageActivity activity = start(Uri.fromFile(new File(context.getCacheDir(), "missing.png")));
        waitFor(activity::isFinishing);
        assertEquals(204, shadowOf(activity).getResultCode());
        // On failure, the result intent carries a CropImage.ActivityResult under the key the
        // request used for the output Uri, and its error is set.
        CropImage.ActivityResult result = shadowOf(activity).getResultIntent().getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
        assertNotNull(result.getError());

        activity = launch(image("close", 50, 40));
        activity.findViewById(R.id.button_close).performClick();
        assertTrue(activity.isFinishing());
        // Closing needs no waiting, because the screen finishes at once with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = launch(image("back", 50, 40));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Touches the image view at a point of the image, as FIT_CENTER shows it. */
    private static void touch(CropImageView view, int action, float x, float y) {
        // FIT_CENTER scales by the smaller of the two ratios and centres the 50x40 image. For a
        // 1000x1000 view the scale is 20 and top is (1000-800)/2 = 100, so image point (25, 20)
        // lands at (500, 500). The 50 and 40 are fixed, so this mapping only works for the 50x40
        // images.
        float scale = Math.min(view.getWidth() / 50f, view.getHeight() / 40f);
        float left = (view.getWidth() - 50 * scale) / 2;
        float top = (view.getHeight() - 40 * scale) / 2;
        view.getImageView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, left + x * scale, top + y * scale, 0));
    }

    @Test
    public void dragMovesTheWindowInsideTheImageAndCornersKeepAFixedRatio() throws Exception {
        CropImageActivity activity = launch(image("drag", 50, 40));
        CropImageView view = view(activity);
        // The default window covers 80% of each side and is centred: 40x32 at (5, 4).
        assertEquals(new Rect(5, 4, 45, 36), view.getCropRect());
        touch(view, MotionEvent.ACTION_DOWN, 25, 20);
        // Dragging the middle 20 pixels right would push the right edge to 65, but it stops at the
        // image edge of 50, so the window moves only 5.
        touch(view, MotionEvent.ACTION_MOVE, 45, 20);
        touch(view, MotionEvent.ACTION_UP, 45, 20);
        assertEquals(new Rect(10, 4, 50, 36), view.getCropRect());
        assertEquals(activity.getString(R.string.crop_label, 40, 32),
                ((TextView) activity.findViewById(R.id.picture_size_crop)).getText().toString());

        activity.findViewById(R.id.button_square).performClick();
        // The square takes the shorter side, 32, and is centred on the image: left (50-32)/2 = 9
        // and top (40-32)/2 = 4.
        assertEquals(new Rect(9, 4, 41, 36), view.getCropRect());
        touch(view, MotionEvent.ACTION_DOWN, 41, 36);
        // Dragging the bottom-right corner to (20, 30) gives a width of 11 and a height of 26; the
        // fixed 1:1 ratio keeps the smaller 11, so the corner ends at (20, 15).
        touch(view, MotionEvent.ACTION_MOVE, 20, 30);
        assertEquals(new Rect(9, 4, 20, 15), view.getCropRect());
    }
}
