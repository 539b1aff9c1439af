/*
 * Shows the crop screen's dialogs as fragments inside a small host activity, presses their buttons
 * with the main looper idled, and checks the exact calls each dialog makes back to the host. The
 * host implements both dialog listener interfaces, so whatever a dialog sends lands in one shared
 * list in arrival order. An empty list therefore means nothing was sent at all.
 */
package app.crop.dialog;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.imagepick.CropHost;
import billing.BillingService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velvovan.iconcropapp.R;
import velvovan.iconcropapp.cropper.CropImageView;

/** Rules of the crop dialogs that the crop screen's tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {

    /** Records what the dialogs send, as the crop screen receives it. */
    public static class Host extends CropHost implements CustomCropDialogFragment.CropDialogListener,
            ImageSizeDialog.ResizeListener {
        /**
         * One formatted entry per listener call, so the whole sequence can be compared with a
         * single assertEquals.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is already in place when the activity
            // and the dialogs it hosts are created.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCropConfirmed(int customWidth, int customHeight, CropImageView.CropShape cropShape) {
            calls.add("crop " + customWidth + "x" + customHeight + " " + cropShape);
        }

        @Override
        public void onResize(float scaleFactor, boolean saveImage) {
            calls.add("resize " + scaleFactor + " " + saveImage);
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }
    }

    private Host host;

    @Before
    public void setUp() {
        host = Robolectric.setupActivity(Host.class);
    }

    private AlertDialog show(DialogFragment fragment) {
        fragment.show(host.getSupportFragmentManager(), null);
        // Showing a DialogFragment commits a fragment transaction that runs later; idling the main
        // looper runs it, so getDialog returns the created dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets any work the click posts run before the test reads the host's calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withGoldTheChosenShapeIsSentWithTheTypedSize() {
        BillingService.setPaid(true);
        // This first dialog is only used for its buy button; the fields that get filled in belong
        // to a second dialog shown afterwards.
        show(CustomCropDialogFragment.newInstance(null, new Rect(0, 0, 30, 20))).findViewById(R.id.buy_golden_app).performClick();
        AlertDialog gold = show(CustomCropDialogFragment.newInstance(null, new Rect(0, 0, 30, 20)));
        gold.findViewById(R.id.circle_button).performClick();
        ((EditText) gold.findViewById(R.id.width_info)).setText("12");
        press(gold, BUTTON_POSITIVE);
        // Only the width was typed, so the height comes from the 30x20 rectangle passed in, and
        // the circle button is sent as OVAL.
        assertEquals(Arrays.asList("crop 12x20 OVAL"), host.calls);
    }

    @Test
    public void imageSizeStartsAtThePassedScaleAndShowsTheSizeItGives() throws Exception {
        File file = new File(host.getCacheDir(), "size.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 40x20 image at scale 50 gives a width of 20.
        AlertDialog dialog = show(ImageSizeDialog.newInstanceWithSaveButton(Uri.fromFile(file), false, 50f));
        TextView width = dialog.findViewById(R.id.width_data);
        String expected = host.getString(R.string.width_px_s, "20");
        // The width text is filled in asynchronously, so the loop polls for up to 500 rounds of 10
        // ms and idles the main looper each time to deliver the update.
        for (int i = 0; i < 500 && !expected.contentEquals(width.getText()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, width.getText().toString());
        // The negative button sends a resize with the scale the dialog was opened with and the
        // save flag false.
        press(dialog, BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("resize 50.0 false"), host.calls);
    }

    @Test
    public void imageSizeOutOfRangeIsNotSent() {
        AlertDialog dialog = show(ImageSizeDialog.newInstanceWithSaveButton(null, false, 50f));
        EditText scale = dialog.findViewById(R.id.scaleFactor);
        scale.setText("150");
        // The error appears as soon as the text changes, before any button is pressed.
        assertEquals(host.getString(R.string.scale_factor_error), scale.getError().toString());
        press(dialog, BUTTON_NEGATIVE);
        // With an out-of-range value the negative button sends nothing, not even a cancel.
        assertTrue(host.calls.isEmpty());
    }
}
