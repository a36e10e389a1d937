/*
 * Choice-dialog listener that stores the tapped index as the activity's selected process, which
 * ConfirmProcessListener later reads to pick the process id.
 */
package com.mirezo.manuscript.activity

import android.content.DialogInterface

class ProcessIndexListener(
    private val activity: CreateEditManuscriptActivity
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, which: Int) {
        activity.selectedProcessIndex = which
    }
}
