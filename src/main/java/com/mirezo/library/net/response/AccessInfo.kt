package com.mirezo.library.net.response

/**
 * 服务器信息长传返回相关信息
 */
data class AccessInfo(
    val aodianAccessId: String,
    val aodianAccessKey: String
)
