package com.mirezo.library.net.response

/**
 * 登录返回的用户信息: token 及用户详情
 */
data class UserInfo(
    val token: String,
    var info: Info
)
