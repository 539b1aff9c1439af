/*
 * Binds a caller's list of FileItem rows to a RecyclerView in one of two layouts, chosen by a grid
 * flag that is read from the settings when the adapter is built. The selection is a set of row
 * positions kept here. startSelection, toggleSelection and clearSelection change it and rebind
 * every row, while selectItem only adds. Binding marks a row activated when its position is in the
 * set, writes the position into the row's tag for the shared click listener, and routes long
 * presses through the row's current adapter position.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import files.FileNameUtils;
import files.FileUtils;
import model.FileItem;
import settings.FileExplorerPreferences;
import util.FileSizeFormatter;
import velvovan.iconcropapp.R;

/**
 * The explorer's rows, as a list or a grid. A long press starts a selection, which the rows show
 * as activated. Each row carries its position in the tag R.id.tagObj.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    private static final int LIST_VIEW_TYPE = 0;
    private static final int GRID_VIEW_TYPE = 1;

    private final ArrayList<FileItem> items;
    private final Activity activity;
    private final RequestManager glide;
    /**
     * A TreeSet keeps the positions unique and sorted, which is why getSelectedPositions comes out
     * ascending.
     */
    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    private boolean gridMode;
    private View.OnClickListener onItemClickListener;
    private FileViewHolder.OnItemLongClickListener onItemLongClickListener;

    /**
     * Looks up the three views once. Both the list and the grid layout must provide these ids,
     * since this holder wraps either one.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {

        public interface OnItemLongClickListener {
            boolean onItemLongClick(int position);
        }

        final ImageView thumbnail;
        final TextView name;
        final TextView info;

        FileViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.explorer_thumbnail);
            name = itemView.findViewById(R.id.explorer_name);
            info = itemView.findViewById(R.id.explorer_info);
        }
    }

    public FileListAdapter(ArrayList<FileItem> items, Activity activity, FileExplorerPreferences settings, RequestManager glide) {
        this.items = items;
        this.activity = activity;
        this.glide = glide;
        this.gridMode = settings.isGridListView();
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(FileViewHolder.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /**
     * Only stores the flag. Rows switch layout when they are rebound and their view type is asked
     * for again.
     */
    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
    }

    /**
     * Returns the list handed to the constructor itself, so changes made to it show after the next
     * notify.
     */
    public ArrayList<FileItem> getItems() {
        return items;
    }

    //region Selection
    public void startSelection(int position) {
        // Clearing first means a new selection always starts with exactly this one position: {2,
        // 5} followed by startSelection(7) gives {7}.
        selectedPositions.clear();
        toggleSelection(position);
    }

    public void toggleSelection(int position) {
        // remove returns false when the position was absent, so one call flips membership:
        // toggling 3 in {3} gives {}, and toggling it again gives {3}.
        if (!selectedPositions.remove(position)) {
            selectedPositions.add(position);
        }
        // Rebinds every row so that each one re-reads its activated state from the set.
        notifyDataSetChanged();
    }

    /** Adds a position without refreshing; the caller refreshes once. */
    public void selectItem(int position) {
        selectedPositions.add(position);
    }

    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /** The selected positions in ascending order. */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }
    //endregion

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, so the layout follows gridMode for the whole list rather
        // than per item.
        return gridMode ? GRID_VIEW_TYPE : LIST_VIEW_TYPE;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == GRID_VIEW_TYPE ? R.layout.item_explorer_grid : R.layout.item_explorer_list;
        // Inflating with the parent but without attaching gives the row the parent's layout
        // params; RecyclerView attaches the row itself.
        return new FileViewHolder(LayoutInflater.from(activity).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, int position) {
        FileItem item = items.get(position);
        File file = new File(item.getPath());
        holder.name.setText(item.getName());
        if (item.isDirectory()) {
            // Clearing cancels any image load still pending for this recycled view, so an earlier
            // file's picture cannot land on a folder row later.
            glide.clear(holder.thumbnail);
            holder.thumbnail.setImageResource(R.drawable.ic_folder);
            // Cleared so that a recycled row does not keep the size text of a file it showed
            // before.
            holder.info.setText("");
        } else {
            // The check uses the name's extension alone: only png, jpg, jpeg and webp get an image
            // load, and every other file gets the generic icon.
            if (FileUtils.isImageExtension(FileNameUtils.getExtension(item.getPath()))) {
                // The image placeholder shows while loading, and the file icon replaces it if
                // decoding fails.
                glide.load(file).placeholder(R.drawable.ic_image).error(R.drawable.ic_file).into(holder.thumbnail);
            } else {
                glide.clear(holder.thumbnail);
                holder.thumbnail.setImageResource(R.drawable.ic_file);
            }
            holder.info.setText(FileSizeFormatter.format(activity, file));
        }
        // Set on every bind, because a recycled view may still carry the activated state of the
        // row it showed before.
        holder.itemView.setActivated(selectedPositions.contains(position));
        // The click listener is shared by all rows and finds its item from this tag.
        holder.itemView.setTag(R.id.tagObj, position);
        holder.itemView.setOnClickListener(onItemClickListener);
        // The position is read when the row is pressed, not captured at bind time, so a row that
        // moved since binding reports where it is now. With no listener set, the press returns
        // false and is not consumed.
        holder.itemView.setOnLongClickListener(v -> onItemLongClickListener != null
                && onItemLongClickListener.onItemLongClick(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
