/*
 * Forwards a view click to the activity's popup menu, passing the activity both as receiver and as
 * first argument.
 */
package com.mirezo.manuscript.activity

import android.view.View

/**
 * Opens the activity's popup menu at the clicked view.
 */
class OpenMenuClickListener(private val activity: CreateEditManuscriptActivity) : (View) -> Unit {
	override fun invoke(view: View) {
		activity.showPopupWindowMenu(activity, view)
	}
}
