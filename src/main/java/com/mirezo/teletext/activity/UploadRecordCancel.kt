/*
 * reportUploadedVideo registers this with invokeOnCancellation, so cancelling the waiting
 * coroutine also cancels its request.
 */
package com.mirezo.teletext.activity

import retrofit2.Call

/**
 * Cancels the pending call. The cancellation cause itself is not used.
 */
internal class UploadRecordCancel(private val call: Call<String>) :
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
