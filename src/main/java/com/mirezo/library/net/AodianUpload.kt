package com.mirezo.library.net

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * 奥点云 DVR 分片上传: one part per call, signed with the AodianSign from User/getAodianSign.
 */
internal interface AodianUploadApi {
    @Multipart
    @POST("https://upload.dvr.aodianyun.com/v2/DVR.UploadPart")
    fun uploadPart(
        @Header("Aodian-AccessId") accessId: String,
        @Header("Aodian-Expires") expires: Long,
        @Header("Aodian-Signature-Nonce") signatureNonce: String,
        @Header("Aodian-Signature") signature: String,
        @Part("fileName") fileName: String,
        @Part("partNum") partNum: Int,
        @Part("partCount") partCount: Int,
        @Part part: MultipartBody.Part
    ): Call<String>
}

private val aodianUploadApi by lazy { ApiClient.retrofit.create(AodianUploadApi::class.java) }

private fun aodianFailure(message: String) = AodianResponse(JsonObject()).apply {
    jsonObject.addProperty("Flag", 0)
    setFlagString(message)
}

/**
 * Uploads part [partIndex] (0-based; sent as partNum from 1) of [partCount] under [fileName]. It
 * never throws: a failure comes back with a Flag other than 100 and its reason in FlagString. The
 * part that completes the file answers its media URL as "location".
 */
suspend fun aodianUpload(
    accessId: String,
    expires: Long,
    signatureNonce: String,
    signature: String,
    partIndex: Int,
    partCount: Int,
    part: File,
    fileName: String
): AodianResponse {
    val body = MultipartBody.Part.createFormData(
        "part", part.name, part.asRequestBody("application/octet-stream".toMediaType())
    )
    val call = aodianUploadApi.uploadPart(
        accessId, expires, signatureNonce, signature, fileName, partIndex + 1, partCount, body
    )
    return suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                val result = try {
                    AodianResponse(JsonParser.parseString(response.body()).asJsonObject)
                } catch (e: Exception) {
                    aodianFailure("服务器当前状态异常, 请稍后再试")
                }
                continuation.resume(result)
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                continuation.resume(aodianFailure(t.message ?: "上传文件分片${partIndex + 1}/${partCount}失败"))
            }
        })
    }
}
