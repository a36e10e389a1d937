/*
 * Click listener that only opens the activity's select dialog and ignores which view was clicked.
 */
package com.mirezo.teletext.activity

import android.view.View

class SelectDialogButtonClick internal constructor(private val activity: TeletextRoomActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.showSelectDialog()
    }
}
