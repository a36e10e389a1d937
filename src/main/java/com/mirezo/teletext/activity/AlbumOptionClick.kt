/*
 * Album option of the select dialog: it requests storage and leaves the result to
 * PickMediaPermissionCallback, which opens the picker only on a full grant.
 */
package com.mirezo.teletext.activity

import android.view.View
import androidx.appcompat.app.AppCompatDialog
import com.blankj.utilcode.util.PermissionUtils

/**
 * Requests storage before opening the picker. The dialog is dismissed at once, without waiting for
 * the permission result.
 */
internal class AlbumOptionClick(
    private val activity: TeletextRoomActivity,
    private val dialog: AppCompatDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        PermissionUtils.permission("STORAGE")
            .callback(PickMediaPermissionCallback(activity))
            .request()
        dialog.dismiss()
    }
}
