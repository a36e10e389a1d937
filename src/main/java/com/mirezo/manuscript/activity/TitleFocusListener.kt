/*
 * Saves automatically whenever the title field loses focus; gaining focus does nothing.
 */
package com.mirezo.manuscript.activity

import android.view.View

internal class TitleFocusListener(private val activity: CreateEditManuscriptActivity) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            activity.autoSave(activity)
        }
    }

}
