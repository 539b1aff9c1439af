/*
 * Shows a dialog where the user sets a maximum width and height, prefilled from SettingsStore, and
 * returns them to the host through MaxSizeListener. onCreate creates the store and restores the
 * selected values from the saved state. onCreateDialog then sets those values from the store and
 * fills the fields. A watcher on each field copies every valid entry into selectedMaxWidth or
 * selectedMaxHeight. Confirm sends these two fields, not the current text, and only when neither
 * input shows an error.
 */
package app.crop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.iconcropapp.R;

import app.settings.SettingsStore;

public class MaxSizeDialogFragment extends DialogFragment {

    public interface MaxSizeListener {
        void onSizeSelected(int width, int height);
    }
    private EditText widthInput ;
    private EditText heightInput ;
    private SettingsStore sizeHelper;
    /**
     * Last accepted value of each field; a rejected entry leaves the previous value in place.
     */
    private int selectedMaxHeight;
    private int selectedMaxWidth;

    private MaxSizeListener listener;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore them after recreation.
        outState.putInt("selected_max_width", selectedMaxWidth);
        outState.putInt("selected_max_height", selectedMaxHeight);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.multiple_photo_crop_custom_view, null);
        widthInput = rootView.findViewById(R.id.width_info);
        heightInput = rootView.findViewById(R.id.height_info);

            // This runs on every dialog creation, so the stored custom size replaces the values
            // onCreate restored. The text is set before the watchers are added, so it is not
            // validated.
            int customWidth = sizeHelper.getCustomWidth();
            int customHeight = sizeHelper.getCustomHeight();
            selectedMaxWidth = customWidth;
            selectedMaxHeight = customHeight;
            widthInput.setText(String.valueOf(customWidth));
            heightInput.setText(String.valueOf(customHeight));
            widthInput.setSelection(widthInput.getText().length());
            heightInput.setSelection(heightInput.getText().length());
        builder.setView(rootView)
                .setPositiveButton(R.string.ok_dialog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Example: typing "2500" for the width sets selectedMaxWidth to 2500
                            // and clears its error, so confirm sends 2500; if either field has an
                            // error, a toast is shown instead.
                            if (heightInput.getError() == null && widthInput.getError() == null) {

                                listener.onSizeSelected(selectedMaxWidth, selectedMaxHeight);
                            } else {
                                Toast.makeText(requireContext(), R.string.invalid_data_scale, Toast.LENGTH_LONG).show();
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; the host is not told.
                        dialog.dismiss();
                    }
                });

        widthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {

                    // At most 8 characters are parsed, so Integer.parseInt cannot overflow; an
                    // empty field or one with 9 or more characters gets the invalid-data error.
                    if (s.toString().length() > 0 && s.toString().length() < 9) {
                        int width = Integer.parseInt(s.toString());
                        // The accepted range is 1 to 1000000; values outside it get the error and
                        // leave selectedMaxWidth at its last valid value.
                        if (width > 1000000 || width <= 0) {
                            widthInput.setError(requireContext().getString(R.string.max_width_error));
                        } else {

                            selectedMaxWidth = width;
                            widthInput.setError(null);

                        }
                    } else {

                        widthInput.setError(requireContext().getString(R.string.invalid_data));
                    }
                } catch (Exception ignored) {

                    // If anything above throws, for example when parsing text that is not a
                    // number, the width falls back to the stored custom width and the field's
                    // error stays as it was.
                    selectedMaxWidth = sizeHelper.getCustomWidth();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        heightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {

                    // Same rules as the width: 1 to 8 characters are parsed, 1 to 1000000 is
                    // accepted, and anything else gets an error.
                    if (s.toString().length() > 0 && s.toString().length() < 9) {
                        int height = Integer.parseInt(s.toString());
                        if (height > 1000000 || height <= 0) {
                            heightInput.setError(requireContext().getString(R.string.max_height_error));
                        } else {

                            selectedMaxHeight = height;
                            heightInput.setError(null);

                        }
                    } else {

                        heightInput.setError(requireContext().getString(R.string.invalid_data));
                    }
                } catch (Exception ignored) {

                    // On an exception the height falls back to the stored custom height.
                    selectedMaxHeight = sizeHelper.getCustomHeight();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement MaxSizeListener leaves listener null, and confirm
            // then only closes the dialog.
            listener = (MaxSizeDialogFragment.MaxSizeListener) context;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that onCreateDialog and the watchers' fallback can read the stored size.
        sizeHelper = SettingsStore.create(requireContext());
        if (savedInstanceState == null) {
            // A fresh start sets both to 0; onCreateDialog overwrites them from the store.
            selectedMaxWidth = 0;
            selectedMaxHeight = 0;
        } else {
            selectedMaxWidth = savedInstanceState.getInt("selected_max_width", 0);
            selectedMaxHeight = savedInstanceState.getInt("selected_max_height", 0);
        }
    }
}
