/*
 * Reads the uris from the fragment arguments, treats each uri's path as a local file, and builds
 * one message line per file followed by a total line. Sizes come from File.length, which is 0 for
 * a missing file, so such a file adds nothing to the total.
 */
package info;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;

import util.FileSizeFormatter;
import velvovan.iconcropapp.R;

/**
 * Lists the name and size of each given file and their count and total size.
 */
public class MoreInfoDialog extends DialogFragment {

    private static final String ARG_FILES = "more_info_files";

    public static MoreInfoDialog newInstance(ArrayList<Uri> files) {
        MoreInfoDialog dialog = new MoreInfoDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FILES, files);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Uri> files = requireArguments().getParcelableArrayList(ARG_FILES);
        StringBuilder message = new StringBuilder();
        long totalSize = 0;
        for (Uri uri : files) {
            File file = new File(uri.getPath());
            // The total is summed in bytes and formatted once at the end, not built from the
            // per-line texts.
            totalSize += file.length();
            message.append(file.getName()).append(": ")
                    .append(FileSizeFormatter.format(requireContext(), file)).append('\n');
        }
        // The blank line sets the total apart. An empty list shows only the total line, with a
        // count of 0.
        message.append('\n').append(getString(R.string.more_info_total, files.size(),
                Formatter.formatShortFileSize(requireContext(), totalSize)));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.file_explorer_more_info)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
