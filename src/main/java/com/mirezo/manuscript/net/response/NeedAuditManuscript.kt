/*
 * Holds one manuscript record awaiting audit, with its audit id, current node, status and create
 * and update times.
 */
package com.mirezo.manuscript.net.response

data class NeedAuditManuscript(
    val articleType: Int,
    val auditId: Int,
    val author: String,
    val createTime: Long,
    val id: Int,
    val nowNode: Int,
    val redirectLink: String,
    val soldierId: Int,
    val status: Int,
    val title: String,
    val uin: Int,
    val updateTime: Long
)
