/*
 * preparePublish sets this as the size dialog's onCancel, taking down the loader that publish
 * showed.
 */
package com.mirezo.teletext.activity

import android.content.DialogInterface
import com.mirezo.library.utils.MireZoLoader

/**
 * Cancel listener for the size warning. It dismisses every loader and starts no upload.
 */
internal object SizeWarningCancelAction : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        MireZoLoader.dismissAll()
    }
}
