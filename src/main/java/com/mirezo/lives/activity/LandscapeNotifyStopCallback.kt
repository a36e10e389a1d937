/*
 * Handles the server's reply to the end-of-live notice. On success it passes liveId to
 * uploadErrorLog, and when liveId is null it also shows a toast and finishes the page. On failure
 * it shows the exception message as an error toast.
 */
package com.mirezo.lives.activity

import com.blankj.utilcode.util.ActivityUtils
import com.mirezo.library.net.CommonCallback

//通知服务器直播结束的回调
internal class LandscapeNotifyStopCallback(
    private val activity: LivePushLandscapeActivity,
    private val liveId: String?
) : CommonCallback<String>() {

    override fun onSuccess(value: String) {
        // The error log is uploaded on every success. Only a null liveId also shows a toast and
        // closes the page.
        activity.uploadErrorLog(liveId)
        if (liveId == null) {
            activity.showToast("直播结束")
            ActivityUtils.finishActivity(activity, true)
        }
    }

    override fun onError(exception: Exception) {
        val message = exception.message
        // Errors without a message show no toast.
        if (message != null) {
            activity.showErrorToast(message)
        }
    }
}
