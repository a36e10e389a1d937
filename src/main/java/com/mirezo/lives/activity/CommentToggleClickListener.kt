/*
 * Toggles comment visibility on click, except when activity.platform is 6, where an error toast is
 * shown and nothing changes.
 */
package com.mirezo.lives.activity

import android.view.View

class CommentToggleClickListener(private val activity: LivePushPortraitActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity.platform == 6) {
            activity.showErrorToast("\u8be5\u529f\u80fd\u5728\u81ea\u5b9a\u4e49\u63a8\u6d41\u76f4\u64ad\u65f6\u65e0\u6cd5\u4f7f\u7528")
            return
        }
        activity.setCommentsVisible(!activity.commentsVisible)
    }
}
