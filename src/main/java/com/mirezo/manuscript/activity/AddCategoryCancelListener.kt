/*
 * Dialog button listener that clears the given EditView's text whenever it is pressed, whatever
 * dialog or button index it receives.
 */
package com.mirezo.manuscript.activity

import android.content.DialogInterface
import com.mirezo.library.widget.EditView

class AddCategoryCancelListener(
    private val editView: EditView
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        editView.clearEditText()
    }
}
