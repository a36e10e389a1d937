/*
 * Uploads a picked image and inserts it into the page in web_view by calling the page's
 * insertImage function with the returned file name. Failures are logged and shown as a toast.
 * Unlike addUploadedImage, it neither marks changes nor auto-saves.
 */
package com.mirezo.manuscript.activity

import android.net.Uri
import android.webkit.WebView
import com.blankj.utilcode.util.LogUtils
import com.mirezo.library.net.CommonResponse
import com.mirezo.library.net.response.ImageUploadResponse
import com.mirezo.manuscript.R
import org.json.JSONObject

suspend fun insertUploadedImage(activity: CreateEditManuscriptActivity, imageUri: Uri) {
	val response: CommonResponse<ImageUploadResponse> = activity.uploadImage(imageUri)

	if (response.hasData()) {
		val fileUrl = response.data!!.fileName
		// quote the file name so it is passed as a plain JS string literal
		activity.findViewById<WebView>(R.id.web_view).evaluateJavascript("javascript:insertImage(${JSONObject.quote(fileUrl)})", null)
	} else {
		LogUtils.eTag(response.errorMsg)
		activity.showErrorToast(response.errorMsg)
	}
}
