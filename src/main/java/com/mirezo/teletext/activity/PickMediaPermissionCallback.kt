/*
 * Reacts to the storage request made by the album option. On a full grant it picks the allowed
 * types from what is already chosen, configures the Matisse picker with those types, selection
 * caps, four columns, portrait lock, the activity's image engine and size filter, and starts it;
 * onActivityResult in the activity turns request 101 into chosen items. The picker's original
 * toggle keeps the filter and compressUpload in step.
 */
package com.mirezo.teletext.activity

import android.content.pm.ActivityInfo
import com.blankj.utilcode.util.PermissionUtils
import com.mirezo.teletext.R
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

/**
 * Storage permission result. On success it opens the media picker, whose result arrives under
 * request code 101.
 */
internal class PickMediaPermissionCallback(
    private val activity: TeletextRoomActivity
) : PermissionUtils.SingleCallback {
    override fun callback(
        isAllGranted: Boolean,
        granted: MutableList<String>,
        deniedForever: MutableList<String>,
        denied: MutableList<String>
    ) {
        // A denial of any permission stops here with a toast, and the picker never opens.
        if (!isAllGranted) {
            activity.showErrorToast("拒绝权限将无法使用该功能")
            return
        }
        // Reset on every launch, so only the original toggle below can turn it on again.
        activity.compressUpload = false
        // if the first selected item has type 1, only PNG/JPEG may be added
        val newMimeTypeSet = if (activity.selectedItems().getOrNull(0)
                ?.let { it.itemType == 1 } == true
        ) {
            // Images-only set for this launch, a new set rather than the activity's lazy one.
            MimeType.of(MimeType.PNG, MimeType.JPEG)
        } else {
            // Otherwise the activity's full set, the same object compared below.
            activity.mimeTypeSet.value!!
        }
        Matisse.from(activity)
            .choose(newMimeTypeSet, true)
            .apply {
                // Equal only when the full set was taken, since the images-only set lacks every
                // video type.
                if (newMimeTypeSet == activity.mimeTypeSet.value) {
                    // With the full set this allows 9 images or 1 video.
                    maxSelectablePerMediaType(9, 1)
                } else {
                    // The images-only case caps the total at 9, so 3 already selected leaves 6.
                    maxSelectable(9 - activity.selectedItems().size)
                }
            }
            .spanCount(4)
            .theme(R.style.Matisse_Mirezo)
            .showPreview(true)
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .thumbnailScale(0.6f)
            .imageEngine(activity.glideEngine.value)
            .addFilter(activity.mediaSizeFilter.value)
            .countable(true)
            .originalEnable(true)
            .originalListener { isChecked: Boolean ->
                activity.mediaSizeFilter.value.skipCheck = isChecked
                // Checking original turns off the size check and sets compressUpload to the same
                // value.
                activity.compressUpload = isChecked
            }
            .showSingleMediaType(true)
            .autoHideToolbarOnSingleTap(true)
            .forResult(101)
    }
}
