package com.mirezo.teletext.activity

import com.mirezo.library.net.CommonResponse
import retrofit2.Call

/**
 * Cancels the pending call. The cancellation cause itself is not used.
 */
internal class TeletextRoomActivityReportUploadMediaInfoCancel(private val call: Call<CommonResponse>) :
    (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        call.cancel()
    }
}
