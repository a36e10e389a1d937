/*
 * Asks the user to confirm dropping a re-edit, and clears the form once they confirm.
 */
package com.mirezo.teletext.activity

import android.view.View
import android.widget.Button
import com.mirezo.teletext.R

class CancelRepublishClick internal constructor(private val activity: TeletextRoomActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        run {
            with(activity) {
                // A reportId of zero or less means no report is being re-edited.
                if (reportId <= 0) {
                    return
                }
                // If the cancel button is not shown, the click is ignored and no dialog opens.
                if (!findViewById<Button>(R.id.btn_cancel).isShown) {
                    return
                }
                showDialog(
                    message = "是否取消重编",
                    onPositiveClick = { _, _ -> clearForm() })
            }
        }
    }
}
