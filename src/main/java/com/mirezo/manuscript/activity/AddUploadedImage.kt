/*
 * Uploads a picked image and, on success, adds it as a cover, marks the screen as changed,
 * refreshes the cover list and auto-saves. On failure it logs and toasts the error.
 */
package com.mirezo.manuscript.activity

import android.net.Uri
import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.response.ImageUploadResponse

suspend fun addUploadedImage(activity: CreateEditManuscriptActivity, imageUri: Uri) {
  val response: CommonResponse<ImageUploadResponse> = activity.uploadImage(imageUri)
  if (response.hasData()) {
    activity.hasUnsavedChanges = true
    // Stores the file name the server returned, not the local imageUri.
    activity.coverUriList.add(Uri.parse(response.data!!.fileName))
    activity.coverAdapter.notifyDataSetChanged()
    activity.autoSave(activity)
  } else {
    LogUtils.eTag(response.errorMsg)
    activity.showErrorToast(response.errorMsg)
  }
}
