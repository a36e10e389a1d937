/*
 * Turns a click on any view into the activity's back-press handling, ignoring which view fired.
 */
package com.mirezo.manuscript.activity

import android.view.View

internal class BackClickHandler(private val activity: CreateEditManuscriptActivity) : (View) -> Unit {

    override fun invoke(view: View) {
        activity.onBackPressed()
    }

}
