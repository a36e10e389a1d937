/*
 * Holds one live chat comment and returns msgType as its item type, so a multi-type list adapter
 * picks a layout for each kind of message.
 */
package com.mirezo.lives.net.response

import com.chad.library.adapter.base.entity.MultiItemEntity

data class Comment(
    val id: Long,
    val userNick: String,
    val userHeadImg: String,
    val filterContent: String,
    val contentColor: String,
    val isTop: Int,
    val msgType: Int,
    val addTime: Long,
    val openUid: String,
) : MultiItemEntity {
    override val itemType: Int
        get() = msgType
}
