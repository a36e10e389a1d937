/*
 * Reports the result of an audit request as a toast on the room activity. Success shows a fixed
 * message for type 1, 2 or 4, and the server data for any other type.
 */
package com.mirezo.teletext.activity

import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.CommonCallback

class AuditReportCallback internal constructor(private val activity: TeletextRoomActivity, private val type: Int) : CommonCallback<String>() {
    override fun onSuccess(data: String) {
        val message = when(type){
            1 -> "通过成功"
            2 -> "驳回成功"
            4 -> "删除成功"
            else -> data
        }
        activity.showSuccessToast(message)
    }

    override fun onError(e: Exception) {
        LogUtils.eTag(activity.TAG, e.toString())
        // An exception without a message is only logged, and no toast appears.
        e.message?.let { activity.showErrorToast(it) }
    }
}
