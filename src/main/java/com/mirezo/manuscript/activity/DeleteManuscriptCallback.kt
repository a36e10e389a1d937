/*
 * Handles the delete reply. A failure passes the message to showErrorAndFinish, and a success
 * shows a toast and finishes the activity.
 */
package com.mirezo.manuscript.activity

import com.mirezo.library.net.CommonCallback

internal class DeleteManuscriptCallback(private val activity: CreateEditManuscriptActivity) : CommonCallback<String>() {

    override fun onError(e: Exception) {
        activity.showErrorAndFinish("删除失败, ${e.message}")
    }

    override fun onSuccess(data: String) {
        activity.showSuccessToast("删除成功")
        activity.finish()
    }

}
