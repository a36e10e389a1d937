/*
 * Restarts the camera preview on the pusher's video view, then shows a toast whose text depends on
 * the activity's autoFocus flag.
 */
package com.mirezo.lives.activity

import kotlinx.android.synthetic.main.activity_live_push.*

class AutoFocusRunnable(private val activity: LivePushPortraitActivity) : Runnable {
    override fun run() {
        activity.pusher.startCameraPreview(activity.vv_pusher)
        activity.showToast("\u5df2\u5207\u6362\u4e3a${if (activity.autoFocus) "\u81ea\u52a8" else "\u624b\u52a8"}\u5bf9\u7126\u6a21\u5f0f")
    }
}
