/*
 * Holds one user's account, profile, live-stream and key fields as a data class, so equality, copy
 * and toString cover every field; only userHeadImg and publishUrl can be reassigned after
 * construction.
 */
package com.mirezo.library.net.response

/**
 * Only accessId and accessKey accept null; every other field, including the nested AccessInfo,
 * must be given a non-null value when the object is built.
 */
data class Info(
    val id: Int,
    val account: Int,
    val password: String,
    val uin: Int,
    val name: String,
    val phone: String,
    var userHeadImg: String,
    val email: String,
    val cid: String,
    val lastLoginTime: Int,
    val isLiving: Int,
    val liveSetting: String,
    val aodianUin: Int,
    val lpsApp: String,
    val accountId: Int,
    val company: String,
    val sub_key: String,
    val pub_key: String,
    var publishUrl: String,
    val sourceInfoChangeTopic: String,
    val accessId: String?,
    val accessKey: String?,
    val accessInfo: AccessInfo,
    val userType: Int
)
