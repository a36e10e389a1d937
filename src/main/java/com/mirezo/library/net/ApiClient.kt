/*
 * Holds one lazily built OkHttp client and one Retrofit instance that every API interface shares,
 * with the token kept on a single interceptor. Nothing is built until retrofit or an API property
 * is first read. setToken and clearToken change that interceptor's token in place for later
 * requests. Responses come back as raw strings for callers to parse.
 */
package com.mirezo.library.net

import com.blankj.utilcode.util.AppUtils
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 接口及 Token 提供
 */
object ApiClient {
    var stage: String = ""

    val tokenInterceptor = TokenInterceptor()

    val config: TokenInterceptor get() = tokenInterceptor

    val instance: ApiClient get() = this
    
    private val okHttpClient: OkHttpClient by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {



        OkHttpClient.Builder().apply {

            retryOnConnectionFailure(true) //连接失败后是否重新连接

            // OkHttp runs application interceptors in the order added, so each one sees the
            // request as changed by those before it, and the logger does not show what
            // ServerAddress.interceptor changes after it.
            addInterceptor(RetryInterceptor(1))

            addInterceptor(tokenInterceptor)

            addInterceptor(DynamicTimeoutInterceptor())

            // Headers (the token) and bodies are logged on debug builds only.
            addInterceptor(HttpLoggingInterceptor().apply{
                level = if (AppUtils.isAppDebug()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            })

            addInterceptor(ServerAddress.interceptor)


            connectTimeout(5, TimeUnit.SECONDS)
            readTimeout(5, TimeUnit.SECONDS)
            writeTimeout(5, TimeUnit.SECONDS)

            // Connect, read and write steps each get 5 seconds, while the call as a whole is
            // bounded only by this one-day limit.
            callTimeout(1,TimeUnit.DAYS)

            //优化 Dns
            dns(
                MireZoDns(
                    timeout = 3,
                    timeUnit = TimeUnit.SECONDS)
            )

            pingInterval(1, TimeUnit.SECONDS)

        }.build()
    }





    fun clearToken() {
        tokenInterceptor.token = ""
    }

    fun setToken(token: String) {
        // A blank token such as "  " is stored as an empty string.
        if (token.isBlank()) {
            clearToken()
            return
        }
        tokenInterceptor.token = token
    }

    val retrofit: Retrofit by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .baseUrl("https://api.service.example/v2/soldier/")
            .client(okHttpClient)
            // Callbacks run on the main thread, as Retrofit does on a device (also under the JVM).
            .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
            .build()
    }


    val commonApi: CommonApi by lazy { retrofit.create(CommonApi::class.java) }

    val messageApi: MessageApi by lazy { retrofit.create(MessageApi::class.java) }

    /**
     * The commonApi property already makes a JVM getter named getCommonApi, so this function needs
     * another JVM name.
     */
    @JvmName("commonApiOf")
    fun getCommonApi() = commonApi

    @JvmName("messageApiOf")
    fun getMessageApi() = messageApi

    fun messageApi() = messageApi

    fun getApiService() = messageApi

}
