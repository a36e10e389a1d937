/*
 * Handles the reply to the clear-all-unread request: success reloads MessageListActivity from page
 * one, while failure dismisses every loader and toasts any error message.
 */
package com.mirezo.activity

import com.mirezo.library.net.CommonCallback
import com.mirezo.library.utils.MireZoLoader

class ClearNotReadCallback(private val activity: MessageListActivity) : CommonCallback<String>() {
    override fun onSuccess(result: String) {
        activity.onRefresh()
    }

    override fun onError(e: Exception) {
        MireZoLoader.dismissAll()
        e.message?.let {
            activity.showErrorToast(it)
        }
    }
}
