/*
 * Toggles the live comment list on the landscape push page by passing the inverse of
 * isCommentsVisible to setCommentsVisible, except for live type 6, which only gets an error toast.
 */
package com.mirezo.lives.activity

import android.view.View

//直播推流页面: 实时评论的点击监听器
internal class LandscapeCommentToggleClickListener(
    private val activity: LivePushLandscapeActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        //自定义推流直播 (类型 6) 不支持该功能
        if (activity.liveType == 6) {
            activity.showErrorToast("该功能在自定义推流直播时无法使用")
            // Returning before the toggle means comment visibility never changes for type 6.
            return
        }
        activity.setCommentsVisible(!activity.isCommentsVisible)
    }
}
