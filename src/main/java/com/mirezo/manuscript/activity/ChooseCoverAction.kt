/*
 * Requests storage permission when the add-cover action runs, and PermissionResultCallback handles
 * the result.
 */
package com.mirezo.manuscript.activity

import com.blankj.utilcode.util.PermissionUtils

internal class ChooseCoverAction(val owner: CoverSubscriberInit) : () -> Unit {

    override fun invoke() {
        PermissionUtils.permission("STORAGE")
            .callback(PermissionResultCallback(this))
            .request()
    }
}
