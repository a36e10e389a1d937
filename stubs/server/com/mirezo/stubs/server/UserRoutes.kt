package com.mirezo.stubs.server

import java.util.UUID

/** The server stand-in's accounts and sessions, and its `User/...` routes. */
class UserRoutes(private val server: ApiServer) {

    class User(
        val id: Int,
        val phone: String,
        var password: String,
        var name: String,
        var company: String = "MireZo",
        var userType: Int = 1,
        var userHeadImg: String = "",
    ) {
        val info: Map<String, Any?>
            get() = mapOf(
                "id" to id, "account" to id, "password" to "", "uin" to id, "name" to name, "phone" to phone,
                "userHeadImg" to userHeadImg, "email" to "", "cid" to "", "lastLoginTime" to 0, "isLiving" to 0,
                "liveSetting" to "", "aodianUin" to id, "lpsApp" to "live", "accountId" to id, "company" to company,
                "sub_key" to "sub_$id", "pub_key" to "pub_$id", "publishUrl" to "rtmp://127.0.0.1/live/$id",
                "sourceInfoChangeTopic" to "source_info_$id", "accessId" to "", "accessKey" to "",
                "accessInfo" to null, "userType" to userType,
            )
    }

    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, User>()

    /** Adds an account that can log in; returns it. */
    fun add(phone: String, password: String, name: String = "用户$phone"): User =
        User(users.size + 1, phone, password, name).also { users[phone] = it }

    fun byPhone(phone: String): User? = users[phone]

    fun byToken(token: String?): User? = token?.let { tokens[it] }

    /** Starts a session for [user]; returns its token. */
    fun login(user: User): String = UUID.randomUUID().toString().also { tokens[it] = user }

    fun register() {
        server.route("User/checkAccount") { request ->
            val user = users[request.require("phone")]
            mapOf("isExist" to if (user != null) 1 else 0, "needPhoneVerify" to 0)
        }
        server.route("User/extendLoginTime") { request ->
            val user = server.userOf(request)
            tokens.remove(request.token)
            mapOf("status" to 1, "token" to login(user), "userInfo" to user.info)
        }
    }
}
