/*
 * Video option of the select dialog: the combined camera and storage result goes to
 * TakeVideoPermissionCallback, and the dialog is dismissed without waiting for it.
 */
package com.mirezo.teletext.activity

import android.view.View
import androidx.appcompat.app.AppCompatDialog
import com.blankj.utilcode.util.PermissionUtils

/**
 * Requests both camera and storage. isAllGranted is true only if both are granted.
 */
internal class VideoOptionClick(
    private val activity: TeletextRoomActivity,
    private val dialog: AppCompatDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        PermissionUtils.permission("CAMERA", "STORAGE")
            .callback(TakeVideoPermissionCallback(activity))
            .request()
        dialog.dismiss()
    }
}
