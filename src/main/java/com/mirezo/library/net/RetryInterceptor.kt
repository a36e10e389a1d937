/*
 * Re-sends a request while the response has a non-2xx status and closes each rejected response
 * first so its connection is released. Loading-screen requests get a single attempt.
 */
package com.mirezo.library.net

import com.blankj.utilcode.util.LogUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries are counted per request: each request may be retried up to maxRetries times.
 */
class RetryInterceptor(private val maxRetries: Int) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var retryCount = 0
        val request = chain.request()
        val url = request.url
       if(url.toString().contains("getLoadingScreen")){
           return chain.proceed(request)
       }
        var response = chain.proceed(request)

        // Exceptions from proceed are not retried. With maxRetries 2 and three 500 responses,
        // three calls are made and the last 500 is returned.
        while (!response.isSuccessful && retryCount < maxRetries) {
            retryCount++
            response.close()

            LogUtils.eTag(RetryInterceptor::class.java.simpleName,"连接失败, 尝试重连, 次数: ${retryCount}")
            response = chain.proceed(request)
        }

        return response
    }
}
