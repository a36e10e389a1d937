/*
 * Binds a paged message list through BaseQuickAdapter, with LoadMoreModule adding load-more
 * support. Each row shows a red dot while unread, a relative time and the title. A tap passes both
 * the message id and its sourceId to onItemClick.
 */
package com.mirezo.adapter

import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.R
import com.mirezo.library.utils.formatTimeAgo
import com.mirezo.net.response.MessageDetail

class MessageListAdapter(type: String) : BaseQuickAdapter<MessageDetail, BaseViewHolder>(R.layout.item_message_list),
    LoadMoreModule {
    var onItemClick: ((messageId: Int, relatedId: Int) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: MessageDetail) {
        holder.setVisible(R.id.iv_red_dot, item.isRead == 0)

        // A zero updateTime falls back to createTime, and the chosen seconds are turned into
        // milliseconds for formatTimeAgo.
        holder.setText(
            R.id.tv_time,
            formatTimeAgo(
                (if(item.updateTime != 0) item.updateTime else item.createTime) * 1000L
            )
        )
        holder.setText(R.id.tv_description, item.title)

        holder.getView<ConstraintLayout>(R.id.rootLayout)
            .setOnClickListener {
                onItemClick?.invoke(item.id, item.sourceId)
            }
    }
}
