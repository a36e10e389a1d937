/*
 * Turns Retrofit's raw-string callbacks into two hooks: a parsed JSON object goes to onSuccess,
 * and every failure reaches onError as an exception with a user-facing message. Failures include
 * transport errors, an empty body, bad JSON and anything thrown inside onSuccess. Subclasses
 * implement only the two abstract methods.
 */
package com.mirezo.library.net

import com.blankj.utilcode.util.LogUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

abstract class HandleErrorCallback : Callback<String> {
    abstract fun onSuccess(json: JsonObject)
    abstract fun onError(e: Exception)

    companion object {
        private const val TAG = "ApiClientCallback"
    }

    override fun onFailure(call: Call<String>, t: Throwable) {
        LogUtils.eTag(TAG, t.toString())

        if (call.isCanceled) {
            onError(RuntimeException("请求取消"))
            return
        }
        // Transport errors are sorted by substrings of the throwable's message, tested in this
        // order. A message containing both "failed to connect to" and "timeout" therefore becomes
        // the connection error. A null message matches nothing and falls through.
        if (t.message?.contains("to resolve host") == true) {
            onError(UnknownHostException("当前网络异常,请检查网络连接"))
            return
        } else if (t.message?.contains("failed to connect to") == true) {
            onError(UnknownHostException("当前网络无法连接"))
            return
        } else if (t.message?.contains("timeout") == true) {
            onError(TimeoutException("当前网络超时"))
            return
        }  else if (t.message?.contains("Software caused connection abort") == true) {
            onError(SocketException("当前网络无法连接"))
            return
        } else if (t.message?.contains("stream was reset") == true) {
            onError(SocketException("当前网络不稳定"))
            return
        }

        onError(t as Exception)
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {
        val jsonStr = response.body()
        // Retrofit gives non-2xx responses a null body(), so they also land in this branch instead
        // of being parsed.
        if (jsonStr.isNullOrEmpty()) {
            onError(RuntimeException("服务器当前状态异常, 请稍后再试"))
            return
        }

        try {
            val jsonObj = JsonParser.parseString(jsonStr).asJsonObject


            // onSuccess runs inside the try, so anything it throws is caught below and reported
            // through onError.
            onSuccess(jsonObj)
        } catch (e: Exception) {
            e.printStackTrace()

            LogUtils.eTag(TAG, jsonStr, e.message)

            when (e.message) {
                "No value for code" -> {
                    onError(RuntimeException("服务器的地址不对劲"))
                }
                else -> {
                    if (e is JsonSyntaxException) {
                        onError(RuntimeException("返回数据格式异常"))
                    } else {
                        onError(e)
                    }
                }
            }
        }
    }

}
