package com.mirezo.library.net

import android.content.ComponentName
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.library.R
import com.mirezo.library.utils.AppSettingManager
import com.mirezo.library.utils.UserInfoHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

// Suspends until the call's callback delivers a response; the call is cancelled with the coroutine
suspend inline fun <reified T> Call<String>.awaitCommonResponse(
    allowLogout: Boolean = true
): CommonResponse<T> {
    val commonResponse = CommonResponse<T>()
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { this@awaitCommonResponse.cancel() }
        enqueue(object : CommonResponseCallback<T>(T::class.java) {
            override fun onError(errorMsg: String, logoutOnError: Boolean) {
                commonResponse.errorMsg = errorMsg
                // Logs out only when the caller allows it and the response asks for it.
                if (allowLogout && logoutOnError) logout()
                continuation.resume(commonResponse)
            }

            override fun onSuccess(data: T) {
                commonResponse.data = data
                continuation.resume(commonResponse)
            }
        })
    }
}

/**
 * 登录失效: 清除已登录信息并重新登录
 */
fun logout() {
    ApiClient.clearToken()
    AppSettingManager.setLocationCallback(false)
    UserInfoHolder.clearUserInfo()
    ActivityUtils.startActivity(Intent().apply {
        component = ComponentName("com.mirezo", "com.mirezo.activity.CheckPhoneActivity")
        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    })
}

/**
 * 网络异常提示, from any thread.
 */
fun toastNoNetwork() {
    ThreadUtils.runOnUiThread {
        val view = LayoutInflater.from(Utils.getApp()).inflate(R.layout.toast_error, null)
        view.findViewById<TextView>(R.id.tv_toast_error).text = "当前网络异常,请检查网络连接"
        ToastUtils.make().setGravity(Gravity.CENTER, 0, 0).show(view)
    }
}

fun createScope(): CoroutineScope = MainScope()

fun newScope(context: CoroutineContext): CoroutineScope = CoroutineScope(SupervisorJob() + context)

fun launchCoroutine(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launch(block = block)
