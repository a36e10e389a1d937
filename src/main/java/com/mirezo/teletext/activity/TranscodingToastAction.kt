/*
 * Shows an error toast that asks the user to wait until transcoding finishes.
 */
package com.mirezo.teletext.activity

class TranscodingToastAction internal constructor(val owner: EditSubscriberInit) : () -> Unit {
    override fun invoke() {
        owner.activity.showErrorToast("转码中,请完成后操作")
    }
}
