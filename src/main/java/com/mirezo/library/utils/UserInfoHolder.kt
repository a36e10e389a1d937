/*
 * Stores the login phone and the user profile in a private preferences file, with in-memory copies
 * that take precedence over the file. The profile is kept as JSON and decoded on first read, and
 * clearUserInfo wipes the file and both copies.
 */
package com.mirezo.library.utils

import android.content.Context
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.mirezo.library.net.response.UserInfo

object UserInfoHolder {
    private val spUtils by lazy { SPUtils.getInstance("file_user_info", Context.MODE_PRIVATE) }
    private var cachedPhone: String? = null

    /**
     * Blank stored text reads as null, and the getter never fills cachedPhone, so it rereads
     * preferences until the phone is set.
     */
    var loginPhone
        get() = cachedPhone ?: spUtils.getString("key_login_phone").ifBlank { null }
        set(value) {
            cachedPhone = value
            spUtils.put("key_login_phone", value ?: "")
        }

    /**
     * Renamed for the JVM because getLoginPhone would clash with the property getter's name.
     */
    @JvmName("loginPhoneOf")
    fun getLoginPhone() = loginPhone

    @JvmName("userInfoOf")
    fun getUserInfo() = userInfo

    private var currentUserInfo: UserInfo? = null

    @get:Synchronized
    val userInfo: UserInfo?
        get() {
            if (currentUserInfo == null) {
                val userInfoJson = spUtils.getString("key_user_info")
                currentUserInfo =
                    if (0 < userInfoJson.length) GsonUtils.fromJson(
                        userInfoJson,
                        UserInfo::class.java
                    )!! else null
            }
            return currentUserInfo
        }

    fun saveUserInfo(userInfo: UserInfo) {
        val userInfoJson = GsonUtils.toJson(userInfo)
        currentUserInfo = userInfo
        spUtils.put("key_user_info", userInfoJson)
    }

    fun clearUserInfo() {
        spUtils.clear()
        currentUserInfo = null
        cachedPhone = null
    }
}
