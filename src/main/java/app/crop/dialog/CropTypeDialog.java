/*
 * Shows a crop-type picker and, from it, a second dialog for editing crop alignment and size, and
 * passes the results to the host activity through CropTypeListener. Radio button clicks only
 * record a code in selectedType. The picker's positive button hands that code to
 * onCropTypeSelected. The alignment dialog loads CropSettings from a SettingsStore and keeps its
 * nine position boxes acting as one group. It then parses four numeric fields, stores the settings
 * and reports them through onSettingsSaved. onCreate must run before either dialog is built,
 * because both read settingsStore, and selectedType survives recreation through the saved instance
 * state.
 */
package app.crop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import model.CropSettings;

import app.imagepick.CropHost;

import app.settings.SettingsStore;

import velvovan.iconcropapp.R;

/**
 * The hosting activity receives results through CropTypeListener and is cast to CropHost when an
 * upgrade control is tapped.
 */
public class CropTypeDialog extends DialogFragment {

    /**
     * Implemented by the host activity; onAttach picks it up from the context the fragment
     * attaches to.
     */
    public interface CropTypeListener {
        /**
         * type is one of the selectedType codes 0 to 5; this class always passes true for
         * saveFiles.
         */
        void onCropTypeSelected(int type, boolean saveFiles);
        /**
         * Called only after the alignment dialog has parsed its fields and written the settings to
         * the store.
         */
        void onSettingsSaved(CropSettings cropSettings);
    }

    // Listener
    private CropTypeListener listener;

    // Instance values
    private int selectedType;

    /**
     * Replaced by the store's settings each time either dialog is built; the alignment box
     * handlers write into whichever object it holds at that moment.
     */
    private CropSettings cropSettings = new CropSettings();

    /**
     * Assigned in onCreate, so both dialog builders depend on onCreate having run first.
     */
    private SettingsStore settingsStore;

    // SaveInstance
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key must match the one read in onCreate, or a recreated picker falls back to square
        // (0).
        savedInstanceState.putInt("selected_type", selectedType);
    }

    /**
     * Closes this fragment only while it is attached to an activity; the button handlers also
     * dismiss the underlying dialog, so it closes even when no activity is found.
     */
    public void notifyHostAndDismiss() {
        if (getActivity() != null) {
            ((CropHost) getActivity()).buyGoldenApp();
            dismiss();
        }
    }

    /**
     * Type codes are square 0, round 1, round photo 2, rounded corners 3, custom size 4, heart 5;
     * heart uses 5 and custom size uses 4, so the codes don't follow the order of these methods.
     */
    private void selectSquareCrop(View v) {
        selectedType = 0;
    }

    private void selectRoundCrop(View v) {
        selectedType = 1;
    }

    private void selectRoundPhotoCrop(View v) {
        selectedType = 2;
    }

    private void selectSquareRoundCorners(View v) {
        selectedType = 3;
    }

    private void selectHeartShape(View v) {
        selectedType = 5;
    }

    private void selectCustomCropSize(View v) {
        selectedType = 4;
    }

    /**
     * Builds and shows a separate AlertDialog over the picker; its fields are filled from the
     * store before any click listener is set.
     */
    public void showAlignmentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null parent because the builder attaches it as the dialog content below.
        View v = inflater.inflate(R.layout.dialog_crop_alignment, null);
        final EditText width_et = v.findViewById(R.id.width_info);
        final EditText height_et = v.findViewById(R.id.height_info);
        final EditText xaxis_et = v.findViewById(R.id.x_axis_info);
        final EditText yaxis_et = v.findViewById(R.id.y_axis_info);
        final CheckBox center_box = v.findViewById(R.id.center_button);
        final CheckBox bottom_box = v.findViewById(R.id.bottom_button);
        final CheckBox top_box = v.findViewById(R.id.button_top);
        final CheckBox left_box = v.findViewById(R.id.button_left);
        final CheckBox right_box = v.findViewById(R.id.button_right);
        final CheckBox bottom_right_box = v.findViewById(R.id.bottom_right);
        final CheckBox bottom_left_box = v.findViewById(R.id.bottom_left);
        final CheckBox top_left_box = v.findViewById(R.id.top_left);
        final CheckBox top_right_box = v.findViewById(R.id.top_right);
        final ImageView image_position = v.findViewById(R.id.crop_position);
        
        // Boxes start from the stored flags, so several may appear checked at once if several
        // stored flags are true, until the user clicks one.
        center_box.setChecked(settingsStore.getCropSettings().center);
        bottom_box.setChecked(settingsStore.getCropSettings().bottom);
        top_box.setChecked(settingsStore.getCropSettings().top);
        left_box.setChecked(settingsStore.getCropSettings().left);
        right_box.setChecked(settingsStore.getCropSettings().right);
        bottom_right_box.setChecked(settingsStore.getCropSettings().bottomRight);
        bottom_left_box.setChecked(settingsStore.getCropSettings().bottomLeft);
        top_left_box.setChecked(settingsStore.getCropSettings().topLeft);
        top_right_box.setChecked(settingsStore.getCropSettings().topRight);
        // Numbers are shown as decimal text so the positive button can parse them back with
        // Integer.parseInt.
        width_et.setText(String.valueOf(settingsStore.getCropSettings().width));
        height_et.setText(String.valueOf(settingsStore.getCropSettings().height));
        xaxis_et.setText(String.valueOf(settingsStore.getCropSettings().xAxis));
        yaxis_et.setText(String.valueOf(settingsStore.getCropSettings().yAxis));

        // Edits below are applied to the stored settings object
        cropSettings = settingsStore.getCropSettings();

        // Picks the preview image from the first true flag in the order center, bottom, top, left,
        // right, bottom right, bottom left, top left, top right. With none set it stays 0 and the
        // center image shows; for example top and left both true gives 2, the top image.
        short alignment = 0;
        
        if (cropSettings.center ) {
            alignment = 0;
        } else if (cropSettings.bottom) {
            alignment = 1;
        } else if (cropSettings.top) {
            alignment = 2;
        } else if (cropSettings.left) {
            alignment = 3;
        } else if (cropSettings.right) {
            alignment= 4;
        } else if (cropSettings.bottomRight) {
            alignment = 5;
        } else if (cropSettings.bottomLeft) {
            alignment= 6;
        } else if (cropSettings.topLeft) {
            alignment = 7;
        } else if (cropSettings.topRight) {
            alignment = 8;
        }
        // Codes 0 to 8 match the chain above one to one, so every value it can produce has a case.
        switch (alignment) {
            case 0:
                image_position.setBackgroundResource(R.drawable.center);
                break;
            case 1:
                image_position.setBackgroundResource(R.drawable.bottom);
                break;
            case 2:
                image_position.setBackgroundResource(R.drawable.top);
                break;
            case 3:
                image_position.setBackgroundResource(R.drawable.left);
                break;
            case 4:
                image_position.setBackgroundResource(R.drawable.right);
                break;
            case 5:
                image_position.setBackgroundResource(R.drawable.bottom_right);
                break;
            case 6:
                image_position.setBackgroundResource(R.drawable.bottom_left);
                break;
            case 7:
                image_position.setBackgroundResource(R.drawable.top_left);
                break;
            case 8:
                image_position.setBackgroundResource(R.drawable.top_right);
                break;
        }

        // Each box handler makes the nine boxes act as one radio group. It checks its own box,
        // clears the other eight, copies all nine states into cropSettings so exactly one flag is
        // true, and swaps the preview image. The flags are written at click time, before the
        // positive button is pressed.
        center_box.setOnClickListener(view -> {
            center_box.setChecked(true);
            bottom_box.setChecked(false);
            top_box.setChecked(false);
            left_box.setChecked(false);
            right_box.setChecked(false);
            bottom_right_box.setChecked(false);
            bottom_left_box.setChecked(false);
            top_left_box.setChecked(false);
            top_right_box.setChecked(false);

            // Copied from the boxes rather than set directly, so each flag mirrors the state
            // forced just above.
            cropSettings.center = center_box.isChecked();
            cropSettings.bottom = bottom_box.isChecked();
            cropSettings.top = top_box.isChecked();
            cropSettings.left = left_box.isChecked();
            cropSettings.right = right_box.isChecked();
            cropSettings.bottomRight = bottom_right_box.isChecked();
            cropSettings.bottomLeft = bottom_left_box.isChecked();
            cropSettings.topLeft = top_left_box.isChecked();
            cropSettings.topRight = top_right_box.isChecked();

            image_position.setBackgroundResource(R.drawable.center);
        });

        // Same pattern as the center handler, with bottom as the one checked box and flag.
        bottom_box.setOnClickListener(view -> {
            center_box.setChecked(false);
            bottom_box.setChecked(true);
            top_box.setChecked(false);
            left_box.setChecked(false);
            right_box.setChecked(false);
            bottom_right_box.setChecked(false);
            bottom_left_box.setChecked(false);
            top_left_box.setChecked(false);
            top_right_box.setChecked(false);
            cropSettings.center = center_box.isChecked();
            cropSettings.bottom = bottom_box.isChecked();
            cropSettings.top = top_box.isChecked();
            cropSettings.left = left_box.isChecked();
            cropSettings.right = right_box.isChecked();
            cropSettings.bottomRight = bottom_right_box.isChecked();
            cropSettings.bottomLeft = bottom_left_box.isChecked();
            cropSettings.topLeft = top_left_box.isChecked();
            cropSettings.topRight = top_right_box.isChecked();
            image_position.setBackgroundResource(R.drawable.bottom);
        });

        top_box.setOnClickListener(view -> {
            center_box.setChecked(false);
            bottom_box.setChecked(false);
            top_box.setChecked(true);
            left_box.setChecked(false);
            right_box.setChecked(false);
            bottom_right_box.setChecked(false);
            bottom_left_box.setChecked(false);
            top_left_box.setChecked(false);
            top_right_box.setChecked(false);

            cropSettings.center = center_box.isChecked();
            cropSettings.bottom = bottom_box.isChecked();
            cropSettings.top = top_box.isChecked();
            cropSettings.left = left_box.isChecked();
            cropSettings.right = right_box.isChecked();
            cropSettings.bottomRight = bottom_right_box.isChecked();
            cropSettings.bottomLeft = bottom_left_box.isChecked();
            cropSettings.topLeft = top_left_box.isChecked();
            cropSettings.topRight = top_right_box.isChecked();
            image_position.setBackgroundResource(R.drawable.top);
        });

        left_box.setOnClickListener(view -> {
            center_box.setChecked(false);
            bottom_box.setChecked(false);
            top_box.setChecked(false);
            left_box.setChecked(true);
            right_box.setChecked(false);
            bottom_right_box.setChecked(false);
            bottom_left_box.setChecked(false);
            top_left_box.setChecked(false);
            top_right_box.setChecked(false);
            cropSettings.center = center_box.isChecked();
            cropSettings.bottom = bottom_box.isChecked();
            cropSettings.top = top_box.isChecked();
            cropSettings.left = left_box.isChecked();
            cropSettings.right = right_box.isChecked();
            cropSettings.bottomRight = bottom_right_box.isChecked();
            cropSettings.bottomLeft = bottom_left_box.isChecked();
            cropSettings.topLeft = top_left_box.isChecked();
            cropSettings.topRight = top_right_box.isChecked();
            image_position.setBackgroundResource(R.drawable.left);
        });

        right_box.setOnClickListener(view -> {
            center_box.setChecked(false);
            bottom_box.setChecked(false);
            top_box.setChecked(false);
            left_box.setChecked(false);
            right_box.setChecked(true);
            bottom_right_box.setChecked(false);
            bottom_left_box.setChecked(false);
            top_left_box.setChecked(false);
            top_right_box.setChecked(false);
            cropSettings.center = center_box.isChecked();
            cropSettings.bottom = bottom_box.isChecked();
            cropSettings.top = top_box.isChecked();
            cropSettings.left = left_box.isChecked();
            cropSettings.right = right_box.isChecked();
            cropSettings.bottomRight = bottom_right_box.isChecked();
            cropSettings.bottomLeft = bottom_left_box.isChecked();
            cropSettings.topLeft = top_left_box.isChecked();
            cropSettings.topRight = top_right_box.isChecked();
            image_position.setBackgroundResource(R.drawable.right);
        });

        bottom_right_box.setOnClickListener(view -> {
            center_box.setChecked(false);
            bottom_box.setChecked(false);
            top_box.setChecked(false);
            left_box.setChecked(false);
            right_box.setChecked(false);
            bottom_right_box.setChecked(true);
            bottom_left_box.setChecked(false);
            top_left_box.setChecked(false);
            top_right_box.setChecked(false);
            cropSettings.center = center_box.isChecked();
            cropSettings.bottom = bottom_box.isChecked();
            cropSettings.top = top_box.isChecked();
            cropSettings.left = left_box.isChecked();
            cropSettings.right = right_box.isChecked();
            cropSettings.bottomRight = bottom_right_box.isChecked();
            cropSettings.bottomLeft = bottom_left_box.isChecked();
            cropSettings.topLeft = top_left_box.isChecked();
            cropSettings.topRight = top_right_box.isChecked();
            image_position.setBackgroundResource(R.drawable.bottom_right);
        });

        bottom_left_box.setOnClickListener(view -> {
            center_box.setChecked(false);
            bottom_box.setChecked(false);
            top_box.setChecked(false);
            left_box.setChecked(false);
            right_box.setChecked(false);
            bottom_right_box.setChecked(false);
            bottom_left_box.setChecked(true);
            top_left_box.setChecked(false);
            top_right_box.setChecked(false);
            cropSettings.center = center_box.isChecked();
            cropSettings.bottom = bottom_box.isChecked();
            cropSettings.top = top_box.isChecked();
            cropSettings.left = left_box.isChecked();
            cropSettings.right = right_box.isChecked();
            cropSettings.bottomRight = bottom_right_box.isChecked();
            cropSettings.bottomLeft = bottom_left_box.isChecked();
            cropSettings.topLeft = top_left_box.isChecked();
            cropSettings.topRight = top_right_box.isChecked();
            image_position.setBackgroundResource(R.drawable.bottom_left);
        });

        top_left_box.setOnClickListener(view -> {
            center_box.setChecked(false);
            bottom_box.setChecked(false);
            top_box.setChecked(false);
            left_box.setChecked(false);
            right_box.setChecked(false);
            bottom_right_box.setChecked(false);
            bottom_left_box.setChecked(false);
            top_left_box.setChecked(true);
            top_right_box.setChecked(false);
            cropSettings.center = center_box.isChecked();
            cropSettings.bottom = bottom_box.isChecked();
            cropSettings.top = top_box.isChecked();
            cropSettings.left = left_box.isChecked();
            cropSettings.right = right_box.isChecked();
            cropSettings.bottomRight = bottom_right_box.isChecked();
            cropSettings.bottomLeft = bottom_left_box.isChecked();
            cropSettings.topLeft = top_left_box.isChecked();
            cropSettings.topRight = top_right_box.isChecked();
            image_position.setBackgroundResource(R.drawable.top_left);
        });

        // The last of the nine handlers; adding a position means a new box line in every handler
        // and a new flag line in every copy block, or the one-flag rule breaks.
        top_right_box.setOnClickListener(view -> {
            center_box.setChecked(false);
            bottom_box.setChecked(false);
            top_box.setChecked(false);
            left_box.setChecked(false);
            right_box.setChecked(false);
            bottom_right_box.setChecked(false);
            bottom_left_box.setChecked(false);
            top_left_box.setChecked(false);
            top_right_box.setChecked(true);
            cropSettings.center = center_box.isChecked();
            cropSettings.bottom = bottom_box.isChecked();
            cropSettings.top = top_box.isChecked();
            cropSettings.left = left_box.isChecked();
            cropSettings.right = right_box.isChecked();
            cropSettings.bottomRight = bottom_right_box.isChecked();
            cropSettings.bottomLeft = bottom_left_box.isChecked();
            cropSettings.topLeft = top_left_box.isChecked();
            cropSettings.topRight = top_right_box.isChecked();
            image_position.setBackgroundResource(R.drawable.top_right);
        });

        // The positive button parses and stores. The negative button only closes this dialog, and
        // any box clicks already made stay in cropSettings without being saved to the store.
        builder.setView(v)
                .setPositiveButton(R.string.menu_crop_label, (dialog, which) -> {
                    // Empty fields fall back to 0 for the offsets and 1000 for width and height.
                    // Text that is not a decimal int, such as "-" or a value over 2147483647,
                    // is refused with a message and nothing is saved.
                    final int xaxis, yaxis, width, height;
                    try {
                    // Fields are parsed in order x, y, width, height, and the first one that fails
                    // throws before the rest are read. For example width "" gives 1000, x "12"
                    // gives 12, and "-40" parses as a negative offset.
                    xaxis = (!xaxis_et.getText().toString().equals("") && xaxis_et.getText() != null) ? Integer.parseInt(xaxis_et.getText().toString()) : 0;
                    yaxis = (!yaxis_et.getText().toString().equals("") && yaxis_et.getText() != null) ? Integer.parseInt(yaxis_et.getText().toString()) : 0;
                    width = (!width_et.getText().toString().equals("") && width_et.getText() != null) ? Integer.parseInt(width_et.getText().toString()) : 1000;
                    height = (!height_et.getText().toString().equals("") && height_et.getText() != null) ? Integer.parseInt(height_et.getText().toString()) : 1000;
                    } catch (NumberFormatException e) {
                        // requireContext is used because the toast needs a live context.
                        Toast.makeText(requireContext(), R.string.invalid_data, Toast.LENGTH_LONG).show();
                        // The final locals are not definitely assigned after the catch, so this
                        // return is what keeps the save below from running. The alignment dialog
                        // still closes, as AlertDialog buttons do by default, so the user has to
                        // reopen it.
                        return;
                    }

                    // Only fully parsed values reach this point, and no range check follows, so
                    // zero or negative sizes are stored as typed.
                    cropSettings.width = width;
                    cropSettings.height = height;
                    cropSettings.xAxis = xaxis;
                    cropSettings.yAxis = yaxis;
                    // Stored before the listener is told, so the host sees the new values if it
                    // reads them back from the store.
                    settingsStore.saveCropSettings(cropSettings);
                    listener.onSettingsSaved(cropSettings);
                    // cancel closes the alignment dialog and dismiss closes this fragment, so a
                    // successful save also closes the crop-type picker.
                    dialog.cancel();
                    dismiss();
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the crop-type picker; settingsStore must already be set by onCreate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.select_crop_form, null);
        // The upgrade row is clickable as a whole as well as through its own button.
        View gold_item_container = v.findViewById(R.id.gold_item_container);
        RadioButton  square_crop = v.findViewById(R.id.square_crop);
        RadioButton  round_crop = v.findViewById(R.id.round_crop);
        RadioButton  square_with_round_corners = v.findViewById(R.id.square_with_round_corners);
        RadioButton  round_photo_crop = v.findViewById(R.id.round_photo_crop);
        RadioButton  custom_crop_size = v.findViewById(R.id.custom_crop_size);
        RadioButton  heart_shape = v.findViewById(R.id.heart_shape);
        Button buy_golden_app = v.findViewById(R.id.buy_golden_app);
        Button custom_crop_alignment = v.findViewById(R.id.custom_crop_alignment);
        TextView locked_features = v.findViewById(R.id.locked_features_label);

        // Reloaded each time the picker is built, so a recreated picker shows the latest stored
        // alignment.
        cropSettings = settingsStore.getCropSettings();
        String alignment;
        // Same priority order as in showAlignmentDialog, giving a label instead of a code; with no
        // flag set it falls back to the center label.
        if (cropSettings.center) {
            alignment = getString(R.string.center_label);
        } else if (cropSettings.bottom) {
            alignment = getString(R.string.bottom_label);
        } else if (cropSettings.top) {
            alignment = getString(R.string.top_label);
        } else if (cropSettings.left) {
            alignment = getString(R.string.left_label);
        } else if (cropSettings.right) {
            alignment = getString(R.string.right_label);
        } else if (cropSettings.bottomRight) {
            alignment = getString(R.string.bottom_right_label);
        } else if (cropSettings.bottomLeft) {
            alignment = getString(R.string.bottom_left_label);
        } else if (cropSettings.topLeft) {
            alignment = getString(R.string.top_left_label);
        } else if (cropSettings.topRight) {
            alignment = getString(R.string.top_right_label);
        } else {
            alignment = getString(R.string.center_label);
        }
        // Combines the store's custom width and height getters with the alignment name. It is
        // built once here and is not refreshed after the alignment dialog saves.
        custom_crop_size.setText(getString(R.string.custom_crop_info, settingsStore.getCustomWidth(), settingsStore.getCustomHeight(), alignment));

        // Without isGoldApp, five controls are disabled and the upgrade row and locked label are
        // shown. Square and round photo are not touched in either branch, so they keep their
        // layout state.
        if (settingsStore.isGoldApp()) {
            round_crop.setEnabled(true);
            square_with_round_corners.setEnabled(true);
            custom_crop_size.setEnabled(true);
            custom_crop_alignment.setEnabled(true);
            heart_shape.setEnabled(true);
            gold_item_container.setVisibility(View.GONE);
            locked_features.setVisibility(View.GONE);
        } else {
            gold_item_container.setVisibility(View.VISIBLE);
            locked_features.setVisibility(View.VISIBLE);
            round_crop.setEnabled(false);
            square_with_round_corners.setEnabled(false);
            custom_crop_size.setEnabled(false);
            custom_crop_alignment.setEnabled(false);
            heart_shape.setEnabled(false);
        }

        // Both upgrade controls ask the host to start the purchase and close the picker. The
        // getDialog check also closes it when notifyHostAndDismiss found no activity.
        buy_golden_app.setOnClickListener(view -> {
            notifyHostAndDismiss();
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });

        gold_item_container.setOnClickListener(view -> {
            notifyHostAndDismiss();
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });

        // Clicks only record a type code; nothing reaches the host until the positive button. The
        // alignment button opens the second dialog without changing selectedType.
        square_crop.setOnClickListener(this::selectSquareCrop);
        round_photo_crop.setOnClickListener(this::selectRoundPhotoCrop);
        round_crop.setOnClickListener(this::selectRoundCrop);
        square_with_round_corners.setOnClickListener(this::selectSquareRoundCorners);
        heart_shape.setOnClickListener(this::selectHeartShape);
        custom_crop_alignment.setOnClickListener(view -> showAlignmentDialog());
        custom_crop_size.setOnClickListener(this::selectCustomCropSize);

        // Positive reports selectedType to the listener; negative closes without calling it.
        builder.setView(v)
            .setPositiveButton(R.string.crop_save_files, (dialog, which) -> applySelectedType(dialog, which))
            .setNegativeButton(R.string.cancel, CropTypeDialog::dismissOnCancel);

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host doesn't implement CropTypeListener the cast throws, and listener stays
            // null; applySelectedType checks for that case.
            listener = (CropTypeListener) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateDialog runs, which both dialog builders rely on.
        settingsStore = SettingsStore.create(getContext());
        // A fresh instance starts on square (0); a recreated one restores the value written by
        // onSaveInstanceState, or 0 if the key is missing.
        if (savedInstanceState == null) {
            selectedType = 0;
        } else {
            selectedType = savedInstanceState.getInt("selected_type", 0);
        }
    }

    private void applySelectedType(@NonNull DialogInterface dialog, int which) {
        // Sends the last clicked type, or the restored or default 0 if no radio button was
        // clicked.
        if (listener != null)
            listener.onCropTypeSelected(selectedType, true);
        dialog.dismiss();
    }

    /**
     * Static, so it can serve as the negative button's method reference without touching fragment
     * state.
     */
    private static void dismissOnCancel(@NonNull DialogInterface dialog, int which) {
        dialog.dismiss();
    }


}
