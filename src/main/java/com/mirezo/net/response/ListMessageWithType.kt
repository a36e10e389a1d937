package com.mirezo.net.response

/**
 * Both the list and notReadNum can be changed after creation.
 */
data class ListMessageWithType(
    val list: MutableList<MessageDetail>,
    var notReadNum: Int
)
