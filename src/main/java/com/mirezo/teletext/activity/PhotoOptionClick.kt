/*
 * Photo option of the select dialog: the camera result goes to TakePhotoPermissionCallback, which
 * starts capture on a grant or toasts on denial.
 */
package com.mirezo.teletext.activity

import android.view.View
import androidx.appcompat.app.AppCompatDialog
import com.blankj.utilcode.util.PermissionUtils

/**
 * Requests camera only, then hands off to photo capture. The dialog closes immediately.
 */
internal class PhotoOptionClick(
    private val activity: TeletextRoomActivity,
    private val dialog: AppCompatDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        PermissionUtils.permission("CAMERA")
            .callback(TakePhotoPermissionCallback(activity))
            .request()
        dialog.dismiss()
    }
}
