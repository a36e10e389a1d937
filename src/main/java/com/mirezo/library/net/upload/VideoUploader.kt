/*
 * Uploads a video, given by Uri, to the Aodian upload service in consecutive chunks. execute
 * launches one coroutine that splits the file into part files inside a per-run directory and
 * fetches a signed upload credential. It then sends the parts in order, each with its index, the
 * total count and one shared remote name. Progress, completion and errors reach the callback on
 * the main dispatcher. Both the completion and error paths delete the part directory. partIndex,
 * uploadedBytes and splitFiles persist between calls, so calling execute again on the same
 * instance would continue from the old index with appended parts.
 */
package com.mirezo.library.net.upload

import android.net.Uri
import android.util.Log
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.library.net.AodianResponse
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.CommonResponseCallback
import com.mirezo.library.net.aodianUpload
import com.mirezo.library.net.awaitCommonResponse
import com.mirezo.library.net.logout
import com.mirezo.library.net.response.AodianSign
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.getFileExtension
import com.mirezo.library.utils.splitFileFromUri
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.IOException
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call

/**
 * The scope context names no dispatcher, so the outer launch in execute runs on
 * Dispatchers.Default.
 */
class VideoUploader(
    private val videoUri: Uri,
    private val callback: VideoUploadCallback
) : CoroutineScope by CoroutineScope(EmptyCoroutineContext) {
    private companion object {
        val TAG = VideoUploader::class.simpleName
    }

    private val splitFiles = arrayListOf<File>()
    private val startTimeMillis = System.currentTimeMillis()

    /**
     * The start time in the directory name keeps each run's parts apart; the !! throws at
     * construction if external storage is unavailable.
     */
    private val partsDir: File =
        Utils.getApp().getExternalFilesDir("VideoParts${startTimeMillis}")!!

    private var partIndex = 0
    private var uploadedBytes = 0L
    private var totalBytes = 0L

    /**
     * Built at construction from the user id and start time, so it throws if
     * UserInfoHolder.userInfo is null.
     */
    private val remoteFileName =
        "sr_1_${UserInfoHolder.userInfo!!.info.id}_${startTimeMillis}.${videoUri.getFileExtension()}"

    fun execute() {
        launch {
            FileUtils.createOrExistsDir(partsDir)
            val parts = try {
                splitFileFromUri(videoUri, partsDir)
            } catch (e: IOException) {
                LogUtils.eTag(TAG, Log.getStackTraceString(e))
                arrayListOf()
            }

            splitFiles.addAll(parts)

            // An IOException from splitting is turned into an empty list above, so both failure
            // and an empty result end here.
            if (splitFiles.isEmpty()) {
                reportError("文件分片失败,请确认是否授予文件访问权限,且文件存在")
                return@launch
            }

            // Every part except the last one is 2 MB
            totalBytes = (splitFiles.lastIndex * 2097152L) +
                    splitFiles.last().length()

            val accessTokenResponse = getAdySign()

            val accessToken = accessTokenResponse.data ?: let {
                reportError(accessTokenResponse.errorMsg)
                return@launch
            }
            var videoUrl = ""
            var lastUploadResponse: AodianResponse? = null
            while (partIndex < splitFiles.size) {
                // expires is in seconds, hence the ×1000 against milliseconds; it is checked
                // before every part, so a credential that lapses mid-upload stops the loop.
                if (System.currentTimeMillis() >= accessToken.expires * 1000) {
                    reportError("上传超时,超过任务有效期")
                    return@launch
                }
                val uploadResponse: AodianResponse = aodianUpload(
                    accessToken.access_id,
                    accessToken.expires,
                    accessToken.signature_nonce,
                    accessToken.signature,
                    partIndex,
                    splitFiles.size,
                    splitFiles[partIndex],
                    remoteFileName
                )
                lastUploadResponse = uploadResponse
                // A failed part leaves partIndex on that part, which the size check after the loop
                // detects.
                if (!uploadResponse.isFlagSuccess()) break
                val location: JsonElement? = uploadResponse.jsonObject.get("location")
                // Any part may return a string location; the last one returned wins.
                if (location is JsonPrimitive && location.asJsonPrimitive.isString) {
                    videoUrl = location.asString
                }
                uploadedBytes += splitFiles[partIndex].length()
                partIndex++
                launch(Dispatchers.Main) {
                    // With 3 parts and a 500000-byte last part, totalBytes is 4694304, so after
                    // part 2 this reports 4194304 / 4694304 ≈ 0.89.
                    callback.onProgress(uploadedBytes.toFloat() / totalBytes)
                }
            }

            if (partIndex != splitFiles.size) {
                // partIndex + 1 is the one-based failing part, e.g. "1/3" when the first of three
                // fails.
                val error = lastUploadResponse?.getFlagString() ?: "上传文件分片${partIndex + 1}/${splitFiles.size}失败"
                reportError(error)
                return@launch
            }

            // Success requires at least one part to have returned a location.
            if (videoUrl.isNotEmpty()) {
                launch(Dispatchers.Main) {
                    callback.onComplete(videoUrl, totalBytes)
                }
                FileUtils.delete(partsDir)
            } else {
                reportError("服务器没有返回媒资地址")
            }
        }
    }

    private suspend fun getAdySign(): CommonResponse<AodianSign> =
        ApiClient.instance.commonApi.getAodianSign().awaitCommonResponse()

    /**
     * The callback is posted to the main dispatcher, so the directory deletion below may run
     * before onError does.
     */
    private fun reportError(
        error: String
    ) {
        launch(Dispatchers.Main) {
            callback.onError(error)
        }
        FileUtils.delete(partsDir)
    }
}
