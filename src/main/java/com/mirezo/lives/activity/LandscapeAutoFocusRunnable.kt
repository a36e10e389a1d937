/*
 * Runnable that restarts the camera preview on vv_pusher, then shows a toast naming the focus mode
 * taken from isAutoFocus.
 */
package com.mirezo.lives.activity

import com.mirezo.lives.R
import com.tencent.rtmp.ui.TXCloudVideoView

//切换对焦模式后重新开启预览并提示
internal class LandscapeAutoFocusRunnable(
    private val activity: LivePushLandscapeActivity
) : Runnable {

    override fun run() {
        activity.pusher.startCameraPreview(activity.findViewById<TXCloudVideoView>(R.id.vv_pusher))
        activity.showToast("已切换为${if (activity.isAutoFocus) "自动" else "手动"}对焦模式")
    }
}
