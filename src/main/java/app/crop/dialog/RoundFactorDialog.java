/*
 * Shows a seek bar that starts at the given factor rounded to a whole number, updates a label as
 * the bar moves, and on OK reports the bar's value as a float to the host activity. The factor
 * travels in the fragment arguments, so it is still there when the dialog is recreated. The
 * listener is taken from the activity in onAttach, which runs before onCreateDialog builds the
 * buttons that use it.
 */
package app.crop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import velvovan.iconcropapp.R;

/**
 * Asks for the corner radius of a rounded crop.
 */
public class RoundFactorDialog extends DialogFragment {

    public interface OnRoundFactorSetListener {
        void onRoundFactorSet(float roundFactor);
    }

    private OnRoundFactorSetListener listener;

    public static RoundFactorDialog newInstance(Float roundFactor) {
        RoundFactorDialog dialog = new RoundFactorDialog();
        Bundle args = new Bundle();
        args.putFloat("round_factor", roundFactor);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.round_factor_form, null);
        final TextView roundFactorInfo = v.findViewById(R.id.round_factor_info);
        final SeekBar seekBar = v.findViewById(R.id.round_factor_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                roundFactorInfo.setText(getString(R.string.round_factor_label, progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Math.round turns 12.6 into 13. setProgress calls the change listener only when the value
        // actually changes, so a factor that rounds to the bar's starting value never fires it.
        seekBar.setProgress(Math.round(requireArguments().getFloat("round_factor")));
        // Sets the label directly, which covers the case above where the listener did not fire.
        roundFactorInfo.setText(getString(R.string.round_factor_label, seekBar.getProgress()));

        builder.setView(v)
                .setTitle(R.string.round_factor_title)
                .setPositiveButton(R.string.ok_message, (dialog, which) -> {
                    if (listener != null) {
                        // The bar holds whole numbers, so the reported factor is whole too: 13
                        // becomes 13.0f.
                        listener.onRoundFactorSet(seekBar.getProgress());
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener leaves it null; the buttons then just close.
        if (context instanceof OnRoundFactorSetListener) {
            listener = (OnRoundFactorSetListener) context;
        }
    }
}
