/*
 * Handles the menu button in the manuscript editor: a manuscriptId of -1 opens the popup menu at
 * the tapped view, and any other id shows an error toast.
 */
package com.mirezo.manuscript.activity

import android.view.View

internal class MenuButtonClickHandler(private val activity: CreateEditManuscriptActivity) : (View) -> Unit {

    override fun invoke(view: View) {
        if (activity.manuscriptId == -1) {
            activity.showPopupWindowMenu(activity, view)
        } else {
            activity.showErrorToast("请先加载稿件")
        }
    }

}
