package com.mirezo.lives.activity

import android.view.View
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.mirezo.lives.utils.Action

//直播推流页面: 关闭直播按钮的点击监听器
internal class LandscapeBackClickListener(
    private val activity: LivePushLandscapeActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Play closes without asking. Pause and Resume ask for confirmation first, and both end
        // through stopOnError(null).
        when (activity.action) {
            Action.Play -> {
                // Error counts are uploaded only if any were recorded, before the page closes.
                if (activity.errorCounts.isNotEmpty()) activity.uploadErrorLog(null)
                ActivityUtils.finishActivity(activity, true)
            }
            // On cancel, the status and navigation bars are hidden again to keep the
            // page full screen.
            Action.Pause -> activity.showDialog(
                message = "此操作将会断开当前的推流",
                onPositiveClick = { _, _ -> activity.stopOnError(null) },
                onNegativeClick = { _, _ ->
                    BarUtils.setStatusBarVisibility(activity, false)
                    BarUtils.setNavBarVisibility(activity, false)
                }
            )
            Action.Resume -> activity.showDialog(
                message = "此操作将会清除当前的推流配置",
                onPositiveClick = { _, _ -> activity.stopOnError(null) },
                onNegativeClick = { _, _ ->
                    BarUtils.setStatusBarVisibility(activity, false)
                    BarUtils.setNavBarVisibility(activity, false)
                }
            )
            else -> {
            }
        }
    }
}
