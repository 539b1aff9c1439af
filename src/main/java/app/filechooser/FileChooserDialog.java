/*
 * Shows a full-screen list of one directory at a time, filtered by a FileList built from the
 * settings and starting at the settings' root. The selection lives in the static set in FileUtils,
 * not in the dialog. The constructor clears it, onSelectionChanged rewrites the button's count
 * from it, and confirm takes a copy, clears it and passes the paths to the listener. Row taps
 * arrive through onClick with the row position in the tag, and back steps up one directory until
 * the root is reached.
 */
package app.filechooser;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import files.FileList;
import files.FileUtils;
import listener.SelectionListener;
import listeners.FilesSelectedListener;
import model.FileItem;
import model.FileListSettings;
import velvovan.iconcropapp.R;
import velvovan.iconcropapp.files.FileListAdapter;

/**
 * The in-app chooser: lists the folders and the files that the settings' extensions allow, opens a
 * folder on a tap and back goes up again, and hands the selected paths to its listener. With
 * selectionMode false (the explorer's move) a confirm without a selected file hands back the folder
 * shown.
 */
public class FileChooserDialog extends Dialog implements SelectionListener, View.OnClickListener {

    private final FileListSettings settings;
    private final boolean selectionMode;
    private final FileList fileList;
    private final ArrayList<FileItem> items = new ArrayList<>();
    private final FileListAdapter adapter;
    private final TextView pathView;
    private final Button selectButton;
    private File currentDirectory;
    private FilesSelectedListener listener;

    public FileChooserDialog(Context context, FileListSettings settings) {
        this(context, settings, true);
    }

    public FileChooserDialog(Context context, FileListSettings settings, boolean selectionMode) {
        super(context);
        this.settings = settings;
        this.selectionMode = selectionMode;
        setContentView(R.layout.dialog_file_chooser);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fileList = new FileList(settings);
        // This must run before the adapter binds, or paths chosen in an earlier chooser would show
        // as selected here.
        FileUtils.clearSelection();
        adapter = new FileListAdapter(items, context, settings, selectionMode);
        adapter.setSelectionListener(this);
        adapter.setClickListener(this);
        RecyclerView recyclerView = findViewById(R.id.file_chooser_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        pathView = findViewById(R.id.file_chooser_path);
        selectButton = findViewById(R.id.file_chooser_select);
        selectButton.setOnClickListener(v -> confirm());
        findViewById(R.id.file_chooser_cancel).setOnClickListener(v -> dismiss());
        // Set before opening so that currentDirectory is never null, even when the root cannot be
        // listed and openDirectory returns early.
        currentDirectory = settings.rootDirectory;
        openDirectory(settings.rootDirectory);
    }

    public void setOnFilesSelectedListener(FilesSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnFilesPickedListener(FilesSelectedListener listener) {
        // Both setters replace the same single listener.
        setOnFilesSelectedListener(listener);
    }

    private void openDirectory(File directory) {
        ArrayList<FileItem> files = FileUtils.listFiles(directory, fileList);
        // An unreadable folder leaves the dialog on the current directory, with the path text and
        // the list unchanged.
        if (files == null) {
            return;
        }
        currentDirectory = directory;
        pathView.setText(directory.getAbsolutePath());
        // Refills the same list in place instead of replacing it, since the field is final and was
        // handed to the adapter.
        items.clear();
        items.addAll(files);
        adapter.notifyDataSetChanged();
    }

    private void confirm() {
        List<String> paths = FileUtils.getSelectedPaths();
        // getSelectedPaths returns a fresh list, so adding the shown folder here does not touch
        // the shared selection. In selection mode, an empty selection reaches the listener as an
        // empty list.
        if (paths.isEmpty() && !selectionMode) {
            paths.add(currentDirectory.getAbsolutePath());
        }
        // Cleared before the listener runs, so whatever the listener opens next starts with no
        // selection; the copy in paths is unaffected.
        FileUtils.clearSelection();
        dismiss();
        if (listener != null) {
            listener.onFilesSelected(paths);
        }
    }

    /** The adapter puts the row position in the clicked view's tag. */
    @Override
    public void onClick(View view) {
        FileItem item = items.get((Integer) view.getTag());
        // A tap on a file does nothing in this method.
        if (item.isDirectory()) {
            openDirectory(new File(item.getPath()));
        }
    }

    @Override
    public void onSelectionChanged() {
        selectButton.setText(getContext().getString(R.string.file_chooser_select_count,
                FileUtils.getSelectedPaths().size()));
    }

    @Override
    public void onBackPressed() {
        File parent = currentDirectory.getParentFile();
        // From /root/a/b, back opens /root/a. At the root, or where no parent exists, back falls
        // through to the dialog's default handling.
        if (!currentDirectory.equals(settings.rootDirectory) && parent != null) {
            openDirectory(parent);
        } else {
            super.onBackPressed();
        }
    }
}
