/*
 * Binds TaskHistory rows in a load-more list: each row shows the name, a time range and the
 * cooperation text, and tapping a row passes the item's id to itemClickListener.
 */
package com.mirezo.task.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.library.utils.formatTimeRange
import com.mirezo.task.R
import com.mirezo.task.net.response.TaskHistory

class TaskHistoryAdapter :
    BaseQuickAdapter<TaskHistory, BaseViewHolder>(R.layout.item_task_history), LoadMoreModule {
    /**
     * Set by the host; while it is null, tapping a row does nothing.
     */
    var itemClickListener: ((Int) -> Unit)? = null
    override fun convert(holder: BaseViewHolder, item: TaskHistory) = with(item) {
        holder.setText(R.id.tv_title, name)
        // Multiplying by 1000L turns the product into a Long, so large values such as
        // 1,700,000,000 cannot overflow Int before formatTimeRange receives them.
        holder.setText(
            R.id.tv_duration,
            formatTimeRange(time * 1000L, endTime * 1000L)
        )
        holder.setText(R.id.tv_cooperation, "协作者:$cooperation")
        holder.itemView.setOnClickListener {
            itemClickListener?.invoke(id)
        }
    }
}
