/*
 * Receives the storage permission result. If every permission was granted, it opens the album with
 * request code 120. Otherwise it shows an error toast and stops there.
 */
package com.mirezo.manuscript.activity

import com.blankj.utilcode.util.PermissionUtils

internal class PermissionResultCallback(private val owner: ChooseCoverAction) : PermissionUtils.SingleCallback {

    override fun callback(isAllGranted: Boolean, granted: MutableList<String>, deniedForever: MutableList<String>, denied: MutableList<String>) {
        if (isAllGranted) {
            owner.owner.activity.openAlbum(owner.owner.activity, 120)
        } else {
            owner.owner.activity.showErrorToast("拒绝权限将无法使用该功能")
        }
    }

}
