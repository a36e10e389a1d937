/*
 * Drives the main action button on the portrait push page. Based on activity.action, it asks the
 * server to start a live session, pauses the push, or starts it again. A start goes through
 * startLiving, and StartPushCallback then starts the pusher and moves the action on to Pause.
 */
package com.mirezo.lives.activity

import android.view.View
import com.mirezo.library.net.ApiClient
import com.mirezo.library.utils.ClickUtils
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.lives.net.livesPushApi
import com.mirezo.lives.utils.Action

/**
 * see [LivePushPortraitActivity.onCreate]
 * 开始直播/暂停直播/恢复直播
 *
 */
class PortraitActionClickListener(private val activity: LivePushPortraitActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A click within 500 ms of the previous one only shows a toast and does nothing else.
        if (ClickUtils.isFastClick(500)) return activity.showErrorToast("您的手速太快了")


        // The current action picks the step. Starting shows a loader and passes the startLive
        // reply to StartPushCallback.
        when (activity.action) {
            Action.Play -> {
                MireZoLoader.show(activity)
                // The loader stays up until StartPushCallback dismisses it, on either reply.
                livesPushApi(ApiClient.instance).startLiving().enqueue(StartPushCallback(activity))
            }
            Action.Pause -> LivePushPortraitActivity.pausePush(activity)
            // Resume calls startPush directly, without sending a new startLiving request.
            Action.Resume -> activity.startPush()
        }
    }

}
