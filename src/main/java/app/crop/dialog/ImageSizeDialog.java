/*
 * Shows a dialog where the user picks a scale from 1 to 100 percent for an image, by typing it or
 * moving a seek bar, and sees the pixel size that results. The image at imageUri is loaded through
 * Glide at native size only to learn its width and height, which feed the width and height labels.
 * The text field and the seek bar both write the shared scaleFactor, and an error left on the text
 * field blocks both resize buttons. The chosen scale goes to the hosting context through
 * ResizeListener, with a flag that says whether the result should also be saved. Scale and
 * measured size survive recreation through the saved-state bundle.
 */
package app.crop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;

import velvovan.iconcropapp.R;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

// this dialog allows to resize image

public class ImageSizeDialog extends DialogFragment {

    /**
     * Set in onAttach only when the host context implements ResizeListener; otherwise it stays
     * null, and the resize buttons then just dismiss or show a toast.
     */
    private ResizeListener listener;

    private TextView widthText;
    private TextView heightText;
    private EditText scaleFactorInput;
    /**
     * Native pixel size of the image, 0 until the Glide load reports it or a saved state restores
     * it, so labels computed before that read 0 px.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Written by onCreate, onCreateDialog, the text watcher and the seek bar, so whichever of them
     * ran last decides the value sent to the listener.
     */
    public float scaleFactor;
    /**
     * Read from the arguments in onCreate and used as the Glide model in loadPreviewImage, so
     * onCreate must run before the load starts.
     */
    public Uri imageUri;

    /**
     * Kept only so onDestroy can cancel a load that is still in progress.
     */
    private FutureTarget<Bitmap> imageTarget;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three keys are read back in onCreate when it gets a saved state, so renaming one here
        // without changing it there loses that value on restore.
        outState.putFloat("scale_factor", scaleFactor);
        outState.putInt("image_width", imageWidth);
        outState.putInt("image_height", imageHeight);
    }

    /**
     * Same as newInstanceWithSaveButton with showSaveButton true, so the dialog offers resize,
     * cancel and resize-and-save.
     */
    public static ImageSizeDialog newInstance(Uri uri, float image_scale){
        ImageSizeDialog dialog = new ImageSizeDialog();

        Bundle args = new Bundle();

        args.putParcelable("uri", uri);
        args.putFloat("scale_factor", image_scale);
        args.putBoolean("show_save_button", true);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Its argument keys are read in onCreate and onCreateDialog; when showSaveButton is false the
     * positive resize-and-save button is left out.
     */
    public static ImageSizeDialog newInstanceWithSaveButton(Uri uri, boolean showSaveButton,  float image_scale){
        ImageSizeDialog dialog = new ImageSizeDialog();


        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putFloat("scale_factor", image_scale);
        args.putBoolean("show_save_button", showSaveButton);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Implemented by the hosting context; saveImage is true only from the resize-and-save button
     * and false from the plain resize button.
     */
    public interface ResizeListener {
        void onResize(float scaleFactor, boolean saveImage);
        void onCancel();
    }

    /**
     * Builds the view, seeds the field and seek bar from the arguments, starts the size load, then
     * wires both inputs and the buttons. The initial text and progress are set before the
     * listeners are attached, so they fire neither the text watcher nor the seek bar callback.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.set_image_size, null);

        // get text fields reference
        widthText = view.findViewById(R.id.width_data);
        heightText = view.findViewById(R.id.height_data);
        scaleFactorInput = view.findViewById(R.id.scaleFactor);
        final SeekBar scaleSeekBar = view.findViewById(R.id.scaleSeekBar);

        // string resource formatting
        widthText.setText(getString(R.string.width_px_s,"-"));
        // Both labels show a dash until loadPreviewImage reports the real size.
        heightText.setText(getString(R.string.height_px_s,"-"));

        // get scale factor passed in arguments
        Bundle args = getArguments();
        // Stays true when there are no arguments, so a dialog without arguments still offers
        // resize-and-save.
        boolean displaySaveButton = true;

        if(args != null) {
            // Falls back to 100 when the key is missing; when arguments exist, this value replaces
            // the one onCreate restored from saved state.
            scaleFactor = args.getFloat("scale_factor", 100);
            displaySaveButton = args.getBoolean("show_save_button", true);
            // set initial scale value
            scaleSeekBar.setProgress(Math.round(scaleFactor));
            scaleFactorInput.setText(String.valueOf(scaleFactor));
            // Reads imageUri, which onCreate takes from the same arguments bundle.
            loadPreviewImage(scaleFactor);
        } else {
            // Without arguments, scaleFactor keeps the value set in onCreate, while the field and
            // the load use 100.
            scaleFactorInput.setText(String.valueOf(100));
            loadPreviewImage(100);
        }

        // move edit cursor to the end
        scaleFactorInput.setSelection(scaleFactorInput.getText().length());

        // handle image scale change based on text input

        scaleFactorInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each edit must be 1 to 7 characters long and parse to a number from 1 to 100.
            // Otherwise an error is set and scaleFactor keeps its last value. For example, with an
            // 800 x 600 image, typing 25 gives labels of 200 x 150 px.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // validate text user contain
                    if(s.toString().length() <= 0 || s.toString().length() >= 8) {
                        scaleFactorInput.setError(requireContext().getString(R.string.invalid_data));
                        return;
                    }

                    // Text that is not a number throws here, and the catch resets scaleFactor to
                    // 100 and marks the input invalid.
                    float scale = Float.parseFloat(s.toString());

                    // validate scale range
                    if(scale > 100 || scale < 1) {
                        scaleFactorInput.setError(requireContext().getString(R.string.scale_factor_error));
                        return;
                    }

                    // The error is cleared only on valid input, and both resize buttons check
                    // getError, so this is what allows resizing again.
                    scaleFactor = scale;
                    scaleFactorInput.setError(null);
                    // update resolution labels
                    float newWidth = (float)imageWidth * scale / 100;
                    float newHeight = (float)imageHeight * scale / 100;

                    widthText.setText(getString(R.string.width_px_s,String.valueOf(Math.round(newWidth))));
                    heightText.setText(getString(R.string.height_px_s,String.valueOf(Math.round(newHeight))));

                } catch(Exception e) {
                    // Because the error stays set, neither resize button sends this reset value.
                    scaleFactor = 100;
                    scaleFactorInput.setError(requireContext().getString(R.string.invalid_data));
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        // handle image scale change based on seek bar
        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Mirrors the bar into the text field, which also runs the text watcher. scaleFactor
            // is assigned after that, so the bar's value is the one kept. fromUser is not checked,
            // so changes made by code take the same path.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // scale factor can't be lower than 1
                if(progress <= 0){
                    progress = 1;
                }

                // setText leaves the cursor at the start of the field, so setSelection moves it
                // back to the end.
                scaleFactorInput.setText(String.valueOf(progress));
                scaleFactorInput.setSelection(scaleFactorInput.getText().length());

                // update resolution labels
                float newWidth = (float)(imageWidth * progress) / 100;
                float newHeight = (float)(imageHeight * progress) / 100;

                widthText.setText(getString(R.string.width_px_s,String.valueOf(Math.round(newWidth))));
                heightText.setText(getString(R.string.height_px_s,String.valueOf(Math.round(newHeight))));
                scaleFactor = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Resize is set as the negative button and cancel as the neutral one; each handler
        // dismisses the dialog whatever the listener did.
        builder.setView(view)
                .setNegativeButton(R.string.resize_image, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // if user typed wrong scale we will not have permission to proceed
                        if(listener != null && scaleFactorInput.getError() == null){
                            listener.onResize(scaleFactor, false);
                        }

                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null){
                            listener.onCancel();
                        }

                        dialog.dismiss();
                    }
                });

        // Only this button tells the user, with a toast, that a resize was refused; the plain
        // resize button closes silently.
        if(displaySaveButton){
            builder.setPositiveButton(R.string.resize_and_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(listener != null && scaleFactorInput.getError() == null){
                        listener.onResize(scaleFactor, true);
                    } else {
                        // Reached both when the text field holds an error and when no host
                        // listener was attached.
                        Toast.makeText(requireContext(),R.string.scaled_image_was_not_saved,Toast.LENGTH_LONG).show();
                    }

                    dialog.dismiss();
                }
            });
        }

        return builder.create();
    }

    // load the image to read its size and update the resolution labels
    public void loadPreviewImage(final float scale) {
        // When isAdded() is false, no load starts and imageTarget stays as it was.
        if(isAdded()) {
            // The request asks for the image at native size; the scale argument only decides which
            // numbers the labels show once the size is known.
            imageTarget = Glide.with(requireContext())
                    .asBitmap()
                    .load(imageUri)
                    .listener(new RequestListener<Bitmap>() {

                        // Below 100 the labels show the scaled size, otherwise the native size.
                        // Returning false lets Glide deliver the bitmap to the future as usual.
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // The listener runs on Glide's worker thread, so the size and labels
                            // are set on the main thread.
                            widthText.post(() -> {
                            String width = String.valueOf(resource.getWidth());
                            String height = String.valueOf(resource.getHeight());

                            // Stored here so later text or seek bar changes scale from the real
                            // size.
                            imageWidth = resource.getWidth();
                            imageHeight = resource.getHeight();

                            // display labels showing expected resolution
                            if(scale < 100){
                                float newWidth = (float)imageWidth * scale / 100;
                                float newHeight = (float)imageHeight * scale / 100;

                                widthText.setText(getString(R.string.width_px_s,String.valueOf(Math.round(newWidth))));
                                heightText.setText(getString(R.string.height_px_s,String.valueOf(Math.round(newHeight))));
                            } else{
                                widthText.setText(getString(R.string.width_px_s,width));
                                heightText.setText(getString(R.string.height_px_s,height));
                            }
                            });

                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // On failure, imageWidth and imageHeight keep their previous values,
                            // and the labels keep their dashes until the user changes the scale.
                            return false;
                        }
                    }).submit(
                            // original image size
                            Integer.MIN_VALUE,Integer.MIN_VALUE
                    );

        }
    }

    /**
     * Takes the listener from the host context; a host that does not implement ResizeListener
     * leaves it unset without an error.
     */
    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        try {
            listener = (ResizeListener) c;
        } catch (ClassCastException ignored){}
    }

    /**
     * Runs before onCreateDialog, so imageUri is set when the load starts there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if(bundle != null){
            imageUri = bundle.getParcelable("uri");
        }

        // On a fresh start the size is 0 x 0 until the load reports it. Otherwise the values come
        // from the keys written in onSaveInstanceState.
        if(savedInstanceState == null){
           scaleFactor = 100;
           imageWidth = 0;
           imageHeight = 0;
        } else {
            scaleFactor = savedInstanceState.getFloat("scale_factor");
            imageWidth = savedInstanceState.getInt("image_width");
            imageHeight = savedInstanceState.getInt("image_height");
        }
    }

    /**
     * Cancelling with interruption allowed abandons a load that is still running when the fragment
     * goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(imageTarget != null){
           imageTarget.cancel(true);
        }
    }
}
