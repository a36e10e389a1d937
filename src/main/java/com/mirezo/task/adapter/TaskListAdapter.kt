/*
 * Binds TaskItem rows: title, up to three star icons driven by the star count, a time range, an
 * address hidden when blank, and a new-task badge for unread items; tapping a row passes the
 * item's id to itemClickListener.
 */
package com.mirezo.task.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.library.utils.formatTimeRange
import com.mirezo.task.R
import com.mirezo.task.net.response.TaskItem

class TaskListAdapter :
    BaseQuickAdapter<TaskItem, BaseViewHolder>(R.layout.item_task_list), LoadMoreModule {

    var itemClickListener: ((Int) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: TaskItem) = with(item) {
        holder.setText(R.id.tv_title, name)
        // Each star icon is visible once star reaches its position, so star 2 shows icons 1 and 2,
        // 0 or less shows none, and anything above 3 shows all three.
        R.id.iv_star_1.let {
            holder.setVisible(it, star >= 1)
        }
        R.id.iv_star_2.let {
            holder.setVisible(it, star >= 2)
        }
        R.id.iv_star_3.let {
            holder.setVisible(it, star >= 3)
        }

        // Times are widened to Long before scaling by 1000 so large values do not overflow Int.
        holder.setText(R.id.tv_duration, formatTimeRange(startTime * 1000L, endTime * 1000L))
        holder.setText(R.id.tv_address, address)
        // isBlank also treats a whitespace-only address as empty.
        holder.setVisible(R.id.tv_address, address.isBlank().not())
        // Only isRead == 0 counts as unread; any other value hides the badge.
        holder.setVisible(R.id.tv_new_task, isRead == 0)
        holder.itemView.setOnClickListener {
            itemClickListener?.invoke(id)
        }
    }

}
