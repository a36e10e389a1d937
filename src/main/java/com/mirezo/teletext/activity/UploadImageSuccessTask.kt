/*
 * Reports a finished upload to the activity with the response file name, the constant 3 and the
 * local size, which is read before the file may be deleted.
 */
package com.mirezo.teletext.activity

import com.blankj.utilcode.util.AppUtils
import com.mirezo.library.net.response.ImageUploadResponse

/**
 * 上传成功后通知 activity，并删除应用目录下的源文件
 */
internal class UploadImageSuccessTask(
    private val outer: UploadImageStep,
    private val response: ImageUploadResponse
) {
    suspend fun run() {
        outer.activity
            .onFileUploaded(response.fileName, 3, outer.file.length())
        // 只删除位于应用自身目录下的文件
        if (outer.file.path.contains(AppUtils.getAppPackageName())) {
            outer.file.delete()
        }
    }
}
