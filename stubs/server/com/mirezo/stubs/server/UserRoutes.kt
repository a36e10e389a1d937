package com.mirezo.stubs.server

import java.util.UUID

/**
 * The server stand-in's accounts and sessions, and its `User/...` routes: password and SMS-code
 * login (codes it issues per phone), password reset, the web platform's QR-code logins, logout,
 * session extension and account credit; and the personal centre's `Me/...` routes.
 */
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
        var cid = ""
        /** An account in arrears answers credit status 0. */
        var inArrears = false
        val created = System.currentTimeMillis()
        val info: Map<String, Any?>
            get() = mapOf(
                "id" to id, "account" to id, "password" to "", "uin" to id, "name" to name, "phone" to phone,
                "userHeadImg" to userHeadImg, "email" to "", "cid" to cid, "lastLoginTime" to 0, "isLiving" to 0,
                "liveSetting" to "", "aodianUin" to id, "lpsApp" to "live", "accountId" to id, "company" to company,
                "sub_key" to "sub_$id", "pub_key" to "pub_$id", "publishUrl" to "rtmp://127.0.0.1/live/$id",
                "sourceInfoChangeTopic" to "source_info_$id", "accessId" to "", "accessKey" to "",
                "accessInfo" to null, "userType" to userType,
            )
    }

    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, User>()

    /** The last SMS code issued to each phone, until it is used. */
    val codes = HashMap<String, Int>()

    /** A web platform login waiting for its QR code to be scanned and approved. */
    class WebLogin(val uuid: String) {
        var scannedBy: User? = null
        /** waiting, scanned, authorized or refused. */
        var status = "waiting"
    }

    val webLogins = HashMap<String, WebLogin>()

    /** Product feedback received: user, content, images. */
    val feedbacks = ArrayList<Triple<User, String, String>>()

    /** Opens a login on the web platform, as its login page does; returns the uuid its QR code carries. */
    fun newWebLogin(): String = UUID.randomUUID().toString().also { webLogins[it] = WebLogin(it) }

    private fun account(request: ApiServer.Request): User =
        users[request.require("phone")] ?: throw ApiServer.ApiError(1, "账号不存在")

    private fun checkCode(request: ApiServer.Request, phone: String) {
        if (codes[phone] == null || codes[phone] != request.require("code").toIntOrNull()) {
            throw ApiServer.ApiError(1, "验证码错误，请重试")
        }
        codes.remove(phone)
    }

    private fun loginInfo(user: User, cid: String?): Map<String, Any?> {
        cid?.let { user.cid = it }
        return mapOf("token" to login(user), "info" to user.info)
    }

    private fun webLogin(request: ApiServer.Request, status: String): WebLogin {
        val user = server.userOf(request)
        val login = webLogins[request.require("uuid")] ?: throw ApiServer.ApiError(1, "二维码已失效")
        if (status == "scanned") {
            if (login.status != "waiting") throw ApiServer.ApiError(1, "二维码已失效")
            login.scannedBy = user
        } else if (login.status != "scanned" || login.scannedBy != user) {
            throw ApiServer.ApiError(1, "请重新扫码")
        }
        login.status = status
        return login
    }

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
            request.param("cid")?.let { user.cid = it }
            mapOf("status" to 1, "token" to login(user), "userInfo" to user.info)
        }
        server.route("User/loginByPassword") { request ->
            val user = account(request)
            if (user.password != request.require("password")) throw ApiServer.ApiError(1, "密码错误,请重新输入")
            loginInfo(user, request.param("cid"))
        }
        server.route("User/codeSend") { request ->
            val user = account(request)
            codes[user.phone] = (100000..999999).random()
            "验证码已发送"
        }
        server.route("User/loginBySms") { request ->
            val user = account(request)
            checkCode(request, user.phone)
            loginInfo(user, request.param("cid"))
        }
        server.route("User/updatePasw") { request ->
            val user = account(request)
            val password = request.require("password")
            if (password.length < 6 || password != request.require("password2")) throw ApiServer.ApiError(1, "两次密码不一致")
            checkCode(request, user.phone)
            user.password = password
            tokens.values.removeIf { it == user }
            "密码修改成功"
        }
        server.route("User/scannerLogin") { request -> webLogin(request, "scanned"); "扫码成功" }
        server.route("User/authorizationLogin") { request -> webLogin(request, "authorized"); "授权成功" }
        server.route("User/refuseLogin") { request -> webLogin(request, "refused"); "已拒绝登录" }
        server.route("User/appQuit") { request ->
            server.userOf(request)
            tokens.remove(request.token)
            "退出成功"
        }
        server.route("User/getAccountCredits") { request ->
            mapOf("status" to if (server.userOf(request).inArrears) 0 else 1)
        }
        server.route("Me/saveAvatar") { request ->
            server.userOf(request).userHeadImg = request.require("pic")
            "头像修改成功"
        }
        server.route("Me/productFeedback") { request ->
            val user = server.userOf(request)
            feedbacks.add(Triple(user, request.require("content"), request.param("images").orEmpty()))
            "反馈成功"
        }
    }
}
