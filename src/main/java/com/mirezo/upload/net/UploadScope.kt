/*
 * Runs one media upload task: it prepares local files from a picked Uri or reloads them for a
 * saved record, uploads them, then reports the result to the server. Types 1 and 2 are cut into
 * numbered chunk files in a directory and sent chunk by chunk with a server-issued signature,
 * resuming from info.index; type 3 is a single cached file sent as one multipart request. Both
 * constructors prepare on IO and, on success, initComplete saves the record and passes the task's
 * path to MediaUploaderManager.startUpload. updateStatus keeps status and info.status equal, saves
 * the record and notifies callback on Main. Every error, cancel, delete or success ends with
 * MediaUploaderManager.onScopeFinished for the same path.
 */
package com.mirezo.upload.net

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.library.db.MireZoDB
import com.mirezo.library.net.AodianResponse
import com.mirezo.library.net.ApiClient
import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.CommonResponseCallback
import com.mirezo.library.net.RequestBodyUtil
import com.mirezo.library.net.response.AodianSign
import com.mirezo.library.net.response.ImageUploadResponse
import com.mirezo.library.net.response.MediaUploadInfo
import com.mirezo.library.net.toastNoNetwork
import com.mirezo.library.net.aodianUpload
import com.mirezo.library.utils.UserInfoHolder
import com.mirezo.library.utils.getFileExtension
import com.mirezo.library.utils.splitFileFromUri
import com.mirezo.library.utils.uriToFile
import com.mirezo.upload.R
import com.mirezo.upload.net.response.MediaEditInfo
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.IOException
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * One upload task. CoroutineScope() supplies its own Job, so every launch below belongs to this
 * scope; only the upload coroutine is kept in job. The bare constructor leaves info and
 * targetFileOrDir unassigned, so reading either before setting it throws.
 */
class UploadScope() : CoroutineScope by CoroutineScope(EmptyCoroutineContext) {
    /**
     * Helpers that take the task as a parameter and change its info in place; each one that
     * launches uses the task's own scope, so cancelling that scope also stops them.
     */
    companion object {
        private val TAG = UploadScope::class.java.simpleName
        /**
         * On IOException the remark is set and an empty list is returned instead of throwing, so
         * count becomes 0 and the caller's empty check routes to errorFound with this remark.
         */
        private fun splitFile(task: UploadScope, uri: Uri) {
            val targetDir = task.targetFileOrDir
            FileUtils.createOrExistsDir(targetDir)
            val splitFiles = try {
                splitFileFromUri(uri, targetDir)
            } catch (e: IOException) {
                LogUtils.eTag(TAG, Log.getStackTraceString(e))
                task.info.remark = "文件分片失败,请确认是否授予文件访问权限,且文件存在"
                arrayListOf()
            }
            // Example: three chunks with the last one 500000 bytes give 2097152 * 2 + 500000 =
            // 4694304 bytes in totalLength.
            task.info.count = splitFiles.size
            // every split except the last one is 2 MB long
            task.info.totalLength = if (splitFiles.isEmpty()) 0L else (2097152L * (splitFiles.lastIndex)) + splitFiles.last().length()
            task.info.status = task.status
            task.splitFileList = splitFiles
        }
        /**
         * Runs on IO: removes the database row, then the chunk directory or cached file, then the
         * cover image. Missing files are passed to FileUtils.delete unchanged.
         */
        private fun deleteMediaInfo(task: UploadScope) {
            task.launch(Dispatchers.IO){
                MireZoDB.mediaUploadDao.delete(task.info)
                FileUtils.delete(task.targetFileOrDir)
                FileUtils.delete(task.info.videoCover)
                LogUtils.dTag(TAG, "任务信息已清除")
            }
        }
        /**
         * Steps run in this order: updateStatus(4) saves the record and notifies, the manager slot
         * for this path is released, the record is saved again on IO, and onError runs on Main.
         * Callers return right after calling it.
         */
        private fun errorFound(task: UploadScope, msg: String) {
            LogUtils.eTag(TAG, msg)
            task.updateStatus(4)
            MediaUploaderManager.onScopeFinished(task.targetFileOrDir.path)
            task.launch(Dispatchers.IO) {
                task.info.status = 4
                MireZoDB.mediaUploadDao.insertOrReplace(task.info)
            }
            task.launch(Dispatchers.Main) {
                task.callback?.onError(msg)
            }
        }
        /**
         * A restored record that already has a non-zero status keeps it; only status 0 moves to 1.
         * updateStatus already saves for 1, so the explicit insert saves the same record a second
         * time before the manager is asked to start.
         */
        private fun initComplete(task: UploadScope) = task.launch(Dispatchers.IO) {
            //等待所有分片获取完成后开始上传
            task.updateStatus(if (task.info.status == 0) 1 else task.info.status)
            MireZoDB.mediaUploadDao.insertOrReplace(task.info)
            MediaUploaderManager.startUpload(task.targetFileOrDir.path)
        }
    }
    /**
     * Shared record that is written by the preparation and upload coroutines on IO and read on
     * Main when progress is reported; most changes are saved to MireZoDB right away.
     */
    lateinit var info: MediaUploadInfo
    /**
     * For types 1 and 2 this is the directory holding split_N.tmp files; for type 3 it is the
     * cached file itself. Its path is the key every MediaUploaderManager call uses.
     */
    lateinit var targetFileOrDir: File
    /**
     * Holds only the coroutine started by startProcess; cancel and delete cancel it when it has
     * not completed.
     */
    var job: Job? = null
    /**
     * Written from IO coroutines and from callers of start, cancel and delete, and read by
     * startProcess and cancel to decide whether to act.
     */
    @Volatile
    var status = 0
    /**
     * Assigned only by splitFile or loadSplitFiles, so it stays unassigned for type 3; start reads
     * it only after checking for types 1 and 2.
     */
    private lateinit var splitFileList: ArrayList<File>
    var callback: MediaUploadCallback? = null

    /**
     * Rebuilds a task from a saved record. An empty title falls back to fileName. The record's
     * chunks or cached file must still be on disk, otherwise the task goes straight to errorFound.
     */
    constructor(mediaUploadInfo: MediaUploadInfo) : this() {
        info = mediaUploadInfo
        if (mediaUploadInfo.title.isEmpty()) {
            info.title = info.fileName
        }
        targetFileOrDir = File(mediaUploadInfo.destDir)
        // A record saved while its upload was running is reset to 0, so initComplete moves it to 1
        // and it can be started again.
        if (mediaUploadInfo.status == 2) {
            mediaUploadInfo.status = 0
        }
        launch(Dispatchers.IO) {
            when (mediaUploadInfo.mssType) {
                1, 2 -> {
                    loadSplitFiles()
                    // Example: a record with count 5 where only split_0 to split_3 exist yields 4
                    // files, so it fails with the remark that loadSplitFiles or the record left.
                    if (splitFileList.size != 0 && splitFileList.size == info.count) {
                        initComplete(this@UploadScope)
                        return@launch
                    }
                    errorFound(this@UploadScope, info.remark)
                }
                3 -> {
                    if (!targetFileOrDir.exists()) {
                        info.remark = "文件缓存可能被系统清理, 请重新选择文件上传"
                        errorFound(this@UploadScope, info.remark)
                        return@launch
                    }
                    initComplete(this@UploadScope)
                }
                else -> {
                    info.remark = "未知文件类型"
                    errorFound(this@UploadScope, info.remark)
                }
            }
        }
    }

    /**
     * Creates a new task from an edit screen; the stored status stays 0 until initComplete moves
     * it to 1.
     */
    constructor(mediaEditInfo: MediaEditInfo, targetFileOrDir: File, timestamp: Long) : this() {
        // Requires a logged-in user; the !! throws otherwise. The same timestamp also becomes the
        // record's startTime.
        val fileName = "sr_2_${UserInfoHolder.userInfo!!.info.id}_$timestamp.${mediaEditInfo.uri.getFileExtension()}"
        this.targetFileOrDir = targetFileOrDir
        info = MediaUploadInfo(
            destDir = targetFileOrDir.path,
            fileName = fileName,
            startTime = timestamp,
            title = mediaEditInfo.title,
            mssType = mediaEditInfo.mssType,
            categoryId = mediaEditInfo.categoryId,
            mediaRemarks = mediaEditInfo.remarks
        )
        // Type 1 splits the file and grabs a cover, type 2 only splits, and type 3 copies the file
        // into targetFileOrDir and uses that copy as the cover.
        launch(Dispatchers.IO) {
            when (mediaEditInfo.mssType) {
                1 -> {
                    splitFile(this@UploadScope, mediaEditInfo.uri)

                    // splitFile sets count from the list size, so in practice this fails only on
                    // an empty list.
                    if(splitFileList.size == 0  ||  splitFileList.size != info.count) {
                        errorFound(this@UploadScope, info.remark)
                        return@launch
                    }

                    //获取视频封面
                    info.videoCover = getVideoCover(mediaEditInfo.uri, timestamp)

                    initComplete(this@UploadScope)

                }
                2 -> {
                    splitFile(this@UploadScope,mediaEditInfo.uri)
                    if(splitFileList.size == 0  ||  splitFileList.size != info.count) {
                        errorFound(this@UploadScope, info.remark)
                        return@launch
                    }

                    initComplete(this@UploadScope)

                }
                3 -> {
                    cacheImageFile(mediaEditInfo.uri)

                    // cacheImageFile only records a remark on failure, so whether the file exists
                    // is the real test for success.
                    if(!targetFileOrDir.exists()) {
                        errorFound(this@UploadScope, info.remark)
                        return@launch
                    }
                    info.videoCover = targetFileOrDir.path

                    initComplete(this@UploadScope)

                }
                else -> {
                    info.remark = "未知文件类型"
                    errorFound(this@UploadScope, info.remark)
                }
            }
        }
    }

    /**
     * Collects split_0.tmp, split_1.tmp and so on until the first missing index. A missing
     * directory gives an empty list with a remark, and a gap in the middle truncates the list, so
     * the count check fails.
     */
    private fun loadSplitFiles() {
        val files = arrayListOf<File>()
        if (!targetFileOrDir.exists()) {
            info.remark = "文件缓存可能被系统清理, 请重新选择文件上传"
        }
        var index = 0
        while (true) {
            val file = File(targetFileOrDir, "split_$index.tmp")
            if (!file.exists()) break
            files.add(file)
            index++
        }
        splitFileList = files
    }

    /**
     * Copies the Uri's content into targetFileOrDir. A null result or an IOException only sets the
     * remark and does not throw. count is always 1, totalLength is 0 when no file was written, and
     * info.status takes the task's current status.
     */
    private fun cacheImageFile(uri: Uri) {
        try {
            if (uri.uriToFile(targetFileOrDir) == null) {
                info.remark = "手机文件系统错误，请尝试重启手机"
            }
        } catch (e: IOException) {
            LogUtils.eTag(TAG, Log.getStackTraceString(e))
            info.remark = "文件缓存失败,请确认是否授予文件访问权限,且文件存在"
        }
        info.count = 1
        info.totalLength = if (targetFileOrDir.exists()) {
            targetFileOrDir.length()
        }else 0L

        info.status = status
    }

    /**
     * Takes the frame closest to time -1, bounded to a square of the dp_88 dimension on API levels
     * O_MR1 and above, with RGB_565 on R and above, and at full size below O_MR1. The JPEG goes to
     * MediaBack/videoCover<timestamp>.jpg under the external files directory, after any old file
     * with that name is removed. Any exception gives an empty string, and the retriever is
     * released in every case.
     */
    private fun getVideoCover(uri: Uri, timestamp: Long): String {
        val media = MediaMetadataRetriever()
        return try {
            val targetDir = File(Utils.getApp().getExternalFilesDir(null), "MediaBack")
            val fileName = "videoCover${timestamp}.jpg"
            val coverFile = File(targetDir, fileName)
            FileUtils.createFileByDeleteOldFile(coverFile)
            val coverSize = Utils.getApp().resources.getDimensionPixelSize(R.dimen.dp_88)
            media.setDataSource(Utils.getApp(), uri)
            val coverImg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val params = MediaMetadataRetriever.BitmapParams()
                params.preferredConfig = Bitmap.Config.RGB_565
                media.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST, coverSize, coverSize, params)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    media.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST, coverSize, coverSize)
                } else {
                    media.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST)
                }
            }
            if (ImageUtils.save(coverImg, coverFile, Bitmap.CompressFormat.JPEG, true)) {
                coverFile.path
            } else {
                ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        } finally {
            media.release()
        }
    }

    /**
     * Statuses 0 and 5 are not saved: 0 is the starting value, and 5 is followed by
     * deleteMediaInfo removing the row. Every status change is sent to callback on Main.
     */
    fun updateStatus(status: Int) {
        this.status = status
        this.info.status = status
        if(status != 0 && status != 5) {
            launch(Dispatchers.IO) {
                MireZoDB.mediaUploadDao.insertOrReplace(info)
            }
        }
        launch(Dispatchers.Main) {
            callback?.onStatusChanged(status)
        }
    }

    /**
     * A chunked task with no chunks loaded is ignored; otherwise the task is marked 1 and queued
     * with the manager.
     */
    fun start() {
        if(info.mssType in arrayOf(1, 2) && splitFileList.isEmpty()) return

        updateStatus(1)
        MediaUploaderManager.startUpload(targetFileOrDir.path)

    }

    /**
     * Cancelling the job also cancels any pending network call through invokeOnCancellation. Tasks
     * at status 0, 5 or 4 are left unchanged; all others become 3 and release their manager slot.
     */
    fun cancel() {
        if (job?.isCompleted == false) { job?.cancel() }
        if (status !in arrayOf(
                0,
                5,
                4
            )) {
            updateStatus(3)
            MediaUploaderManager.onScopeFinished(targetFileOrDir.path)
        }
    }

    /**
     * Unlike cancel, this applies to any status: the task becomes 5, its row and files are
     * removed, and its manager slot is released.
     */
    fun delete() {
        if (job?.isCompleted == false) { job?.cancel() }
        updateStatus(5)
        deleteMediaInfo(this)
        MediaUploaderManager.onScopeFinished(targetFileOrDir.path)
    }


    /**
     * Turns the callback-based call into a suspend call that always resumes with a CommonResponse:
     * data is set on success and errorMsg on failure, so callers test data for null. Cancelling
     * the coroutine cancels the call.
     */
    suspend fun reportUploadMediaInfo(): CommonResponse<String> {
        val call = ApiClient.instance.commonApi
            .reportVideoUpload(
            info.uploadUrl,
            info.title,
            "back",
            info.mssType,
            info.categoryId,
            info.mediaRemarks,
            info.totalLength
        )
        val response = CommonResponse<String>()
        return suspendCancellableCoroutine {
            it.invokeOnCancellation { call.cancel() }
            call.enqueue(object : CommonResponseCallback<String>(String::class.java) {
                override fun onError(errorMsg: String, noNetwork: Boolean) {
                    response.errorMsg = errorMsg
                    if (noNetwork) toastNoNetwork()
                    it.resume(response)
                }

                override fun onSuccess(data: String) {
                    response.data = data
                    it.resume(response)
                }
            })
        }
    }
    /**
     * Returns early when status is 2, 0 or 5, so only a task at 1, 3 or 4 can be started here.
     */
    fun startProcess() {
        if (status in arrayOf(2, 0, 5)) return
        when (info.mssType) {
            1,
            2 -> {

                job = launch(Dispatchers.IO) {

                    updateStatus(
                        2
                    )

                    // The stored signature is reused only when all four fields are set and
                    // expires, which is in seconds, is still ahead of now; for example expires
                    // 1000 is valid until 1000000 ms.
                    if (!(info.access_id.isNotEmpty() &&
                                info.expires != 0L &&
                                info.signature_nonce.isNotEmpty() &&
                                info.signature.isNotEmpty() &&
                                System.currentTimeMillis() < info.expires * 1000)
                        ) {

                        // With a non-blank uploadUrl no new signature is fetched; the expiry check
                        // in the loop then fails, unless index already equals count and the task
                        // goes straight to reporting.
                        if (info.uploadUrl.isBlank()) {
                            val call = ApiClient.instance.commonApi.getAodianSign()
                            val response = CommonResponse<AodianSign>()
                            suspendCancellableCoroutine<CommonResponse<AodianSign>> {
                                it.invokeOnCancellation { call.cancel() }
                                call.enqueue(object :
                                    CommonResponseCallback<AodianSign>(AodianSign::class.java) {
                                    override fun onError(errorMsg: String, noNetwork: Boolean) {
                                        response.errorMsg = errorMsg
                                        if (noNetwork) toastNoNetwork()
                                        it.resume(response)
                                     }
                                    override fun onSuccess(data: AodianSign) {
                                        response.data = data
                                        it.resume(response)
                                    }
                                })
                            }

                            val data = response.data
                            if (data == null) {
                                // A null result while status is 3 is treated as a cancel and only
                                // logged; any other null result is an error.
                                if (status == 3) {
                                    LogUtils.iTag(TAG, "获取签名取消")
                                } else {
                                    info.remark = response.errorMsg
                                    errorFound(this@UploadScope, info.remark)
                                }
                                return@launch
                            } else {
                                info.access_id = data.access_id
                                info.expires = data.expires
                                info.signature_nonce = data.signature_nonce
                                info.signature = data.signature
                                // A fresh signature restarts the upload from chunk 0, so earlier
                                // progress is discarded.
                                info.index = 0
                                info.currentLength = 0L
                                MireZoDB.mediaUploadDao.insertOrReplace(info)
                            }

                        }

                    }

                    var lastResponse: AodianResponse? = null
                    // Resumes at info.index and checks expiry before each chunk; the first chunk
                    // that fails stops the loop.
                    for (index in info.index until info.count) {
                        if (System.currentTimeMillis() >= info.expires * 1000) {
                            info.remark = "上传超时,超过任务有效期"
                            errorFound(this@UploadScope, info.remark)
                            return@launch
                        }
                        val file = splitFileList[index]
                        val response =
                            aodianUpload(
                                info.access_id,
                                info.expires,
                                info.signature_nonce,
                                info.signature,
                                index,
                                splitFileList.size,
                                file,
                                info.fileName
                            )
                        lastResponse = response

                        if (response.isFlagSuccess()) {
                            // Each successful chunk may carry a location, and the last one that is
                            // a string becomes uploadUrl.
                            response.jsonObject.get("location")?.let {
                                if (it is JsonPrimitive && it.isString) {
                                    info.uploadUrl = it.asString
                                }
                            }

                            // Example: totalLength 4694304 after two 2097152-byte chunks gives
                            // 4194304 / 4694304, about 0.893.
                            info.currentLength += (splitFileList[index].length())
                            info.index = index + 1

                            launch(Dispatchers.Main) {
                                callback?.onProgress(info.currentLength.toDouble() / info.totalLength)
                            }
                            // Saving after each chunk lets a restored task resume from info.index.
                            MireZoDB.mediaUploadDao.insertOrReplace(info)
                        } else {
                            break
                        }

                    }

                    // A short loop leaves index below count; the remark is the last response's
                    // flag text, or the chunk number index + 1 of count if no chunk was sent.
                    if (info.index != info.count) {
                        info.remark = if (lastResponse != null) {
                            lastResponse.getFlagString()
                        } else {
                            "上传文件分片${info.index + 1}/${info.count}失败"
                        }
                        errorFound(this@UploadScope, info.remark)
                        return@launch
                    }

                    if (info.uploadUrl.isEmpty()) {
                        info.remark = "服务器没有返回媒资地址"
                        errorFound(this@UploadScope, info.remark)
                        return@launch
                    } else {
                        // Only a successful report finishes the task: status 5, slot released,
                        // then the record and files are deleted.
                        val response = reportUploadMediaInfo()
                        if (response.data == null) {
                            info.remark = response.errorMsg
                            errorFound(this@UploadScope, info.remark)
                            return@launch
                        } else {
                            updateStatus(5)
                            MediaUploaderManager.onScopeFinished(targetFileOrDir.path)
                            deleteMediaInfo(this@UploadScope)
                        }

                    }

                }

            }
            3 -> {
                job = launch(Dispatchers.IO) {
                    updateStatus(2)
                    // A non-empty uploadUrl means the file was already uploaded, so only the
                    // report is retried.
                    if (info.uploadUrl.isEmpty()) {
                        val multipartBody = RequestBodyUtil.instance
                            .buildUploadBody(targetFileOrDir)
                        val call = ApiClient.instance.commonApi
                            .uploadImage(multipartBody)
                        val response = CommonResponse<ImageUploadResponse>()
                        suspendCancellableCoroutine<CommonResponse<ImageUploadResponse>> {
                            it.invokeOnCancellation { call.cancel() }
                            call.enqueue(object : CommonResponseCallback<ImageUploadResponse>(
                                ImageUploadResponse::class.java) {
                                override fun onError(errorMsg: String, noNetwork: Boolean) {
                                    response.errorMsg = errorMsg
                                    if (noNetwork) toastNoNetwork()
                                    it.resume(response)
                                }

                                override fun onSuccess(data: ImageUploadResponse) {
                                    response.data = data
                                    it.resume(response)
                                }
                            })
                        }

                        if (response.hasData()) {
                            // A single request has no partial progress, so progress goes straight
                            // to 1.0.
                            info.currentLength = info.totalLength
                            launch(Dispatchers.Main) {
                                callback?.onProgress(info.currentLength.toDouble() / info.totalLength)
                            }
                            // hasData was checked just above, so data is treated as non-null.
                            info.uploadUrl = response.data!!.fileName
                            if (info.uploadUrl.isEmpty()) {
                                info.remark = "服务器没有返回媒资地址"
                                errorFound(this@UploadScope, info.remark)
                                return@launch
                            }
                        } else {
                            info.remark = response.errorMsg
                            errorFound(this@UploadScope, response.errorMsg)
                            return@launch
                        }
                    }
                    val response = reportUploadMediaInfo()
                    if (response.hasData()) {
                        updateStatus(5)
                        MediaUploaderManager.onScopeFinished(targetFileOrDir.path)
                        deleteMediaInfo(this@UploadScope)
                    } else {
                        info.remark = response.errorMsg
                        errorFound(this@UploadScope, info.remark)
                    }
                }
            }
            else -> {
                // An unknown type only sets the remark: status, job and callback are left as they
                // are.
                info.remark = "未知类型, 请删除任务重新选择"
            }
        }
    }

}
