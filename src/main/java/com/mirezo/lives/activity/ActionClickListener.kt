/*
 * Routes each tap on the action button by the activity's current action. Play shows a loader and
 * asks the backend to start living, with the reply handed to StartPushCallback. Pause and Resume
 * call the activity's own stream methods. When ClickUtils.isFastClick(500) reports a fast click,
 * only a toast is shown.
 */
package com.mirezo.lives.activity

import android.view.View
import com.mirezo.library.net.ApiClient
import com.mirezo.library.utils.ClickUtils
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.lives.net.livesPushApi
import com.mirezo.lives.utils.Action

class ActionClickListener(private val activity: LivePushLandscapeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (ClickUtils.isFastClick(500)) {
            activity.showErrorToast("您的手速太快了")
        } else {
            when (activity.action) {
                Action.Play -> {
                    // The loader is shown before the request is queued. StartPushCallback receives
                    // the activity so it can act on it when the reply arrives.
                    MireZoLoader.show(activity)
                    livesPushApi(ApiClient.instance).startLiving()
                        .enqueue(StartPushCallback(activity))
                }
                Action.Pause -> {
                    activity.pauseLiveStream()
                }
                Action.Resume -> {
                    activity.resumeLiveStream()
                }
            }
        }
    }
}
