/*
 * Lists the visible subfolders of one folder at a time, sorted, with a ".." row above them
 * everywhere except at the storage root. Tapping a row opens that folder, and the create button
 * makes or reuses the config's folder inside the one shown and then opens it. The select and
 * cancel buttons only call the listener; neither one dismisses the dialog here. currentDirectory
 * is the one piece of state that every handler reads, and only openFolder moves it.
 */
package filechooser;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

import files.FileUtils;
import model.FileChooserConfig;
import velvovan.iconcropapp.R;

/**
 * The settings screen's folder chooser: browses the folders under the storage root, can create the
 * config's folder in the folder shown, and hands the folder shown to its Listener.
 */
public class FileChooserDialog extends DialogFragment {

    public interface Listener {
        void onPathSelected(String path);

        void onDialogClosed();
    }

    private static final String ARG_CONFIG = "file_chooser_config";
    /**
     * Hidden folders and all files are left out, so only folders that can be browsed are listed.
     */
    private static final FileFilter VISIBLE_FOLDERS = file -> file.isDirectory() && !file.isHidden();

    private Listener listener;
    private File rootDirectory;
    private File currentDirectory;
    private TextView pathView;
    private ArrayAdapter<String> folderAdapter;

    public static FileChooserDialog newInstance(FileChooserConfig config) {
        FileChooserDialog dialog = new FileChooserDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONFIG, config);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FileChooserConfig config = (FileChooserConfig) requireArguments().getSerializable(ARG_CONFIG);
        Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.dialog_folder_chooser);
        pathView = dialog.findViewById(R.id.folder_chooser_path);
        ListView folderList = dialog.findViewById(R.id.folder_chooser_list);
        folderAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener((parent, view, position, id) -> {
            String name = folderAdapter.getItem(position);
            // ".." is never offered at the root, so getParentFile is only called below it.
            openFolder("..".equals(name) ? currentDirectory.getParentFile() : new File(currentDirectory, name));
        });
        dialog.findViewById(R.id.folder_chooser_new).setOnClickListener(v -> {
            File folder = new File(currentDirectory, config.getFolderName());
            // An existing folder of that name is reused. If the name exists as a file or cannot be
            // created, nothing happens and the list stays as it was.
            if (folder.isDirectory() || folder.mkdirs()) {
                openFolder(folder);
            }
        });
        dialog.findViewById(R.id.folder_chooser_select).setOnClickListener(
                v -> listener.onPathSelected(currentDirectory.getAbsolutePath()));
        dialog.findViewById(R.id.folder_chooser_cancel).setOnClickListener(v -> listener.onDialogClosed());
        rootDirectory = FileUtils.getRootDirectory(requireContext());
        // rootDirectory must be set before openFolder, which compares against it to decide on the
        // ".." row. currentDirectory is set first so it is not null if the root cannot be listed.
        currentDirectory = rootDirectory;
        openFolder(rootDirectory);
        return dialog;
    }

    private void openFolder(File folder) {
        File[] folders = folder.listFiles(VISIBLE_FOLDERS);
        if (folders == null) {
            return;
        }
        currentDirectory = folder;
        pathView.setText(folder.getAbsolutePath());
        // File ordering compares path strings character by character, so "Zeta" sorts before
        // "alpha".
        Arrays.sort(folders);
        folderAdapter.clear();
        if (!folder.equals(rootDirectory)) {
            folderAdapter.add("..");
        }
        for (File child : folders) {
            folderAdapter.add(child.getName());
        }
    }
}
