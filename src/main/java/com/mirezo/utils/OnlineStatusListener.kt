/*
 * Reports the app as online or offline to the server whenever it moves to the foreground or
 * background. init registers a single status listener. Each status change cancels any pending
 * request job and starts a new one on a main-thread scope, which retries when a request fails.
 */
package com.mirezo.utils

import android.app.Activity
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.awaitCommonResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object OnlineStatusListener {
    // 上下线app状态
    private var appStatusListener: Utils.OnAppStatusChangedListener? = null

    //应用Job(保证协程一次只能有一个在执行,每次都要判断是否有协程在执行状态,如果有则先cancel它再执行)
    private var job: Job? = null
    private val scope: CoroutineScope by lazy {
        CoroutineScope(Dispatchers.Main)
    }

    // activity生命周期
    fun init() {
        // Stops a second listener from being registered if init is called again.
        if (appStatusListener.isNull()) {

            appStatusListener = object : Utils.OnAppStatusChangedListener {
                override fun onForeground(activity: Activity?) {
                    setOnOffLine("online")
                }

                override fun onBackground(activity: Activity?) {
                    setOnOffLine("offline")
                }
            }

            AppUtils.registerAppStatusChangedListener(appStatusListener!!)
        }
    }

    private fun setOnOffLine(
        status: String
    ) {
        // Cancelling first lets a newer status stop an older one's retry loop, so a stale status
        // is not sent after it.
        job?.cancel()
        // Reset on each call, so there are at most 1 + 3 = 4 requests, the last about 45 seconds
        // after the first.
        var retryCount = 3
        job = scope.launch {
            // The token is read when the coroutine runs; if it is blank, no request and no retries
            // happen.
            if (ApiClient.config.token.isBlank()) return@launch
            var response = ApiClient.commonApi.setOnlineStatus(status).awaitCommonResponse<String>(false)
            // 失败时每15秒重试，最多3次
            while (!response.hasData() && retryCount > 0) {
                delay(15000)
                retryCount--
                response = ApiClient.commonApi.setOnlineStatus(status).awaitCommonResponse<String>(false)
            }
        }
    }
}
