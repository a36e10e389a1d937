/*
 * Wraps the failure toast in a Runnable so it can be posted or scheduled like any other task.
 */
package com.mirezo.lcps.activity

class ReconnectFailureRunnable(private val activity: LcpsPlayActivity) : Runnable {
    override fun run() {
        // Tells the user that the reconnect failed and asks them to retry.
        activity.showErrorToast("重新建立连接失败，请重试")
    }
}
