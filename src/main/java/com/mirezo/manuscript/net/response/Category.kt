/*
 * Holds one category's fields; createTime is an Int here, unlike AuditRecord's Long.
 */
package com.mirezo.manuscript.net.response

data class Category(
    val aid: Int,
    val childId: Int,
    val createTime: Int,
    val id: Int,
    val isTimeShow: Int,
    val name: String,
    val orderNum: Int,
    val uin: Int,
)
