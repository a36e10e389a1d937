/*
 * Dialog button handler that ignores which button fired: it shows the loader over the owner's
 * activity, then publishes with argument 0.
 */
package com.mirezo.manuscript.activity

import android.content.DialogInterface
import com.mirezo.library.utils.MireZoLoader

internal class PublishWithoutAuditListener(private val owner: AuditProcessCallback) : (DialogInterface, Int) -> Unit {

    override fun invoke(dialog: DialogInterface, which: Int) {
        MireZoLoader.show(owner.activity)
        owner.activity.publish(0)
    }

}
