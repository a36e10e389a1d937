/*
 * A (String) -> Unit function the activity can pass to any code that needs somewhere to send error
 * messages.
 */
package com.mirezo.lcps.activity

import com.blankj.utilcode.util.LogUtils

class ErrorLogger(private val activity: LcpsPlayActivity) : (String) -> Unit {
    override fun invoke(message: String) {
        // Logs each message at error level under the activity's tag.
        LogUtils.eTag(activity.tag, message)
    }
}
