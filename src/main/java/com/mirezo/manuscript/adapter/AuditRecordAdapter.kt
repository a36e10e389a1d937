/*
 * Binds each AuditRecord to a row showing its title, relative creation time, author and a status
 * icon, with paging support from LoadMoreModule; tapping a row hands the record's outcome, title,
 * author and previewUrl to onRecordClick.
 */
package com.mirezo.manuscript.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.library.utils.formatTimeAgo
import com.mirezo.manuscript.R
import com.mirezo.manuscript.net.response.AuditRecord

class AuditRecordAdapter :
    BaseQuickAdapter<AuditRecord, BaseViewHolder>(R.layout.item_audit_record),
    LoadMoreModule {

    var onRecordClick: ((passed: Boolean, title: String, author: String, fileUrl: String) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: AuditRecord) {
        holder.setText(R.id.tv_manuscript_title, item.title)

        holder.setText(R.id.tv_create_time, formatTimeAgo(item.createTime.times(1000)))

        holder.setText(R.id.tv_manuscript_author, item.author)

        // Only status 1 shows the correct icon and counts as passed on click; any other status,
        // such as 0 or 2, shows the back icon.
        holder.setImageResource(
            R.id.iv_audit_status, if (item.status == 1)
                R.drawable.ic_correct2
            else R.drawable.ic_back2
        )

        holder.itemView.setOnClickListener {
            onRecordClick?.invoke(item.status == 1, item.title, item.author, item.previewUrl)
        }
    }
}
