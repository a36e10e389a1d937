/*
 * Asks the push engine's capturer to switch cameras, with a SwitchLensHandler bound to that same
 * engine to receive the result. Clicks that come too fast only show a toast.
 */
package com.mirezo.lcps.activity

import android.view.View

import com.mirezo.lcps.lcps.LcpsPushEngine
import com.mirezo.library.utils.ClickUtils

/**
 * 切换前后置摄像头
 */
class CameraSwitchClickListener(private val activity: LcpsPlayActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (ClickUtils.isFastClick(500)) {
            activity.showErrorToast("您的手速太快了")
            return
        }
        // pushEnabled flips even when there is no engine or capturer to switch.
        activity.pushEnabled = !activity.pushEnabled
        activity.pushEngine?.let { engine ->
            engine.capturer?.switchCamera(LcpsPushEngine.SwitchLensHandler(engine))
        }
    }
}
