/*
 * Shows a dialog where the user enters a crop width and height in pixels and, with the gold app,
 * picks a crop shape, then reports the choice to the host activity. newInstance stores the image
 * Uri and the current crop rectangle as arguments. onCreate reads the rectangle and the license
 * state, and onCreateDialog builds the view, prefills the fields from the rectangle and starts
 * loading the image. When the bitmap arrives, showMaxSize shows its pixel size and attaches
 * watchers that flag values above it or below 1. The confirm button passes the parsed size and
 * shape to the CropDialogListener only when neither field has an error.
 */
package app.crop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.imagepick.CropHost;

import app.settings.SettingsStore;

import velvovan.iconcropapp.R;
import velvovan.iconcropapp.cropper.CropImageView;

import com.bumptech.glide.Glide;

import java.util.Locale;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * This class is responsible of managing the custom dialog connecting the calling activity
 * to the UI interaction with the user and send back the input specified if the OK
 * button was pressed by the user.
 */
public class CustomCropDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity; onAttach takes it from the context, and a host that does
     * not implement it gets no callbacks.
     */
    public interface CropDialogListener {
        void onCropConfirmed(int customWidth, int customHeight, CropImageView.CropShape cropShape);

        void onCancel();
    }
    /**
     * Created in onCreate; onCreateDialog reads it to decide whether the size fields, shape
     * choices and purchase area are usable.
     */
    private SettingsStore licenseChecker;
    private EditText widthInput;
    private EditText heightInput;

    /**
     * Pixel size of the loaded bitmap, set in the Glide listener; zero until the image has loaded.
     */
    private int imageWidth;
    private int imageHeight;
    private TextView maxSizeLabel;
    /**
     * Crop rectangle from the arguments or the saved state; its width and height prefill the
     * inputs when both are positive.
     */
    private Rect initialRectangle;
    private CropDialogListener listener;
    /**
     * Shape passed to onCropConfirmed; it starts as RECTANGLE and is changed only by the radio
     * buttons, which are enabled only with the gold app.
     */
    private CropImageView.CropShape cropShape;

    /**
     * Creates a new instance of the dialog with the image uri and the crop rectangle as arguments.
     *
     * @return An object instance from {@link CustomCropDialogFragment}.
     */
    public static CustomCropDialogFragment newInstance(Uri imageUri, Rect rectangle) {
        // The Uri and rectangle travel in the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        CustomCropDialogFragment dialogFragment = new CustomCropDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("uri", imageUri);
        args.putParcelable("rectangle", rectangle);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the rectangle and chosen shape across recreation; onCreate reads both keys back
        // when it gets a non-null bundle.
        outState.putParcelable("edited_rectangle", initialRectangle);
        outState.putSerializable("crop_shape", cropShape);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View rootView = requireActivity().getLayoutInflater().inflate(R.layout.set_custom_size_crop, null);
        widthInput = rootView.findViewById(R.id.width_info);
        heightInput = rootView.findViewById(R.id.height_info);
        maxSizeLabel = rootView.findViewById(R.id.max_size_label);
        TextView cropAreaInfoText = rootView.findViewById(R.id.crop_area_label);
        View goldAreaContainer = rootView.findViewById(R.id.gold_item_container);
        Button buyButton =  rootView.findViewById(R.id.buy_golden_app);
        RadioButton radioMethodRectangle = rootView.findViewById(R.id.button_rectangle);
        RadioButton radioMethodRound = rootView.findViewById(R.id.round_corner);
        RadioButton radioMethodOval = rootView.findViewById(R.id.circle_button);
        // Each radio button only records its shape; nothing is sent until the confirm button is
        // pressed.
        radioMethodRectangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropShape = CropImageView.CropShape.RECTANGLE;
            }
        });
        radioMethodRound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropShape = CropImageView.CropShape.ROUND_CORNER;
            }
        });
        radioMethodOval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropShape =  CropImageView.CropShape.OVAL;
            }
        });
        // Without gold, the shape radios and size fields are disabled and the purchase area is
        // shown, so confirm can only send the prefilled rectangle size with the default RECTANGLE
        // shape.
        final boolean goldenApp = licenseChecker.isGoldApp();
        radioMethodRectangle.setEnabled(goldenApp);
        radioMethodRound.setEnabled(goldenApp);
        radioMethodOval.setEnabled(goldenApp);

        if(goldenApp){
            widthInput.setEnabled(true);
            heightInput.setEnabled(true);
            cropAreaInfoText.setText(R.string.crop_area_width_height_px);
            goldAreaContainer.setVisibility(View.GONE);
        }else {
            widthInput.setEnabled(false);
            heightInput.setEnabled(false);


            cropAreaInfoText.setText(R.string.crop_area_width_height_px_locked);

            goldAreaContainer.setVisibility(View.VISIBLE);
        }
        // Starts the purchase flow in the host activity and closes this dialog.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchPurchase();
                Dialog dialog = getDialog();
                if(dialog != null){
                    dialog.dismiss();
                }
            }
        });
        // Loading starts here, so the size limits and their watchers exist only once the bitmap
        // has arrived; without arguments no limits are ever set.
        if (getArguments() != null) {

            Uri imageUri = getArguments().getParcelable("uri");
            loadImage(imageUri);
        }
        builder.setView(rootView)
                .setPositiveButton(R.string.resize_and_crop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Before the image loads no watcher has run, so neither field can have
                            // an error yet. Example: "640" and "480" with no errors give
                            // onCropConfirmed(640, 480, cropShape).
                            if (widthInput.getError() == null && heightInput.getError() == null
                                    && widthInput.getText().length() > 0 && heightInput.getText().length() > 0) {
                                try {
                                final int width = Integer.parseInt(widthInput.getText().toString());
                                final int height = Integer.parseInt(heightInput.getText().toString());
                                listener.onCropConfirmed(width, height, cropShape);
                                } catch (NumberFormatException ignored) {
                                    // A size beyond the int range fails the check too.
                                }
                            }
                        }
                        // The dialog closes whether or not the values were accepted; a rejected
                        // value gets no callback and no message.
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike a rejected confirm, cancel tells the host.
                        if(listener != null){
                            listener.onCancel();
                        }
                        dialog.dismiss();
                    }
                });

        // A zero-size rectangle, such as the empty Rect used when there are no arguments, leaves
        // both fields empty. The text is set before any watcher is added, so prefilled values are
        // not checked against the image size.
        if (initialRectangle.width() > 0 && initialRectangle.height() > 0) {
            int rectWidth = initialRectangle.width();
            int rectHeight = initialRectangle.height();
            widthInput.setText(String.valueOf(rectWidth));
            widthInput.setSelection(widthInput.getText().length());
            heightInput.setText(String.valueOf(rectHeight));
        }

        return builder.create();
    }

    /**
     * Loads the image in its original size to show the maximum crop size.
     */
    public void loadImage(Uri imageUri){
        // Integer.MIN_VALUE for both sizes is Glide's Target.SIZE_ORIGINAL, so the bitmap is
        // decoded at full resolution and its width and height are the image's real pixel size.
        // submit runs the request without a view; the listener only reads the size.
        Glide.with(requireContext())
                .asBitmap()
                .load(imageUri)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {

                        // Returning false lets Glide handle the failure as usual; the label stays
                        // unset and no size watchers are added.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        imageWidth = resource.getWidth();
                        imageHeight = resource.getHeight();
                        // The listener runs on Glide's worker thread; the label and watchers are
                        // set on the main thread.
                        maxSizeLabel.post(() -> showMaxSize(imageWidth, imageHeight));
                        return false;
                    }
                })
                .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement CropDialogListener leaves listener null, and the
            // buttons then only close the dialog.
            listener = (CustomCropDialogFragment.CropDialogListener) context;
        } catch (ClassCastException ignored) {
        }
    }
    public void launchPurchase(){
        if(requireActivity() != null) {
            // Precondition: the host activity must implement CropHost, or this cast throws
            // ClassCastException.
            CropHost host = (CropHost) requireActivity();
            host.buyGoldenApp();
            dismiss();
        }
    }
    public void showMaxSize(final int imageWidth, final int imageHeight) {
        if (getArguments() != null) {
            // Example: a 4000 x 3000 image puts both numbers in the max-size label. Width values
            // above 4000 or below 1, and height values above 3000 or below 1, then get an error.
            String text = String.format(Locale.getDefault(), getString(R.string.max_size_error_value), imageWidth, imageHeight);
            maxSizeLabel.setText(text);
            final int maxWidth = imageWidth;
            final int maxHeight = imageHeight;
            widthInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // An empty field keeps whatever error it had; the confirm button rejects it by
                    // length instead.
                    if (widthInput.getText().toString().length() > 0) {
                        // Nineteen digits or more are over any maximum and may be beyond the long range.
                        final long newWidth = widthInput.getText().length() > 18 ? Long.MAX_VALUE : Long.parseLong(widthInput.getText().toString());
                        // Example with maxWidth 4000: "4500" gets the max-width error, "0" gets
                        // the invalid-data error, and "1200" clears the error.
                        if (newWidth > maxWidth) {

                            widthInput.setError(getString(R.string.max_crop_width_error, maxWidth));
                        } else {
                            widthInput.setError(newWidth > 0 ? null : getString(R.string.invalid_info_for_null_data));
                        }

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
                    if (heightInput.getText().toString().length() > 0) {
                        // Same rules as the width: 19 or more digits count as Long.MAX_VALUE and
                        // so as over the limit, and an empty field keeps its earlier error.
                        final long newHeight = heightInput.getText().length() > 18 ? Long.MAX_VALUE : Long.parseLong(heightInput.getText().toString());
                        if (newHeight <= maxHeight) {

                            if (newHeight <= 0) {
                                heightInput.setError(getString(R.string.invalid_info_for_null_data));
                            } else {
                                heightInput.setError(null);
                            }
                        } else {
                            heightInput.setError(getString(R.string.max_crop_height_error, maxHeight));
                        }

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onCreateDialog reads the gold state.
        licenseChecker = SettingsStore.create(requireContext());
        if (savedInstanceState == null) {
            imageWidth = 0;
            imageHeight = 0;
            // Fresh start: the rectangle comes from the arguments, or is an empty Rect when there
            // are none, and the shape starts as RECTANGLE.
            initialRectangle = getArguments() != null ? getArguments().getParcelable("rectangle") : new Rect();
            cropShape = CropImageView.CropShape.RECTANGLE;
        } else {
            // After recreation the rectangle and shape come from the bundle written by
            // onSaveInstanceState.
            initialRectangle = savedInstanceState.getParcelable("edited_rectangle");
            imageWidth = savedInstanceState.getInt("scale_factor");
            imageHeight = savedInstanceState.getInt("scale_factor");
            cropShape = (CropImageView.CropShape) savedInstanceState.getSerializable("crop_shape");

        }
    }
}
