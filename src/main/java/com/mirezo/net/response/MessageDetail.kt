package com.mirezo.net.response

/**
 * isRead is the only mutable field, so read state can change in place.
 */
data class MessageDetail(
    val content: String,
    val createTime: Int,
    val id: Int,
    var isRead: Int,
    val title: String,
    val sourceId:Int,
    val updateTime: Int
)
