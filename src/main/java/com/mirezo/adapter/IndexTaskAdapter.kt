/*
 * Shows a home-screen task list in a RecyclerView, capped at five task rows plus a sixth row that
 * opens the full list. The caller fills taskList and sets taskCount. getItemCount compares
 * taskCount with five to choose between showing every list entry and showing exactly six rows,
 * while getItemViewType turns position 5 into the more row. onAttachedToRecyclerView must run
 * before onCreateViewHolder and onBindViewHolder, since both use the context and inflater it
 * stores. A task row click passes the task id to onTaskClick and the more row calls onMoreClick;
 * both callbacks are read at click time, so they can be set after binding.
 */
package com.mirezo.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirezo.R
import com.mirezo.library.utils.formatTimeRange
import com.mirezo.net.response.IndexData

// 任务适配器
class IndexTaskAdapter(private val taskList: ArrayList<IndexData.TaskData.IndexTask>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Total number of tasks, set by the caller separately from taskList; it decides whether the
     * more row appears, which row hides its divider, and the count printed on the more row.
     */
    var taskCount = 0
    var onTaskClick: ((taskId: Int) -> Unit)? = null

    // 更多按键
    var onMoreClick: (() -> Unit)? = null

    /**
     * Filled in onAttachedToRecyclerView; reading it before the adapter is attached throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private lateinit var inflater: LayoutInflater

    override fun getItemViewType(position: Int): Int {
        // 第六个位置显示查看更多
        return if (position == 5)
            1
        else
            0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.context = recyclerView.context
        this.inflater = LayoutInflater.from(context)
    }

    /**
     * View type 1 comes only from position 5, so every other position gets a task row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val view = inflater.inflate(R.layout.item_index_more_task, parent, false)
                MoreViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_index_task, parent, false)
                TaskViewHolder(view)
            }
        }
    }

    // 六个之内直接显示列表,超出则显示查看更多
    override fun getItemCount(): Int = if (taskCount <= 5) taskList.size else 6

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TaskViewHolder) {
            // Only task rows reach here, so position indexes taskList directly; when six rows are
            // shown, position 5 is the more row and is never looked up in the list.
            val task = taskList[position]
            // 给类型图标label设置值
            val typeIconLabel = when (task.type) {
                1 -> Pair(R.drawable.ic_lives, R.color.blue)
                else -> null
            }
            // Only type 1 has an icon and a tint here. Other types show none, also in a reused row.
            holder.typeIcon.setImageDrawable(null)
            typeIconLabel?.also {
                holder.typeIcon.setImageDrawable(ContextCompat.getDrawable(context, it.first))
                holder.typeIcon.imageTintList = context.getColorStateList(it.second)
            }

            holder.title.text = task.name

            // 根据星级显示星星
            holder.star1.visibility =
                if (1 <= task.star) View.VISIBLE else View.INVISIBLE
            // INVISIBLE rather than GONE keeps each star's slot, so the row layout stays fixed;
            // for example star 2 shows star1 and star2 and hides star3, and star 0 hides all
            // three.
            holder.star2.visibility =
                if (2 <= task.star) View.VISIBLE else View.INVISIBLE
            holder.star3.visibility =
                if (3 <= task.star) View.VISIBLE else View.INVISIBLE

            // Multiplying by a Long 1000 turns the second values into Long milliseconds before
            // formatTimeRange gets them.
            holder.duration.text = formatTimeRange(
                task.startTime * 1000L, task.endTime * 1000L
            )

            // Visibility is set on both branches because a recycled holder may still carry the
            // state of another task.
            if (task.address.isEmpty()) {
                holder.address.visibility = View.INVISIBLE
            } else {
                holder.address.visibility = View.VISIBLE
                holder.address.text = task.address
            }

            // The divider is hidden only on the row at position taskCount - 1; for example, with
            // taskCount 3 the row at position 2 has none.
            if (position == taskCount - 1) {
                holder.divider.visibility = View.INVISIBLE
            } else {
                holder.divider.visibility = View.VISIBLE
            }
            // The listener captures this task's id, and each rebind replaces it with the id of the
            // newly bound task.
            holder.itemView.setOnClickListener { onTaskClick?.invoke(task.id) }

        } else if (holder is MoreViewHolder) {
            // The text shows taskCount, not the number of rows, so the full total appears even
            // though only five tasks are listed.
            holder.moreText.text = "查看全部任务($taskCount)"
            holder.moreText.setOnClickListener { onMoreClick?.invoke() }
        }
    }

    class MoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val moreText: TextView = itemView.findViewById(R.id.tv_more_task)
    }

    class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val typeIcon: ImageView = itemView.findViewById(R.id.iv_task_type)
        val title: TextView = itemView.findViewById(R.id.tv_title)
        val star1: ImageView = itemView.findViewById(R.id.iv_star_1)
        val star2: ImageView = itemView.findViewById(R.id.iv_star_2)
        val star3: ImageView = itemView.findViewById(R.id.iv_star_3)

        val duration: TextView = itemView.findViewById(R.id.tv_duration)
        val address: TextView = itemView.findViewById(R.id.tv_address)
        val divider: View = itemView.findViewById(R.id.view_divider)
    }
}
