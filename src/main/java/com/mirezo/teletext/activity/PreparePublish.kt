/*
 * Runs between the publish button and the upload. publish shows the loader and launches this on
 * the activity's IO scope; it sums the byte sizes of local items, then on Main either uploads at
 * once or asks the user, whose choice sets compressUpload before upload, while cancelling clears
 * the loaders.
 */
package com.mirezo.teletext.activity

import androidx.core.net.toFile
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sums local item sizes. The size dialog and the upload are always posted to Main.
 */
internal fun CoroutineScope.preparePublish(activity: TeletextRoomActivity) {
    var totalSize = 0L
    for (item in activity.selectedItems()) {
        // Only local items count. Schemes other than content or file add 0, so the total can be
        // understated.
        if (item.isLocal()) {
            // A local item without a uri throws NullPointerException here.
            val uri = item.uri!!
            // content uris ask the provider's _size column and file uris the file's length.
            totalSize += when (uri.scheme) {
                "content" -> {
                    // Runs on the calling thread, which is completionScope's IO dispatcher when
                    // started by publish.
                    val cursor = Utils.getApp().contentResolver.query(uri, null, null, null, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex("_size")
                        // A null _size counts as 0. The cursor is closed on both branches.
                        val size = if (!cursor.isNull(columnIndex)) cursor.getLong(columnIndex) else 0L
                        cursor.close()
                        size
                    } else {
                        cursor?.close()
                        0L
                    }
                }
                "file" -> uri.toFile().length()
                else -> 0L
            }
        }
    }
    // warning threshold: 150 MB
    LogUtils.dTag(activity.simpleName, "total:$totalSize warn: 157286400")
    // The dialog and upload touch views, so they run on Main; totalSize is final by the time this
    // block reads it.
    launch(Dispatchers.Main) {
        // 150 × 1024 × 1024 = 157286400 bytes, so a total of exactly 150 MB also warns.
        if (totalSize >= 157286400) {
            activity.showDialog(
                message = "所选内容过大会导致传输缓慢,建议压缩后上传",
                positiveText = "直接上传",
                negativeText = "压缩上传",
                cancelable = true,
                onPositiveClick = { _, _ ->
                    activity.compressUpload = false
                    activity.upload()
                },
                onNegativeClick = { _, _ ->
                    activity.compressUpload = true
                    activity.upload()
                },
                onCancel = SizeWarningCancelAction
            )
        } else {
            // Below the threshold, compressUpload keeps whatever value it already had.
            activity.upload()
        }
    }
}
