/*
 * Turns Retrofit string callbacks into one of two outcomes: handleError with an Exception, or
 * handleSuccess with the parsed JSON object. Transport failures are matched by message text and
 * may be replaced with new exceptions carrying fixed messages. A body counts as success only when
 * its Flag equals 100. Exceptions thrown inside handleSuccess go to CrashReport, not to
 * handleError.
 */
package com.mirezo.library.net.upload

import com.blankj.utilcode.util.LogUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.bugly.crashreport.CrashReport
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Subclasses get either handleError or handleSuccess; a body that fails to parse or lacks Flag or
 * FlagString goes to handleError.
 */
abstract class AodianCommonCallback : Callback<String> {
    override fun onFailure(call: Call<String>, t: Throwable) {
        val e = t as Exception
        LogUtils.eTag(TAG, t.toString())
        // Matching is case-sensitive and by substring, in this order, so a message containing both
        // "to resolve host" and "timeout" takes the first branch. A null message fails every check
        // and reaches the else branch.
        when {
            t.message?.contains("to resolve host") == true -> {
                handleError(UnknownHostException("\u5f53\u524d\u7f51\u7edc\u5f02\u5e38,\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5"))
            }
            t.message?.contains("failed to connect to") == true -> {
                handleError(UnknownHostException("\u5f53\u524d\u7f51\u7edc\u65e0\u6cd5\u8fde\u63a5"))
            }
            t.message?.contains("timeout") == true -> {
                handleError(TimeoutException("\u5f53\u524d\u7f51\u7edc\u4e0d\u7a33\u5b9a"))
            }
            else -> {
                handleError(e)
            }
        }
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {
        val json = response.body()
        // A null body, which Retrofit gives for non-2xx responses, and an empty string both end
        // here with a fixed message.
        if (json.isNullOrEmpty()) {
            handleError(RuntimeException("\u670d\u52a1\u5668\u5f53\u524d\u72b6\u6001\u5f02\u5e38, \u8bf7\u7a0d\u540e\u518d\u8bd5"))
            return
        }

        try {
            val jsonElement = JsonParser.parseString(json)
            val jsonObject = jsonElement.asJsonObject

            val flag = jsonObject.getAsJsonPrimitive("Flag").asInt
            val flagString = jsonObject.getAsJsonPrimitive("FlagString").asString

            // Only 100 is success; for example Flag 101 with FlagString "x" calls handleError with
            // message "x".
            if (flag != 100) {
                LogUtils.eTag(TAG, "flag: $flag, flagString: $flagString")
                handleError(RuntimeException(flagString))
                return
            }

            // This inner catch keeps subclass failures out of the outer catch, so handleError is
            // not called after handleSuccess has already run.
            try {
                handleSuccess(jsonObject)
            } catch (e: Exception) {
                CrashReport.postCatchedException(e)
            }
        } catch (e: Exception) {
            // Parse and field errors end here and go to handleError.
            e.printStackTrace()
            handleError(e)
        }
    }

    abstract fun handleError(e: Exception)

    abstract fun handleSuccess(jsonObject: JsonObject)

    companion object {
        private const val TAG = "DVRUploadCallback"
    }
}
