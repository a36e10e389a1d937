/*
 * Callback for a request whose successful result is not used; errors reach the user through the
 * activity's error toast.
 */
package com.mirezo.lcps.activity

import com.mirezo.library.net.CommonCallback

class StopLivingCallback(private val activity: LcpsPlayActivity) :
        CommonCallback<String>() {
    /**
     * Success needs no action; only failures with a message are shown.
     */
    override fun onSuccess(t: String) {

    }

    override fun onError(e: Exception) {
        e.message?.run {
            activity.showErrorToast(this)
        }
    }
}
