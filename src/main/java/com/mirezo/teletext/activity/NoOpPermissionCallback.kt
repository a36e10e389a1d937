/*
 * A permission callback whose empty body makes every result, granted or denied, a no-op; the
 * activity it holds is never read.
 */
package com.mirezo.teletext.activity

import com.blankj.utilcode.util.PermissionUtils

/**
 * Ignores a permission result. Nothing uses it: the select dialog's video option hands the camera
 * and storage result to TakeVideoPermissionCallback.
 */
internal class NoOpPermissionCallback(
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
