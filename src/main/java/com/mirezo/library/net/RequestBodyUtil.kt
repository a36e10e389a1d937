/*
 * Builds multipart upload bodies that carry the current user's access credentials, a test-stage
 * flag, a module name and the file under the part name file. Both builders read user info at call
 * time, so each body reflects whoever is logged in when it is built.
 */
package com.mirezo.library.net

import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.getMimeType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

object RequestBodyUtil {
    val instance: RequestBodyUtil get() = this

    fun buildAppUploadBody(file: File): RequestBody {
        val holder = UserInfoHolder.getUserInfo()
        // With no stored user info, accessId and accessKey are sent as empty strings rather than
        // left out.
        val info = holder?.info

        return MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("accessId", info?.accessId ?: "")
            addFormDataPart("accessKey", info?.accessKey ?: "")
            // isTest is "true" only when ApiClient.stage equals exactly "test".
            addFormDataPart("isTest", if (ApiClient.stage == "test") "true" else "false")
            // This variant labels the module app, and buildUploadBody sends the same fields with
            // an empty module.
            addFormDataPart("module", "app")

            // The content type comes from getMimeType(file), and the part's filename is the file's
            // own name.
            val fileBody = file.asRequestBody(getMimeType(file).toMediaType())
            val part = MultipartBody.Part
                .createFormData("file", file.name, fileBody)
            addPart(part)
        }.build()
    }
    fun buildUploadBody(file: File): RequestBody {
        val holder = UserInfoHolder.getUserInfo()
        val info = holder?.info

        return MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("accessId", info?.accessId ?: "")
            addFormDataPart("accessKey", info?.accessKey ?: "")
            addFormDataPart("isTest", if (ApiClient.stage == "test") "true" else "false")
            addFormDataPart("module", "")

            val fileBody = file.asRequestBody(getMimeType(file).toMediaType())
            val part = MultipartBody.Part
                .createFormData("file", file.name, fileBody)
            addPart(part)
        }.build()
    }
}
