package com.mirezo.teletext.activity

import android.view.View
import androidx.appcompat.app.AppCompatDialog
import com.blankj.utilcode.util.PermissionUtils

/**
 * Requests camera only, then hands off to photo capture. The dialog closes immediately.
 */
internal class TeletextRoomActivityShowSelectDialog2(
    private val activity: TeletextRoomActivity,
    private val dialog: AppCompatDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        PermissionUtils.permission("CAMERA")
            .callback(TeletextRoomActivityToTakePhoto1(activity))
            .request()
        dialog.dismiss()
    }
}
