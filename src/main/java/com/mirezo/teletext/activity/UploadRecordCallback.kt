/*
 * Turns the upload-record callback into a coroutine result: reportUploadedVideo suspends on the
 * continuation and this callback resumes it, filling errorMsg or data on the response object the
 * caller created.
 */
package com.mirezo.teletext.activity

import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.CommonResponseCallback
import com.mirezo.library.net.logout
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call

/**
 * Resumes the continuation exactly once per outcome, always with the same response object, which
 * carries either errorMsg or data.
 */
internal class UploadRecordCallback(
    private val continuation: CancellableContinuation<CommonResponse<String>>,
    c: Class<String>,
    private val call: Call<String>,
    private val response: CommonResponse<String>,
    private val compress: Boolean
) : CommonResponseCallback<String>(c) {
    /**
     * reportUploadedVideo passes compress as true, so there endLoad alone decides whether logout
     * runs.
     */
    override fun onError(errorMsg: String, endLoad: Boolean) {
        response.errorMsg = errorMsg
        // logout runs only when both compress and endLoad are true.
        if (compress && endLoad) logout()
        continuation.resume(response)
    }

    override fun onSuccess(data: String) {
        response.data = data
        continuation.resume(response)
    }
}
