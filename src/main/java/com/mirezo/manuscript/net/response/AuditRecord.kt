/*
 * Plain data holder for one audit record entry, with createTime stored as a Long.
 */
package com.mirezo.manuscript.net.response

data class AuditRecord(
    val author: String,
    val articleType: Int,
    val createTime: Long,
    val previewUrl: String,
    val redirectLink: String,
    val status: Int,
    val title: String,
)
