package com.mirezo.manuscript.activity

import android.content.DialogInterface

/**
 * Dialog click handler. The button id is ignored, so any click confirms leaving.
 */
class OnBackPressedDialogListener(private val outer: OnBackPressedHandler) : (DialogInterface, Int) -> Unit {
	override fun invoke(dialog: DialogInterface, id: Int) {
		outer.activity.onConfirmBackPressed()
	}
}
