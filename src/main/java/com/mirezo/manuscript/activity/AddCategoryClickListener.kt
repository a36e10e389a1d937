package com.mirezo.manuscript.activity

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.mirezo.library.widget.EditView
import com.mirezo.manuscript.R

internal class AddCategoryClickListener(private val activity: CreateEditManuscriptActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (activity.addCategoryDialog == null) {
            val editView = EditView(activity, null).apply {
                maxLength = 12
            }
            activity.addCategoryDialog = AlertDialog.Builder(activity)
                .setTitle("新建分类")
                .setView(editView)
                .setPositiveButton(R.string.confirm, AddCategoryPositiveListener(activity, editView))
                .setNegativeButton(R.string.cancel, AddCategoryNegativeListener(editView))
                .create()
        }
        activity.addCategoryDialog!!.show()
    }

}
