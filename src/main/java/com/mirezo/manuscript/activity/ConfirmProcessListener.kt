/*
 * Positive-button handler for choosing an audit process: it shows the loader, then publishes using
 * the id of the process the activity has selected.
 */
package com.mirezo.manuscript.activity

import android.content.DialogInterface
import com.mirezo.library.utils.MireZoLoader
import com.mirezo.manuscript.net.response.AuditProcess

class ConfirmProcessListener(
    private val activity: CreateEditManuscriptActivity,
    private val processes: List<AuditProcess>
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        MireZoLoader.show(activity)
        // selectedProcessIndex must lie within processes, or this lookup throws.
        activity.publish(processes[activity.selectedProcessIndex].id)
    }
}
