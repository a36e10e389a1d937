/*
 * Sets per-call timeouts from substrings of the request URL and leaves the request itself
 * unchanged; the first matching branch wins, and other URLs keep the client's own timeouts.
 */
package com.mirezo.library.net

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.TimeUnit

class DynamicTimeoutInterceptor : Interceptor {
   override fun intercept(chain: Interceptor.Chain): Response {
      val request: Request = chain.request()
      val url: HttpUrl = request.url

      // Uploads get a day to connect and read, so long transfers can finish, but only five seconds
      // for each write.
      return if (url.toString().contains("DVR.Upload")) {
         chain
         .withConnectTimeout(1, TimeUnit.DAYS)
         .withReadTimeout(1, TimeUnit.DAYS)
         .withWriteTimeout(5, TimeUnit.SECONDS)
         // 将新的超时配置传递给后续操作
         .proceed(request)
      } else  if (url.toString().contains("getLoadingScreen")) {
         // Loading-screen calls get two seconds in every phase.
         chain
            .withWriteTimeout(2, TimeUnit.SECONDS)
            .withReadTimeout(2, TimeUnit.SECONDS)
            .withConnectTimeout(2, TimeUnit.SECONDS)
            // 将新的超时配置传递给后续操作
            .proceed(request)
      } else {
         chain
            .proceed(request)
      }
   }

}
