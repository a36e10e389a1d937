/*
 * Toggles the activity's focus mode through LivePushPortraitActivity.setAutoFocus, ignoring clicks
 * that ClickUtils.isFastClick(500) rejects.
 */
package com.mirezo.lives.activity

import android.content.DialogInterface
import android.view.View
import com.mirezo.library.utils.ClickUtils

class FocusModeClickListener(private val activity: LivePushPortraitActivity) :
    View.OnClickListener {
    override fun onClick(v: View) {
        if (ClickUtils.isFastClick(500)) {
            return
        }
        // While pushing, the toggle waits for the user to confirm in a dialog; otherwise it is
        // applied immediately.
        if (activity.pusher.isPushing) {
            activity.showDialog(
                message = "\u76f4\u64ad\u4e2d\u5207\u6362\u5bf9\u7126\u6a21\u5f0f\u5c06\u4f1a\u5bfc\u81f4\u753b\u9762\u77ed\u6682\u5361\u987f",
                onPositiveClick = { _: DialogInterface, _: Int ->
                    LivePushPortraitActivity.setAutoFocus(activity, !activity.autoFocus)
                }
            )
        } else {
            LivePushPortraitActivity.setAutoFocus(activity, !activity.autoFocus)
        }
    }
}
