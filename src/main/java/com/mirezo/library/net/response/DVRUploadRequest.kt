package com.mirezo.library.net.response

/**
 * Description:DVR文件上传
 */
data class DVRUploadRequest(
    val access_id: String,
    val access_key: String,
    val fileName: String,
    val part: String,
    val partNum: Int
)
