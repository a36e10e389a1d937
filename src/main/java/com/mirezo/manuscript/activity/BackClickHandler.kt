package com.mirezo.manuscript.activity

import android.view.View

internal class BackClickHandler(private val activity: CreateEditManuscriptActivity) : Function1<View, Unit> {

    override fun invoke(p1: View) {
        activity.onBackPressed()
    }

}
