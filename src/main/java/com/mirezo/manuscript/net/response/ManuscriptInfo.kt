/*
 * Holds one manuscript's full details; content, title, cover images, cover type and category are
 * mutable so callers can edit them in place.
 */
package com.mirezo.manuscript.net.response

data class ManuscriptInfo(
    val articleType: Int,
    val auditId: Int,
    val author: String,
    var content: String,
    var coverImg: List<String>,
    var coverImgType: Int,
    val createTime: Long,
    val id: Int,
    val nowNode: Int,
    val previewUrl: String,
    val redirectLink: String,
    val soldierId: Int,
    val status: Int,
    var title: String,
    var categoryId: Int
)
