/*
 * Builds the same row for both the closed spinner and its drop-down list, reusing a recycled row
 * whenever one is offered.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import model.ImageTypeItem
import velvovan.iconcropapp.R

/**
 * Spinner rows of the output formats, each with its icon and name.
 */
class ImageTypeAdapter(context: Context, items: List<ImageTypeItem>) :
    ArrayAdapter<ImageTypeItem>(context, R.layout.image_type_item, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindRow(position, convertView, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindRow(position, convertView, parent)

    private fun bindRow(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.image_type_item, parent, false)
        val item = getItem(position)!!
        // Both fields are set on every call, so a reused row never keeps the previous format's
        // name or icon; icon is a drawable resource id.
        row.findViewById<TextView>(R.id.image_type_name).text = item.name
        row.findViewById<ImageView>(R.id.image_type_icon).setImageResource(item.icon)
        return row
    }
}
