/*
 * Receives an upload task's status changes, progress values and error messages.
 */
package com.mirezo.upload.net

interface MediaUploadCallback {
    // 状态变更回调
    fun onStatusChanged(status: Int)

    fun onProgress(progress: Double)

    fun onError(message: String)
}
