/*
 * Turns a Retrofit String response into a typed onSuccess call or an onError call. The body must
 * be a JSON envelope with code, errorCode, errorMessage and data. Only code 200 with errorCode 0
 * and non-blank data reaches onSuccess, parsed by Gson into the subclass's type argument, or
 * passed raw when that type is String. Transport failures become exceptions with user-facing
 * messages. errorCode 101 or 102 also clears login state and starts a fixed activity unless
 * logoutOnExpire is false. Subclasses must name a concrete type, e.g. object :
 * CommonCallback<List<Foo>>().
 */
package com.mirezo.library.net

import android.content.ComponentName
import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.utils.AppSettingManager
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.getGson
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.`$Gson$Types`
import com.tencent.bugly.crashreport.CrashReport
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

/**
 * 针对接口返回的Json数据进行基本的解析
 */
abstract class CommonCallback<T>(val logoutOnExpire: Boolean = true) : Callback<String> {

    // 存储泛型的实际参数类型
    val dataType : Type? = when(val superclass = javaClass.genericSuperclass){
        is Class<*> ->{onError(RuntimeException("没有指定泛型参数")) ; null }
        else -> `$Gson$Types`.canonicalize((superclass as ParameterizedType).actualTypeArguments[0])
    }


    /**
     * 失败回调
     * @param e 错误信息
     */
    abstract fun onError(e: Exception)

    /**
     * 成功回调
     * @param data Json数据
     */
    abstract fun onSuccess(data: T)



    /**
     * Checks run in order and the first match wins, so a message containing both "failed to
     * connect to" and "timeout" is reported as cannot connect; a cancelled call never reaches the
     * text checks.
     */
    override fun onFailure(call: Call<String>, t: Throwable) {

        LogUtils.eTag("CommonCallback",t.toString())

        when {
            call.isCanceled ->
                onError(RuntimeException("请求取消"))

            t.message?.contains("to resolve host") == true ->
                onError(UnknownHostException("当前网络异常,请检查网络连接"))

            t.message?.contains("failed to connect to") == true ->
                onError(UnknownHostException("当前网络无法连接"))

            t.message?.contains("timeout") == true ->
                onError(TimeoutException("当前网络超时"))

            t.message?.contains("Software caused connection abort") == true ->
                onError(SocketException("当前网络无法连接"))

            t.message?.contains("stream was reset") == true ->
                onError(SocketException("当前网络不稳定"))

            // 其他情况直接将异常返回
            else -> onError(t as Exception)
        }
    }


    override fun onResponse(call: Call<String>, response: Response<String>) {
        // Retrofit gives a null body for non-2xx HTTP statuses, so those also end in the
        // empty-data error below.
        val data = response.body()

        // 数据为空
        if (data.isNullOrEmpty()) {
            onError(RuntimeException("服务器当前状态异常, 请稍后再试"))
            return
        }

        try {

            val jsonObject = JSONObject(data)

            // code is a field of the JSON envelope, not the HTTP status; a missing key makes
            // org.json throw, and its message "No value for code" is matched in the catch.
            val httpCode: Int = jsonObject.getInt("code")

            val serverCode: Int = jsonObject.getInt("errorCode")

            val msg: String = jsonObject.getString("errorMessage")

            val serverData: String = jsonObject.getString("data")


            when (httpCode) {
                // 正常情况
                200 -> when (serverCode) {
                    0 -> {
                        if (serverData.isBlank()) {
                            onError(IllegalArgumentException("服务器没有数据返回"))
                        } else {
                            // This try also covers the subclass's own onSuccess, so an exception
                            // thrown there goes to the crash report and, unless it is a
                            // JsonSyntaxException, goes no further.
                            try {
                                // With T = String the data text, e.g. {"id":1}, reaches onSuccess
                                // unparsed.
                                if (dataType == String::class.java) {
                                    onSuccess(serverData as T)
                                } else {
                                    onSuccess(getGson().fromJson(serverData, dataType))
                                }
                            } catch (e: Exception) {
                                // Exceptions go to the crash report; data that does not parse as T
                                // is handed on to the catch below, which reports it through onError.
                                CrashReport.postCatchedException(e)
                                if (e is JsonSyntaxException) throw e
                            }
                        }
                    }
                    101,102 -> {
                        LogUtils.eTag("CommonCallback",data)
                        // onError runs before the clearing calls below, so the subclass still sees
                        // the old login state there.
                        onError(RuntimeException(msg))
                        if (logoutOnExpire) {
                            // 清除已登录信息
                            ApiClient.clearToken()
                            AppSettingManager.setLocationCallback(false)
                            UserInfoHolder.clearUserInfo()
                            // 重新登录
                            ActivityUtils.startActivity(Intent().apply {
                                component = ComponentName(
                                    "com.mirezo",
                                    "com.mirezo.activity.CheckPhoneActivity"
                                )
                                // CLEAR_TASK only takes effect together with NEW_TASK; the pair
                                // drops the existing back stack so the started activity is alone
                                // in its task.
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                        }

                    }
                    else -> {
                        LogUtils.eTag("CommonCallback",data)
                        onError(RuntimeException(msg))
                    }
                }
                // These compare the envelope code, so an HTTP 200 reply whose envelope says 404
                // gives this message.
                404 -> onError(RuntimeException("访问服务器失败"))
                500 -> onError(RuntimeException("服务器错误"))
                502 -> onError(RuntimeException("服务器状态异常"))
                else -> onError(RuntimeException("未知错误"))
            }
        } catch (e: Exception) {
             e.printStackTrace()
            LogUtils.eTag("CommonCallback",data,e.message)
            // Other JSON errors, such as a body that is not JSON or a missing errorCode key, reach
            // onError as the original exception.
            when (e.message) {
                "No value for code" ->
                    onError(RuntimeException("服务器的地址不对劲"))
                else ->
                    //Gson解析异常
                    if(e is JsonSyntaxException){
                        onError(RuntimeException("返回数据格式异常"))
                    }else {
                        onError(e)
                    }
            }


        }

    }


}
