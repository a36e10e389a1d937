package com.mirezo.library.net.response

/**
 * Description:DVR文件查询
 */
data class DVRQueryRequest(
    val access_id: String,
    val access_key: String,
    val fileName: String,
    val partNum: Int
)
