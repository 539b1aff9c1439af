/*
 * Shows a dialog for choosing a crop aspect ratio as two whole numbers, either typed or set by
 * four preset buttons, and reports it to the host activity. newInstance puts the starting ratio
 * into the arguments. onCreateDialog fills both fields from them, wires the presets, then calls
 * addInputValidators with a limit of 10000 for each side. The watchers mark values that are below
 * 1 or above the limit. The confirm button rechecks lengths and signs before calling
 * RatioListener.onRatioSelected, and shows a toast instead when any check fails.
 */
package app.crop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.iconcropapp.R;

public class CustomRatioDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity; onAttach takes it from the context.
     */
    public interface RatioListener {
        void onRatioSelected(int width, int height);
    }
    private RatioListener listener;
    private EditText widthInput;
    private EditText heightInput;

    /**
     * Creates a new instance of the dialog with the image uri and the initial ratio as arguments.
     * The callback for the selected ratio will be the Activity.
     *
     * @return An object instance from {@link CustomRatioDialogFragment}.
     */
    public static CustomRatioDialogFragment newInstance(Uri imageUri, int widthScale, int heightScale) {
        // The starting ratio goes into the arguments, which the framework keeps when it recreates
        // the fragment, so onCreateDialog can refill the fields.
        CustomRatioDialogFragment dialogFragment = new CustomRatioDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", imageUri);
        args.putInt("RATIO_WIDTH_PARAM", widthScale);
        args.putInt("RATIO_HEIGHT_PARAM", heightScale);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.set_custom_ratio_size, null);
        widthInput = rootView.findViewById(R.id.width_info);
        heightInput = rootView.findViewById(R.id.height_info);
        if (getArguments() != null) {
            // Missing keys fall back to 1:1. These values are set before the validators are added,
            // so they are not checked until the user edits a field.
            int widthScale = getArguments().getInt("RATIO_WIDTH_PARAM", 1);
            int heightScale = getArguments().getInt("RATIO_HEIGHT_PARAM", 1);
            widthInput.setText(String.valueOf(widthScale));
            heightInput.setText(String.valueOf(heightScale));
            widthInput.setSelection(widthInput.getText().length());
            heightInput.setSelection(heightInput.getText().length());
        }
        // Each preset writes both fields and moves the cursor to the end. The watchers already
        // exist when a preset is pressed, so setting the text also sets or clears the errors.
        Button button4_3 = rootView.findViewById(R.id.button4_3);
        Button button3_4 = rootView.findViewById(R.id.button3_4);
        Button button9_16 = rootView.findViewById(R.id.button9_16);
        Button button16_9 = rootView.findViewById(R.id.button16_9);
        button4_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthInput.setText("4");
                widthInput.setSelection(widthInput.getText().length());
                heightInput.setText("3");
                heightInput.setSelection(heightInput.getText().length());
            }
        });
        button3_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthInput.setText("3");
                widthInput.setSelection(widthInput.getText().length());
                heightInput.setText("4");
                heightInput.setSelection(heightInput.getText().length());
            }
        });
        button9_16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthInput.setText("9");
                widthInput.setSelection(widthInput.getText().length());
                // Sixteen comes from a string resource, so this is the setText overload that takes
                // a resource id.
                heightInput.setText(R.string.number_16);
                heightInput.setSelection(heightInput.getText().length());
            }
        });
        button16_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widthInput.setText(R.string.number_16);
                widthInput.setSelection(widthInput.getText().length());
                heightInput.setText("9");
                heightInput.setSelection(heightInput.getText().length());
            }
        });
        // The watchers are added only now, after the initial text, with 10000 as the upper bound
        // for each side.
        addInputValidators(10000, 10000);
        builder.setView(rootView)
                .setPositiveButton(R.string.resize_and_crop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The 1 to 6 character check keeps Integer.parseInt within the int
                            // range even when a field has no error. Example: "16" and "9" pass and
                            // give onRatioSelected(16, 9), while "0" fails the sign check and
                            // shows the toast.
                            if (widthInput.getError() == null && heightInput.getError() == null && widthInput.getText().toString().length() > 0 && widthInput.getText().toString().length() < 7 && heightInput.getText().toString().length() > 0 && heightInput.getText().toString().length() < 7) {
                                final int width = Integer.parseInt(widthInput.getText().toString());
                                final int height = Integer.parseInt(heightInput.getText().toString());
                                if (width > 0 && height > 0) {
                                    listener.onRatioSelected(width, height);
                                } else {
                                    Toast.makeText(requireContext(), R.string.invalid_data_crop_ratio, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(requireContext(), R.string.invalid_data_crop_ratio, Toast.LENGTH_LONG).show();
                            }
                        }
                        // The dialog closes after either outcome; with no listener nothing is
                        // checked or shown.
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; the host is not told.
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Shows an error on the width and height inputs while their values are out of range.
     */
    public void addInputValidators( final int maxWidth, final int maxHeight) {
        // Both watchers run the same steps on each change. Text of 1 to 6 characters is parsed and
        // compared with the bound. An empty field returns and keeps any earlier error. Text of 7
        // or more characters gets the maximum error without being parsed.
        widthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example with maxWidth 10000: "250" clears the error, "0" gets
                // invalid_ratio_width, and "12000" gets the max_ratio_width text followed by
                // 10000.
                if (widthInput.getText().toString().length() > 0 && widthInput.getText().toString().length() < 7) {
                    final long widthRatio = Long.parseLong(widthInput.getText().toString());
                    if (widthRatio <= maxWidth) {

                        widthInput.setError(widthRatio > 0 ? null : getString(R.string.invalid_ratio_width));
                    } else {
                        widthInput.setError(getString(R.string.max_ratio_width) + maxWidth);
                    }
                    return;
                }
                // Only an empty field returns here, and it keeps whatever error it had; the
                // confirm button rejects it by length.
                if (widthInput.getText().toString().length() < 7) {

                    return;
                }
                widthInput.setError(getString(R.string.max_ratio_width) + maxWidth);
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
                // Same bounds as the width, checked in the other order: the upper limit first,
                // then whether the value is positive.
                if (heightInput.getText().toString().length() > 0 && heightInput.getText().toString().length() < 7) {
                    final long heightRatio = Long.parseLong(heightInput.getText().toString());
                    if (heightRatio <= maxHeight) {

                        if (heightRatio <= 0) {
                            heightInput.setError(getString(R.string.invalid_ratio_height));
                        } else {
                            heightInput.setError(null);
                        }
                    } else {
                        heightInput.setError(getString(R.string.max_ratio_height) + maxHeight);
                    }
                    return;
                }
                // An empty height returns unchanged, and 7 or more characters reach the maximum
                // error below.
                if (heightInput.getText().toString().length() < 7) {
                    return;
                }
                heightInput.setError(getString(R.string.max_ratio_height) + maxHeight);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement RatioListener leaves listener null, and confirm then
            // only closes the dialog.
            listener = (CustomRatioDialogFragment.RatioListener) context;
        } catch (ClassCastException ignored) {
        }
    }
}
