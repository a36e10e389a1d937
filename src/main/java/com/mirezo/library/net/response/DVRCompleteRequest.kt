package com.mirezo.library.net.response

/**
 * Description:DVR文件完成
 */
data class DVRCompleteRequest(
    val access_id: String,
    val access_key: String,
    val fileName: String
)
