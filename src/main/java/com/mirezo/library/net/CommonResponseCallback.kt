/*
 * Turns a Retrofit callback with a raw text body into typed success or error calls for subclasses.
 * onFailure maps transport errors to fixed messages. onResponse reads a JSON envelope of code,
 * errorCode, errorMessage and data. Only code 200 with errorCode 0 and non-null data reaches
 * onSuccess, converted to dataClass; every other path ends in onError.
 */
package com.mirezo.library.net

import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.utils.getGson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.Primitives
import com.google.gson.internal.bind.JsonTreeReader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class CommonResponseCallback<T>(@JvmField val dataClass: Class<T>) : Callback<String> {

    override fun onFailure(call: Call<String>, t: Throwable) {
        val message = t.message
        // Branches are tested top to bottom and the first match wins, so a cancelled call is
        // reported as cancelled whatever its message says, and "failed to connect to x timeout"
        // gets the connect text.
        val msg: String = when {
            call.isCanceled -> {
                "请求取消"
            }

            message == null -> {
                "未知错误"
            }

            message.contains("to resolve host") -> {
                "当前网络异常,请检查网络连接"
            }

            message.contains("failed to connect to") -> {
                "当前网络无法连接"
            }

            message.contains("timeout") -> {
                "当前网络超时"
            }

            message.contains("Software caused connection abort") -> {
                "当前网络无法连接"
            }

            message.contains("stream was reset") -> {
                "当前网络不稳定"
            }

            else -> {
                message
            }
        }
        onError(msg, false)
    }

    override fun onResponse(call: Call<String>, response: Response<String?>) {
        // A failed HTTP status or a blank body skips parsing and falls to the final else.
        if (response.isSuccessful && !response.body().isNullOrBlank()) {
            try {
                val jsonElement = JsonParser.parseString(response.body()!!)
                val jsonObject: JsonObject = jsonElement.asJsonObject
                // If code, errorCode or errorMessage is missing, getAsJsonPrimitive returns null
                // and the access throws into the catch below.
                val code: Int = jsonObject.getAsJsonPrimitive("code").asInt
                val errorCode: Int = jsonObject.getAsJsonPrimitive("errorCode").asInt
                val errorMessage: String = jsonObject.getAsJsonPrimitive("errorMessage").asString
                val data = jsonObject["data"]
                when (code) {
                    200 -> {
                        if (errorCode == 0) {
                            // Only an explicit JSON null is handled here.
                            if (data is JsonNull) {
                                onError("接口返回错误: data is null", false)
                                return
                            }
                            // String targets take data's text as is. Any other class, primitives
                            // included, is built from the JSON tree with the shared Gson.
                            if (dataClass == String::class.java) {
                                // onSuccess runs inside the try, so an exception thrown by the
                                // subclass is also routed to onError.
                                onSuccess(data.asString as T)
                                return
                            }
                            val fromJson = getGson().fromJson<Any>(
                                JsonTreeReader(data),
                                dataClass
                            )
                            // Wrapping makes primitive targets castable: for int.class Gson yields
                            // an Integer, which int.class.cast would reject, so Integer.class is
                            // used.
                            onSuccess(Primitives.wrap(dataClass).cast(fromJson))
                        } else {
                            LogUtils.eTag(javaClass.simpleName, response.body())
                            // The logout flag is true only for errorCode 101 or 102.
                            onError(
                                errorMessage,
                                errorCode == 101 || errorCode == 102
                            )
                        }
                    }

                    404 -> {
                        onError("访问服务器失败", false)
                    }

                    500 -> {
                        onError("服务器错误", false)
                    }

                    502 -> {
                        onError("服务器状态异常", false)
                    }

                    else -> {
                        onError("未知错误", false)
                    }
                }
            } catch (e: Exception) {
                var msg = "未知错误"
                // Malformed JSON gets a fixed parse message. Other exceptions use their own
                // message, or the fallback when that message is null.
                if (e is JsonSyntaxException) {
                    msg = "服务器数据解析失败"
                } else {
                    val message = e.message
                    if (message != null) {
                        msg = message
                    }
                }
                onError(msg, false)
            }
        } else {
            onError("服务器当前状态异常, 请稍后再试", false)
        }
    }

    abstract fun onSuccess(data: T)

    abstract fun onError(errorMsg: String, logout: Boolean)

}
