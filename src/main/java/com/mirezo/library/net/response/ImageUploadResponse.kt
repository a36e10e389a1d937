package com.mirezo.library.net.response

/**
 * 图片上传接口返回
 */
data class ImageUploadResponse(
    val saveName: String,
    val fileName: String
)
