/*
 * Logs each received message at error level under the activity's tag, and shows nothing on screen.
 */
package com.mirezo.lcps.activity

import com.blankj.utilcode.util.LogUtils

class LogErrorListener(private val activity: LcpsPlayActivity) : (String) -> Unit {
    override fun invoke(msg: String) {
        LogUtils.eTag(activity.tag, msg)
    }
}
