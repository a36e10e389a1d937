/*
 * Binds message-center category rows through BaseQuickAdapter. convert tints the icon background
 * with the item's color and sets the icon, title, unread text and red dot. A tap on the root
 * layout passes the item's type string to onTypeClick.
 */
package com.mirezo.adapter

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.R
import com.mirezo.net.response.MessageCenterItem

class MessageCenterAdapter : BaseQuickAdapter<MessageCenterItem, BaseViewHolder>(R.layout.item_message_center) {
    var onTypeClick: ((messageType: String)->Unit)? = null

    override fun convert(holder: BaseViewHolder, item: MessageCenterItem) {
        holder.getView<ImageView>(R.id.iv_message_type_icon)
            .backgroundTintList = ColorStateList.valueOf(item.bgColor)

        holder.setImageResource(R.id.iv_message_type_icon, item.src)
        holder.setText(R.id.tv_message_type, item.typeTitle)
        holder.setText(R.id.tv_message_not_read, item.notReadMessage)
        holder.setVisible(R.id.iv_red_dot, item.needShowRedDot)

        // The callback is read at tap time, so it may be assigned after the list is shown.
        holder.getView<ConstraintLayout>(R.id.rootLayout)
            .setOnClickListener {
                onTypeClick?.invoke(item.type)
            }
    }
}
