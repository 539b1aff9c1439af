/*
 * Binds FileItem entries to RecyclerView rows, choosing a compact select layout or a full layout
 * with date from the selectionMode flag. Each row's checked state is mirrored from the FileUtils
 * selection. Taps on a row or its checkbox reach toggleItem, which updates FileUtils, the item's
 * flag and the affected rows, then notifies the SelectionListener. properties.selectionMode
 * chooses between clearing first, single-select and multi-select. A selection listener must be set
 * before any toggle, and row taps do nothing until a click listener is set.
 */
package velvovan.iconcropapp.files

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import velvovan.iconcropapp.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import listener.SelectionListener
import model.FileItem
import model.FileListSettings
import files.FileUtils
import util.FileSizeFormatter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileListAdapter(val items: ArrayList<FileItem>, private val context: Context, private val properties: FileListSettings, private var selectionMode:
Boolean) : RecyclerView.Adapter<FileListAdapter.FileViewHolder>(
) {

    /**
     * getItemViewType returns one of these for all rows. setSelectionMode only stores the flag, so
     * rows already bound keep their layout until they are rebound.
     */
    private val selectViewType = 0
    private val normalViewType = 1
    private var selectionListener: SelectionListener? = null
    private var clickListener: View.OnClickListener? = null

    inner class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameView: TextView = itemView.findViewById(R.id.file_name)
            private set
        var dateView: TextView = itemView.findViewById(R.id.file_date)
            private set
        var thumbnailView: ImageView = itemView.findViewById(R.id.file_thumbnail)
            private set
        var checkBox: CheckBox = itemView.findViewById(R.id.file_checkbox)
            private set
        var sizeView: TextView = itemView.findViewById(R.id.file_size)
            private set
        var infoView: TextView = itemView.findViewById(R.id.file_info)
            private set

    }

    /**
     * selectViewType inflates item_file_select; any other value inflates item_file.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        return when (viewType) {
            selectViewType -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_file_select, parent, false)
                FileViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false)
                FileViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        // The bound position picks the item; the item-click handler reads the holder's position
        // when the row is clicked.
        val item = items[position]
        // Directory icons come from case-sensitive substrings of the name, and the first match
        // wins. "Pictures" gets the image folder, "My Downloads" the download folder, and "music"
        // the plain folder.
        if (item.isDirectory) {
            holder.thumbnailView.setImageResource(if (item.name.contains("Picture")) R.drawable.ic_folder_image else if (item.name.contains("Image")) R.drawable.ic_folder_image else if (item.name.contains(
                    "Download"
                )
            ) R.drawable.ic_folder_download else if (item.name.contains("Music")) R.drawable.ic_folder_music else R.drawable.ic_folder)
            holder.checkBox.visibility = View.GONE
            holder.sizeView.visibility = View.GONE
            holder.infoView.visibility = View.GONE
        } else {
            // The extension check is case-sensitive, so "photo.JPG" takes the generic branch.
            // Glide shows ic_image while loading and ic_file on error.
            if (item.name.endsWith(".png") || item.name.endsWith(".jpeg") || item.name.endsWith(
                    ".webp"
                ) || item.name.endsWith(".jpg")
            ) {
                val imageFile = File(item.path)
                val request = Glide.with(context).load(Uri.fromFile(imageFile))
                request.apply(RequestOptions().error(R.drawable.ic_file).placeholder(R.drawable.ic_image)).into(
                    holder.thumbnailView
                )
                holder.checkBox.visibility = View.VISIBLE
                holder.sizeView.visibility = View.VISIBLE
                holder.infoView.visibility = View.VISIBLE
                holder.infoView.text = FileSizeFormatter.format(
                    holder.itemView.context, File(item.path)
                )
            } else {
                // Any name ending in "svg", with or without a dot, gets the svg icon.
                // checkBoxState 1 hides the checkbox only for non-image files; image files always
                // show it.
                val drawable = if (item.name.endsWith("svg")) R.drawable.ic_svg else R.drawable.ic_file
                holder.thumbnailView.setImageResource(drawable)
                if (properties.checkBoxState == 1) {
                    holder.checkBox.visibility = View.GONE
                } else {
                    holder.checkBox.visibility = View.VISIBLE
                }
                holder.sizeView.visibility = View.GONE
                holder.infoView.visibility = View.VISIBLE
                holder.infoView.text =
                    FileSizeFormatter.format(holder.itemView.context, File(item.path))
            }
        }
        holder.thumbnailView.contentDescription = item.name
        holder.nameView.text = item.name
        // Dates are shown as day/month/year followed by 12-hour time with an AM/PM marker, in the
        // default locale.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val timeFormat = SimpleDateFormat("hh:mm aa", Locale.getDefault())
        val date = Date(item.lastModified)
        // The select layout hides the date.
        if (holder.itemViewType == selectViewType) {
            holder.dateView.visibility = View.GONE
        } else {
            holder.dateView.visibility = View.VISIBLE
            holder.dateView.text = context.getString(R.string.date_label) + dateFormat.format(
                date
            ) + ", " + timeFormat.format(date)
        }
        if (holder.checkBox.visibility == View.VISIBLE) holder.checkBox.isChecked = FileUtils.isSelected(
            item.path
        )
        // The checked state is set from FileUtils whatever the checkbox visibility. item.selected
        // is resynced so that toggleItem starts from the shared selection.
        holder.checkBox.isChecked = FileUtils.isSelected(item.path)
        item.selected = FileUtils.isSelected(item.path)
        holder.checkBox.setOnClickListener { view: View -> onCheckBoxClick(item, view) }
        // adapterPosition is read at click time rather than at bind time.
        holder.itemView.setOnClickListener { view: View ->
            onItemClick(holder.adapterPosition, holder, item, view)
        }
    }

    /**
     * Acts only when a click listener is set. It puts the position in the view tag for the
     * listener, flips the checkbox, calls the listener, and then toggles the item only if it is
     * not a directory.
     */
    private fun onItemClick(
        position: Int,
        holder: FileViewHolder,
        item: FileItem,
        view: View
    ) {
        if (clickListener != null) {
            view.tag = position
            holder.checkBox.isChecked = !holder.checkBox.isChecked
            clickListener!!.onClick(view)
            if (!item.isDirectory) toggleItem(item)
        }
    }

    private fun onCheckBoxClick(item: FileItem, view: View) {
        toggleItem(item)
    }

    /**
     * With selectionMode 0 everything is cleared first, so tapping an already selected item clears
     * it and then selects it again, leaving it selected.
     */
    private fun toggleItem(
        item: FileItem
    ) {
        // In selection type 0 the previous selection is cleared before toggling
        if (properties.selectionMode == 0) {
            FileUtils.clearSelection()
            for (fileItem in items) {
                if (fileItem.selected) {
                    fileItem.selected = false
                    notifyItemChanged(items.indexOf(fileItem))
                }
            }
        }
        // In mode 0 the cleared selection then receives this item through selectMultiple, so one
        // item ends up selected. Mode 1 uses selectSingle, other values add with selectMultiple,
        // and deselecting removes the item by path.
        item.selected = !item.selected
        if (item.selected) {
            if (properties.selectionMode == 1) FileUtils.selectSingle(
                item
            ) else FileUtils.selectMultiple(item)
        } else FileUtils.removeFromSelection(item.path)
        // The item is looked up by equality. An item not in items changes the selection but
        // triggers no row refresh.
        val index = items.indexOf(item)
        if (index >= 0) {
            items[index].selected = item.selected
            notifyItemChanged(index)
        }
        // Throws if no selection listener has been set.
        selectionListener!!.onSelectionChanged()
    }

    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
    }

    fun setSelectionListener(selectionListener: SelectionListener?) {
        this.selectionListener = selectionListener
    }

    fun setClickListener(clickListener: View.OnClickListener?) {
        this.clickListener = clickListener
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Ids equal positions, so an item's id changes when items shift.
     */
    override fun getItemId(index: Int): Long {
        return index.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return if (selectionMode) selectViewType else normalViewType
    }

}
