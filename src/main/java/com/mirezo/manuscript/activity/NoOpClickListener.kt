/*
 * Shared dialog listener that takes no action for its button.
 */
package com.mirezo.manuscript.activity

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) = Unit
}
