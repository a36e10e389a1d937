package com.mirezo.manuscript.activity

import android.view.View

internal class CoverClickHandler(private val activity: CreateEditManuscriptActivity) : Function1<View, Unit> {

    override fun invoke(p1: View) {
        if (activity.manuscriptId == -1) {
            activity.showPopupWindowMenu(activity, p1)
        } else {
            activity.showErrorToast("请先加载稿件")
        }
    }

}
