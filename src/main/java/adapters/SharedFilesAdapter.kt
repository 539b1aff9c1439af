/*
 * Binds each CropItem to a grid cell whose image is always loaded from originalUri, never from a
 * cropped or scaled result. The click listeners are read at bind time, so a listener set later
 * reaches only the rows bound after it. The check mark and both tags are rewritten on every bind,
 * so a recycled cell never keeps the previous item's state.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import model.CropItem
import velvovan.iconcropapp.R

/**
 * Grid of the recent images. Each row and its more-button are tagged with the item's uri string,
 * and a selected item shows its check mark.
 */
class SharedFilesAdapter(private val context: Context, val items: MutableList<CropItem>) :
    RecyclerView.Adapter<SharedFilesAdapter.SharedFileHolder>() {

    private var itemClickListener: View.OnClickListener? = null
    private var moreClickListener: View.OnClickListener? = null

    fun setItemClickListener(listener: View.OnClickListener) {
        itemClickListener = listener
    }

    fun setMoreClickListener(listener: View.OnClickListener) {
        moreClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SharedFileHolder =
        SharedFileHolder(LayoutInflater.from(context).inflate(R.layout.shared_file_item, parent, false))

    override fun onBindViewHolder(holder: SharedFileHolder, position: Int) {
        val item = items[position]
        // The row and its more button share the uri string, so one listener can look up the item
        // from either view.
        holder.itemView.tag = item.originalUri.toString()
        holder.more.tag = item.originalUri.toString()
        holder.itemView.setOnClickListener(itemClickListener)
        holder.more.setOnClickListener(moreClickListener)
        // Set on every bind so that a recycled cell does not keep the previous item's mark.
        holder.selectedMark.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        Glide.with(context).load(item.originalUri).into(holder.image)
    }

    override fun getItemCount(): Int = items.size

    class SharedFileHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.shared_file_image)
        val more: View = view.findViewById(R.id.shared_file_more)
        val selectedMark: View = view.findViewById(R.id.shared_file_selected)
    }
}
