/*
 * Adds the stage header, the login token and fixed device and app info headers to outgoing
 * requests. The token is cached in the instance and filled lazily from UserInfoHolder by
 * resolveToken. The companion's headers() also calls resolveToken, so websocket handshakes see the
 * same token.
 */
package com.mirezo.library.net

import android.os.Build
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.mirezo.library.utils.UserInfoHolder
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class TokenInterceptor : Interceptor {
    var token: String = ""
    var stage: String = ""

    companion object {
        /**
         * Built once on first access, under a lock, and then shared; headers() copies it before
         * adding the token, so this map stays unchanged.
         */
        val infoHeader: HashMap<String, String> by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            val headers = HashMap<String, String>()
            headers["terminalModel"] = "Android"
            headers["systemVersion"] = Build.VERSION.SDK_INT.toString()
            headers["appVersion"] = AppUtils.getAppVersionName()
            headers["deviceId"] = DeviceUtils.getModel()
            headers["appname"] = "mirezo"
            headers
        }

        /** Handshake headers for websockets: the app's info headers and the token in use, read afresh. */
        fun headers(): Map<String, String> = HashMap(infoHeader).apply {
            ApiClient.tokenInterceptor.resolveToken().takeIf { it.isNotBlank() }?.let { put("token", it) }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val url: HttpUrl = request.url

        // aodianyun.com 的请求不经过拦截器处理
        val urlStr = url.toString()
        // Requests to this host are forwarded without any added headers.
        if (urlStr.contains("aodianyun.com")) {
            return chain.proceed(request)
        }

        val builder = request.newBuilder()

        builder.url(url)

        // stage-if 类型的环境
        if (stage.isNotEmpty()) {
            builder.header("X-CA-STAGE", stage)
        }

        // 首部插入 token
        if (resolveToken().isNotBlank()) {
            builder.header("token", resolveToken())
        }

        // 添加app信息到首部
        for (item in infoHeader) {
            // header() replaces any header of the same name already on the request.
            builder.header(item.key, item.value)
        }

        return chain.proceed(builder.build())
    }

    fun resolveToken() : String {
        // Only an empty token triggers a lookup, so a found token stays until it is reassigned.
        // With no user info the token stays empty and is looked up again on the next call.
        if (token.isEmpty()) {
            val usrInfo = UserInfoHolder.getUserInfo()
            token = usrInfo?.token ?: ""
        }
        return token
    }
}
