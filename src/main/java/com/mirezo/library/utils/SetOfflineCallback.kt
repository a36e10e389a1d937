package com.mirezo.library.utils

import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.CommonCallback

/**
 * Logs the result of setting the user's status to offline.
 */
class SetOfflineCallback : CommonCallback<String>() {
    /**
     * Uses the same "setOnlineStatus" tag as SetOnlineCallback, so their log lines look alike.
     */
    override fun onError(e: Exception) {
        LogUtils.eTag("setOnlineStatus", e.toString())
    }

    override fun onSuccess(t: String) {
        LogUtils.dTag("setOnlineStatus", t)
    }
}
