/*
 * Holds one draft manuscript record from the response package and lets it appear as a row in a
 * multi-type list.
 */
package com.mirezo.manuscript.net.response

import com.chad.library.adapter.base.entity.MultiItemEntity

data class ManuscriptFromDrafts(
    val auditId: Int,
    val author: String,
    val createTime: Long,
    val id: Int,
    val nowNode: Int,
    val previewUrl: String,
    val soldierId: Int,
    val status: Int,
    val title: String,
    val uin: Int,
    val updateTime: Long,
    val articleType:Int,
    val redirectLink:String
) : MultiItemEntity {
    /**
     * A fixed type of 3 lets a multi-type adapter choose the same row layout for every draft.
     */
    override val itemType: Int get() = 3
}
