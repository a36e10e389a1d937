/*
 * Toggles auto focus on the landscape push page through LivePushLandscapeActivity.applyAutoFocus,
 * always passing the inverse of isAutoFocus. While a push runs, the change waits for the positive
 * button of a warning dialog; otherwise it applies at once.
 */
package com.mirezo.lives.activity

import android.view.View
import com.mirezo.library.utils.ClickUtils

//直播推流页面: 切换自动对焦的点击监听器
internal class LandscapeFocusModeClickListener(
    private val activity: LivePushLandscapeActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Clicks within 500 ms are dropped, so a double tap cannot toggle focus twice.
        if (ClickUtils.isFastClick(500)) return
        // While pushing, focus changes only after the stutter warning is confirmed.
        if (activity.pusher.isPushing) activity.showDialog(
            message = "直播中切换对焦模式将会导致画面短暂卡顿",
            onPositiveClick = { _, _ ->
                LivePushLandscapeActivity.applyAutoFocus(activity, !activity.isAutoFocus)
            }
        )
        else LivePushLandscapeActivity.applyAutoFocus(activity, !activity.isAutoFocus)
    }
}
