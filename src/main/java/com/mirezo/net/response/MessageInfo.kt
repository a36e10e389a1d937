package com.mirezo.net.response

/**
 * All fields are read-only, and equality compares every field, not just id.
 */
data class MessageInfo(
    val id:Int,
    val title:String,
    val content:String,
    val targetId:Int,
    val createTime: Int
)
