/*
 * Binds each NeedAuditManuscript to an item_audit_list row showing its title, relative update time
 * and author, with paging support from LoadMoreModule; tapping a row reports only the item's id
 * through onItemClick.
 */
package com.mirezo.manuscript.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.library.utils.formatTimeAgo
import com.mirezo.manuscript.R
import com.mirezo.manuscript.net.response.NeedAuditManuscript

class AuditListAdapter :
    BaseQuickAdapter<NeedAuditManuscript, BaseViewHolder>(R.layout.item_audit_list),
    LoadMoreModule {

    var onItemClick: ((manuscriptId: Int) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: NeedAuditManuscript) {
        holder.setText(R.id.tv_manuscript_title, item.title)

        // updateTime is scaled by 1000 before formatTimeAgo renders it.
        holder.setText(R.id.tv_create_time, formatTimeAgo(item.updateTime.times(1000)))

        holder.setText(R.id.tv_manuscript_author, item.author)

        holder.itemView.setOnClickListener {
            onItemClick?.invoke(item.id)
        }
    }
}
