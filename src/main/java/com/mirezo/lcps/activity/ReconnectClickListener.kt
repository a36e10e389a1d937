/*
 * On each click, restarts the activity's connection: it marks the activity as reconnecting,
 * releases its resources and builds the engines again.
 */
package com.mirezo.lcps.activity

import android.view.View

import com.mirezo.library.utils.ClickUtils

/**
 * 重新建立连接
 */
class ReconnectClickListener(private val activity: LcpsPlayActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Fast clicks are rejected only while a reconnect is already in progress.
        if (ClickUtils.isFastClick(500)) {
            if (activity.reconnectState) {
                activity.showErrorToast("您的手速太快了")
                return
            }
        }
        // The flag is set before the rebuild, so a fast click that arrives during the rebuild is
        // turned away.
        activity.reconnectState = true
        // Resources are released before the engines are initialised again.
        activity.releaseResources()
        activity.initEngines()
    }
}
