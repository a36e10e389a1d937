/*
 * Handles the camera result from the photo option. Denial toasts and stops; a grant creates a
 * MediaStore image entry, keeps its uri in photoUri and starts the camera, and request 104 later
 * adds that uri as a local image.
 */
package com.mirezo.teletext.activity

import android.content.Intent
import android.provider.MediaStore
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.mirezo.library.utils.createMediaStoreImageUri

/**
 * Camera permission result for photo capture. The result returns under request code 104.
 */
internal class TakePhotoPermissionCallback(
    private val activity: TeletextRoomActivity
) : PermissionUtils.SingleCallback {
    override fun callback(
        isAllGranted: Boolean,
        granted: MutableList<String>,
        deniedForever: MutableList<String>,
        denied: MutableList<String>
    ) {
        if (!isAllGranted) {
            activity.showErrorToast("拒绝权限将无法使用该功能")
            return
        }
        // The timestamp keeps each capture's file name distinct.
        val name = "image${System.currentTimeMillis()}.jpg"
        // Stored on the activity before launch, because the camera writes the photo to
        // EXTRA_OUTPUT.
        activity.photoUri = createMediaStoreImageUri(name, "image/jpeg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.photoUri)
        // Started from the activity so its onActivityResult receives it; a cancelled capture
        // returns a non-OK code, which adds nothing.
        ActivityUtils.startActivityForResult(activity, intent, 104)
    }
}
