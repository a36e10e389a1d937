/*
 * Supplies the rows of a popup list from a list of strings. Each row is inflated from
 * item_selection once, and its text view and divider are cached in a ViewHolder kept in the view's
 * tag, then rebound whenever the row is reused. A few labels get their own text colour, every
 * other label is reset, and the divider is hidden under the final row.
 */
package com.mirezo.library.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.blankj.utilcode.util.ColorUtils
import com.mirezo.library.R

class PopupListAdapter(
    var context: Context,
    private val items: List<String>
) : BaseAdapter() {

    class ViewHolder {
        var textView: TextView? = null
        var divider: View? = null
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * When the list recycles a row, convertView is that row and its tag holds the ViewHolder set
     * below, so the cast on the reuse path relies on every row having been created here.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        var view = convertView
        if (view == null) {
            holder = ViewHolder()
            view = LayoutInflater.from(context).inflate(R.layout.item_selection, parent, false)
            holder.textView = view.findViewById(R.id.tv_selection)
            holder.divider = view.findViewById(R.id.view_divider)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        holder.textView?.text = items[position]

        // Highlight particular actions with their own text colour
        when (items[position]) {
            "提交审核" -> holder.textView?.setTextColor(ColorUtils.getColor(R.color.colorAccent))
            "删除" -> holder.textView?.setTextColor(ColorUtils.getColor(R.color.red))
            "冻结" -> holder.textView?.setTextColor(ColorUtils.getColor(R.color.red))
            // A reused row gets the layout's ordinary colour back.
            else -> holder.textView?.setTextColor(ColorUtils.string2Int("#333333"))
        }

        // With three items only position 2 hides its divider, and INVISIBLE keeps the divider's
        // layout space so the row's size does not change.
        holder.divider?.visibility = if (position == items.lastIndex) View.INVISIBLE else View.VISIBLE
        return view!!
    }
}
