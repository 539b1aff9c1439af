/*
 * Shows one thumbnail per CropItem plus a final add tile, so the count is always one more than the
 * list. An empty list shows only the add tile at position 0, and three items put it at position 3.
 * The view type is chosen purely by comparing the position with the list size. The three click
 * listeners are read while binding, so a listener set after rows are bound reaches those rows only
 * when they rebind.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import model.CropItem
import velvovan.iconcropapp.R

/**
 * Thumbnails of the images on the main screen, followed by one "add" tile. Each thumbnail and its
 * more button are tagged with the item's uri string; the selected item shows its state and its
 * more button.
 */
class ImageAdapter(private val context: Context, val listOfImages: ArrayList<CropItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val imageViewType = 0
    private val addViewType = 1
    private var imageClickListener: View.OnClickListener? = null
    private var moreClickListener: View.OnClickListener? = null
    private var addClickListener: View.OnClickListener? = null

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnailView: ImageView = itemView.findViewById(R.id.image_thumbnail)
        val moreButton: View = itemView.findViewById(R.id.image_more)
    }

    class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setOnImageClickListener(listener: View.OnClickListener) {
        imageClickListener = listener
    }

    fun setOnMoreClickListener(listener: View.OnClickListener) {
        moreClickListener = listener
    }

    fun setOnAddClickListener(listener: View.OnClickListener) {
        addClickListener = listener
    }

    override fun getItemCount(): Int = listOfImages.size + 1

    override fun getItemViewType(position: Int): Int =
        if (position < listOfImages.size) imageViewType else addViewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == imageViewType) {
            ImageViewHolder(inflater.inflate(R.layout.item_image, parent, false))
        } else {
            AddViewHolder(inflater.inflate(R.layout.item_add_image, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageViewHolder) {
            val item = listOfImages[position]
            // The same uri string goes on the row and on its more button, so the shared listeners
            // can find the item from whichever view was clicked.
            val tag = item.originalUri.toString()
            holder.itemView.tag = tag
            holder.moreButton.tag = tag
            // isSelected drives the row's selected drawable state, and only the selected row shows
            // its more button. Both are set on every bind so that recycled rows are reset.
            holder.itemView.isSelected = item.isSelected
            holder.moreButton.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            // The thumbnail shows the newest result: cropped, then scaled, then the original.
            Glide.with(context)
                .load(item.croppedUri ?: item.scaledUri ?: item.originalUri)
                .apply(RequestOptions().error(R.drawable.image_crop_broke))
                .into(holder.thumbnailView)
            holder.itemView.setOnClickListener(imageClickListener)
            holder.moreButton.setOnClickListener(moreClickListener)
        } else {
            // The add tile carries no tag, because its listener needs no item.
            holder.itemView.setOnClickListener(addClickListener)
        }
    }
}
