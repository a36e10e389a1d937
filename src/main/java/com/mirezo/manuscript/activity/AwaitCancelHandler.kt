package com.mirezo.manuscript.activity

import com.mirezo.library.net.CommonResponse
import retrofit2.Call

// Cancels the pending request when the awaiting coroutine is cancelled
class AwaitCancelHandler(
    private val call: Call<CommonResponse<Any>>,
    response: CommonResponse<Any>,
    logoutOnExpire: Boolean
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        // The cancellation cause is ignored; only the network request is stopped.
        call.cancel()
    }
}
