/*
 * Shows a percentage scale picker built around a SeekBar and reports the chosen value to the host
 * activity through ScaleListener. newInstance stores the starting value in the fragment arguments,
 * onCreateDialog rounds it onto the bar, and the two action buttons differ only in the
 * multiProcess flag they pass.
 */
package app.crop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.iconcropapp.R;

public class ScaleDialog extends DialogFragment {

    public interface ScaleListener {
        void onScaleSelected(float scale, boolean multiProcess);
    }

    private ScaleListener listener;

    /**
     * The value is kept in the fragment arguments, so it is still there when the fragment is
     * recreated and onCreateDialog reads it back.
     */
    public static ScaleDialog newInstance(float size) {
        ScaleDialog scaleDialog = new ScaleDialog();
        Bundle args = new Bundle();
        args.putFloat("scale_factor", size);
        scaleDialog.setArguments(args);
        return scaleDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.multiple_photo_scale, null);
        final TextView scale_info = v.findViewById(R.id.scale_info);
        final SeekBar seekBar = v.findViewById(R.id.scaleSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = progress;
                // Progress 0 is shown as 1 %, matching what the buttons send.
                if (value == 0) value = 1;
                scale_info.setText(getString(R.string.resize_image_label) + value + " %");
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        if (this.getArguments() != null)
            seekBar.setProgress(Math.round(this.getArguments().getFloat("scale_factor", 100.0F)));

        builder.setView(v)
        .setNeutralButton(R.string.scale_files, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    int value = seekBar.getProgress();
                    // Bar at 0 sends 1.0 and bar at 75 sends 75.0; the int widens to the float
                    // parameter.
                    if (value == 0) value = 1;
                    listener.onScaleSelected(value, false);
                }
                dialog.dismiss();
            }
        })
        .setPositiveButton(R.string.scale_and_save_files, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    int value = seekBar.getProgress();
                    if (value == 0) value = 1;
                    // Positive passes multiProcess true, while the neutral button passes false.
                    listener.onScaleSelected(value, true);
                }
                dialog.dismiss();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host doesn't implement ScaleListener, listener stays null and both action
            // buttons only dismiss.
            listener = (ScaleListener) context;
        } catch (ClassCastException e) {
        }
    }

}
