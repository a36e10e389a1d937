package com.mirezo.library.net

import com.blankj.utilcode.util.LogUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * retryCount is a field, so it is shared by every request through this instance, not counted per
 * request.
 */
class RetryInterceptor(private val maxRetries: Int) : Interceptor {
    private var retryCount = 0

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
       // Loading-screen requests are sent once and never retried.
       if(url.toString().contains("getLoadingScreen")){
           return chain.proceed(request)
       }
        var response = chain.proceed(request)

        // Any non-2xx response is retried. The previous response is closed first so its connection
        // is released.
        while (!response.isSuccessful && retryCount < maxRetries) {
            retryCount++
            response.close()

            LogUtils.eTag(RetryInterceptor::class.java.simpleName,"连接失败, 尝试重连, 次数: ${retryCount}")
            response = chain.proceed(request)
        }

        return response
    }
}
