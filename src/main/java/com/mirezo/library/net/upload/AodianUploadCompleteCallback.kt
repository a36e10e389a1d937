/*
 * Handles an upload-completion response much as AodianCommonCallback does, but success also needs
 * string fields fileName and location, which go to onUploadComplete. Failures, a non-100 Flag, a
 * blank location or any parse error all go to handleError. Exceptions thrown by onUploadComplete
 * are reported to CrashReport instead.
 */
package com.mirezo.library.net.upload

import com.blankj.utilcode.util.LogUtils
import com.google.gson.JsonParser
import com.tencent.bugly.crashreport.CrashReport
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class AodianUploadCompleteCallback : Callback<String> {
    override fun onFailure(call: Call<String>, e: Throwable) {
        // Messages are compared for exact equality, not by substring, so "Unable to resolve host
        // ..." or any longer text falls to the else branch.
        when (e.message) {
            "unable to resolve host" -> handleError(RuntimeException("\u5f53\u524d\u7f51\u7edc\u5f02\u5e38,\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5"))
            "timeout" -> handleError(RuntimeException("\u5f53\u524d\u7f51\u7edc\u4e0d\u7a33\u5b9a"))
            else -> {
                // A Throwable that is not an Exception makes this cast throw.
                handleError(e as Exception)
                e.printStackTrace()
            }
        }
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {
        val json = response.body()
        if (json.isNullOrEmpty()) {
            handleError(RuntimeException("\u670d\u52a1\u5668\u5f53\u524d\u72b6\u6001\u5f02\u5e38, \u8bf7\u7a0d\u540e\u518d\u8bd5"))
            return
        }

        try {
            val jsonElement = JsonParser.parseString(json)
            val jsonObject = jsonElement.asJsonObject

            val flag = jsonObject.getAsJsonPrimitive("Flag").asInt
            val flagString = jsonObject.getAsJsonPrimitive("FlagString").asString

            if (flag != 100) {
                // Unlike AodianCommonCallback, the error text carries both values, e.g. "flag:
                // 101, flagString: x".
                handleError(RuntimeException("flag: $flag, flagString: $flagString"))
                return
            }

            // A missing fileName or location throws and goes to handleError below.
            val fileName = jsonObject.getAsJsonPrimitive("fileName").asString
            val location = jsonObject.getAsJsonPrimitive("location").asString

            when {
                // Empty or whitespace-only location counts as failure even with Flag 100; fileName
                // gets no such check.
                location.isBlank() -> {
                    LogUtils.eTag(TAG, "flag is 100 but location is empty")
                    handleError(RuntimeException("\u4e0a\u4f20\u529f\u80fd\u4e0d\u592a\u6b63\u5e38"))
                }
                else -> try {
                    // Arguments go location first, then fileName.
                    onUploadComplete(location, fileName)
                } catch (e: Exception) {
                    CrashReport.postCatchedException(e)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handleError(e)
        }
    }

    abstract fun handleError(e: Exception)

    abstract fun onUploadComplete(location: String, fileName: String)

    companion object {
        private const val TAG = "DVRUploadCompleteCallback"
    }
}
