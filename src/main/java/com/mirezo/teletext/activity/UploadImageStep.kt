/*
 * Uploads one image from upload()'s loop: the file goes out in a request body from
 * RequestBodyUtil, the reply is awaited without blocking, and its data is handed to
 * UploadImageSuccessTask.
 */
package com.mirezo.teletext.activity

import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.RequestBodyUtil
import com.mirezo.library.net.awaitCommonResponse
import com.mirezo.library.net.response.ImageUploadResponse
import java.io.File

/**
 * Uploads one picked image (`Work/imgUploadFile`). It holds the file and the room page that
 * UploadImageSuccessTask uses.
 */
internal class UploadImageStep(val activity: TeletextRoomActivity, val file: File) {
    /**
     * Returns the error message, or null once the image is uploaded and handed on.
     */
    suspend fun run(): String? {
        val response = ApiClient.instance.commonApi
            .uploadImage(RequestBodyUtil.instance.buildUploadBody(file))
            .awaitCommonResponse<ImageUploadResponse>()
        // Success depends on data alone; a reply without it yields errorMsg and skips the success
        // task.
        val data = response.data ?: return response.errorMsg
        UploadImageSuccessTask(this, data).run()
        return null
    }
}
