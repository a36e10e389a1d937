/*
 * Copies a recorded video file into the shared MediaStore video collection in the background, then
 * deletes the local file. saveRecordedVideo starts WorkManager if needed and enqueues a one-time
 * request that carries the path under key_path. The worker reads that path back, inserts a
 * MediaStore row and streams the bytes into the row's file descriptor. On Android 10 and later it
 * then clears IS_PENDING so the entry becomes visible. A blank path, a missing or empty file, a
 * failed insert or an IOException during the copy makes the work end in failure.
 */
package com.mirezo.lives.utils

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils
import com.mirezo.library.utils.mimeType
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class InsertVideoIntoDCIMWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val videoPath = inputData.getString("key_path")
        // A null or blank path leaves nothing to copy, and Result.failure() is final, so
        // WorkManager does not retry it.
        if (videoPath.isNullOrBlank()) return Result.failure()
        val videoFile = File(videoPath)
        if (!videoFile.exists()) return Result.failure()
        // The labelled run block yields a Boolean, so that return@insert from inside nested
        // lambdas can become Result.failure() instead of leaving doWork.
        return if (run insert@{
                // Zero-length files are rejected as well, so an empty recording never creates a
                // gallery entry.
                if (videoFile.exists() && videoFile.length() != 0L) {
                    val mimeType = videoFile.mimeType
                    val primaryVolumeName = MediaStore.VOLUME_EXTERNAL
                    // From Q onward the row goes to the primary external volume; older versions
                    // use the generic external volume name.
                    val collection =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.VOLUME_EXTERNAL_PRIMARY
                        else primaryVolumeName
                    val videoContentUri = MediaStore.Video.Media.getContentUri(collection)
                    ContentValues().apply {
                        put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.name)
                        put(MediaStore.Video.Media.MIME_TYPE, mimeType)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // IS_PENDING = 1 hides the entry while its bytes are being written;
                            // RELATIVE_PATH places it under DCIM/mirezo.
                            put(MediaStore.Video.Media.IS_PENDING, 1)
                            put(
                                MediaStore.Video.Media.RELATIVE_PATH,
                                Environment.DIRECTORY_DCIM + File.separator + "mirezo"
                            )
                        }
                    }.also { contentValues ->
                        Utils.getApp().contentResolver.insert(videoContentUri, contentValues)
                            ?.also { videoUri ->
                                // 插入成功后复制
                                Utils.getApp().contentResolver.openFileDescriptor(videoUri, "w", null)
                                    ?.use { descriptor ->
                                        try {
                                            val fileOutputStream =
                                                FileOutputStream(descriptor.fileDescriptor)
                                            val fileInputStream = FileInputStream(videoFile)
                                            // The buffer is 1 MiB and each read fills up to that
                                            // much, so a 5 MiB file needs at least five writes.
                                            val buffer = ByteArray(1024 * 1024 * 1)
                                            var len: Int
                                            while ((fileInputStream.read(buffer)
                                                    .also { len = it }) != -1
                                            ) {
                                                fileOutputStream.write(buffer, 0, len)
                                            }
                                            fileInputStream.close()
                                            fileOutputStream.flush()
                                            fileOutputStream.close()
                                            descriptor.close()
                                        } catch (e: IOException) {
                                            // Makes doWork report failure; in this path the source
                                            // file is not deleted.
                                            return@insert false
                                        }
                                        //复制成功后，删除源文件
                                        FileUtils.delete(videoFile)
                                    }
                                // 更新dal中的字段，此时文件已经可以在用户的DCIM下的danbing子文件夹下看到
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // The same ContentValues is cleared first, so that the update
                                    // touches only IS_PENDING.
                                    contentValues.clear()
                                    contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                                    Utils.getApp().contentResolver.update(videoUri, contentValues, null, null)
                                }
                            } ?: return@insert false
                    }
                    true
                } else false
            }) Result.success() else Result.failure()
    }
}

/**
 * Hands a finished local recording to WorkManager, which moves it into the gallery.
 */
fun saveRecordedVideo(path: String) {
    // The manifest has no WorkManager initializer (no merged library manifests), so it starts here.
    if (!WorkManager.isInitialized())
        WorkManager.initialize(Utils.getApp(), Configuration.Builder().build())
    // Each call enqueues a separate one-time request with no constraints; doWork reads the path
    // back from key_path.
    WorkManager.getInstance(Utils.getApp()).enqueue(
        OneTimeWorkRequest.Builder(InsertVideoIntoDCIMWorker::class.java)
            .setInputData(Data.Builder().putString("key_path", path).build())
            .build()
    )
}
