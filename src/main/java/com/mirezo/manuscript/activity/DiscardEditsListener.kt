/*
 * Confirms leaving the manuscript editor from a dialog by calling back into the activity's
 * callSuperOnBackPressed.
 */
package com.mirezo.manuscript.activity

import android.content.DialogInterface

/**
 * Dialog click handler. The button id is ignored, so any click confirms leaving.
 */
class DiscardEditsListener(private val activity: CreateEditManuscriptActivity) : (DialogInterface, Int) -> Unit {
	override fun invoke(dialog: DialogInterface, id: Int) {
		activity.callSuperOnBackPressed(activity)
	}
}
