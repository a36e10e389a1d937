/*
 * Binds a mixed list of three row kinds to their layouts: type 1 rows show a manuscript under
 * audit, type 2 is a "watch all" link row, and type 3 rows show a draft with a delete button.
 * Every bind builds a fresh ManuscriptListSubscriber and runs subscriberConfigurer on it. Row
 * clicks then go through that subscriber's callbacks, so the host never attaches listeners itself.
 * The class also implements LoadMoreModule, so paging is driven by the library's load-more
 * support.
 */
package com.mirezo.manuscript.adapter

import android.content.res.ColorStateList
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.ColorUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.library.utils.formatTimeAgo
import com.mirezo.library.widget.AuditNodesView
import com.mirezo.manuscript.R
import com.mirezo.manuscript.net.response.AuditingManuscript
import com.mirezo.manuscript.net.response.ManuscriptFromDrafts
import com.mirezo.manuscript.net.response.WatchAll
import com.mirezo.manuscript.subscriber.ManuscriptListSubscriber

class ManuscriptListAdapter :
    BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(), LoadMoreModule {

    /**
     * Each item's itemType must match one of these keys, or the base adapter has no layout for it.
     */
    init {
        addItemType(1, R.layout.item_manuscript_auditing)
        addItemType(2, R.layout.item_watch_all_auditing)
        addItemType(3, R.layout.item_manuscript_no_audit)
    }

    /**
     * This is read on every bind, so a change made after rows are bound only reaches rows bound
     * later.
     */
    var subscriberConfigurer: (ManuscriptListSubscriber.() -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        val subscriber = ManuscriptListSubscriber().apply {
            subscriberConfigurer?.invoke(this)
        }
        // Each branch casts to one concrete class, so an item's itemType and its class must agree
        // or the cast throws.
        when (item.itemType) {
            1 -> {
                (item as AuditingManuscript).let {
                    holder.setText(R.id.tv_manuscript_title, it.title)
                    // Nodes 1 to 5 each map to a fixed label, and any other value sets no text.
                    when (it.nowNode) {
                        1 -> holder.setText(R.id.tv_manuscript_nodes, "一审")
                        2 -> holder.setText(R.id.tv_manuscript_nodes, "二审")
                        3 -> holder.setText(R.id.tv_manuscript_nodes, "三审")
                        4 -> holder.setText(R.id.tv_manuscript_nodes, "四审")
                        5 -> holder.setText(R.id.tv_manuscript_nodes, "五审")
                    }
                    holder.getView<AuditNodesView>(R.id.view_audit_node).let { auditView ->
                        auditView.setNodeIndex(it.nowNode)
                        auditView.setNodeCount(it.totalNode)
                    }
                    // This shows at most two reviewers, for example ["A","B","C"] becomes
                    // "审核人:A、B", and one reviewer gives "审核人:A".
                    holder.setText(R.id.tv_auditor,
                        StringBuilder("审核人:")
                            .append(it.reviewer[0])
                            .append(if (it.reviewer.size > 1) "、${it.reviewer[1]}" else "")
                            .toString())
                    // The callback gets this row's title, author and preview link.
                    holder.itemView.setOnClickListener { view ->
                        subscriber.onItemAction?.invoke(it.title, it.author, it.previewUrl)
                    }
                }
            }
            3 -> {
                (item as ManuscriptFromDrafts).let {
                    holder.setText(R.id.tv_manuscript_title, it.title)
                    // updateTime is multiplied by 1000, which turns seconds into milliseconds, so
                    // 1 becomes 1000.
                    holder.setText(R.id.tv_create_time,
                        formatTimeAgo(it.updateTime * 1000L))
                    // Status 5 gets a fixed tint. Every other status resets to white so a recycled
                    // view does not keep the old tint.
                    if (it.status == 5) {
                        holder.getView<LinearLayout>(R.id.content).backgroundTintList =
                            ColorStateList.valueOf(ColorUtils.string2Int("#FFE4E4"))
                    } else {
                        holder.getView<LinearLayout>(R.id.content).
                        backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.white))
                    }
                    holder.getView<LinearLayout>(R.id.content).setOnClickListener { view ->
                        subscriber.onDraftSelected?.invoke(it.id)
                    }
                    // The whole item is passed, not just its id, so the receiver has the object
                    // itself.
                    holder.getView<ImageButton>(R.id.ib_manuscript_delete).setOnClickListener {
                        subscriber.onDraftDeleted?.invoke(item)
                    }
                }
            }

            2 -> {
                (item as WatchAll).let {
                    holder.getView<TextView>(R.id.tv_watch_all_auditing).text = it.info
                    holder.getView<TextView>(R.id.tv_watch_all_auditing).setTextColor(
                        ColorUtils.getColor(if (it.canClick) R.color.colorAccent else R.color.gray_text))
                    // The listener is always set, but it only forwards the click when canClick is
                    // true, which matches the accent or gray text color.
                    holder.getView<TextView>(R.id.tv_watch_all_auditing).setOnClickListener { view ->
                        if (it.canClick) {
                            subscriber.onWatchAllClick?.invoke()
                        }
                    }
                }
            }
        }
    }
}
