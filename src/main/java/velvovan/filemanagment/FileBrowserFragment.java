/*
 * Shows one folder on device storage as a list or grid, lets the user select entries, and then
 * renames, moves, deletes, shares, inspects or returns them; image files open in a viewer.
 * onCreate fixes the starting path and onCreateView loads the preferences. onViewCreated then
 * builds the filter, layout managers and adapter before filling the list, so the listing methods
 * depend on that order. Every listing reads the folder through FileUtils.listFiles with the shared
 * filter, sorts it with the comparator the arrange preference picks when arranging is on, and
 * replaces the adapter's items in place. Whether the selection bar is visible decides if a tap
 * opens an entry or toggles its selection; opening a folder is handed to the host through
 * Callback.
 */
package velvovan.filemanagment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import adapter.FileListAdapter;

import app.filechooser.FileChooserDialog;

import files.FileList;
import files.FileNameUtils;
import files.FileUtils;

import info.MoreInfoDialog;

import listeners.FilesSelectedListener;

import model.FileItem;
import model.FileListSettings;

import settings.FileExplorerPreferences;

import android.util.Pair;
import velvovan.iconcropapp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as the adapter's long-click listener and expects the host context to implement
 * Callback. The view-related fields below stay null until onCreateView and onViewCreated have run.
 */
public class FileBrowserFragment extends Fragment implements FileListAdapter.FileViewHolder.OnItemLongClickListener {
    /**
     * Folder being shown. It is set from the arguments in onCreate and replaced only by
     * loadDirectory, after that method checks the path exists.
     */
    private String currentPath;
    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    /**
     * Shared filter for every listing, built in onViewCreated from the preferences;
     * updateFileFilter copies the hidden-file and directory flags into it again.
     */
    private FileList fileFilter;
    private View selectionBar;
    private View emptyView;
    /**
     * Both layout managers are created once and swapped by toggleLayout, so switching layouts does
     * not rebuild them.
     */
    private LinearLayoutManager listLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private FileExplorerPreferences settings;
    /**
     * Host activity, set in onAttach only when it implements Callback; otherwise it stays null.
     */
    private Callback callback;
    /**
     * Newest first, because b is compared with a. If either timestamp is 0, the pair counts as
     * equal instead of being ordered.
     */
    Comparator<FileItem> dateDescComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.getLastModified() != 0 && b.getLastModified() != 0) {
                return new Date(b.getLastModified()).compareTo(
                        new Date(a.getLastModified()));
            }
            return 0;
        }
    };
    /**
     * Oldest first, with the same rule that a zero timestamp on either side makes the pair equal.
     */
    Comparator<FileItem> dateAscComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.getLastModified() != 0 && b.getLastModified() != 0) {
                return new Date(a.getLastModified()).compareTo(
                        new Date(b.getLastModified()));
            }
            return 0;
        }
    };
    /**
     * Orders names with String.compareTo, which compares UTF-16 code units, so the order is
     * case-sensitive: "Zed" sorts before "apple". A null name on either side makes the pair equal.
     */
    Comparator<FileItem> nameAscComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.getName() != null && b.getName() != null) {
                return a.getName().compareTo(b.getName());
            }
            return 0;
        }
    };
    /**
     * Reverse of nameAscComparator, since b's name is compared with a's.
     */
    Comparator<FileItem> nameDescComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.getName() != null && b.getName() != null) {
                return b.getName().compareTo(a.getName());
            }
            return 0;
        }
    };
    /**
     * Smallest first, reading File.length on each comparison, so every comparison touches the file
     * system; a missing file measures 0. Lengths 10 and 20 give -1, which puts the 10-byte file
     * first. Comparing explicitly avoids the overflow that subtracting two long lengths into an
     * int could cause.
     */
    Comparator<FileItem> sizeAscComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.getPath() != null && b.getPath() != null) {
                File fileA = new File(a.getPath());
                File fileB = new File(b.getPath());

                if (fileA.length() == fileB.length()) {
                    return 0;
                } else if (fileA.length() < fileB.length()) {
                    return -1;
                } else {
                    return 1;
                }
            }
            return 0;
        }
    };
    /**
     * Largest first: when B is shorter than A, A sorts ahead, so lengths 20 and 10 return -1.
     */
    Comparator<FileItem> sizeDescComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.getPath() != null && b.getPath() != null) {
                File fileA = new File(a.getPath());
                File fileB = new File(b.getPath());

                if (fileA.length() == fileB.length()) {
                    return 0;
                } else if (fileB.length() < fileA.length()) {
                    return -1;
                } else {
                    return 1;
                }

            }
            return 0;
        }
    };

    /**
     * The key "set_file_uri" must match the one onCreate reads; without it currentPath falls back to the
     * root directory.
     */
    public static FileBrowserFragment newInstance(String startDirectory) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString("set_file_uri", startDirectory);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after onCreateView has loaded settings, so settings is already set for every preference
     * read here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectionBar = view.findViewById(R.id.file_explorer_selection_toolbar);
        emptyView = view.findViewById(R.id.file_explorer_empty_list);
        final FileListSettings fileOptions = new FileListSettings();
        fileOptions.listMode = 0;
        // Unless the all-files preference is on, the listing is limited to the four image
        // extensions.
        if (!settings.isShowAllFiles()) {
            fileOptions.extensions = new String[]{"png", "jpeg", "webp", "jpg"};
        }
        fileOptions.rootDirectory = FileUtils.getRootDirectory(requireContext()).getAbsoluteFile();
        fileFilter = new FileList(fileOptions);
        fileFilter.setShowHiddenFiles(settings.isShowHiddenFiles());
        fileFilter.setShowDirectories(settings.showDirectories());
        // The column count comes from a resource, so it can differ by screen configuration.
        listLayoutManager = new LinearLayoutManager(requireContext());
        int columnAmount = getResources().getInteger(R.integer.file_explorer_columns);
        gridLayoutManager = new GridLayoutManager(requireContext(), columnAmount );
        recyclerView = view.findViewById(R.id.file_explorer_list);
        RequestManager glide = Glide.with(requireContext());
        // The adapter starts with an empty list; refreshFileList at the end of this method fills
        // it.
        adapter = new FileListAdapter(new ArrayList<FileItem>(), requireActivity(), settings, glide);
        adapter.setOnItemLongClickListener(this);
        // The stored layout preference picks which of the two managers is used first.
        if (settings.isGridListView()) {
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(listLayoutManager);
        }
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each item view carries an Integer under the tagObj tag, which onItemClicked uses
                // as the adapter position.
                onItemClicked((Integer) v.getTag(R.id.tagObj));
            }
        });
        recyclerView.setAdapter(adapter);
        // getItemAnimator is the default animator RecyclerView installs, so it is present here.
        recyclerView.getItemAnimator().setChangeDuration(50);
        // Pause image loading while the list is scrolling
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image requests resume only at SCROLL_STATE_IDLE; dragging and settling both
                // pause them.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    glide.resumeRequests();
                } else {
                    glide.pauseRequests();
                }
            }
        });

        // Clearing hides the bar and drops the selection in one step.
        view.findViewById(R.id.file_explorer_clear_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSelectionBar();
            }
        });

        // Rename, delete and the popup actions all act on adapter.getSelectedPositions. These are
        // indexes into the current item list, so they must be used before the list is reloaded.
        View rename = view.findViewById(R.id.file_explorer_selection_rename);
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog(adapter.getSelectedPositions());
            }
        });

        View delete = view.findViewById(R.id.file_explorer_selection_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(adapter.getSelectedPositions());
            }
        });

        // The popup actions use the current selection, except select-all, which marks every item.
        View more = view.findViewById(R.id.file_explorer_more_options);
        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(requireContext(), v);
                popup.getMenuInflater().inflate(R.menu.file_explorer_bar_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.file_explorer_move) {
                            showMoveDialog(adapter
                                    .getSelectedPositions());
                            return true;
                        }

                        if (item.getItemId() == R.id.file_explorer_confirm_selection) {
                            returnSelectedFiles();
                            return true;
                        }

                        if (item.getItemId() == R.id.file_explorer_more_info) {
                            showMoreInfo(adapter
                                    .getSelectedPositions());
                            return true;
                        }

                        if (item.getItemId() == R.id.file_explorer_select_all) {
                            toggleAll();
                            return true;
                        }

                        if (item.getItemId() == R.id.file_explorer_share_file) {
                            shareFiles();
                            return true;
                        }

                        // Returning false leaves unknown menu ids to the default handling.
                        return false;
                    }
                });
                popup.show();
            }
        });

        // The list is filled first, then any selection is cleared and the bar hidden, so the
        // screen opens in browse mode.
        refreshFileList();
        hideSelectionBar();
    }

    /**
     * Each selected entry becomes a file URI. The chooser then offers the apps that accept
     * ACTION_SEND_MULTIPLE with any MIME type.
     */
    public void shareFiles() {
        ArrayList<Parcelable> files = new ArrayList<>();
        for(int index : adapter.getSelectedPositions()) {
            FileItem item = adapter.getItems().get(index);
            files.add(Uri.fromFile(new File(item.getPath())));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(Intent.createChooser(shareIntent,  getResources().getText(R.string.file_explorer_share_files)));
    }

    /**
     * Shows the empty-folder view only when the list has no items.
     */
    public void setEmptyVisible(boolean isEmpty) {
        emptyView.setVisibility( isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Selected positions must still index the current item list. The URIs go back to the host
     * activity under "selected_files" with result 567, which the main screen appends, and that
     * activity is finished.
     */
    public void returnSelectedFiles() {
        ArrayList<Uri> files = new ArrayList<>();
        for(int index : adapter.getSelectedPositions()) {
            FileItem item = adapter.getItems().get(index);
            files.add(Uri.fromFile(new File(item.getPath())));
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("selected_files", files);
        requireActivity().setResult(567, intent);
        requireActivity().finish();
    }

    /**
     * While the selection bar is hidden, a tap opens the entry; while it is visible, the tap only
     * toggles that entry's selection.
     */
    public void onItemClicked(int position) {
        if (selectionBar.getVisibility() != View.VISIBLE) {
            // Positions past the end of the list are ignored, though the selection is still
            // cleared below.
            if (adapter.getItems().size() > position) {
                FileItem item = adapter.getItems().get(position);
                if (item.isDirectory()) {
                    // A folder opens only if it can be read and has a parent, so the storage root
                    // itself gets the same refusal message. Navigation goes to the host through
                    // Callback.onPathSelected rather than loading the folder here.
                    if (new File(item.getPath()).canRead()) {
                        File file = new File(item.getPath());
                        if (file.getParentFile() != null) {
                            callback.onPathSelected(file.getAbsolutePath());
                        } else {
                            Toast.makeText(requireContext(), R.string.path_restricted, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(requireContext(), R.string.path_restricted, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Files go to openFile, which acts only on image extensions; tapping any other
                    // file does nothing.
                    openFile(FileNameUtils.getFileName(item.getPath()), new File(item.getPath()));
                }
            }
            hideSelectionBar();
        } else {
            toggleSelection(position);
        }
    }

    /**
     * A long press enters selection mode: the bar is shown first, then the adapter starts
     * selecting from that position. If the adapter reports nothing selected afterwards, the bar is
     * hidden again. Returning true consumes the long press.
     */
    @Override
    public boolean onItemLongClick(int position) {
        selectionBar.setVisibility(View.VISIBLE);
        adapter.startSelection(position);
        if (adapter.getSelectedCount() == 0) {
            hideSelectionBar();
        }
        return true;
    }

    /**
     * Calls selectItem for every index, then notifies the adapter once at the end instead of once
     * per item.
     */
    public void toggleAll() {
        for (int i = 0; i < adapter.getItems().size(); i++) {
            adapter.selectItem(i);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike toggleAll, this also shows the selection bar so the selected state can be acted on.
     */
    public void selectAll() {
        toggleAll();
        selectionBar.setVisibility(View.VISIBLE);
    }

    /**
     * Leaving zero items selected ends selection mode.
     */
    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        if (adapter.getSelectedCount() == 0) {
            hideSelectionBar();
        }
    }


    /**
     * The null check lets the host call this before onViewCreated. selectionBar is assigned before
     * adapter with no call in between, so a non-null bar means the adapter exists.
     */
    public void hideSelectionBar() {
        if (selectionBar != null) {
            selectionBar.setVisibility(View.GONE);
            adapter.clearSelection();
        }
    }

    /**
     * The preference is flipped even when there is no view yet, so the next onViewCreated picks
     * the new layout. When the view exists, the adapter is told the mode and redrawn so item views
     * rebind for it.
     */
    public void toggleLayout() {
        settings.setGridListView(!settings.isGridListView());
        if (recyclerView != null) {
            if (settings.isGridListView()) {
                recyclerView.setLayoutManager(gridLayoutManager);
            } else {
                recyclerView.setLayoutManager(listLayoutManager);
                recyclerView.invalidateItemDecorations();
            }
            adapter.setGridMode(settings.isGridListView());
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Keeps the context as callback only when it implements Callback; otherwise the cast fails and
     * callback stays null.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            callback = (FileBrowserFragment.Callback) context;
        } catch (ClassCastException e) {}
    }

    /**
     * Re-applies the hidden-file and directory settings, then reloads currentPath. Does nothing
     * until fileFilter exists.
     */
    public void updateFileFilter() {
        if (fileFilter != null) {
            fileFilter.setShowHiddenFiles(settings.isShowHiddenFiles());
            fileFilter.setShowDirectories(settings.showDirectories());
            loadDirectory(currentPath);
        }
    }

    /**
     * Only image extensions open. The viewer gets the file URI as data plus the title extra, and
     * request code 451 routes its answer to onActivityResult.
     */
    public void openFile(String title, File file) {
        if (FileUtils.isImageExtension(FileNameUtils.getExtension(file.getAbsoluteFile().toString()))
                ) {
            Intent intent = new Intent(requireContext(), OpenImage.class);
            intent.setData(Uri.fromFile(file));
            Bundle extras = new Bundle();
            extras.putString("title", title);
            intent.putExtras(extras);
            startActivityForResult(intent, 451);
        }
    }

    /**
     * The image viewer answers 451 with "selected_image", which goes on like a confirmed
     * selection, or 926 after a rename, which reloads the folder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 451 forwards the viewer's image to the host as a one-item list, under the same
        // key and result code that returnSelectedFiles uses.
        if (requestCode == 451 && resultCode == 451) {
            ArrayList<Uri> files = new ArrayList<>();
            files.add(data.getParcelableExtra("selected_image"));
            requireActivity().setResult(567, new Intent().putParcelableArrayListExtra("selected_files", files));
            requireActivity().finish();
        } else if (requestCode == 451 && resultCode == 926) {
            // Passing true empties the items before the reload.
            reloadCurrent(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "file_explorer_current_uri". onCreate reads only the "set_file_uri" argument.
        outState.putString("file_explorer_current_uri", currentPath);
    }


    @Override
    public void onCreate(Bundle state) {
        // requireContext works here because onAttach runs before onCreate.
        super.onCreate(state);
        currentPath = getArguments() != null && getArguments().containsKey("set_file_uri") ? getArguments()
                .getString("set_file_uri") : FileUtils.getRootDirectory(requireContext()).getAbsoluteFile().getAbsolutePath();
    }

    /**
     * settings is loaded here, before onViewCreated and every other method that reads it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = FileExplorerPreferences.fromContext(requireContext());
        return inflater.inflate(R.layout.file_explorer_frag, container, false);
    }

    /**
     * With clear false, the current items stay until loadDirectory replaces them.
     */
    public void reloadCurrent(boolean clear) {
        if (adapter != null) {
            if (clear) {
                // Clearing here does not notify the adapter. Only the reload in updateFileFilter
                // refreshes the view, and it does nothing while fileFilter is null.
                adapter.getItems().clear();
            }
            updateFileFilter();
        }
    }

    /**
     * An empty or missing path is refused with a toast, leaving currentPath and the list
     * unchanged. Otherwise the path becomes the new currentPath and its listing replaces the
     * items.
     */
    public void loadDirectory(String absolutePath) {
        File file = new File(absolutePath);

        if (!TextUtils.isEmpty(absolutePath) && file.exists()) {
            currentPath = file.getAbsolutePath();
            ArrayList<FileItem> files = FileUtils.listFiles(file, fileFilter);
            // A null listing is treated as an empty folder, which also shows the empty view.
            if (files == null) {
                files = new ArrayList<FileItem>();
            }
            // Sorting happens only when arranging is enabled; otherwise items stay in the order
            // listFiles returns.
            if (settings.isArrangeStatus()) {
                Collections.sort(files, getSortComparator());
            }
            // The adapter's own list is cleared and refilled in place rather than swapped for a
            // new one.
            adapter.getItems().clear();
            adapter.getItems().addAll(files);
            adapter.notifyDataSetChanged();
            setEmptyVisible(adapter.getItems().isEmpty());
        } else {
            Toast.makeText(requireContext(), R.string.path_restricted, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the stored arrange value to a comparator. 0 and any unknown value mean newest first, so
     * 3 gives reverse name order and 9 falls back to newest first.
     */
    Comparator<FileItem> getSortComparator() {
        switch (settings.getFileArrange()) {
            case 1:
                return dateAscComparator;
            case 2:
                return nameAscComparator;
            case 3:
                return nameDescComparator;
            case 4:
                return sizeAscComparator;
            case 5:
                return sizeDescComparator;
            case 0:
            default:
                return dateDescComparator;
        }
    }

    /**
     * Implemented by the host activity to open a chosen folder; the fragment itself never loads a
     * subfolder on tap.
     */
    interface Callback {
        void onPathSelected(String path);
    }

    /**
     * Lists currentPath without checking that it exists, and only when FileUtils reports storage
     * access; without access the list is left as it is. Unlike loadDirectory, it never changes
     * currentPath.
     */
    public void refreshFileList() {
        if (FileUtils.hasStorageAccess(requireContext())) {
            ArrayList<FileItem> files = FileUtils.listFiles(new File(currentPath), fileFilter);
            if (files == null) {
                files = new ArrayList<>();
            }
            if(settings.isArrangeStatus()) {
                Collections.sort(files, getSortComparator());
            }
            adapter.getItems().clear();
            adapter.getItems().addAll(files);
            adapter.notifyDataSetChanged();
            setEmptyVisible(adapter.getItems().isEmpty());
        }
    }

    /**
     * The field starts with the first selected item's name and the cursor at its end. Any other
     * selected items are renamed later from the same typed name.
     */
    public void showRenameDialog(final List<Integer> fileIndexes) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View dialogEdit = inflater.inflate(R.layout.file_rename_dialog, null);
        final EditText input = dialogEdit.findViewById(R.id.file_rename_input);
        if(fileIndexes.size() > 0) {
            FileItem item = adapter.getItems().get(fileIndexes.get(0));
            input.setText(item.getName());
            input.setSelection(input.getText().length());
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field gets an error, and the positive button below reads that error to
                // decide whether to rename.
                input.setError(TextUtils.isEmpty(s) ? getString(R.string.enter_file_name) : null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setView(dialogEdit).setPositiveButton(getString(R.string.rename_file), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Renaming goes through confirmRename, which first checks whether the targets
                // already exist.
                if (input.getError() == null) {
                    confirmRename(fileIndexes, input.getText().toString());
                    dialog.dismiss();
                } else {
                    Toast.makeText(requireContext(), R.string.enter_file_name, Toast.LENGTH_LONG).show();
                }
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * If checkNameConflict finds a clash, a confirmation names the clashing target and passes the
     * radio choice to renameItems as renameOne. With no clash, it renames straight away with
     * renameOne true.
     */
    public void confirmRename(final List<Integer> fileIndexes, final String name) {
        Pair<Boolean, String> pair =  checkNameConflict(fileIndexes, name);
        if (pair.first) {
            String newName = pair.second;
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
            View dialogEdit = requireActivity().getLayoutInflater()
                    .inflate(R.layout.file_rename_confirmation, null);
            TextView fileName = dialogEdit.findViewById(R.id.file_rename_name);
            fileName.setText(getString(R.string.confirm_rename, newName));

            final RadioGroup group = dialogEdit.findViewById(R.id.file_rename_check);
            builder.setView(dialogEdit)
                    .setPositiveButton(getString(R.string.continue_rename), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int checkedId = group.getCheckedRadioButtonId();
                            // Only the file_rename_one button sets renameOne; any other choice, or
                            // no choice, passes false.
                            boolean renameOnlyOne = checkedId == R.id.file_rename_one;
                            renameItems(fileIndexes, name, renameOnlyOne);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();

        } else {
            renameItems(fileIndexes, name, true);
        }
    }

    /**
     * One index renames to the typed name. Several get numbered names starting at 1 in the order
     * of fileIndexes. Afterwards the selection is cleared and the folder reloaded, which replaces
     * the items the indexes pointed into.
     */
    private void renameItems(List<Integer> fileIndexes, String name, boolean renameOne) {
        boolean success = true;
        if (fileIndexes.size() == 1) {
            success = renameFile(adapter.getItems().get(fileIndexes.get(0)), name, renameOne);
        } else {
            // Several files get the name with a running number appended
            for (int i = 0; i < fileIndexes.size(); i++) {
                Integer index = fileIndexes.get(i);
                FileItem item = adapter.getItems().get(index);
                String rename = numberedName(item, name, i + 1);
                success = renameFile(item, rename, renameOne);
            }
        }
        Toast.makeText(requireContext(), success ? R.string.file_rename_success : R.string.file_rename_error, Toast.LENGTH_LONG).show();
        adapter.clearSelection();
        updateFileFilter();
    }
	
    /**
     * The name of one of several renamed files: "duo.jpg" gives "duo_1.jpg", and a name typed
     * without an extension keeps the file's own, so "duo" gives "duo_1.png" for a png.
     */
    private String numberedName(FileItem item, String name, int number) {
        String extension = FileNameUtils.getExtension(name);
        if (extension.isEmpty()) extension = FileNameUtils.getExtension(item.getPath());
        return FileNameUtils.removeExtension(name) + "_" + number + "." + extension;
    }

    /**
     * Keeps everything before the last separator of the absolute path and appends name, so
     * "/x/a/b.png" with "c.png" gives "/x/a/c.png". An absolute path always contains a separator,
     * so lastIndexOf does not return -1 here.
     */
    public String buildTargetPath(FileItem item, String name) {
        File file = new File(item.getPath());
        String absolutePath = file.getAbsolutePath();
        String parentPath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
        return parentPath + File.separator + name;
    }

    /**
     * Returns whether a target already exists, together with the name that was checked. For one
     * item that name is the typed one. For several items it checks each numbered name in turn and
     * stops at the first that exists, so the returned name is either that one or, when none
     * exists, the last numbered name.
     */
    public Pair<Boolean, String> checkNameConflict(List<Integer> fileIndexes, String name) {
        String newName = name;
        boolean collision = false;
        if (fileIndexes.size() == 1) {
            FileItem item = adapter.getItems().get(fileIndexes.get(0));
            File fileTarget = new File(buildTargetPath(item, newName));
            collision = fileTarget.exists();
        } else {
            for (int i = 0; i < fileIndexes.size(); i++) {
                Integer index = fileIndexes.get(i);
                FileItem item = adapter.getItems().get(index);
                // Numbers names the same way renameItems does, so the check covers the names the
                // rename will use.
                newName = numberedName(item, name, i + 1);
                File fileTarget = new File(buildTargetPath(item, newName));
                collision = fileTarget.exists();
                if(collision) {
                    break;
                }
            }
        }

        return Pair.create(collision, newName);
    }

    /**
     * The chooser starts at the storage root with selectionMode 1. The first chosen path is the
     * destination, and if nothing is chosen no file moves.
     */
    public void showMoveDialog(final List<Integer> fileIndexes) {
        final FileListSettings fileOptions = new FileListSettings();
        fileOptions.listMode = 0;
        fileOptions.selectionMode = 1;
        fileOptions.rootDirectory = FileUtils.getRootDirectory(requireContext()).getAbsoluteFile();
        FileChooserDialog dialog = new FileChooserDialog(requireContext(), fileOptions, false);
        dialog.show();
        dialog.setOnFilesSelectedListener(new FilesSelectedListener() {
            @Override
            public void onFilesSelected(List<String> uris) {
                List<Uri> fileUris = new ArrayList<>();
                for (String s : uris) {
                    fileUris.add(Uri.fromFile(new File(s)));
                }

                if (fileUris.size() > 0) {
                    String target = fileUris.get(0).getPath();
                    boolean result = true;
                    // The indexes are read before reloadCurrent below, since the reload replaces
                    // the items they point into.
                    for (int index : fileIndexes) {
                        FileItem item = adapter.getItems().get(index);
                        File file = new File(item.getPath());
                        result = moveFile(target, file);
                    }
                    if (result) {
                        Toast.makeText(requireContext(), R.string.file_move_success, Toast.LENGTH_SHORT).show();
                    }
                    // The folder is reloaded and the selection cleared whether or not a move
                    // succeeded.
                    reloadCurrent(false);
                    hideSelectionBar();
                }
            }
        });
    }

    /**
     * Keeps the file's name under newPath. File.renameTo returns false rather than throwing when
     * the move cannot be done.
     */
    public boolean moveFile(String newPath, File file) {
        String fileName = file.getName();
        return file.renameTo(new File(newPath + File.separator + fileName));
    }

    /**
     * Passes the selected entries as file URIs to the info dialog, which is shown through the
     * child fragment manager so it belongs to this fragment.
     */
    public void showMoreInfo(List<Integer> indexes) {
        ArrayList<Uri> files = new ArrayList<>();
        for (int index : indexes) {
            FileItem item = adapter.getItems().get(index);
            files.add(Uri.fromFile(new File(item.getPath())));
        }
        MoreInfoDialog.newInstance(files).show(getChildFragmentManager(), "MoreInfoDialog");
    }

    /**
     * A name without an extension gets the file's own one, so "holiday" for a png becomes
     * "holiday.png". The target stays in the file's folder through buildTargetPath.
     */
    public boolean renameFile(FileItem item, String name, boolean renameOne) {
        File file = new File(item.getPath());
        String newName = name;
        // Keep the original extension when the new name has none
        if (TextUtils.isEmpty(FileNameUtils.getExtension(newName))) {
            String extension = FileNameUtils.getExtension(file.getAbsolutePath());
            newName = newName + "." + extension;
        }

        if(renameOne) {
            return file.renameTo(new File(buildTargetPath(item, newName)));
        } else {
            return true;
        }
    }

    /**
     * Deletes only after confirmation: folders go through FileUtils.deleteDirectory and plain
     * files through File.delete. Then the selection is cleared and the folder reloaded.
     */
    public void confirmDelete(final List<Integer> fileIndexes) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.confirm_coder)).setMessage( getString(R.string.confirm_delete))
                .setIcon(R.drawable.ic_warning_black)
                .setPositiveButton(getString(R.string.rename_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean result = true;
                            for (int index : fileIndexes) {
                                FileItem item = adapter.getItems().get(index);
                                File file = new File(item.getPath());
                                if (file.isDirectory()) {
                                    // result is set to false before the call, so an IOException
                                    // from deleteDirectory leaves it false.
                                    result = false;
                                    try {
                                        FileUtils.deleteDirectory(file);
                                        result = true;
                                    } catch (IOException e) {
                                    }
                                } else {
                                    result = file.delete();
                                }
                            }
                            Toast.makeText(requireContext(), result ? R.string.delete_success
                                    : R.string.delete_error, Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                            adapter.clearSelection();
                            // The reload runs after the loop because the loop still indexes the
                            // old items.
                            updateFileFilter();

                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
