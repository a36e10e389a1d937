package com.mirezo.library.utils

import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback

/**
 * Tells the server the user is online, e.g. after login.
 */
fun setOnline() {
    ApiClient.commonApi.setOnlineStatus("online").enqueue(SetOnlineCallback())
}

/**
 * Logs the result of setting the user's status to online.
 */
class SetOnlineCallback : CommonCallback<String>() {
    /**
     * Shares the "setOnlineStatus" tag with SetOfflineCallback, so the tag alone cannot tell which
     * call logged.
     */
    override fun onError(e: Exception) {
        LogUtils.eTag("setOnlineStatus", e.toString())
    }

    override fun onSuccess(t: String) {
        LogUtils.dTag("setOnlineStatus", t)
    }
}
