package com.mirezo.manuscript.activity

import android.net.Uri
import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.response.ImageUploadResponse

/**
 * Same upload path, but appends the returned file name to the image list and marks the manuscript
 * changed.
 */
suspend fun addUploadedImage(activity: CreateEditManuscriptActivity, imageUri: Uri) {
  val response: CommonResponse = activity.uploadImage(imageUri)
  if (response.hasData()) {
    activity.isChanged = true
    activity.getImageUris().add(Uri.parse((response.data!! as ImageUploadResponse).fileName))
    activity.getImageAdapter().notifyDataSetChanged()
    activity.onImagesChanged()
  } else {
    LogUtils.eTag(response.errorMsg)
    activity.showErrorToast(response.errorMsg)
  }
}
