/*
 * Holds one manuscript record as parsed from a network response; every field is read-only and
 * required.
 */
package com.mirezo.manuscript.net.response

data class PassedManuscript(
	val auditId: Int,
	val author: String,
	val coverImg: List<String>,
	val coverImgType: Int,
	val createTime: Long,
	val id: Int,
	val nowNode: Int,
	val previewUrl: String,
	val soldierId: Int,
	val status: Int,
	val title: String,
	val uin: Int,
	val updateTime: Long,
	val articleType: Int,
	val redirectLink: String
)
