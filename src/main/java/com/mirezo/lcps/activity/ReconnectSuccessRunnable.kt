package com.mirezo.lcps.activity

/**
 * Wraps the success toast in a Runnable so the activity can post it wherever a task is expected.
 */
class ReconnectSuccessRunnable(private val activity: LcpsPlayActivity) : Runnable {
    override fun run() {
        // Tells the user that the reconnect succeeded.
        activity.showSuccessToast("已重新建立连接")
    }
}
