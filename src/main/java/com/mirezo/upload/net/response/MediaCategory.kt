package com.mirezo.upload.net.response

/**
 * 视频媒体类型目录列表
 */
data class MediaCategory(
    val video: ArrayList<Category>,
    val audio: ArrayList<Category>,
    val image: ArrayList<Category>
) {
    /**
     * 媒体分类
     */
    data class Category(
        // 目录id
        val id: Int,
        // 目录名称
        val cateName: String,
        // 用户标识
        val uin: Int,
        // 目录排序
        val sort: Int
    )
}
