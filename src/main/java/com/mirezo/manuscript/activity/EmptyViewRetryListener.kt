/*
 * Click handler that asks the edit activity to load its manuscript again.
 */
package com.mirezo.manuscript.activity

import android.view.View

class EmptyViewRetryListener(
    private val activity: CreateEditManuscriptActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.loadManuscript()
    }
}
