/*
 * Binds each AuditingManuscript to a row showing its title, current node label, a node progress
 * widget and up to two reviewers, with paging support from LoadMoreModule; tapping a row passes
 * title, author and previewUrl to onAuditingClick.
 */
package com.mirezo.manuscript.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirezo.library.widget.AuditNodesView
import com.mirezo.manuscript.R
import com.mirezo.manuscript.net.response.AuditingManuscript

class AuditingListAdapter :
    BaseQuickAdapter<AuditingManuscript, BaseViewHolder>(R.layout.item_manuscript_auditing),
    LoadMoreModule {

    var onAuditingClick: ((title: String, author: String, fileUrl: String) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: AuditingManuscript) {
        holder.setText(R.id.tv_manuscript_title, item.title)

        // Only nowNode values 1 to 5 map to a label; any other value sets no text on this row.
        when (item.nowNode) {
            5 -> holder.setText(R.id.tv_manuscript_nodes, "五审")
            4 -> holder.setText(R.id.tv_manuscript_nodes, "四审")
            3 -> holder.setText(R.id.tv_manuscript_nodes, "三审")
            2 -> holder.setText(R.id.tv_manuscript_nodes, "二审")
            1 -> holder.setText(R.id.tv_manuscript_nodes, "一审")
        }

        val auditNodesView = holder.getView<AuditNodesView>(R.id.view_audit_node)
        auditNodesView.setNodeIndex(item.nowNode)
        auditNodesView.setNodeCount(item.totalNode)

        // Shows the first reviewer and, when there are several, the second after a separator;
        // names past the second are left out.
        holder.setText(R.id.tv_auditor, "审核人:${item.reviewer[0]}${
            if (item.reviewer.size > 1) {
                "、${item.reviewer[1]}"
            } else {
                ""
            }
        }")

        holder.itemView.setOnClickListener {
            onAuditingClick?.invoke(item.title, item.author, item.previewUrl)
        }
    }
}
