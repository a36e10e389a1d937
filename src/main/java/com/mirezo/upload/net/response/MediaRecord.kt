/*
 * Immutable holder for one media record's id, type, title, URLs, upload time and status.
 */
package com.mirezo.upload.net.response

data class MediaRecord(
    val id: Int,
    val mssType: Int,
    val title: String,
    val videoUrl: String,
    val uploadTime: Long,
    val videoPlayUrl: String,
    val videoCoverImg: String,
    val status: Int
)
