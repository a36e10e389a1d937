/*
 * Holds one manuscript under audit, with its node progress and reviewer names, as an item for a
 * multi-type list adapter.
 */
package com.mirezo.manuscript.net.response

import com.chad.library.adapter.base.entity.MultiItemEntity

data class AuditingManuscript(
    val articleType: Int,
    val auditId: Int,
    val author: String,
    val createTime: Int,
    val id: Int,
    val nowNode: Int,
    val previewUrl: String,
    val redirectLink: String,
    val reviewer: List<String>,
    val soldierId: Int,
    val status: Int,
    val title: String,
    val totalNode: Int,
    val uin: Int,
) : MultiItemEntity {
    /**
     * This value is constant, so every instance falls under view type 1 in the adapter.
     */
    override val itemType: Int get() = 1
}
