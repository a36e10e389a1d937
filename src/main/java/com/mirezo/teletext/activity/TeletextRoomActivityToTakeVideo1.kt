package com.mirezo.teletext.activity

import com.blankj.utilcode.util.PermissionUtils

/**
 * Receives the result of the camera and storage permission request from the select dialog.
 */
internal class TeletextRoomActivityToTakeVideo1(
    private val activity: TeletextRoomActivity
) : PermissionUtils.SingleCallback {
    override fun callback(
        isAllGranted: Boolean,
        granted: MutableList<String>,
        deniedForever: MutableList<String>,
        denied: MutableList<String>
    ) {
    }
}
