/*
 * When a category radio button is checked, it reads the button's tag as the new categoryId, marks
 * the manuscript changed if the id differs, and submits the content whenever there are unsaved
 * changes.
 */
package com.mirezo.manuscript.activity

import android.widget.RadioButton
import android.widget.RadioGroup

internal class CategoryCheckedListener(private val activity: CreateEditManuscriptActivity) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Each radio button must carry an Int tag; any other tag makes this cast throw.
        val tag = activity.findViewById<RadioButton>(checkedId).tag as Int
        if (activity.categoryId != tag) {
            activity.categoryId = tag
            activity.hasUnsavedChanges = true
        }
        if (activity.hasUnsavedChanges) {
            activity.submitContent(true, false, false)
        }
    }

}
