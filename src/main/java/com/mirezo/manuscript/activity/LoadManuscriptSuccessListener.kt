package com.mirezo.manuscript.activity

import android.view.View

/**
 * Forwards an item view click to the activity held by the outer LoadManuscriptCallback.
 */
class LoadManuscriptSuccessListener(private val outer: LoadManuscriptCallback) : (View) -> Unit {
	override fun invoke(view: View) {
		outer.activity.onItemViewClick(view)
	}
}
