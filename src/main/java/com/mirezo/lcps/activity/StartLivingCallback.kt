/*
 * Handles the reply to a start-living request. On success it schedules a keep-alive call on the
 * activity's timer, first after 3 seconds and then every 5 seconds. The returned TimerTask is kept
 * on the activity.
 */
package com.mirezo.lcps.activity

import com.mirezo.lcps.net.lcpsApi
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonCallback

import kotlin.concurrent.schedule

class StartLivingCallback(private val activity: LcpsPlayActivity) :
    CommonCallback<String>() {
    override fun onSuccess(t: String) {
        activity.timerTask =
                activity.timer.value.schedule(3000, 5000) {
                    // Each call sends 0 and the current epoch time in whole seconds, converted to
                    // Int.
                    ApiClient.instance.lcpsApi().keepLiving(
                        0, (System.currentTimeMillis() / 1000).toInt()
                    ).enqueue(object : CommonCallback<String>() {
                        override fun onSuccess(t: String) {

                        }

                        override fun onError(e: Exception) {
                            // A failed keep-alive only shows a toast, and the timer keeps running.
                            // Errors without a message are ignored.
                            e.message?.run {
                                activity.showErrorToast(this)
                            }
                        }
                    })
                }
    }

    override fun onError(e: Exception) {
        e.message?.run {
            activity.showErrorToast(this)
        }
    }
}
