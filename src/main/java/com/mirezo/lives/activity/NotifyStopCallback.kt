/*
 * Handles the reply to a stop notification. On error, it shows the exception message as a toast if
 * there is one. On success, it reports stats with the reason, and only when the reason is null
 * does it also toast and finish the activity.
 */
package com.mirezo.lives.activity

import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.library.net.CommonCallback

class NotifyStopCallback(
    private val activity: LivePushPortraitActivity,
    private val reason: String?
) : CommonCallback<String>() {
    override fun onError(e: Exception) {
        e.message?.also(activity::showErrorToast)
    }

    override fun onSuccess(body: String) {
        activity.reportStats(reason)
        if (reason == null) {
            activity.showToast("\u76f4\u64ad\u7ed3\u675f")
            ActivityUtils.finishActivity(activity, true)
        }
    }
}
