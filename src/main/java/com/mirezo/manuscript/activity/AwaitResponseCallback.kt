/*
 * Bridges a callback-style request to a coroutine: the outcome is written into a shared response
 * object, and the waiting continuation is resumed with that same object.
 */
package com.mirezo.manuscript.activity

import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.CommonResponseCallback
import com.mirezo.library.net.logout
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import kotlin.coroutines.resume

class AwaitResponseCallback(
    private val continuation: CancellableContinuation<CommonResponse<Any>>,
    clazz: Class<Any>,
    private val call: Call<CommonResponse<Any>>,
    private val response: CommonResponse<Any>,
    private val logoutOnExpire: Boolean
) : CommonResponseCallback<Any>(clazz) {

    /**
     * On error only errorMsg is set and data keeps whatever the response already held. When
     * logoutOnExpire is true and the session expired, logout runs before the coroutine resumes.
     */
    override fun onError(errorMsg: String, expired: Boolean) {
        response.errorMsg = errorMsg
        if (logoutOnExpire && expired) logout()
        continuation.resume(response)
    }

    /**
     * On success only data is set, so errorMsg keeps its earlier value.
     */
    override fun onSuccess(data: Any) {
        response.data = data
        continuation.resume(response)
    }
}
