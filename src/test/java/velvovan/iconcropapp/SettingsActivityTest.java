/*
 * Robolectric tests that open SettingsActivity from the main screen's menu, change its widgets and
 * dialogs, save, and then read the outcome from SettingsStore. The test and the screen share one
 * store on the application context, so values seeded before openSettings appear in the widgets and
 * saved values can be checked afterwards. BillingService's paid flag is static and is reset to
 * false before each test. The gold tests set the flag, press the buy button, and pause and resume
 * the screen before checking what is unlocked. Dialogs that are shown as DialogFragments are found
 * through shownDialog after the looper has run.
 */
package velvovan.iconcropapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import app.crop.dialog.MaxSizeDialogFragment;
import app.crop.dialog.RoundFactorDialog;
import app.settings.SettingsStore;
import billing.BillingService;
import filechooser.FileChooserDialog;
import files.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The settings screen as the main screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Seeded before a screen opens and read after a save.
     */
    private SettingsStore store;

    @Before
    public void setUp() {
        store = SettingsStore.create(context);
        // The flag outlives a test, so it is set false here and only the test that needs it turns
        // it on.
        BillingService.setPaid(false);
    }

    private ActivityController<SettingsActivity> openSettings() {
        // A new main screen is built on every call, so each open in a test goes through the menu
        // as a user would.
        ImageSelectActivity main = Robolectric.buildActivity(ImageSelectActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static Dialog shownDialog(SettingsActivity activity, Class<? extends DialogFragment> type) {
        // DialogFragment.show commits a fragment transaction that runs on the main looper; idling
        // first makes the fragment and its dialog exist.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = null;
        // If several fragments match, the last one in the manager's list wins; if none matches,
        // the assertNotNull below fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) shown = ((DialogFragment) fragment).getDialog();
        }
        assertNotNull(shown);
        return shown;
    }

    @Test
    public void showsStoredValuesAndSavesChangesWith250() {
        store.setSelectedFormat(2);
        store.setSquareImageCrop(true);
        store.setShowSizeInfo(false);
        SettingsActivity settings = openSettings().get();
        Spinner format = settings.findViewById(R.id.text_spinner);
        CheckBox square = settings.findViewById(R.id.square_image_crop);
        CheckBox sizeInfo = settings.findViewById(R.id.show_crop_info);
        CheckBox roundPopup = settings.findViewById(R.id.show_round_crop_factor);
        CheckBox filePicker = settings.findViewById(R.id.show_popup_file_picker);
        // There are three formats, so position 2, which was seeded above, is the last one.
        assertEquals(3, format.getCount());
        assertEquals(2, format.getSelectedItemPosition());
        assertTrue(square.isChecked());
        assertFalse(sizeInfo.isChecked());
        // The round-factor popup box starts checked even though nothing was seeded for it.
        assertTrue(roundPopup.isChecked());

        format.setSelection(1);
        square.setChecked(false);
        sizeInfo.setChecked(true);
        roundPopup.setChecked(false);
        filePicker.setChecked(false);
        // Saving sets result 250, shows the saved toast, finishes the screen and writes each
        // widget to the store.
        shadowOf(settings).clickMenuItem(R.id.action_save);

        assertEquals(250, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        assertEquals(context.getString(R.string.settings_saved_label), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.getSelectedFormat());
        assertFalse(store.isSquareImageCrop());
        assertTrue(store.isShowSizeInfo());
        assertFalse(store.isSkipPopupRoundSet());
        assertFalse(store.isSkipFilePicker());
    }

    @Test
    public void pickedOutputFolderIsShownAndSaved() {
        File folder = new File(FileUtils.getRootDirectory(context), "IconsOut");
        // mkdirs returns false if the folder already exists, so the folder must be new in this
        // test's storage.
        assertTrue(folder.mkdirs());
        SettingsActivity settings = openSettings().get();

        settings.findViewById(R.id.path_chooser).performClick();
        Dialog chooser = shownDialog(settings, FileChooserDialog.class);
        ListView folders = chooser.findViewById(R.id.folder_chooser_list);
        // The chooser lists folder names; the loop finds the position of IconsOut among them.
        int position = -1;
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("IconsOut".equals(folders.getAdapter().getItem(i))) position = i;
        }
        // Passes no view and uses the position as both position and id, the same arguments the
        // list's item listener receives for a tap.
        folders.performItemClick(null, position, position);
        chooser.findViewById(R.id.folder_chooser_select).performClick();

        // The picked folder is shown as its absolute path before anything is saved.
        assertEquals(folder.getAbsolutePath(), ((TextView) settings.findViewById(R.id.path_info)).getText().toString());
        shadowOf(settings).clickMenuItem(R.id.action_save);
        assertEquals(folder.getAbsolutePath(), store.getAppDirectory(context));

        // A second save that only changes the format keeps the folder chosen by the first save.
        settings = openSettings().get();
        ((Spinner) settings.findViewById(R.id.text_spinner)).setSelection(1);
        shadowOf(settings).clickMenuItem(R.id.action_save);
        assertEquals(folder.getAbsolutePath(), store.getAppDirectory(context));
    }

    @Test
    public void goldFeaturesStayLockedWhenThePurchaseIsUnpaid() {
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        assertFalse(settings.findViewById(R.id.set_round_corner_button).isEnabled());
        assertFalse(settings.findViewById(R.id.set_custom_size_btn).isEnabled());

        settings.findViewById(R.id.buy_golden_app).performClick();
        // The screen is paused and resumed as when the purchase flow returns; with the purchase
        // unpaid, nothing unlocks.
        controller.pause().resume();

        assertFalse(store.isGoldApp());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.gold_item_container).getVisibility());
        assertFalse(settings.findViewById(R.id.set_round_corner_button).isEnabled());
        assertFalse(settings.findViewById(R.id.set_custom_size_btn).isEnabled());
    }

    @Test
    public void withGoldTheRadiusAndAValidCustomSizeAreStored() {
        // The flag is paid before the screen opens, so the buy button and the resume unlock the
        // gold features and hide their container.
        BillingService.setPaid(true);
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.buy_golden_app).performClick();
        controller.pause().resume();
        assertEquals(View.GONE, settings.findViewById(R.id.gold_item_container).getVisibility());

        settings.findViewById(R.id.set_round_corner_button).performClick();
        AlertDialog round = (AlertDialog) shownDialog(settings, RoundFactorDialog.class);
        ((SeekBar) round.findViewById(R.id.round_factor_seek_bar)).setProgress(12);
        round.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.corner_radius, "12"),
                ((TextView) settings.findViewById(R.id.info_round_corner_label)).getText().toString());

        settings.findViewById(R.id.set_custom_size_btn).performClick();
        AlertDialog size = (AlertDialog) shownDialog(settings, MaxSizeDialogFragment.class);
        ((EditText) size.findViewById(R.id.width_info)).setText("640");
        ((EditText) size.findViewById(R.id.height_info)).setText("480");
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(640, store.getCustomWidth());
        assertEquals(480, store.getCustomHeight());

        settings.findViewById(R.id.set_custom_size_btn).performClick();
        size = (AlertDialog) shownDialog(settings, MaxSizeDialogFragment.class);
        EditText width = size.findViewById(R.id.width_info);
        // A width of 0 marks the field with an error as soon as it is typed.
        width.setText("0");
        assertNotNull(width.getError());
        // Pressing the positive button with the bad width shows the invalid_data_scale toast and
        // keeps the stored 640.
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.invalid_data_scale), ShadowToast.getTextOfLatestToast());
        assertEquals(640, store.getCustomWidth());

        shadowOf(settings).clickMenuItem(R.id.action_save);
        // The radius is checked only after the screen's own save.
        assertEquals(12f, store.getRoundCornerRadius(), 0f);
    }
}
